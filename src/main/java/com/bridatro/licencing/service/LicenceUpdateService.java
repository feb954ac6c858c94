package com.bridatro.licencing.service;

import java.net.URI;
import java.util.Date;
import java.util.Map;

/**
 * Grants identities access to resources, either one request at a time or through a batch. In the
 * default implementation a batch is filled by addToBatch and granted by grantBatchAccess, and only
 * clearBatch empties it, so granting twice without clearing repeats every request. The grantAccess
 * property list omits startDate and endDate, which the default implementation also accepts for
 * FREE licences.
 */
public interface LicenceUpdateService {

  /**
   * Grants access to a resource.
   *
   * @param identityId the id of identity to grant access to
   * @param resourceURI the URI of the resource to access
   * @param startDate start date of licence. May be null to mean never starts.
   * @param endDate end date of licence. May be null to mean never ends.
   * @param properties licence properties, the following are valid:
   * <code>freeType</code> - free resource type
   * <code>originator</code> - name of the originator
   * <code>originatorId</code> - id of the originator
   * <code>relativeStart</code> - relative start of the licence
   * <code>relativeEnd</code> - relative end of the licence
   * <code>startVolume</code> - volume to start access from
   * <code>startIssue</code> - issue to start access from
   * <code>startYear</code> - year to start access from
   * <code>endVolume</code> - volume to end access to
   * <code>endIssue</code> - issue to end access to
   * <code>endYear</code> - year to end access to
   *
   * @throws LicenceUpdateException
   */
  void grantAccess(String identityId,
                   URI resourceURI,
                   Date startDate, Date endDate,
                   Map<String, String> properties)
      throws LicenceUpdateException;


  /**
   * Adds an access request to the list of requests in the batch.
   *
   * @param identityId identity id.
   * @param resourceURI resource URI.
   * @param startDate start date of licence. May be null to mean never starts.
   * @param endDate end date of licence. May be null to mean never ends.
   * @param properties properties of the licence.
   * @throws LicenceUpdateException
   */
  void addToBatch(String identityId, URI resourceURI, Date startDate, Date endDate, Map<String, String> properties)
      throws LicenceUpdateException;


  /**
   * Grants access for each element of the batch.
   *
   * @throws LicenceUpdateException
   */
  void grantBatchAccess() throws LicenceUpdateException;

  /**
   * Clears the batch.
   */
  void clearBatch();
}
