/*
 * Gathers the current subject's enabled licences and stores them as request attributes for a view.
 * Licences with freeType CURRSUB or SUBSCRIPTION count as current subscriptions, and those with
 * EXSUB count as past ones. Each is keyed by a title id taken from the resource URI relative to
 * its type's base URI. The handle method first fills the two service fields from the Spring web
 * context if they are not already injected, because the gathering step calls both services. It
 * then returns the "view" target.
 */
package com.bridatro.licencing.handler;

import com.ingenta.servlet.Handler;
import com.ingenta.servlet.HandlerException;
import com.ingenta.servlet.HandlerRequest;
import com.ingenta.servlet.HandlerResponse;
import com.ingenta.servlet.HandlerRuntimeException;
import com.ingenta.servlet.SimpleHandler;
import com.ingenta.servlet.Target;
import com.bridatro.acs.api.LicenceService;
import com.bridatro.acs.api.ResourceService;
import com.bridatro.acs.api.value.Licence;
import com.bridatro.acs.api.value.LicenceState;
import com.bridatro.acs.api.value.Resource;
import com.bridatro.acs.api.value.query.CombinationLicenceQuery;
import com.bridatro.spring.util.SpringHelper;
import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.Identity;
import com.bridatro.user.IdentityType;

import java.net.URI;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ViewMySubscriptionsHandler extends SimpleHandler implements Handler {

  /**
   * List of subscribed title ids.
   */
  public static final String SUBSCRIBED_TITLES = "subscribedTitles";
  
  /**
   * Request attribute for the set of title ids whose licence freeType is EXSUB.
   */
  public static final String EXSUBSCRIBED_TITLES = "exSubscribedTitles";

  /**
   * Request attribute for a map from title id to licence, holding CURRSUB and SUBSCRIPTION
   * licences.
   */
  public static final String SUBSCRIPTIONS = "subscriptions";
  
  /**
   * Request attribute for a map from title id to licence, holding EXSUB licences.
   */
  public static final String EXSUBSCRIPTIONS = "exSubscriptions";

  /**
   * Properties for the subject's identities, keyed by identity id.
   */
  public static final String IDENTITIES = "subscribedIdents";

  /**
   * Request attribute for a map from title id to resource description, covering both current and
   * past subscriptions.
   */
  public static final String PRODUCTS = "subscribedProducts";

  /**
   * Request attribute for the subject's user principal, cast to Identity.
   */
  public static final String PRIMARY_IDENTITY = "primaryIdent";
  /**
   * Log4j logger
   */
  private static final Logger LOG = Logger.getLogger(ViewMySubscriptionsHandler.class);

  /**
   * Stays null until a setter runs or initFromApplicationContext looks it up.
   */
  private LicenceService lsrv = null;

  private ResourceService rsrv = null;

  
  /**
   * Sets the licence service to use.
   *
   * @param srv licence service.
   */
  public void setLicenceService(LicenceService srv) {
    LOG.log(Level.DEBUG, MessageFormat.format("setLicenceService({0})", srv));
    lsrv = srv;
  }

  /**
   * Gets the licence service in use.
   *
   * @return licence service.
   */
  public LicenceService getLicenceService() {
    return lsrv;
  }

  /**
   * Sets the resource service to use.
   *
   * @param srv resource service.
   */
  public void setResourceService(ResourceService srv) {
    LOG.log(Level.DEBUG, MessageFormat.format("setResourceService({0})", srv));
    rsrv = srv;
  }

  /**
   * Gets the resource service in use.
   *
   * @return resource service.
   */
  public ResourceService getResourceService() {
    return rsrv;
  }
  
  
   /**
   * Recalculates the available titles for subscribed to
   *
   * @param request http request.
   */
  public void refreshSubscribedTitles(HttpServletRequest request) {
    // getSubscribedIds also sets the identity, product and licence-map attributes as a side
    // effect.
    List<String> subscribedTitles = getSubscribedIds(request);

    LOG.debug("Setting subscribed titles");
    request.setAttribute(SUBSCRIBED_TITLES, subscribedTitles);
  }
  
  /**
   * Queries licences for all non-guest identities, resolves each licence's resource and sorts it
   * by freeType into the two maps. Every result is published as a request attribute, and the
   * current-subscription title ids are returned.
   */
  public List<String> getSubscribedIds(HttpServletRequest request) {
    // Sets remove duplicates when several licences point at the same title.
    Set<String> result = new HashSet<String>();
    Set<String> exTitles = new HashSet<String>();
    Map<String, Map<String, String>> identityMap = new HashMap<String, Map<String, String>>();
    Map<String,String> productMap = new HashMap<String,String>();
    Map<String,Licence> subscriptionMap = new HashMap<String,Licence>();
    Map<String,Licence> exSubMap = new HashMap<String,Licence>();
    AuthenticatedSubject subject = AuthenticatedSubject.getAuthenticatedSubject(request.getSession());
    Set<Identity> identities = subject.getIdentities();
    Set<String> identityIds = new HashSet<String>();
    
    Identity primaryIdent = (Identity)subject.getUserPrincipal();
    request.setAttribute(PRIMARY_IDENTITY, primaryIdent);
    LOG.debug("Primary identity is : "+primaryIdent.getId());
    for (Iterator<Identity> iterator = identities.iterator(); iterator.hasNext();) {
      Identity identity = iterator.next();
      // Guest identities stay out of the licence query, but their properties still go into the
      // identity map.
      if (!identity.getType().equals(IdentityType.GUEST)) {
        identityIds.add(identity.getId());
      }
      identityMap.put(identity.getId(), identity.getProperties());
      LOG.debug("Identity "+identity.getId()+"has properties: "+identity.getProperties());
    }
    request.setAttribute(IDENTITIES,identityMap);
    try {
      CombinationLicenceQuery query = new CombinationLicenceQuery();
      query.setIdentityIds(identityIds);
      // Only ENABLED licences valid at the current moment are returned.
      query.setStates(Collections.singleton(LicenceState.ENABLED));
      query.setDate(new Date());
     
      Set<Licence> licences = getLicenceService().query(query);
      ResourceService rsrv = getResourceService();
      for (Licence licence : licences) {
        Resource resource = rsrv.getResource(licence.getResourceId());
        URI baseURI = rsrv.getBaseURI(resource.getType());
        // For example, base "/titles" and resource "/titles/abc" give "abc".
        String titleId = getResourceExternalId(resource.getURI(), baseURI);
        LOG.debug("ExternalID is: " + titleId + " Licence is: "+licence );        
        // Licences with no freeType, or any other value, appear in no map or set.
        String freeType = licence.getProperty("freeType");
        if(freeType !=null) {
          if ((freeType.equals("CURRSUB")) || (freeType.equals("SUBSCRIPTION"))) {
            // If a title has several matching licences, the last one iterated overwrites the
            // earlier ones.
            subscriptionMap.put(titleId, licence);
            result.add(titleId);
            productMap.put(titleId, resource.getDescription());
            LOG.debug("Subscription ExternalID is: " + titleId + " Licence is: "+licence );        
          }
          
          if (freeType.equals("EXSUB")) {
            exSubMap.put(titleId, licence);
            exTitles.add(titleId);
            productMap.put(titleId, resource.getDescription());
            LOG.debug("ExSubscription ExternalID is: " + titleId + " Licence is: "+licence );        
          }
        }
      }
    }
    catch (RemoteException e1) {
      LOG.log(Level.ERROR, "exception while fetching subscribed titles", e1);
    }
    // These attributes are set even when empty or after a RemoteException, so the view always
    // finds them.
    request.setAttribute(EXSUBSCRIBED_TITLES, exTitles);
    request.setAttribute(SUBSCRIPTIONS, subscriptionMap);
    request.setAttribute(EXSUBSCRIPTIONS, exSubMap);
    request.setAttribute(PRODUCTS, productMap);
    // The list is built from a HashSet, so its order is unspecified.
    return new ArrayList<String>(result);
  }

  
  /**
   * Handles a request to view the subject's subscriptions.
   *
   * @param request http servlet request.
   * @param response http servlet response.
   *
   * @return target to view.
   *
   * @throws HandlerException if an error occurred during processing.
   * @throws HandlerRuntimeException if an error occurred during processing.
   */
  public Target handle(HandlerRequest request, HandlerResponse response) throws HandlerException, HandlerRuntimeException {
    // This must run before refreshSubscribedTitles, because getSubscribedIds calls both services
    // through their getters.
    initFromApplicationContext(request);
    refreshSubscribedTitles(request);
    
    // getSubscribedIds sets PRODUCTS on every path that returns normally, so the map is present
    // here.
    Map<?, ?> productMap = (Map<?, ?>) request.getAttribute(PRODUCTS);
    LOG.debug("Productmap has items: "+productMap.size());
    return getTarget(request, "view");
  }

  protected String getViewId(HandlerRequest request) {
    return "view";
  }

  /**
   * Returns at once when both services are set. Otherwise it looks up only the missing ones from
   * the session's servlet context, so an injected service is kept.
   */
  private void initFromApplicationContext(HttpServletRequest request) {
    ApplicationContext springCtx = null;
    if (lsrv != null && rsrv != null) {
      return;
    }
    springCtx = WebApplicationContextUtils.getWebApplicationContext(request.getSession().getServletContext());
    SpringHelper h = new SpringHelper(springCtx);
    if (lsrv == null) {
      setLicenceService(h.getSpringBean("accesscontrol.acs.licenceService", LicenceService.class));
    }
    if (rsrv == null) {
      setResourceService(h.getSpringBean("accesscontrol.acs.resourceService", ResourceService.class));
    }
  }

  /**
   * Returns the whole URI string when either URI is opaque or the base is null. Otherwise it
   * strips a leading base prefix and then one leading slash, so "/titles/abc" against "/titles/"
   * gives "abc".
   */
  private String getResourceExternalId(URI resourceURI, URI baseURI) {
    String resId = resourceURI.toString();
    if (resourceURI.isOpaque() || baseURI == null || baseURI.isOpaque()) {
      return resId;
    }
    String baseId = baseURI.toString();
    if (resId.startsWith(baseId)) {
      resId = resId.substring(baseId.length());
    }
    if (resId.startsWith("/")) {
      resId = resId.substring(1);
    }
    return resId;
  }
  
 

}
