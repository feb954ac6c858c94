package com.bridatro.licencing.service;

import com.ingenta.acs.core.interfaces.Acs;
import com.ingenta.acs.core.interfaces.AcsHome;
import com.ingenta.acs.core.values.ACSLicence;
import com.ingenta.acs.core.values.ACSLicenceValue;
import com.ingenta.acs.core.values.ACSResource;
import com.ingenta.acs.core.values.ACSResourceValue;
import com.ingenta.acs.exception.AcsException;
import com.bridatro.containerservices.ServiceLocator;
import com.bridatro.licencing.LicenceType;

import java.net.URI;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Grants access as FREE licences in the ACS, first adding the resource when the ACS does not know
 * it. Requests can also be queued in a per-instance batch that stays filled until clearBatch.
 */
public class DefaultLicenceUpdateService implements LicenceUpdateService {

  /**
   * One queued grant. The properties are copied in the constructor, so later changes to the
   * caller's map do not affect it.
   */
  private static class AccessRequest {
    private String identityId = null;
    private URI resource = null;
    private Date startDate = null;
    private Date endDate = null;
    private Map<String, String> properties = new HashMap<String, String>();

    private AccessRequest(String identityId, URI resourceUri, Date startDate, Date endDate,
                          Map<String, String> properties) {
      this.identityId = identityId;
      this.resource = resourceUri;
      this.startDate = startDate;
      this.endDate = endDate;
      this.properties.putAll(properties);
    }
  }


  private static final Logger LOG = Logger.getLogger(DefaultLicenceUpdateService.class);

  /**
   * Name looked up through the service locator when no ACS has been set.
   */
  private static final String ACS_HOME = "ejb/Acs";

  /**
   * Property names allowed per licence type. Only FREE has an entry by default.
   */
  private static final Map<LicenceType, Set<String>> DEFAULT_LICENCE_PROPERTY_NAMES;

  static {
    Map<LicenceType, Set<String>> m = new HashMap<LicenceType, Set<String>>();
    Set<String> freeProperties = new HashSet<String>();
    freeProperties.add("freeType");
    freeProperties.add("originator");
    freeProperties.add("originatorId");
    freeProperties.add("endDate");
    freeProperties.add("endIssue");
    freeProperties.add("endVolume");
    freeProperties.add("endYear");
    freeProperties.add("relativeEnd");
    freeProperties.add("relativeStart");
    freeProperties.add("startDate");
    freeProperties.add("startIssue");
    freeProperties.add("startVolume");
    freeProperties.add("startYear");
    m.put(LicenceType.FREE, freeProperties);
    DEFAULT_LICENCE_PROPERTY_NAMES = Collections.unmodifiableMap(m);
  }


  /**
   * Each value is an unmodifiable copy, and setLicencePropertyNames replaces the whole map.
   */
  private Map<LicenceType, Set<String>> licencePropertyNames = new HashMap<LicenceType, Set<String>>();
  private Acs acs = null;
  private List<AccessRequest> batch = new ArrayList<AccessRequest>();

  /**
   * Instantiates a new default licence update service.
   * Initializes the service with default set of licence property names.
   */
  public DefaultLicenceUpdateService() {
    setLicencePropertyNames(DEFAULT_LICENCE_PROPERTY_NAMES);
  }

  /**
   * Sets the ACS service to use.
   *
   * @param acs ACS service.
   */
  public void setAcs(Acs acs) {
    LOG.log(Level.DEBUG, "setAcs");
    this.acs = acs;
  }

  /**
   * Gets the ACS service in use.
   *
   * @return ACS service.
   */
  public Acs getAcs() {
    // Falls back to the service locator on first use and keeps the result for later calls.
    LOG.log(Level.DEBUG, "getAcs");
    if (acs == null) {
      acs = getAcsFromServiceLocator();
    }
    return acs;
  }

  private Acs getAcsFromServiceLocator() {
    LOG.log(Level.DEBUG, "getAcsFromServiceLocator");
    ServiceLocator loc = ServiceLocator.getInstance(true);
    return (Acs)loc.createRemoteObject(ACS_HOME, AcsHome.class);
  }

  /**
   * Sets the set of valid licence property names for different licence types. The property
   * names are used to filter the licence properties submitted by the client on grantAccess so that only
   * acceptable properties are used when the licence will be updated in the access control service.
   *
   * @param map map containing keys for licence type, with values set to the names of the applicable properties
   *            for that type.
   */
  public void setLicencePropertyNames(Map<LicenceType, Set<String>> map) {
    LOG.log(Level.INFO, MessageFormat.format("setLicencePropertyNames({0})", map));

    // Clearing first means a type absent from the new map loses all its allowed names. The map is
    // copied first, as it may be the view getLicencePropertyNames returns.
    map = new HashMap<LicenceType, Set<String>>(map);
    licencePropertyNames.clear();
    for (Map.Entry<LicenceType, Set<String>> en : map.entrySet()) {
      LicenceType t = en.getKey();
      Set<String> v = en.getValue();
      Set<String> lst = new HashSet<String>();
      lst.addAll(v);
      licencePropertyNames.put(t, Collections.unmodifiableSet(lst));
    }
  }

  /**
   * Gets the set of valid property names for different licence types.
   *
   * @return map containing keys of licence type and values are sets with property names
   *         that are applicable for the given licence type.
   */
  public Map<LicenceType, Set<String>> getLicencePropertyNames() {
    return Collections.unmodifiableMap(licencePropertyNames);
  }

  /**
   * Grants access to a resource through the access control service.
   *
   * @param identityId identity id.
   * @param resourceUri resource URI.
   * @param startDate start date of licence. May be null to mean never starts.
   * @param endDate end date of licence. May be null to mean never ends.
   * @param properties map of additional properties, these are the following (keys are: freeType, relativeStart, relativeEnd, startDate, endDate, startVolume, endVolume, startIssue, endIssue, startYear, endYear, originator and originatorId).
   *
   * @throws LicenceUpdateException
   */
  @Override
  public void grantAccess(String identityId, URI resourceUri, Date startDate, Date endDate,
                          Map<String, String> properties) throws LicenceUpdateException {
    LOG.log(Level.INFO, MessageFormat.format("grantAccess({0},{1},{2})", identityId, resourceUri, properties));
    try {
      Acs acs = getAcs();
      // check if the resource exists on the licence service
      String acsResourceId = null;
      // When several ACS resources share the URI, only the first one is used.
      ACSResource[] res = acs.getResources(resourceUri);
      if (res.length > 0) {
        acsResourceId = res[0].getId();
      }
      else {
        acsResourceId = createAcsResource(resourceUri).getId();
      }
      LicenceType type = LicenceType.FREE; // all access is granted as a free licence
      addLicence(identityId, acsResourceId, type, startDate, endDate, properties);
    }
    catch (RemoteException e) {
      LOG.log(Level.ERROR, "failed to create licence for access", e);
      throw new LicenceUpdateException("failed to create licence for access", e);
    }
    catch (AcsException e) {
      LOG.log(Level.ERROR, "failed to create licence for access", e);
      throw new LicenceUpdateException("failed to create licence for access", e);
    }
  }

  /**
   * Registers a new ACS resource under the first type the ACS reports for the URI. The id is the
   * type followed directly by the external id, so type "journal" and external id "abc" give
   * "journalabc". An unmatched URI throws IllegalArgumentException, which grantAccess passes on
   * unwrapped.
   */
  private ACSResource createAcsResource(URI uri) throws RemoteException, AcsException {
    LOG.log(Level.INFO, MessageFormat.format("createAcsResource({0})", uri));
    ACSResource res = null;
    Acs acs = getAcs();
    String[] t = acs.getResourceTypesForURI(uri);
    if (t.length == 0) {
      throw new IllegalArgumentException("No resource type for URI: " + uri);
    }
    String type = t[0];
    URI baseUri = acs.getBaseURIForResourceType(type);
    String externalId = getResourceExternalId(uri, baseUri);
    String id = type + externalId;
    ACSResourceValue value = new ACSResourceValue(id, type, externalId, "ENABLED");
    res = acs.addResource(value);
    return res;
  }

  /**
   * Same stripping as for the handler, but with no opaque check; baseURI must not be null here.
   */
  private String getResourceExternalId(URI resourceURI, URI baseURI) {
    String res = resourceURI.toString();
    String base = baseURI.toString();
    if (res.startsWith(base)) {
      res = res.substring(base.length());
    }
    if (res.startsWith("/")) {
      res = res.substring(1);
    }
    return res;
  }

  /**
   * Links the template licence named by templateLicenceId as parent and keeps only the properties
   * allowed for the type. The template is updated before the new licence is added, so an
   * exhausted carnet grants nothing.
   */
  private ACSLicence addLicence(String identityId, String resourceId, LicenceType type, Date startDate, Date endDate,
                                Map<String, String> properties) throws LicenceUpdateException, AcsException, RemoteException {
    LOG.log(Level.INFO, MessageFormat.format("addLicence({0},{1},{2},{3})", identityId, resourceId, type, properties));

    ACSLicenceValue value = new ACSLicenceValue(identityId, resourceId, type.name());
    value.setValidFrom(startDate);
    value.setValidTo(endDate);

    // check for template licence and add as parent
    ACSLicence template = getTemplateLicence(properties.get(LicenceServiceConstants.TEMPLATE_LICENCE));
    if (template != null) {
      value.addParent(template.getId());
    }

    // set the properties
    Map<String, String> licenceProperties = filterLicenceProperties(type, properties);
    value.setPropertyMap(licenceProperties);

    updateTemplateLicence(template, value);
    ACSLicence licence = getAcs().addLicence(value);

    return licence;
  }

  private Map<String, String> filterLicenceProperties(LicenceType type, Map<String, String> properties) {
    Map<String, String> filtered = new HashMap<String, String>();
    for (Map.Entry<String, String> en : properties.entrySet()) {
      String name = en.getKey();
      if (isPropertyApplicableForType(type, name)) {
        filtered.put(name, en.getValue());
      }
    }
    return filtered;
  }

  private boolean isPropertyApplicableForType(LicenceType type, String name) {
    Set<String> propertyNames = getLicencePropertyNames().get(type);
    return propertyNames.contains(name);
  }

  /**
   * Decrements remainingDownloads on a carnet template and saves it, so "3" becomes "2". A value
   * of "0" or below is refused with LicenceUpdateException, and a missing or non-numeric value
   * throws NumberFormatException. The acs field is read directly; getAcs has already filled it
   * earlier in addLicence.
   */
  private void updateCarnetLicence(ACSLicence template) throws LicenceUpdateException, AcsException, RemoteException {
    if (LOG.isDebugEnabled()) {
      LOG.log(Level.DEBUG, MessageFormat.format("updateCarnetLicence({0})", template));
    }
    String available = (String) template.getPropertyMap().get("remainingDownloads");
    LOG.log(Level.DEBUG, MessageFormat.format("Remaining downloads for carnet licence: {0}", available));
    int count = Integer.parseInt(available);
    if (count <= 0) {
      throw new LicenceUpdateException("There are no remaining downloads on the template");
    }
    count--;
    template.addProperty("remainingDownloads", String.valueOf(count));
    acs.updateLicence(template);
  }

  private ACSLicence getTemplateLicence(String licenceId) throws RemoteException {
    if (licenceId == null) {
      return null;
    }
    return getAcs().getLicence(licenceId);
  }

  private void updateTemplateLicence(ACSLicence templateLicence, ACSLicence createdLicence) throws LicenceUpdateException, AcsException, RemoteException {
    if (templateLicence == null) {
      return;
    }
    // Only CARNET templates are consumed; other template types are linked as parent and left
    // unchanged.
    if (LicenceType.CARNET.toString().equals(templateLicence.getType())) {
      updateCarnetLicence(templateLicence);
    }
  }

  /**
   * Adds a new access request to the batch.
   *
   * @param identityId identity id.
   * @param resource resource URI.
   * @param startDate start date of licence. May be null to mean never starts.
   * @param endDate end date of licence. May be null to mean never ends.
   * @param properties properties of the licence.
   * @throws LicenceUpdateException
   */
  @Override
  public void addToBatch(String identityId, URI resource, Date startDate, Date endDate,
                         Map<String, String> properties) throws LicenceUpdateException {
    AccessRequest req = new AccessRequest(identityId, resource, startDate, endDate, properties);
    batch.add(req);
  }

  /**
   * Clears the batch.
   */
  @Override
  public void clearBatch() {
    batch.clear();
  }

  /**
   * Grants access for each element of the batch.
   *
   * @throws LicenceUpdateException
   */
  @Override
  public void grantBatchAccess() throws LicenceUpdateException {
    // Requests are granted in insertion order. The first failure stops the loop: earlier grants
    // remain, later ones are not tried, and the batch is not cleared.
    for (AccessRequest req : batch) {
      grantAccess(req.identityId, req.resource, req.startDate, req.endDate, req.properties);
    }
  }
}
