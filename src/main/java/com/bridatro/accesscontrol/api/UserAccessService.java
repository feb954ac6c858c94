package com.bridatro.accesscontrol.api;

import com.bridatro.accesscontrol.api.util.acs.AcsLicenceComparator;
import com.bridatro.acs.api.LicenceService;
import com.bridatro.acs.api.value.Licence;
import com.bridatro.acs.api.value.LicenceState;
import com.bridatro.acs.api.value.Resource;
import com.bridatro.acs.api.value.ResourceState;
import com.bridatro.acs.api.value.query.CombinationLicenceQuery;
import com.bridatro.licencing.ContentItemProperties;
import com.bridatro.licencing.LicenceType;
import com.bridatro.licencing.service.LicenceRuntimeException;
import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.Identity;

import java.net.URI;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Works out the licences a set of identities hold on a set of items.
 *
 * <p>For each item the licensable resources (the item and what it is part of) come from the
 * <code>ResourceDiscoveryService</code>; the ENABLED licences of the identities on those resources
 * that are valid today come from the <code>LicenceService</code>. A licence is then <em>valid</em>
 * for the item when the item lies within the licence's content bounds, and <em>rejected</em>
 * otherwise. The available licences are the valid ones, best first.
 *
 * <p>Content bounds are licence properties, checked against the item's licensing properties
 * ({@link ContentItemProperties}); a bound whose item property is missing or unreadable rejects
 * the licence, and a licence without bounds is valid for every item under its resource:
 * <ul>
 * <li><code>rdfType</code>: the item's <code>rdfType</code> must be equal;</li>
 * <li><code>startDate</code>, <code>endDate</code> (yyyy-MM-dd, inclusive): bound the item's
 * <code>publicationDate</code>;</li>
 * <li><code>startYear</code>, <code>endYear</code> (inclusive): bound the year of the
 * <code>publicationDate</code>;</li>
 * <li><code>startVolume</code>/<code>startIssue</code>, <code>endVolume</code>/<code>endIssue</code>
 * (inclusive, as numbers): bound the item's volume (<code>volumeName</code>) and, within the
 * bounding volume, its issue (<code>name</code>);</li>
 * <li><code>relativeStart</code>, <code>relativeEnd</code>: ISO-8601 periods (e.g.
 * <code>P2Y</code>, <code>P6M</code>) back from today; the <code>publicationDate</code> must be no
 * earlier than today less <code>relativeStart</code> and no later than today less
 * <code>relativeEnd</code>.</li>
 * </ul>
 *
 * <p>The setters copy their arguments; results are kept until the next computation or
 * {@link #reset()}. Instances are not thread-safe.
 */
public class UserAccessService
{
    private static final Logger LOG = Logger.getLogger(UserAccessService.class);

    private static final String RDF_TYPE = "rdfType";
    private static final String START_DATE = "startDate";
    private static final String END_DATE = "endDate";
    private static final String START_YEAR = "startYear";
    private static final String END_YEAR = "endYear";
    private static final String START_VOLUME = "startVolume";
    private static final String START_ISSUE = "startIssue";
    private static final String END_VOLUME = "endVolume";
    private static final String END_ISSUE = "endIssue";
    private static final String RELATIVE_START = "relativeStart";
    private static final String RELATIVE_END = "relativeEnd";

    /** identity ids to consider */
    private Set<String> identityIds = new HashSet<String>();
    /** items to consider */
    private Set<URI> itemIds = new LinkedHashSet<URI>();
    /** licence types to consider, empty for all */
    private Set<LicenceType> licenceTypes = new HashSet<LicenceType>();
    /** subject whose identities are used when no identity ids are given */
    private AuthenticatedSubject subject = null;

    private ResourceDiscoveryService resourceDiscoveryService = null;
    private LicenceService licenceService = null;

    /** results of the last computation for each item */
    private Map<URI,Set<Licence>> validLicences = new HashMap<URI,Set<Licence>>();
    private Map<URI,Set<Licence>> rejectedLicences = new HashMap<URI,Set<Licence>>();
    private Map<URI,Set<String>> licensableURIs = new HashMap<URI,Set<String>>();
    private Map<String,Set<String>> licensableResourceIds = new HashMap<String,Set<String>>();

    public UserAccessService()
    {
    }

    /**
     * @param ids the ids of the identities whose licences are looked for
     */
    public void setIdentityIds(Set<String> ids)
    {
        identityIds = new HashSet<String>(ids);
    }

    /**
     * @param ids the URIs of the items licences are looked for
     */
    public void setItemIds(Set<URI> ids)
    {
        itemIds = new LinkedHashSet<URI>(ids);
    }

    /**
     * @param types the licence types looked for; empty or null for all
     */
    public void setLicenceTypes(Set<LicenceType> types)
    {
        licenceTypes = ( types == null ) ? new HashSet<LicenceType>() : new HashSet<LicenceType>(types);
    }

    /**
     * @param subject the subject whose identities are used when no identity ids are set
     */
    public void setSubject(AuthenticatedSubject subject)
    {
        this.subject = subject;
    }

    public ResourceDiscoveryService getResourceDiscoveryService()
    {
        return resourceDiscoveryService;
    }

    public void setResourceDiscoveryService(ResourceDiscoveryService srv)
    {
        resourceDiscoveryService = srv;
    }

    public LicenceService getLicenceService()
    {
        return licenceService;
    }

    public void setLicenceService(LicenceService srv)
    {
        licenceService = srv;
    }

    /**
     * Forget the inputs and the results; the services are kept.
     */
    public void reset()
    {
        identityIds = new HashSet<String>();
        itemIds = new LinkedHashSet<URI>();
        licenceTypes = new HashSet<LicenceType>();
        subject = null;
        validLicences.clear();
        rejectedLicences.clear();
        licensableURIs.clear();
        licensableResourceIds.clear();
    }

    /**
     * Compute the licences of the current identities on the current items.
     *
     * @return for each item (keyed by the URI objects given), its valid licences, best first
     * @throws LicenceRuntimeException if a service fails
     */
    public Map<URI,Set<Licence>> getAvailableLicences()
    {
        return compute(itemIds);
    }

    /**
     * Compute the licences of the current identities on one item.
     *
     * @param itemId the item
     * @return its valid licences, best first
     * @throws LicenceRuntimeException if a service fails
     */
    public Set<Licence> getAvailableLicences(URI itemId)
    {
        return compute(Collections.singleton(itemId)).get(itemId);
    }

    /**
     * @param itemId an item of the last computation
     * @return its valid licences, empty if unknown
     */
    public Collection<Licence> getValidLicences(URI itemId)
    {
        Set<Licence> s = validLicences.get(itemId);
        return ( s == null ) ? Collections.<Licence>emptySet() : s;
    }

    /**
     * @param itemId an item of the last computation
     * @return the licences held on its licensable resources whose content bounds exclude it,
     *         empty if unknown
     */
    public Collection<Licence> getRejectedLicences(URI itemId)
    {
        Set<Licence> s = rejectedLicences.get(itemId);
        return ( s == null ) ? Collections.<Licence>emptySet() : s;
    }

    /**
     * @param itemId an item of the last computation
     * @return the URIs of its licensable resources, empty if unknown
     */
    public Collection<String> getLicensableURIs(URI itemId)
    {
        Set<String> s = licensableURIs.get(itemId);
        return ( s == null ) ? Collections.<String>emptySet() : s;
    }

    /**
     * @param itemUri the URI of an item of the last computation
     * @return the ACS ids of its licensable resources, empty if unknown
     */
    public Collection<String> getLicensableResourceIds(String itemUri)
    {
        Set<String> s = licensableResourceIds.get(itemUri);
        return ( s == null ) ? Collections.<String>emptySet() : s;
    }

    /**
     * Work out and remember the licences of each item.
     */
    private Map<URI,Set<Licence>> compute(Set<URI> items)
    {
        LOG.log(Level.DEBUG, MessageFormat.format("compute({0})", items));
        Set<String> ids = getEffectiveIdentityIds();
        Map<URI,Set<Licence>> result = new LinkedHashMap<URI,Set<Licence>>();
        try {
            // licensable resources of each item
            Map<URI,Resource> templates = new LinkedHashMap<URI,Resource>();
            for ( URI item : items )
            {
                Resource r = new Resource();
                r.setURI(item);
                r.setState(ResourceState.ENABLED);
                templates.put(item, r);
            }
            Map<Resource,Set<Resource>> found = resourceDiscoveryService.getResources(new LinkedHashSet<Resource>(templates.values()));
            Map<URI,Set<String>> itemResourceIds = new HashMap<URI,Set<String>>();
            Map<URI,Map<String,String>> itemProperties = new HashMap<URI,Map<String,String>>();
            Set<String> allResourceIds = new HashSet<String>();
            for ( URI item : items )
            {
                Set<Resource> res = found.get(templates.get(item));
                Set<String> uris = new LinkedHashSet<String>();
                Set<String> resIds = new LinkedHashSet<String>();
                Map<String,String> props = new HashMap<String,String>();
                if ( res != null )
                {
                    for ( Resource r : res )
                    {
                        if ( r.getURI() != null )
                        {
                            uris.add(r.getURI().toString());
                            if ( item.equals(r.getURI()) )
                            {
                                props.putAll(r.getProperties());
                            }
                        }
                        if ( r.getId() != null )
                        {
                            resIds.add(r.getId());
                        }
                    }
                }
                licensableURIs.put(item, uris);
                licensableResourceIds.put(item.toString(), resIds);
                itemResourceIds.put(item, resIds);
                itemProperties.put(item, props);
                allResourceIds.addAll(resIds);
            }

            // the identities' current licences on those resources
            Set<Licence> licences = Collections.emptySet();
            if ( ! ids.isEmpty() && ! allResourceIds.isEmpty() )
            {
                CombinationLicenceQuery q = new CombinationLicenceQuery();
                q.setIdentityIds(ids);
                q.setResourceIds(allResourceIds);
                q.setTypes(getTypeNames());
                q.setStates(Collections.singleton(LicenceState.ENABLED));
                q.setDate(new Date());
                licences = licenceService.query(q);
            }

            // split them per item
            LocalDate today = LocalDate.now();
            for ( URI item : items )
            {
                Set<String> resIds = itemResourceIds.get(item);
                Map<String,String> props = itemProperties.get(item);
                List<Licence> valid = new ArrayList<Licence>();
                List<Licence> rejected = new ArrayList<Licence>();
                for ( Licence l : licences )
                {
                    if ( resIds.contains(l.getResourceId()) )
                    {
                        if ( isWithinBounds(l, props, today) )
                        {
                            valid.add(l);
                        } else {
                            rejected.add(l);
                        }
                    }
                }
                Collections.sort(valid, new AcsLicenceComparator());
                Collections.sort(rejected, new AcsLicenceComparator());
                Set<Licence> v = new LinkedHashSet<Licence>(valid);
                validLicences.put(item, v);
                rejectedLicences.put(item, new LinkedHashSet<Licence>(rejected));
                result.put(item, v);
            }
        } catch ( RemoteException e ) {
            LOG.log(Level.ERROR, "unable to obtain licences", e);
            throw new LicenceRuntimeException("unable to obtain licences", e);
        }
        return result;
    }

    /**
     * @return the identity ids set, or else those of the subject's identities
     */
    private Set<String> getEffectiveIdentityIds()
    {
        Set<String> ids = new HashSet<String>(identityIds);
        if ( ids.isEmpty() && subject != null )
        {
            for ( Identity i : subject.getIdentities() )
            {
                ids.add(i.getId());
            }
        }
        ids.remove(null);
        return ids;
    }

    /**
     * @return the ACS names of the licence types, or null for any type
     */
    private Set<String> getTypeNames()
    {
        Set<String> names = null;
        if ( ! licenceTypes.isEmpty() )
        {
            names = new HashSet<String>();
            for ( LicenceType t : licenceTypes )
            {
                if ( t != null )
                {
                    names.add(t.name());
                }
            }
        }
        return names;
    }

    /**
     * Check the licence's content bounds against the item's licensing properties.
     */
    private boolean isWithinBounds(Licence l, Map<String,String> item, LocalDate today)
    {
        boolean ok = true;
        try {
            String rdfType = l.getProperty(RDF_TYPE);
            if ( rdfType != null )
            {
                ok = rdfType.equals(item.get(ContentItemProperties.RDF_TYPE));
            }

            String pubDate = item.get(ContentItemProperties.PUBLICATION_DATE);
            String v = l.getProperty(START_DATE);
            if ( ok && v != null )
            {
                LocalDate d = toDate(pubDate);
                ok = d != null && ! d.isBefore(LocalDate.parse(v.trim()));
            }
            v = l.getProperty(END_DATE);
            if ( ok && v != null )
            {
                LocalDate d = toDate(pubDate);
                ok = d != null && ! d.isAfter(LocalDate.parse(v.trim()));
            }
            v = l.getProperty(RELATIVE_START);
            if ( ok && v != null )
            {
                LocalDate d = toDate(pubDate);
                ok = d != null && ! d.isBefore(today.minus(Period.parse(v.trim())));
            }
            v = l.getProperty(RELATIVE_END);
            if ( ok && v != null )
            {
                LocalDate d = toDate(pubDate);
                ok = d != null && ! d.isAfter(today.minus(Period.parse(v.trim())));
            }
            v = l.getProperty(START_YEAR);
            if ( ok && v != null )
            {
                Integer y = toYear(pubDate);
                ok = y != null && y >= Integer.parseInt(v.trim());
            }
            v = l.getProperty(END_YEAR);
            if ( ok && v != null )
            {
                Integer y = toYear(pubDate);
                ok = y != null && y <= Integer.parseInt(v.trim());
            }
            if ( ok )
            {
                Integer c = compareVolumeIssue(l.getProperty(START_VOLUME), l.getProperty(START_ISSUE), item);
                ok = c != null && c <= 0;
            }
            if ( ok )
            {
                Integer c = compareVolumeIssue(l.getProperty(END_VOLUME), l.getProperty(END_ISSUE), item);
                ok = c != null && c >= 0;
            }
        } catch ( RuntimeException e ) {
            // an unreadable bound: a bad number, date or period
            LOG.log(Level.WARN, MessageFormat.format("rejecting licence {0} with unreadable bounds for item {1}", l, item), e);
            ok = false;
        }
        if ( LOG.isDebugEnabled() )
        {
            LOG.log(Level.DEBUG, MessageFormat.format("licence {0} for item {1}: {2}", l, item, ok ? "valid" : "rejected"));
        }
        return ok;
    }

    /**
     * Compare a volume/issue bound with the item's volume and issue.
     *
     * @return negative if the bound lies before the item, 0 if on it or if there is no bound,
     *         positive if after it; null if an item property needed is missing or not a number
     * @throws NumberFormatException if the bound is not a number
     */
    private Integer compareVolumeIssue(String volume, String issue, Map<String,String> item)
    {
        Integer c = 0;
        if ( volume != null )
        {
            Integer v = toNumber(item.get(ContentItemProperties.VOLUME_NAME));
            c = ( v == null ) ? null : Integer.compare(Integer.parseInt(volume.trim()), v);
        }
        if ( c != null && c == 0 && issue != null )
        {
            Integer i = toNumber(item.get(ContentItemProperties.ISSUE_NAME));
            c = ( i == null ) ? null : Integer.compare(Integer.parseInt(issue.trim()), i);
        }
        return c;
    }

    /**
     * @return the number, or null if missing or not a number
     */
    private static Integer toNumber(String s)
    {
        Integer n = null;
        if ( s != null )
        {
            try {
                n = Integer.valueOf(s.trim());
            } catch ( NumberFormatException e ) {
                n = null;
            }
        }
        return n;
    }

    /**
     * @return the day of a yyyy-MM-dd... date, or null if missing or unreadable
     */
    private static LocalDate toDate(String s)
    {
        LocalDate d = null;
        if ( s != null && s.length() >= 10 )
        {
            try {
                d = LocalDate.parse(s.substring(0, 10));
            } catch ( DateTimeParseException e ) {
                d = null;
            }
        }
        return d;
    }

    /**
     * @return the year of a yyyy... date, or null if missing or unreadable
     */
    private static Integer toYear(String s)
    {
        Integer y = null;
        if ( s != null && s.length() >= 4 )
        {
            try {
                y = Integer.valueOf(s.substring(0, 4));
            } catch ( NumberFormatException e ) {
                y = null;
            }
        }
        return y;
    }
}
