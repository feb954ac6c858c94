/*
 * Turns external subscription records into ACS licence values and writes them to ACS, so that a
 * subscriber's licence set matches those subscriptions. A caller sets a SubsLoadDAO, an identity
 * id and the subscriptions, and may set an Acs, then calls synchronizeToAcs. That builds licences
 * through getLicences and passes them, with a matcher, to Acs.updateLicences, ordered by
 * DIFF_SORT_ORDER. Each subscription is paired with its ACS resource and its named subscription
 * model. The model decides whether the content and access boundaries come from the subscription or
 * from rules, and may add template properties, a fast-track licence and a grace licence. The acs
 * field is shared state: an instance looked up here is removed after each public operation, while
 * one passed to setAcs is left to the caller.
 */
package com.bridatro.licencing.synchronization;

import com.ingenta.acs.core.interfaces.Acs;
import com.ingenta.acs.core.interfaces.AcsHome;
import com.ingenta.acs.core.values.ACSLicence;
import com.ingenta.acs.core.values.ACSLicenceMatcher;
import com.ingenta.acs.core.values.ACSLicenceValue;
import com.ingenta.acs.core.values.ACSResource;
import com.ingenta.acs.exception.AcsException;
import com.bridatro.containerservices.ServiceLocator;
import com.bridatro.ejb.EJBClientHelper;
import com.bridatro.licencing.LicenceProperties;
import com.bridatro.licencing.LicenceType;
import com.bridatro.user.Identity;

import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class provides utility methods for synchronizing Subscription records
 * from an external system to an existing licence set within ACS.
 * Subscription import and mapping is outside the scope of this class.
 */
public class LicenceSynchronizer {

    private static final Logger LOG = Logger.getLogger(LicenceSynchronizer.class);

    /**
     * Typed argument for toArray, so the set of resource ids becomes a String[].
     */
    private static final String[] EMPTY_STRING_ARRAY = new String[] {};
    private static final String COMP_ENV = "java:comp/env/";
    /**
     * The reference is stored relative to java:comp/env, so ACS_HOME holds "ejb/Acs", the name
     * getAcs passes to the ServiceLocator.
     */
    private static final String ACS_HOME = stripCompEnv("java:comp/env/ejb/Acs");

    /**
     * Produces the yyyy-MM-dd strings stored in the startDate and endDate licence properties;
     * strings in this form compare lexically in date order.
     */
    private static final DateFormat FMT_ACS_DATE = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * RDF type that marks the extra fast-track licence built for volume/issue models.
     */
    private static final String FAST_TRACK_ARTICLE = "http://bridatro.metastore.ingenta.com/ns/FastTrackArticle";

    /**
     * Orders licences by resource id, then by content start: the startDate property, or
     * "startVolume/startIssue" when neither licence has a startDate; a missing start sorts first.
     */
    private static final Comparator<ACSLicence> DIFF_SORT_ORDER = new Comparator<ACSLicence>() {
        public int compare(ACSLicence lic1, ACSLicence lic2) {
            String res1 = lic1.getResourceId();
            String res2 = lic2.getResourceId();
            int c = res1.compareTo(res2);
            if (c == 0) {
                Map p1 = lic1.getPropertyMap();
                Map p2 = lic2.getPropertyMap();
                String start1 = (String) p1.get("startDate");
                String start2 = (String) p2.get("startDate");
                // The volume/issue fallback applies only when both startDates are absent; if just
                // one licence has a startDate, the other sorts before it even if it has a
                // startVolume.
                if (start1 == null && start2 == null) {
                    String v1 = (String) p1.get("startVolume");
                    if (v1 != null) {
                        start1 = v1 + "/" + (String) p1.get("startIssue");
                    }
                    String v2 = (String) p2.get("startVolume");
                    if (v2 != null) {
                        start2 = v2 + "/" + (String) p2.get("startIssue");
                    }
                }
                // Example: for the same resource, a null start against "2/1" gives -1; "2/1"
                // against "3/4" compares as strings and gives a negative value.
                if (start1 == null && start2 == null) {
                    c = 0;
                } else if (start1 == null) {
                    c = -1;
                } else if (start2 == null) {
                    c = 1;
                } else {
                    c = start1.compareTo(start2);
                }
            }
            return c;
        }
    };

    /**
     * Float, so the issue/day conversions in the grace calculations divide in floating point.
     */
    private static final float DAYS_PER_YEAR = 365;

    /**
     * Tells the CurrentYear rules whether to pick the first or the last day of the current year.
     */
    private enum BoundaryType {

        Start,
        End
    }

    /**
     * Leaves references without the prefix unchanged.
     */
    private static String stripCompEnv(String ref) {
        if (ref.startsWith(COMP_ENV)) {
            ref = ref.substring(COMP_ENV.length());
        }
        return ref;
    }

    /**
     * Shared by every ACS call in this class; getACSResources and getACSLicence read it directly,
     * so getAcs must have set it first.
     */
    private Acs acs = null;
    /**
     * True only while acs holds an instance that getAcs looked up; the finally blocks use it to
     * decide whether to remove that instance.
     */
    private boolean manageAcsLifecycle = false;
    
    private SubsLoadDAO subsLoad = null;

    private Identity identity = null;
    private String identityId = null;
    /**
     * Private copy of the caller's array, read by synchronizeToAcs(ACSLicenceMatcher).
     */
    private Subscription[] subscriptions = null;

    /**
     * Sets a SubsLoadDAO implementation instance which this
     * class will use to access subscriptions and subscription models
     * @param dao
     */
    public void setSubsLoadDAO(SubsLoadDAO dao) {
        this.subsLoad = dao;
    }

    /**
     * Returns the SubsLoadDAO instance being used by this class
     */
    public SubsLoadDAO getSubsLoadDAO() {
        return this.subsLoad;
    }

    /**
     * Sets the Identity to which licences are to be created.
     * @param identity
     */
    public void setIdentity(Identity identity) {
        // A null Identity clears the field but leaves any earlier identityId in place.
        this.identity = identity;
        if (this.identity != null) {
            this.identityId = identity.getId();
        }
    }

    /**
     * Sets the identity (subscriber) id to which newly generated licences will
     * be assigned.
     * @param identityId
     */
    public void setIdentity(String identityId) {
        // Replaces the id used for new licences; the Identity field is not touched.
        this.identityId = identityId;
    }

    /**
     * Sets the subscriptions for which the corresponding ACS licences should be generated
     * @param subs
     */
    public void setSubscriptions(Subscription[] subs) {
        // Copies the array so later changes to the caller's array do not affect this object; a
        // null array fails on its length.
        this.subscriptions = new Subscription[subs.length];
        System.arraycopy(subs, 0, this.subscriptions, 0, subs.length);
    }

    /**
     * Sets an ACS instance which this class will use to query for licences
     * belonging to a given Identity, and to persist changes.
     * If this method is used to set an instance, the ACS session life-cycle,
     * including creation and destruction, must be managed outside this class.
     * @param acs
     * @see #setIdentity(Identity)
     */
    public void setAcs(Acs acs) {
        // Clears the flag so the finally blocks never remove a caller-owned instance.
        this.manageAcsLifecycle = false;
        this.acs = acs;
    }

    /**
     * Gets the Acs instance currently in use by this class. An Acs instance
     * will be looked up from the module-scoped <em>java:comp/env</em> directory
     * if one has not already been assigned via setAcs()
     */
    public Acs getAcs() {
        // Only an instance looked up here sets manageAcsLifecycle. The public operations then
        // remove that instance in their finally blocks, and the next use looks up a new one.
        if (this.acs == null) {
            this.manageAcsLifecycle = true;
            ServiceLocator srv = ServiceLocator.getInstance(true);
            this.acs = (Acs) srv.createRemoteObject(ACS_HOME,
                    AcsHome.class
                    );
        }
        return this.acs;
    }

    /**
     * Converts a provided series of Subscription objects to their ACS licence
     * equivalents
     * @param subs
     * @return a series of licence values which accurately reflect the content and access
     *          of the provided Subscription objects at the moment of creation.
     *
     * @throws com.bridatro.licencing.synchronization.LicenceSynchronizationException
     */
    public ACSLicence[] getLicences(Subscription[] subs) throws LicenceSynchronizationException {
        ACSLicence[] licences = ACSLicence.EMPTY_ARRAY;
        Map<String, SubscriptionModel> subsModels = getSubsLoadDAO().getSubsModels();
        // A set, so each resource is fetched once even when several subscriptions share it.
        Set<String> resourceIds = new HashSet<String>();
        for (Subscription sub : subs) {
            resourceIds.add(sub.getResourceId());
        }
        // Must run before getACSResources and buildLicences, which use the acs field set here.
        Acs acs = getAcs();
        // Midnight today in the default time zone; a licence ending yesterday at 23:59 is dropped
        // below, while one ending today at 00:00 is kept, since it is not before today.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date today = cal.getTime();
        try {
            Map<String, ACSResource> resources = getACSResources(resourceIds.toArray(EMPTY_STRING_ARRAY));
            Collection<ACSLicence> lst = new ArrayList<ACSLicence>();
            LOG.log(Level.INFO, "building licences");
            for (Subscription sub : subs) {
                // Null when the subscription's resource or model is missing; the subscription is
                // then skipped with a warning, not treated as an error.
                Set<ACSLicence> lic = buildLicences(sub, identityId, subsModels, resources);
                if (lic != null) {
                    for (ACSLicence l : lic) {
                        Date endDate = l.getValidTo();
                        // A null validTo means an open-ended licence, which is always kept.
                        if (endDate != null && endDate.before(today)) {
                            // discard this licence, it should be expired anyway
                            if (LOG.isDebugEnabled()) {
                                LOG.log(Level.DEBUG, MessageFormat.format("discarding expired licence {0}", l));
                            }
                            continue;
                        }
                        lst.add(l);
                    }
                } else {
                    LOG.log(Level.WARN, "unable to build a licence for " + sub.getId());
                }
            }
            // Buildable, unexpired licences in subscription order; LicenceSynchronizationException
            // from buildLicences is not caught here, but the finally block still runs.
            licences = lst.toArray(ACSLicence.EMPTY_ARRAY);
        } catch (AcsException e) {
            LOG.log(Level.ERROR, "exception in getLicences", e);
            throw new LicenceSynchronizationException("unable to get licences for subscriptions", e);
        } catch (RemoteException e) {
            LOG.log(Level.ERROR, "exception in getLicences", e);
            throw new LicenceSynchronizationException("unable to get licences for subscriptions", e);
        } finally {
            // Only a looked-up instance is removed and cleared, so the next getAcs call looks up a
            // new one.
            if (manageAcsLifecycle) {
                EJBClientHelper.remove(acs);
                this.acs = null;
            }
        }
        return licences;
    }

    /**
     * Updates ACS licence records selected by the provided matcher to
     * align with the Subscription information provided as bulk licences.
     * @param m used to select the ACS licences which should be synchronized
     * @param licences containing a list of Subscription-sourced licence
     *            values which should synchronized to matching ACS licences
     * @throws LicenceSynchronizationException
     */
    public void synchronizeToAcs(ACSLicenceMatcher m, ACSLicence[] licences) throws LicenceSynchronizationException {
        Acs acs = getAcs();
        try {
            // DIFF_SORT_ORDER is the ordering handed to ACS along with the matched and supplied
            // licences.
            acs.updateLicences(m, licences, DIFF_SORT_ORDER);
        } catch (AcsException e) {
            LOG.log(Level.ERROR, "exception in synchronizeLicences", e);
            throw new LicenceSynchronizationException("unable to synchronize licences", e);
        } catch (RemoteException e) {
            LOG.log(Level.ERROR, "exception in synchronizeLicences", e);
            throw new LicenceSynchronizationException("unable to synchronize licences", e);
        } finally {
            // Same release rule as in getLicences.
            if (this.manageAcsLifecycle) {
                EJBClientHelper.remove(acs);
                this.acs = null;
            }
        }
    }

    /**
     * Generates ACS licence data for the subscriptions provided for an environment
     * which are relevant to the identity provided for this environment, and uses these
     * licences to create, update and remove records in ACS as necessary to ensure
     * the ACS licence set accurately reflects the content and access privileges
     * which have been granted to the subscriber represented by the identity provided
     * to this environment.
     *
     * @param m the matcher used to select the licences to be updated or removed.
     * @throws com.bridatro.licencing.synchronization.LicenceSynchronizationException
     */
    public void synchronizeToAcs(ACSLicenceMatcher m) throws LicenceSynchronizationException {
        LOG.log(Level.INFO, "synchronizeToAcs");
        // getLicences releases a looked-up Acs in its finally block, so the call below looks up
        // another one.
        ACSLicence[] lic = getLicences(this.subscriptions);
        synchronizeToAcs(m, lic);
    }

    /**
     * Resources ACS does not return as non-null values are left out, and buildLicences treats
     * their absence as "no ACS resource".
     */
    private Map<String, ACSResource> getACSResources(String[] resourceIds) throws RemoteException, AcsException {
        Map<String, ACSResource> map = new HashMap<String, ACSResource>();
        ACSResource[] res = acs.getResources(resourceIds);
        for (ACSResource r : res) {
            if (r != null) {
                map.put(r.getId(), r);
            }
        }
        return map;
    }

    /**
     * A model with no template id skips the remote lookup and returns null.
     */
    private ACSLicence getACSLicence(String id) throws RemoteException, AcsException {
        ACSLicence lic = null;
        if (id != null) {
            lic = acs.getLicence(id);
        }
        return lic;
    }

    /**
     * Builds the licence set for one subscription: the main licence, plus a fast-track licence for
     * volume/issue models and, where configured, a grace licence; returns null if the resource or
     * the model is unknown.
     */
    private Set<ACSLicence> buildLicences(Subscription sub, String identityId,
            Map<String, SubscriptionModel> subsModels,
            Map<String, ACSResource> resources)
            throws RemoteException, AcsException, LicenceSynchronizationException
    {
        String resId = sub.getResourceId();
        String modelName = sub.getSubscriptionModelName();
        ACSResource res = resources.get(resId);
        if (res == null) {
            LOG.log(Level.WARN, MessageFormat.format("no ACS resource for id {0}", resId));
            return null;
        }
        String resourceId = res.getId();
        SubscriptionModel model = subsModels.get(modelName);
        if (model == null) {
            LOG.log(Level.WARN, MessageFormat.format("no subs model named {0}", modelName));
            return null;
        }
        LOG.log(Level.DEBUG, MessageFormat.format("using subs model {0}", model));
        String contentStartVolume = null;
        String contentStartIssue = null;
        String contentEndVolume = null;
        String contentEndIssue = null;
        Date contentStartDate = null;
        Date contentEndDate = null;
        Date accessStart = null;
        Date accessEnd = null;
        // Volume/issue models take the content range from the subscription's volume and issue
        // fields; their access dates come from getAccessStartDate and getAccessEndDate.
        if (SubscriptionRangeType.VolumeIssue.equals(model.getRangeType())) {
            LOG.log(Level.DEBUG, "applying volume/issue-based content range");
            contentStartVolume = sub.getContentStartVolume();
            contentStartIssue = sub.getContentStartIssue();
            contentEndVolume = sub.getContentEndVolume();
            contentEndIssue = sub.getContentEndIssue();
            // Only the volume is replaced, by the first element of the model's spec; the
            // subscription's issue value is kept.
            if (!model.useSubsDataForContentStartRule()) {
                if (SubscriptionContentBoundaryRule.VolumeIssue.equals(model.getContentStartRule())) {
                    contentStartVolume = (String) model.getContentStartSpec().iterator().next();
                }
            }
            if (!model.useSubsDataForContentEndRule()) {
                if (SubscriptionContentBoundaryRule.VolumeIssue.equals(model.getContentEndRule())) {
                    contentEndVolume = (String) model.getContentEndSpec().iterator().next();
                }
            }
            accessStart = getAccessStartDate(sub, model);
            accessEnd = getAccessEndDate(sub, model);
        } else {
            LOG.log(Level.DEBUG, "applying date-based content range");
            contentStartDate = sub.getContentStartDate();
            // Each date boundary falls back to the model's rule when the subscription lacks it or
            // the model ignores subscription data; a rule other than CurrentYear yields null,
            // which leaves that property off.
            if (contentStartDate == null || !model.useSubsDataForContentStartRule()) {
                contentStartDate = applyContentDateRule(model.getContentStartRule(), BoundaryType.Start);
            }
            contentEndDate = sub.getContentEndDate();
            if (contentEndDate == null || !model.useSubsDataForContentEndRule()) {
                contentEndDate = applyContentDateRule(model.getContentEndRule(), BoundaryType.End);
            }
            accessStart = sub.getAccessStartDate();
            if (accessStart == null || !model.useSubsDataForAccessStartRule()) {
                accessStart = applyAccessDateRule(model.getAccessStartRule(), BoundaryType.Start);
            }
            accessEnd = sub.getAccessEndDate();
            if (accessEnd == null || !model.useSubsDataForAccessEndRule()) {
                accessEnd = applyAccessDateRule(model.getAccessEndRule(), BoundaryType.End);
            }
        }
        // strip the time of day from the access start date
        accessStart = truncate(accessStart);

        String type = this.getLicenceType(sub, model).toString();
        // Created with no id and ENABLED status for the configured identity and the resolved
        // resource.
        ACSLicence lic = new ACSLicenceValue(null, identityId, resourceId, type, "ENABLED");
        lic.setValidFrom(accessStart);
        lic.setValidTo(accessEnd);
        addNonNullLicenceProperty(lic, "startVolume", contentStartVolume);
        addNonNullLicenceProperty(lic, "startIssue", contentStartIssue);
        addNonNullLicenceProperty(lic, "endVolume", contentEndVolume);
        addNonNullLicenceProperty(lic, "endIssue", contentEndIssue);
        // Dates are stored as yyyy-MM-dd strings; null boundaries add no property.
        addNonNullLicenceProperty(lic, "startDate", contentStartDate);
        addNonNullLicenceProperty(lic, "endDate", contentEndDate);
        lic.addProperty("subsModel", modelName);
        lic.addProperty("originator", sub.getOriginator());
        lic.addProperty("originatorId", sub.getId());
        // Template properties are copied only for keys the licence lacks, so values set above take
        // precedence over the template.
        ACSLicence template = getACSLicence(model.getTemplateLicenceId());
        if (template != null) {
            copyTemplateLicenceProperties(template, lic);
        }
        // The sub may provide additional properties such as access levels
        // which may want to be added to the licence...
        for (Map.Entry<String, String> en : sub.getAdditionalProperties().entrySet()) {
            lic.addProperty(en.getKey(), en.getValue());
        }
        Set<ACSLicence> all = new HashSet<ACSLicence>();
        all.add(lic);
        // Non-null only for volume/issue models.
        ACSLicence fastTrack = buildFastTrackLicence(sub, model, identityId, resourceId , lic);
        if (fastTrack != null) {
            all.add(fastTrack);
        }
        if (type == LicenceType.FREE.toString() && (model.getGraceDuration() > 0 || model.getGraceIssues() > 0)) {
            ACSLicence grace = buildGraceLicence(sub, model, identityId, resourceId, lic);
            if (grace != null) {
                all.add(grace);
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.log(Level.DEBUG, MessageFormat.format("buildLicence returning {0}", all));
        }        
        return all;
    }

    /**
     * For volume/issue models, builds a FREE licence with the subscription licence's validity, the
     * fast-track rdfType and its originator, originatorId and subsModel; it carries no content
     * range properties. Returns null for other models.
     */
    private ACSLicence buildFastTrackLicence(Subscription sub, SubscriptionModel model, String identityId, String resourceId, ACSLicence subscriptionLicence) throws LicenceSynchronizationException {
        if (LOG.isDebugEnabled()) {
            LOG.log(Level.DEBUG, MessageFormat.format("buildFastTrackLicence({0},{1},{2},{3},{4})", sub, model, identityId, resourceId, subscriptionLicence));
        }
        ACSLicence fastTrackLicence = null;
        if (SubscriptionRangeType.VolumeIssue.equals(model.getRangeType())) {
            fastTrackLicence = new ACSLicenceValue(null, identityId, resourceId, LicenceType.FREE.toString(), "ENABLED");
            fastTrackLicence.setValidFrom(subscriptionLicence.getValidFrom());
            fastTrackLicence.setValidTo(subscriptionLicence.getValidTo());
            fastTrackLicence.addProperty("rdfType", FAST_TRACK_ARTICLE);
            Map props = subscriptionLicence.getPropertyMap();
            fastTrackLicence.addProperty("originator", (String) props.get("originator"));
            fastTrackLicence.addProperty("originatorId", (String) props.get("originatorId"));
            fastTrackLicence.addProperty("subsModel", (String) props.get("subsModel"));
        }
        return fastTrackLicence;
    }

    /**
     * Builds a FREE licence of grace type that starts where the subscription licence ends. Its
     * length is a day count, or an issue count converted to days, and it gets a matching content
     * end. Returns null when no end can be worked out.
     */
    private ACSLicence buildGraceLicence(Subscription sub, SubscriptionModel model, String identityId, String resourceId, ACSLicence subscriptionLicence) throws LicenceSynchronizationException {
        if (LOG.isDebugEnabled()) {
            LOG.log(Level.DEBUG, MessageFormat.format("buildGraceLicence({0},{1},{2},{3},{4})", sub, model, identityId, resourceId, subscriptionLicence));
        }
        ACSLicence graceLicence = null;
        // The subscription's end becomes the grace start; an open-ended subscription has nothing
        // to extend.
        Date graceStart = subscriptionLicence.getValidTo();
        if (graceStart == null) {
            // circumstances with no end date require no grace period
            LOG.log(Level.INFO, "licence has no end date so requires no grace period");
            return null;
        }
        Date graceEnd = null;
        int graceDuration = model.getGraceDuration();
        int graceIssues = model.getGraceIssues();
        // An issue count is converted to days only when the model gives no day count; a date-range
        // model with an issue count is rejected with an exception that ends the whole getLicences
        // call.
        if (graceDuration == 0) {
            if (graceIssues > 0) {
                if (!SubscriptionRangeType.VolumeIssue.equals(model.getRangeType())) {
                    throw new LicenceSynchronizationException("Grace subscription configuration is incompatible with subscription model type", null);
                }
                graceDuration = getGraceDurationForIssues(model, subscriptionLicence);
            }
        }
        // Example: with a grace length of 61 days, graceEnd is validTo plus 61 days, set to
        // midnight.
        if (graceDuration > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(graceStart);
            cal.add(Calendar.DAY_OF_MONTH, graceDuration);
            graceEnd = truncate(cal.getTime());
        }
        // Reached with null when the duration stayed zero, for instance when endIssue could not be
        // parsed.
        if (graceEnd == null) {
            LOG.log(Level.WARN, MessageFormat.format("could not determine end of grace period for subscription licence {0}", subscriptionLicence));
            return null;
        } else {
            graceLicence = new ACSLicenceValue(null, identityId, resourceId, LicenceType.FREE.toString(), "ENABLED");
            graceLicence.setValidFrom(graceStart);
            graceLicence.setValidTo(graceEnd);
            graceLicence.addProperty("freeType", LicenceProperties.FreeLicenceType.Grace.toString());
            // now decide if graceLicence should share the rule boundaries of the original subscription
            // or contain new boundaries...
            if (SubscriptionRangeType.Date.equals(model.getRangeType())) {
                // For date models, the content end is the grace end date itself.
                Date graceContentEnd = graceLicence.getValidTo();
                graceLicence.addProperty("endDate", FMT_ACS_DATE.format(graceContentEnd));
            } else if (graceIssues > 0) {
                // the grace period appears to accommodate a certain number of issues
                // so this will require us to calculate somewhere out in the distance where that
                // would land
                String maxIssue = (String) subscriptionLicence.getPropertyMap().get("endIssue");
                try {
                    // endIssue is taken as the number of issues per volume. Example: endIssue 12,
                    // endVolume 5, 3 grace issues give 1 extra volume and issue 3, so volume 6,
                    // issue 3; with 14 grace issues, 2 extra volumes and issue 2, so volume 7,
                    // issue 2.
                    int issuesPerVolume = Integer.parseInt(maxIssue);
                    int additionalVolumes = 1 + (graceIssues - 1) / issuesPerVolume;
                    int contentEndIssue = (graceIssues - 1) % issuesPerVolume + 1;
                    String endSubVolume = (String) subscriptionLicence.getPropertyMap().get("endVolume");
                    int contentEndVolume = Integer.parseInt(endSubVolume) + additionalVolumes;
                    graceLicence.addProperty("endVolume", String.valueOf(contentEndVolume));
                    graceLicence.addProperty("endIssue", String.valueOf(contentEndIssue));
                } catch (NumberFormatException e) {
                    // A missing or non-numeric endIssue or endVolume gives NumberFormatException,
                    // and no grace licence is built.
                    LOG.log(Level.WARN, "unable to determine grace period", e);
                    graceLicence = null;
                }
            } else {
                // the grace period is given as a duration, so the content end
                // in volume/issue is derived from it
                String maxIssue = (String) subscriptionLicence.getPropertyMap().get("endIssue");
                if (maxIssue == null) {
                    LOG.log(Level.WARN, "no grace period");
                    graceLicence = null;
                } else {
                    try {
                        // Converts days to issues at endIssue issues per 365 days. Example:
                        // endIssue 12, 30 days: 30 × 12 / 365 ≈ 0.99, rounded up to 1 issue, so
                        // endVolume 5 becomes volume 6, issue 1.
                        float issuesPerVolume = Integer.parseInt(maxIssue);
                        float issuesPerDay = issuesPerVolume / DAYS_PER_YEAR;
                        int additionalIssues = (int) Math.ceil(graceDuration * issuesPerDay);
                        int additionalVolumes = 1 + (additionalIssues - 1) / (int) issuesPerVolume;
                        int contentEndIssue = (additionalIssues - 1) % (int) issuesPerVolume + 1;
                        String endSubVolume = (String) subscriptionLicence.getPropertyMap().get("endVolume");
                        int contentEndVolume = Integer.parseInt(endSubVolume) + additionalVolumes;
                        graceLicence.addProperty("endVolume", String.valueOf(contentEndVolume));
                        graceLicence.addProperty("endIssue", String.valueOf(contentEndIssue));
                    } catch (NumberFormatException e) {
                        LOG.log(Level.WARN, "unable to determine grace period", e);
                        graceLicence = null;
                    }
                }
            }
            // Set to null by the parse failures or the missing endIssue above.
            if (graceLicence == null) {
                LOG.log(Level.WARN, "could not determine end of grace content");
                return null;
            }
            // Finally, any additional properties from the regular subscription
            // licence should be added to the grace licence
            for (Object o : subscriptionLicence.getPropertyMap().entrySet()) {
                Map.Entry en = (Map.Entry) o;
                String propName = (String) en.getKey();
                String propValue = (String) en.getValue();
                if (!graceLicence.hasProperty(propName)) {
                    graceLicence.addProperty(propName, propValue);
                }
            }
            if (LOG.isDebugEnabled()) {
                LOG.log(Level.DEBUG, MessageFormat.format("built grace licence {0}", graceLicence));
            }
        }
        return graceLicence;
    }

    /**
     * Converts the model's grace issue count to days at 365 / endIssue days per issue, rounded up.
     * Example: endIssue 12 and 2 issues give 365 / 12 × 2 ≈ 60.8, so 61 days; an unparseable
     * endIssue returns 0.
     */
    private int getGraceDurationForIssues(SubscriptionModel model, ACSLicence subscriptionLicence) {
        int duration = 0;
        int issues = model.getGraceIssues();
        String maxIssue = (String) subscriptionLicence.getPropertyMap().get("endIssue");
        try {
            float issuesPerVolume = Integer.parseInt(maxIssue);
            float daysPerIssue = DAYS_PER_YEAR / issuesPerVolume;
            duration = (int) Math.ceil(issues * daysPerIssue);
        } catch (NumberFormatException e) {
            LOG.log(Level.WARN,
                    MessageFormat.format(
                        "unable to parse content end issue {0}",
                        maxIssue
                        ));
        }
        return duration;
    }

    /**
     * Null-preserving wrapper around the shared yyyy-MM-dd format.
     */
    private String formatAcsDate(Date d) {
        return d == null ? null : FMT_ACS_DATE.format(d);
    }

    /**
     * CurrentYear gives the first or last day of the current year, keeping the current time of
     * day; the end is day 365 or 366, whichever is this year's maximum. Other rules return null.
     */
    private Date applyContentDateRule(SubscriptionContentBoundaryRule rule, BoundaryType startOrEnd) {
        Date d = null;
        if (SubscriptionContentBoundaryRule.CurrentYear.equals(rule)) {
            Calendar cal = Calendar.getInstance();
            int value = (BoundaryType.Start.equals(startOrEnd))
                    ? cal.getActualMinimum(Calendar.DAY_OF_YEAR)
                    : cal.getActualMaximum(Calendar.DAY_OF_YEAR);
            cal.set(Calendar.DAY_OF_YEAR, value);
            d = cal.getTime();
        }
        return d;
    }

    /**
     * As the content rule for CurrentYear; CurrentDate gives the current moment, and any other
     * rule returns null.
     */
    private Date applyAccessDateRule(SubscriptionAccessBoundaryRule rule, BoundaryType startOrEnd) {

        Date d = null;

        if (SubscriptionAccessBoundaryRule.CurrentYear.equals(rule)) {

            Calendar cal = Calendar.getInstance();
            int value = (BoundaryType.Start.equals(startOrEnd))
                    ? cal.getActualMinimum(Calendar.DAY_OF_YEAR)
                    : cal.getActualMaximum(Calendar.DAY_OF_YEAR);

            cal.set(Calendar.DAY_OF_YEAR, value);
            d = cal.getTime();

        } else if (SubscriptionAccessBoundaryRule.CurrentDate.equals(rule)) {
            d = new Date();
        }
        return d;
    }

    /**
     * The model alone decides the type; a model without one yields FREE.
     */
    private LicenceType getLicenceType(Subscription sub, SubscriptionModel model) {
        // if the model specifies a fixed LicenceType, use this regardless
        // of user/subs configuration, otherwise default to FREE
        LicenceType type = model.getLicenceType();
        if (type == null) {
            type = LicenceType.FREE;
        }
        return type;
    }

    /**
     * Picks the valid-from date for volume/issue models, taking either the subscription's content
     * start date or its access start date.
     */
    private Date getAccessStartDate(Subscription sub, SubscriptionModel model) {
        Date d = null;
        if ("VOL".equals(model.getAccessStartRule())) {
            d = sub.getContentStartDate();
        } else {
            d = sub.getAccessStartDate();
        }
        return d;
    }

    /**
     * Counterpart of getAccessStartDate for the valid-to date.
     */
    private Date getAccessEndDate(Subscription sub, SubscriptionModel model) {
        Date d = null;
        if ("VOL".equals(model.getAccessEndRule())) {
            d = sub.getContentEndDate();
        } else {
            d = sub.getAccessEndDate();
        }
        return d;
    }

    /**
     * Skips null values; Dates become yyyy-MM-dd and anything else goes through String.valueOf.
     */
    private void addNonNullLicenceProperty(ACSLicence lic, String propertyName, Object propertyValue) {
        if (propertyValue == null) {
            return;
        }
        if (propertyValue instanceof Date) {
            propertyValue = formatAcsDate((Date) propertyValue);
        }
        lic.addProperty(propertyName, String.valueOf(propertyValue));
    }

    /**
     * Copies only keys the licence does not already have, so existing licence values are never
     * replaced.
     */
    private void copyTemplateLicenceProperties(ACSLicence template, ACSLicence lic) {
        Map templateProps = template.getPropertyMap();
        for (Object o : templateProps.entrySet()) {
            Map.Entry en = (Map.Entry) o;
            String key = (String) en.getKey();
            if (!lic.hasProperty(key)) {
                lic.addProperty(key, (String) en.getValue());
            }
        }
    }

    /**
     * Sets the time to midnight in the default time zone; null passes through as null.
     */
    private Date truncate(Date d) {
        if (d == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

}
