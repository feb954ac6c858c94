package com.bridatro.accesscontrol.web.action;

import com.bridatro.accesscontrol.api.AuthorizationService;
import com.bridatro.accesscontrol.api.ResourceDiscoveryService;
import com.bridatro.accesscontrol.api.util.CompoundResourceDiscoveryService;
import com.bridatro.accesscontrol.api.util.acs.AcsLicensableResourceDiscoveryService;
import com.bridatro.accesscontrol.api.util.metastore.MetastoreLicensableResourceDiscoveryService;
import com.bridatro.accesscontrol.web.UserAccessService;
import com.bridatro.acs.api.LicenceService;
import com.bridatro.acs.api.value.Licence;
import com.bridatro.acs.api.value.Resource;
import com.bridatro.acs.api.value.ResourceState;
import com.bridatro.licencing.LicenceType;
import com.bridatro.rdf.cci.RdfStoreLensInteractionSpec;
import com.bridatro.rdf.cci.RdfStoreQuerySpec;
import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.Identity;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.rmi.RemoteException;
import java.security.AccessControlException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Action class to gather licence and resource information for diagnostic display,
 * optionally with performance timings.
 */
public class CheckAccessTermsAction
{
    /**
     * Simple profiler component.
     *
     * <p>Records the timings of each invocation of an object's method.
     */
    private static class ProfilingProxy implements InvocationHandler
    {
        /**
         * Construct.
         * @param target the object to proxy
         */
        ProfilingProxy(Object target)
        {
            this.target = target;
        }

        /**
         * Construct.
         * @param target the object to proxy
         * @param timing an external timings map
         */
        ProfilingProxy(Object target, Map<String, List<Long>> timing)
        {
            this(target);
            // A shared map lets connection and interaction proxies record into the same timings as
            // the factory proxy that created them.
            this.timing = timing;
        }

        /**
         * Return the name to use in the timing map.
         *
         * <p>The default implementation returns the method name.
         *
         * @param proxy the proxy object
         * @param method the method used
         * @param args the method's arguments
         * @return the naming string
         */
        protected String getKey(Object proxy, Method method, Object[] args)
        {
            return method.getName();
        }

        /**
         * Wrap the returned object as appropriate.
         *
         * <p>The default implementation just returns the object.
         *
         * @param result the result to wrap
         * @return the result to return to the caller
         */
        protected /* @Nullable */Object postProcess(/* @Nullable */Object result)
        {
            return result;
        }

        @Override
        public /*@Nullable*/ Object invoke(/*@UnknownInitialization @LazyNonNull*/Object proxy, /*@NonNull*/Method method, /*@Nullable*/Object[] args) throws Throwable
        {
            String name = getKey(proxy, method, args);
            // Wall-clock milliseconds are used, so calls shorter than a millisecond record 0.
            long before = System.currentTimeMillis();
            // If the target throws, nothing is recorded for this call, and its exception is passed on
            // as thrown.
            Object result;
            try {
                result = method.invoke(target,args);
            } catch ( InvocationTargetException e ) {
                throw e.getCause();
            }
            long after = System.currentTimeMillis();
            List<Long> t = timing.get(name);
            if ( t == null )
            {
                t = new ArrayList<Long>();
                timing.put(name,t);
            }
            // Each key's list holds one entry per completed call, in call order.
            t.add(after-before);
            return postProcess(result);
        }

        /**
         * Return the list of execution times for a method.
         *
         * @param name the name of the method (or equivalent)
         * @return the list of execution times in milliseconds, in the order of calls, or null
         */
        List<Long> getTimes(String name)
        {
            List<Long> t = timing.get(name);
            // This is a read-only view of the live list, so later calls through the proxy still
            // show up in it. A name that was never called gives null.
            return ( t == null ) ? null : Collections.unmodifiableList(t);
        }

        /** object proxied over */
        protected Object target = null;
        /** map to keep execution times in milliseconds */
        protected Map<String,List<Long>> timing = new HashMap<String,List<Long>>();
    }

    /**
     * Specialised <code>ProfilingProxy</code> that also profiles the connections and
     * interactions obtained through the proxied object.
     */
    private static class ConnectorProfilingProxy extends ProfilingProxy
    {
        ConnectorProfilingProxy(Object target)
        {
            super(target);
        }

        ConnectorProfilingProxy(Object target, Map<String, List<Long>> timing)
        {
            super(target, timing);
        }

        @Override
        protected String getKey(/*@NonNull*/Object proxy, Method method, Object[] args)
        {
            // The keys are "execute_query" for query specs and "execute_" plus the lens id for
            // lens specs; anything else uses the plain method name. execute() looks up these exact
            // strings.
            String name = method.getName();
            if ( target instanceof javax.resource.cci.Interaction && "execute".equals(name) )
            {
                Object o = args[0];
                if ( o instanceof RdfStoreQuerySpec )
                {
                    name += "_query";
                } else if ( o instanceof RdfStoreLensInteractionSpec ) {
                    RdfStoreLensInteractionSpec lens = (RdfStoreLensInteractionSpec)o;
                    name += "_"+lens.getLensId().toString();
                }
            }
            return name;
        }

        @Override
        protected /* @Nullable */Object postProcess(/* @Nullable */Object result)
        {
            InvocationHandler h;
            // wrap our objects as well
            if ( result instanceof Connection )
            {
                h = new ConnectorProfilingProxy(result, timing);
                result = Proxy.newProxyInstance(Connection.class.getClassLoader(),
                                                new Class[] { Connection.class },
                                                h);
            } else if ( result instanceof Interaction ) {
                h = new ConnectorProfilingProxy(result, timing);
                result = Proxy.newProxyInstance(Interaction.class.getClassLoader(),
                                                new Class[] { Interaction.class },
                                                h);
            }
            return result;
        }
    }

    /**
     * Sort resources into ascending URI order, resources without a URI first, then by id.
     */
    private static class ResourceComparator implements Comparator<Resource>
    {
        @Override
        public int compare(Resource r1, Resource r2)
        {
            URI u1 = r1.getURI();
            URI u2 = r2.getURI();
            int c = 0;
            // Two resources with no URI, or with equal URIs, compare by id (no id first). A TreeSet
            // ordered by this keeps only the first of resources with equal URIs and ids.
            if ( u1 != null || u2 != null )
            {
                if ( u1 == null )
                {
                    c = -1;
                } else if ( u2 == null )
                {
                    c = 1;
                } else {
                    c = u1.compareTo(u2);
                }
            }
            if ( c == 0 )
            {
                c = Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(r1.getId(), r2.getId());
            }
            return c;
        }
    }

    /** Log4j facility */
    private static final Logger LOG = Logger.getLogger(CheckAccessTermsAction.class);
    /** name of a successful result */
    private static final String SUCCESS="success";
    /** name of an unauthorised result */
    private static final String UNAUTHORIZED="unauthorized";
    /** name of an error result */
    private static final String ERROR="error";
    /** authorization service to be injected */
    private AuthorizationService authz = null;
    /** subject-of-interest to be injected */
    private AuthenticatedSubject subj = null;
    /** item-of-interest to be injected */
    private /*@Nullable*/URI itemId = null;
    /** identity-id-s-of-interest to be injected */
    private Set<String> identityIds = new HashSet<String>();
    /** licence-type-s-of-interest to be injected */
    private Set<LicenceType> types = new HashSet<LicenceType>();
    /** service to be injected for licensing info */
    private UserAccessService lsrv = null;
    /** has the calculation been done? */
    private boolean queryExecuted = false;

    /** should timing information be collected? */
    private boolean includePerformance = false;
    /** number of iterations to be done */
    private int iterations = 1;

    /** the metastore resource discovery service, if available */
    private MetastoreLicensableResourceDiscoveryService ms = null;
    /** Profiler for metastore connections */
    private ConnectorProfilingProxy msprof = null;
    /** The metastore reference for the lens contract */
    private URI licensingPropertiesLensId = URI.create("http://bridatro.metastore.ingenta.com/view/licensingproperties-view");
    /** the ACS resource discovery service, if available */
    private AcsLicensableResourceDiscoveryService acs = null;
    /** profiler for resource discovery queries */
    private ProfilingProxy resprof = null;
    /** the name of the AcsLicensableResourceDiscoveryService method we want to monitor */
    private String resAncestorsMethodName = "getResources";
    /** profiler for licence queries */
    private ProfilingProxy licprof = null;
    /** the name of the LicenceService method we want to monitor */
    private String licencesMethodName = "query";

    /** the timings for metastore item queries */
    private List<Long> itemQueryTimes = new ArrayList<Long>();
    /** the timings for metastore lens queries */
    private List<Long> propsQueryTimes = new ArrayList<Long>();
    /** the timing for resource discovery queries */
    private List<Long> resQueryTimes = new ArrayList<Long>();
    /** the timing for ACS powered licensing queries */
    private List<Long> licQueryTimes = new ArrayList<Long>();
    /** the execution times for the overall execute() method */
    private List<Long> executionTimes = new ArrayList<Long>();
    /** the percentile to report */
    private int percentile = 90;

    /**
     * Provide the AuthorizationService to be used to control access to this action.
     *
     * @param srv the <code>AuthorizationService</code> to use
     */
    public void setAuthorizationService(/*@NonNull*/AuthorizationService srv)
    {
        LOG.log(Level.DEBUG,
                MessageFormat.format("setAuthorizationService({0})", srv));
        authz = srv;
    }

    /**
     * Provide the AuthenticatedSubject for consideration.
     *
     * @param subj the <code>AuthenticatedSubject</code>
     */
    public void setSubject(/*@NonNull*/AuthenticatedSubject subj)
    {
        LOG.log(Level.DEBUG,
                MessageFormat.format("setSubject({0})", subj));
        this.subj = subj;
    }

    /**
     * Provide the UserAccessService implementation to be used to interrogate the metastore etc to
     * obtain licence information.
     */
    public void setUserAccessService(/*@NonNull*/UserAccessService srv)
    {
        LOG.log(Level.DEBUG,
                MessageFormat.format("setUserAccessService({0})", srv));
        lsrv = srv;
    }

    /**
     * Provide the URI of the object in question.
     * @param id the URI
     */
    public void setItemId(/*@Nullable*/URI id)
    {
        LOG.log(Level.DEBUG,
                MessageFormat.format("setItemId({0})", id));
        itemId = id;
    }

    /**
     * Retrieve the URI of the object in question.
     * @return the URI or null
     */
    public /*@Nullable*/URI getItemId()
    {
        return itemId;
    }

    /**
     * Provide the IDs of the identities in question.
     * @param ids the array of Identity IDs
     */
    public void setIdentityId(/*@NonNull*/String[] ids)
    {
        LOG.log(Level.DEBUG,
                MessageFormat.format("setIdentityId({0})", Arrays.toString(ids)));
        identityIds.clear();
        for ( String s : ids )
        {
            identityIds.add(s);
        }
    }

    /**
     * Retrieve the final list of IDs for the identities in question
     */
    public /*@NonNull*/String[] getIdentityId()
    {
        // The subject's identities are used only when no ids were set, and they are stored in the
        // field, which execute() reads after calling this getter. Blanks are removed after the
        // fallback check, so a set of only blank ids ends up empty without falling back.
        if ( identityIds.isEmpty() && subj != null )
        {
            for ( Identity i : subj.getIdentities() )
            {
                identityIds.add(i.getId());
            }
        }
        for ( Iterator<String> it = identityIds.iterator(); it.hasNext(); )
        {
            String s = it.next();
            if ( s == null || s.isEmpty() )
                it.remove();
        }
        return identityIds.toArray(new String[0]);
    }

    /**
     * Provide the list of licence-types to consider.
     *
     * <p>The <code>LicenceType</code> array to consider when looking for licences.
     * @param types the list of <code>LicenceType</code>-s
     */
    public void setLicenceType(/*@Nullable*/LicenceType[] types)
    {
        LOG.log(Level.DEBUG,
                MessageFormat.format("setLicenceType({0})", Arrays.toString(types)));
        this.types.clear();
        if ( types != null )
        {
            for ( LicenceType t : types )
            {
                if ( t != null )
                    this.types.add(t);
            }
        }
    }

    /**
     * Retrieve the final list of <code>LicenceType</code>-s to consider.
     * @return the <code>LicenceType</code>-s
     */
    public /*@NonNull*/LicenceType[] getLicenceType()
    {
        for ( Iterator<LicenceType> it = types.iterator(); it.hasNext(); )
        {
            LicenceType t = it.next();
            if ( t == null )
                it.remove();
        }
        return types.toArray(new LicenceType[0]);
    }

    /**
     * Specify which upper percentile to report.
     * @param value the percentile to report.
     */
    public void setUpperPercentile(int value)
    {
        LOG.log(Level.DEBUG,
                MessageFormat.format("setUpperPercentile({0})", value));
        percentile = value;
    }

    /**
     * Retrieve the percentile to report.
     * @return the percentile
     */
    public int getUpperPercentile()
    {
        return percentile;
    }

    /**
     * Enable the collection of performance information
     * @param include true to include performance information, false otherwise
     */
    public void setIncludePerformance(boolean include)
    {
        LOG.log(Level.DEBUG,
                MessageFormat.format("setIncludePerformance({0})", include));
        includePerformance = include;
    }

    /**
     * Are we including performance information?
     * @return true if including performance information
     */
    public boolean isIncludePerformance()
    {
        return includePerformance;
    }

    /**
     * Specify the number of iterations to perform when processing the query.
     * @param count the number of iterations to execute
     */
    public void setIterations(int count)
    {
        LOG.log(Level.DEBUG,
                MessageFormat.format("setIterations({0})", count));
        iterations = count;
    }

    /**
     * Retrieve the number of iterations to perform when processing the query.
     * @return the number of iterations
     */
    public int getIterations()
    {
        return iterations;
    }

    /**
     * <code>Action</code> method.
     * @return the name of the next view
     */
    public String execute()
    {
        LOG.log(Level.DEBUG,"execute()");
        try {
            // Authorization is checked before any service is touched. A refusal throws
            // AccessControlException and yields "unauthorized".
            checkAllowed(null);
            int count = 1;
            // Without profiling there is exactly one pass. With profiling and iterations of 0 or
            // less there is no pass at all, queryExecuted stays false and the result getters
            // return null.
            if ( includePerformance )
            {
                // The profiling proxies replace the services held by lsrv and stay in place after
                // this action returns.
                initProfilers();
                count = getIterations();
            }
            // With no item or no identities, nothing is queried, yet "success" is still returned.
            if ( itemId != null && getIdentityId().length > 0 )
            {
                for ( int i=0; i<count; ++i )
                {
                    lsrv.reset();
                    // Each timed span covers setting the inputs and getAvailableLicences, not
                    // reset().
                    long before = System.currentTimeMillis();
                    lsrv.setItemIds(Collections.singleton(itemId));
                    lsrv.setIdentityIds(identityIds);
                    lsrv.setLicenceTypes(types);
                    // The result is not kept here; getLicences and the other getters read it back
                    // from lsrv afterwards.
                    lsrv.getAvailableLicences(itemId);
                    long after = System.currentTimeMillis();
                    executionTimes.add(after-before);
                    queryExecuted = true;
                }
                if ( includePerformance )
                {
                    // the metastore and ACS resource profilers only exist when such services are configured
                    itemQueryTimes = ( msprof == null ) ? null : msprof.getTimes("execute_query");
                    propsQueryTimes = ( msprof == null ) ? null : msprof.getTimes("execute_" + licensingPropertiesLensId.toString());
                    resQueryTimes = ( resprof == null ) ? null : resprof.getTimes(resAncestorsMethodName);
                    // licprof is always created by initAcsProfilers, so no null check is needed.
                    // getTimes still returns null if query was never called.
                    licQueryTimes = licprof.getTimes(licencesMethodName);
                }
            }
        } catch ( java.security.AccessControlException e )
        {
            // AccessControlException is a RuntimeException, so its clause must stay ahead of the
            // RuntimeException clause.
            return UNAUTHORIZED;
        } catch ( java.rmi.RemoteException e )
        {
            LOG.log(Level.ERROR,"unable to perform licence check",e);
            return ERROR;
        } catch ( RuntimeException e )
        {
            LOG.log(Level.ERROR,"unable to perform licence check",e);
            return ERROR;
        }  catch ( Error e )
        {
            // Errors are logged and turned into the error view instead of propagating.
            LOG.log(Level.ERROR,"unable to perform licence check",e);
            return ERROR;
        }
        return SUCCESS;
    }

    /** Initialise performance collection. */
    private void initProfilers()
    {
        initMetastoreProfiler();
        initAcsProfilers();
    }

    /** Initialise metastore performance collection (if the resource discovery is DB based). */
    private void initMetastoreProfiler()
    {
        wrapMetastoreResourceDiscoveryService(lsrv.getResourceDiscoveryService());
    }

    /**
     * Wrap the {@link ConnectionFactory} used by the {@link MetastoreLicensableResourceDiscoveryService}
     * with a profiling proxy.
     *
     * <p>Compound services are searched recursively through their delegates.
     *
     * @param srv the <code>ResourceDiscoveryService</code> to consider
     */
    private void wrapMetastoreResourceDiscoveryService(ResourceDiscoveryService srv)
    {
        // Every metastore service found is wrapped. When several exist, ms and msprof keep only
        // the last one, and its timings are the only ones reported.
        if ( srv instanceof MetastoreLicensableResourceDiscoveryService )
        {
            ms = (MetastoreLicensableResourceDiscoveryService)srv;
            ConnectionFactory cf = ms.getMetastoreConnectionFactory();
            msprof = new ConnectorProfilingProxy(cf);
            cf = (ConnectionFactory)Proxy.newProxyInstance(ConnectionFactory.class.getClassLoader(),
                                                           new Class[] { ConnectionFactory.class },
                                                           msprof);
            ms.setMetastoreConnectionFactory(cf);
        } else if ( srv instanceof CompoundResourceDiscoveryService )
        {
            for ( ResourceDiscoveryService s : ((CompoundResourceDiscoveryService)srv).getDelegates() )
            {
                // Nested compound services are searched at any depth.
                wrapMetastoreResourceDiscoveryService(s);
            }
        }
    }

    /** Initialise ACS performance collection (if the resource discovery and/or licensing is ACS based). */
    private void initAcsProfilers()
    {
        // initialise ACS resource discovery using service
        wrapAcsResourceDiscoveryService();

        // intialise licensing service
        LicenceService srv = lsrv.getLicenceService();
        licprof = new ProfilingProxy(srv);
        srv = (LicenceService)Proxy.newProxyInstance(LicenceService.class.getClassLoader(),
                                                     new Class[] { LicenceService.class },
                                                     licprof);
        lsrv.setLicenceService(srv);
    }

    /**
     * Wrap the acs service with a profiler.
     */
    private void wrapAcsResourceDiscoveryService()
    {
        // Only the top-level service and the direct delegates of a compound are checked here.
        // Unlike the metastore search, this does not recurse.
        ResourceDiscoveryService s = lsrv.getResourceDiscoveryService();
        if ( s instanceof AcsLicensableResourceDiscoveryService )
        {
            s = wrapAcsResourceDiscoveryService((AcsLicensableResourceDiscoveryService)s);
            lsrv.setResourceDiscoveryService(s);
        } else if ( s instanceof CompoundResourceDiscoveryService )
        {
            CompoundResourceDiscoveryService c = (CompoundResourceDiscoveryService)s;
            // The delegates are copied, edited and set back, so the compound receives its list
            // through setDelegates.
            List<ResourceDiscoveryService> lst = new ArrayList<ResourceDiscoveryService>(c.getDelegates());
            for ( int i=0; i<lst.size(); ++i )
            {
                ResourceDiscoveryService d = lst.get(i);
                if ( d instanceof AcsLicensableResourceDiscoveryService )
                {
                    d = wrapAcsResourceDiscoveryService((AcsLicensableResourceDiscoveryService)d);
                    lst.set(i,d);
                }
            }
            c.setDelegates(lst);
        }
    }

    /**
     * acs and resprof are overwritten on each call, so with several ACS delegates only the last
     * one's timings are reported. The proxy exposes only ResourceDiscoveryService.
     */
    private ResourceDiscoveryService wrapAcsResourceDiscoveryService(AcsLicensableResourceDiscoveryService srv)
    {
        acs = srv;
        resprof = new ProfilingProxy(srv);
        return (ResourceDiscoveryService)Proxy.newProxyInstance(ResourceDiscoveryService.class.getClassLoader(),
                                                                new Class[] { ResourceDiscoveryService.class },
                                                                resprof);
    }

    /**
     * Get the set of licences for the target identities.
     *
     * @return the set of licences or null if no query has been executed
     */
    public /*@Nullable*/List<Licence> getLicences()
    {
        List<Licence> lic = null;
        if ( queryExecuted )
        {
            // This returns a copy, so callers cannot change the list held by lsrv.
            lic = new ArrayList<Licence>(lsrv.getValidLicences(itemId));
        }
        return lic;
    }

    /**
     * Get the set of rejected licences for the target identities.
     *
     * @return the set of rejected licences or null if no query has been executed
     */
    public /*@Nullable*/List<Licence> getRejectedLicences()
    {
        List<Licence> lic = null;
        if ( queryExecuted )
        {
            lic = new ArrayList<Licence>(lsrv.getRejectedLicences(itemId));
        }
        return lic;
    }

    /**
     * Get the set of licensable URIs.
     *
     * <p>If the repository has been directly interrogated, return the <code>Resource</code>
     * objects used.  Otherwise construct them here from the information returned by the
     * <code>UserAccessService</code>.
     *
     * @return the set of resources being licensed, or null if no query has been executed
     */
    public /*@Nullable*/Set<Resource> getLicensableMetastoreItems()
    {
        Set<Resource> res = null;
        if ( queryExecuted )
        {
            res = new TreeSet<Resource>(new ResourceComparator());
            // ms is set only when profiling found a metastore service. In that case the repository
            // is queried again here; otherwise resources are built from lsrv's URI strings.
            if ( ms != null )
            {
                Resource r = new Resource();
                r.setURI(itemId);
                r.setState(ResourceState.ENABLED);
                try {
                    res.addAll(ms.getResources(r));
                } catch ( RemoteException e ) {
                    LOG.log(Level.ERROR, "unable to obtain resources", e);
                }
            } else {
                for ( String s : lsrv.getLicensableURIs(itemId) )
                {
                    Resource r = new Resource();
                    // URI.create throws IllegalArgumentException for a malformed string.
                    r.setURI(URI.create(s));
                    r.setState(ResourceState.ENABLED);
                    res.add(r);
                }
            }
        }
        return res;
    }

    /**
     * Get the set of licensable ACS items.
     *
     * <p>If the repository has been directly interrogated, return the <code>Resource</code>
     * objects used.  Otherwise construct them here from the information returned by the
     * <code>UserAccessService</code>.
     *
     * @return the set of resources being licensed, or null if no query has been executed
     */
    public /*@Nullable*/Set<Resource> getLicensableAcsItems()
    {
        Set<Resource> res = null;
        if ( queryExecuted )
        {
            // This may run the metastore query again through getLicensableMetastoreItems.
            Set<Resource> metastoreIds = getLicensableMetastoreItems();
            res = new TreeSet<Resource>(new ResourceComparator());
            if ( acs != null )
            {
                try {
                    for ( Set<Resource> r : acs.getResources(metastoreIds).values() )
                    {
                        res.addAll(r);
                    }
                } catch ( RemoteException e ) {
                    LOG.log(Level.ERROR, "unable to obtain resources", e);
                }
            } else {
                // queryExecuted is set only while itemId was non-null, but a later setItemId(null)
                // would leave itemId null here.
                for ( String s : lsrv.getLicensableResourceIds(itemId.toString()) )
                {
                    Resource r = new Resource();
                    r.setId(s);
                    r.setState(ResourceState.ENABLED);
                    res.add(r);
                }
            }
        }
        return res;
    }

    /**
     * Get the median metastore-query execution time.
     *
     * @return the timing in milliseconds
     */
    public/*@Nullable*/ Long getLicensableItemsMedianExecutionTime()
    {
        // The list starts empty, and execute() replaces it with null or the profiler's view.
        // Either way this returns null unless metastore queries were timed.
        return getMedian(itemQueryTimes);
    }

    /**
     * Get the upper percentile metastore-query execution time.
     *
     * @return the timing in milliseconds
     */
    public /*@Nullable*/Long getLicensableItemsUpperExecutionTime()
    {
        return getPercentile(percentile,itemQueryTimes);
    }

    /**
     * Get the median metastore lens-query (licensing properties) execution time.
     *
     * @return the timing in milliseconds
     */
    public /*@Nullable*/Long getLicensingPropertiesMedianExecutionTime()
    {
        return getMedian(propsQueryTimes);
    }

    /**
     * Get the upper percentile metastore lens-query (licensing properties) execution time.
     *
     * @return the timing in milliseconds
     */
    public /*@Nullable*/Long getLicensingPropertiesUpperExecutionTime()
    {
        return getPercentile(percentile,propsQueryTimes);
    }

    /**
     * Get the median resource ancestor-query execution time.
     *
     * @return the timing in milliseconds or null
     */
    public/*@Nullable*/ Long getResourceAncestorMedianExecutionTime()
    {
        // resprof is null when profiling is off or no ACS discovery service was found.
        return ( resprof == null ) ? null : getMedian(resQueryTimes);
    }

    /**
     * Get the upper percentile resource ancestor-query execution time.
     *
     * @return the timing in milliseconds or null
     */
    public/*@Nullable*/ Long getResourceAncestorUpperExecutionTime()
    {
        return ( resprof == null ) ? null : getPercentile(percentile,resQueryTimes);
    }

    /**
     * Get the median licence-query execution time.
     *
     * @return the timing in milliseconds or null
     */
    public/*@Nullable*/ Long getLicenceQueryMedianExecutionTime()
    {
        return ( licprof == null ) ? null : getMedian(licQueryTimes);
    }

    /**
     * Get the upper percentile licence-query execution time.
     *
     * @return the timing in milliseconds or null
     */
    public/*@Nullable*/ Long getLicenceQueryUpperExecutionTime()
    {
        return ( licprof == null ) ? null : getPercentile(percentile,licQueryTimes);
    }

    /**
     * Get the median licensing query execution time.
     *
     * @return the timing in milliseconds
     */
    public /*@Nullable*/Long getTotalMedianExecutionTime()
    {
        return getMedian(executionTimes);
    }

    /**
     * Get the upper percentile licensing query execution time.
     *
     * @return the timing in milliseconds
     */
    public /*@Nullable*/Long getTotalUpperExecutionTime()
    {
        return getPercentile(percentile,executionTimes);
    }

    /**
     * Get the median value of a list.
     *
     * @param times the sequence for median calculation
     * @return the median value or null
     */
    private /*@Nullable*/Long getMedian(/*@Nullable*/List<Long> times)
    {
        LOG.log(Level.DEBUG,
                MessageFormat.format("getMedian({0})", times));

        Long median = null;
        if ( times != null && ! times.isEmpty() )
        {
            List<Long> sort = new ArrayList<Long>(times);
            Collections.sort(sort);
            int n = sort.size();
            // Example: [9,3,5] sorts to [3,5,9], giving 5. For [2,4,7,10] the result is (4+7)/2 =
            // 5, because long division drops the .5.
            if ( n % 2 == 1 )
            {
                median = sort.get(n/2);
            } else {
                n /= 2;
                median = (sort.get(n - 1) + sort.get(n)) / 2L;
            }
        }
        return median;
    }

    /**
     * Get the p-th percentile of a list, interpolating between neighbouring values.
     *
     * @param percentile the percentile to calculate
     * @param times the sequence for percentile calculation
     * @return the p-th percentile or null
     */
    private /*@Nullable*/Long getPercentile(int percentile, /*@Nullable*/List<Long> times)
    {
        LOG.log(Level.DEBUG,
                MessageFormat.format("getPercentile({0},{1})", percentile, times));

        Long value = null;
        if ( times != null && ! times.isEmpty() )
        {
            List<Long> sort = new ArrayList<Long>(times);
            Collections.sort(sort);
            int n = sort.size();
            // p is the 1-based rank and q the remainder in hundredths. For n=10 at 90, p=9 and
            // q=0, giving the 9th value. For n=5 at 90, p=4 and q=50, so values [10,20,30,40,50]
            // give 40+(10*50/100) = 45. Results are correct for percentiles 0 to 100; when q>0, p
            // never exceeds n-1.
            int p = n * percentile / 100;
            int q = n * percentile % 100;
            if ( p == 0 )
            {
                // percentile falls below the first value
                value = sort.get(0);
            } else if ( q == 0 )
            {
                value = sort.get(p-1);
            } else {
                long lower = sort.get(p-1);
                long upper = sort.get(p);
                // The interpolation uses integer arithmetic and truncates toward zero.
                value = lower + (upper - lower)*q/100;
            }
        }
        return value;
    }

    /**
     * Check that the operation should be attempted.
     *
     * @param operandDesc the target description
     * @throws RemoteException if the authorization service fails
     * @throws AccessControlException if the operation is not allowed
     */
    protected final void checkAllowed(Map<String,String> operandDesc)
            throws RemoteException
    {
        if ( operandDesc == null )
            operandDesc = Collections.emptyMap();
        // authz must have been injected; a null service throws NullPointerException, which
        // execute() reports as an error.
        authz.setSubject(subj);
        // The operation is always service=diagnostics, whatever the operand.
        authz.setOperation(Collections.singletonMap("service","diagnostics"));
        authz.setOperand(operandDesc);
        if ( ! authz.isAuthorized() )
        {
            throw new AccessControlException("request is not allowed");
        }
    }
}
