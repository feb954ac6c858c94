package com.bridatro.accesscontrol.api;

import com.bridatro.acs.api.LicenceService;
import com.bridatro.acs.api.value.Licence;
import com.bridatro.acs.api.value.LicenceState;
import com.bridatro.acs.api.value.query.CombinationLicenceQuery;
import com.bridatro.licencing.LicenceType;
import com.bridatro.licencing.service.LicenceRuntimeException;
import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.Identity;

import java.net.URI;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Authorizes by licences. The operation <code>{"service": name}</code> is allowed when one of the
 * subject's identities holds an ENABLED <code>CONTRACT</code> licence, valid today, whose
 * <code>service</code> property is that name; a null name needs no contract. The operand
 * <code>{"itemid": uri}</code> is allowed when the subject holds a valid licence for the item, as
 * the {@link UserAccessService} works it out. Both must hold. A failing service refuses.
 *
 * <p>An instance holds the question asked, so it is used by one caller at a time.
 */
public class DefaultAuthorizationService implements AuthorizationService
{
    private static final Logger LOG = Logger.getLogger(DefaultAuthorizationService.class);

    private static final String SERVICE = "service";
    private static final String ITEM = "itemid";

    private AuthenticatedSubject subject = null;
    private Map<String,String> operation = new HashMap<String,String>();
    private Map<String,String> operand = new HashMap<String,String>();

    private LicenceService licenceService = null;
    private UserAccessService userAccessService = null;

    public void setLicenceService(LicenceService srv)
    {
        licenceService = srv;
    }

    public void setUserAccessService(UserAccessService srv)
    {
        userAccessService = srv;
    }

    @Override
    public void setSubject(AuthenticatedSubject subject)
    {
        this.subject = subject;
    }

    @Override
    public void setOperation(Map<String,String> operation)
    {
        this.operation = new HashMap<String,String>(operation);
    }

    @Override
    public void setOperand(Map<String,String> operand)
    {
        this.operand = new HashMap<String,String>(operand);
    }

    @Override
    public boolean isAuthorized()
    {
        String service = operation.get(SERVICE);
        String item = operand.get(ITEM);
        boolean allowed = ( service == null ) || hasServiceContract(service);
        if ( allowed && item != null )
        {
            allowed = hasItemLicence(item);
        }
        LOG.log(Level.DEBUG, MessageFormat.format("isAuthorized() service={0} item={1}: {2}", service, item, allowed));
        return allowed;
    }

    /**
     * @return true if an identity of the subject holds a current contract for the service
     */
    private boolean hasServiceContract(String service)
    {
        Set<String> ids = getIdentityIds();
        if ( ids.isEmpty() )
        {
            return false;
        }
        CombinationLicenceQuery q = new CombinationLicenceQuery();
        q.setIdentityIds(ids);
        q.setTypes(Collections.singleton(LicenceType.CONTRACT.name()));
        q.setStates(Collections.singleton(LicenceState.ENABLED));
        q.setDate(new Date());
        try {
            for ( Licence l : licenceService.query(q) )
            {
                if ( service.equals(l.getProperty(SERVICE)) )
                {
                    return true;
                }
            }
        } catch ( RemoteException e ) {
            LOG.log(Level.ERROR, MessageFormat.format("unable to obtain contracts for service {0}", service), e);
        }
        return false;
    }

    /**
     * @return true if the subject holds a valid licence for the item
     */
    private boolean hasItemLicence(String item)
    {
        try {
            URI uri = new URI(item);
            userAccessService.reset();
            userAccessService.setSubject(subject);
            userAccessService.setItemIds(Collections.singleton(uri));
            return ! userAccessService.getAvailableLicences(uri).isEmpty();
        } catch ( java.net.URISyntaxException e ) {
            LOG.log(Level.WARN, MessageFormat.format("invalid item id {0}", item), e);
        } catch ( LicenceRuntimeException e ) {
            LOG.log(Level.ERROR, MessageFormat.format("unable to obtain licences for item {0}", item), e);
        }
        return false;
    }

    private Set<String> getIdentityIds()
    {
        Set<String> ids = new HashSet<String>();
        if ( subject != null )
        {
            for ( Identity i : subject.getIdentities() )
            {
                if ( i.getId() != null )
                {
                    ids.add(i.getId());
                }
            }
        }
        return ids;
    }
}
