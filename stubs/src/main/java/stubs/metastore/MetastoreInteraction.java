/*
 * Stand-in for the metastore's JCA resource adapter: a CCI Interaction that runs the SPARQL query
 * spec and the lens spec of com.bridatro.rdf.cci over the in-memory MetastoreStore.
 */
package stubs.metastore;

import com.bridatro.rdf.cci.RdfStoreLensInteractionSpec;
import com.bridatro.rdf.cci.RdfStoreQuerySpec;

import java.net.URI;
import java.util.Map;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;

/**
 * Runs the interactions; the record formats are those documented on the spec classes.
 */
class MetastoreInteraction implements Interaction
{
    private final Connection connection;
    private final MetastoreStore store;

    MetastoreInteraction(Connection connection, MetastoreStore store)
    {
        this.connection = connection;
        this.store = store;
    }

    @SuppressWarnings("unchecked")
    public Record execute(InteractionSpec spec, Record input) throws ResourceException
    {
        Map<?,?> in = ( input instanceof MappedRecord ) ? (Map<?,?>)input : null;
        try {
            if ( spec instanceof RdfStoreQuerySpec )
            {
                IndexedRecord out = new MetastoreIndexedRecord("solutions");
                for ( Map<String,Object> row : store.select(((RdfStoreQuerySpec)spec).getQuery(), in) )
                {
                    MappedRecord r = new MetastoreMappedRecord("solution");
                    r.putAll(row);
                    out.add(r);
                }
                return out;
            } else if ( spec instanceof RdfStoreLensInteractionSpec ) {
                URI lensId = ((RdfStoreLensInteractionSpec)spec).getLensId();
                Object resource = ( in == null ) ? null : in.get(RdfStoreLensInteractionSpec.RESOURCE);
                if ( resource == null )
                {
                    throw new ResourceException("no resource given to lens " + lensId);
                }
                MappedRecord out = new MetastoreMappedRecord(lensId.toString());
                out.putAll(store.lens(lensId, URI.create(resource.toString())));
                return out;
            }
        } catch ( RuntimeException e ) {
            // bad query text, unknown lens
            throw new ResourceException(e.getMessage(), e);
        }
        throw new NotSupportedException("unsupported interaction " + spec);
    }

    public boolean execute(InteractionSpec spec, Record input, Record output) throws ResourceException
    {
        throw new NotSupportedException("only execute(spec, input) is supported");
    }

    public Connection getConnection()
    {
        return connection;
    }

    public ResourceWarning getWarnings() throws ResourceException
    {
        return null;
    }

    public void clearWarnings() throws ResourceException
    {
    }

    public void close() throws ResourceException
    {
    }
}
