/*
 * Builds the set of licensable resources for one item URI. The item's own resource comes first,
 * then one resource for each other URI bound in any row of the licensable-items query run against
 * the metastore. Finally the item's licensing-properties lens values are copied onto that first
 * resource. Both metastore calls share one connection and interaction from the injected factory,
 * and the finally block closes them on every path out of the try block.
 */
package com.bridatro.accesscontrol.api.util.metastore;

import com.bridatro.accesscontrol.api.ResourceDiscoveryService;
import com.bridatro.acs.api.value.Resource;
import com.bridatro.acs.api.value.ResourceState;
import com.bridatro.content.ACSLicensableQueryGenerator;
import com.bridatro.rdf.cci.RdfStoreLensInteractionSpec;
import com.bridatro.rdf.cci.RdfStoreQuerySpec;

import java.net.URI;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Finds the licensable items of an item in the metastore: the item itself and everything it is
 * part of through the licensable properties (the query of {@link ACSLicensableQueryGenerator}).
 * The resource for the item itself carries its licensing properties (the licensing properties
 * lens). The resources found have a URI but no ACS id.
 */
public class MetastoreLicensableResourceDiscoveryService implements ResourceDiscoveryService
{
    private static final Logger LOG = Logger.getLogger(MetastoreLicensableResourceDiscoveryService.class);

    /** the lens giving an item's licensing properties */
    private static final URI LICENSING_PROPERTIES_LENS =
        URI.create("http://bridatro.metastore.ingenta.com/view/licensingproperties-view");

    /** the query variable holding the item */
    private static final String ITEM = "item";

    /**
     * Must be set before getResources is called; it is read again on every call, so replacing it
     * affects later calls only.
     */
    private ConnectionFactory metastoreConnectionFactory = null;

    public ConnectionFactory getMetastoreConnectionFactory()
    {
        return metastoreConnectionFactory;
    }

    public void setMetastoreConnectionFactory(ConnectionFactory cf)
    {
        metastoreConnectionFactory = cf;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<Resource> getResources(Resource template) throws RemoteException
    {
        LOG.log(Level.DEBUG, MessageFormat.format("getResources({0})", template));
        // Insertion order puts the item first; duplicates collapse through Resource.equals, which
        // compares URIs when there are no ids, so two rows naming the same parent give one entry.
        Set<Resource> result = new LinkedHashSet<Resource>();
        URI item = template.getURI();
        // A template without a URI yields an empty set without touching the metastore.
        if ( item == null )
        {
            return result;
        }
        ConnectionFactory cf = getMetastoreConnectionFactory();
        Connection conn = null;
        Interaction ia = null;
        try {
            conn = cf.getConnection();
            ia = conn.createInteraction();

            Resource self = newResource(item);
            // Added before its properties are filled; the set holds this same object and
            // properties are not part of its hash, so later setProperty calls show in the result.
            result.add(self);

            MappedRecord bindings = cf.getRecordFactory().createMappedRecord("bindings");
            bindings.put(ITEM, item);
            Record solutions = ia.execute(new RdfStoreQuerySpec(new ACSLicensableQueryGenerator().getQueryString()), bindings);
            for ( Object row : (Iterable<Object>)solutions )
            {
                for ( Object v : ((Map<String,Object>)row).values() )
                {
                    // Only URI-valued bindings count, so literal values in a row are ignored, and
                    // the item itself is skipped.
                    if ( v instanceof URI && ! item.equals(v) )
                    {
                        result.add(newResource((URI)v));
                    }
                }
            }

            MappedRecord lensInput = cf.getRecordFactory().createMappedRecord("resource");
            lensInput.put(RdfStoreLensInteractionSpec.RESOURCE, item);
            Record props = ia.execute(new RdfStoreLensInteractionSpec(LICENSING_PROPERTIES_LENS), lensInput);
            for ( Map.Entry<String,Object> en : ((Map<String,Object>)props).entrySet() )
            {
                // Null lens values are dropped; any other value is stored as its toString form.
                if ( en.getValue() != null )
                {
                    self.setProperty(en.getKey(), en.getValue().toString());
                }
            }
        } catch ( ResourceException e ) {
            // Only ResourceException is converted, with the cause kept; runtime exceptions
            // propagate unchanged.
            LOG.log(Level.ERROR, MessageFormat.format("unable to query the metastore for {0}", item), e);
            throw new RemoteException("unable to query the metastore for " + item, e);
        } finally {
            close(ia, conn);
        }
        return result;
    }

    private static Resource newResource(URI uri)
    {
        Resource r = new Resource();
        r.setURI(uri);
        // Every discovered resource is marked enabled and has no ACS id or type.
        r.setState(ResourceState.ENABLED);
        return r;
    }

    /**
     * The interaction is closed before its connection; a failure closing one is logged and does
     * not stop closing the other.
     */
    private static void close(Interaction ia, Connection conn)
    {
        try {
            if ( ia != null )
            {
                ia.close();
            }
        } catch ( ResourceException e ) {
            LOG.log(Level.WARN, "unable to close metastore interaction", e);
        }
        try {
            if ( conn != null )
            {
                conn.close();
            }
        } catch ( ResourceException e ) {
            LOG.log(Level.WARN, "unable to close metastore connection", e);
        }
    }
}
