/*
 * Stand-in for the metastore's JCA resource adapter: the CCI ConnectionFactory the application
 * gets its metastore connections from. Its interactions run over the in-memory MetastoreStore.
 */
package stubs.metastore;

import javax.naming.Reference;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;

/**
 * Connections to the in-memory metastore.
 */
public class MetastoreConnectionFactory implements ConnectionFactory
{
    private static final long serialVersionUID = 1L;

    private Reference reference = null;

    public Connection getConnection() throws ResourceException
    {
        return new MetastoreConnection(MetastoreStore.getInstance());
    }

    /**
     * The spec is ignored and every call gets a connection to the one in-memory store, whereas
     * under the CCI contract a spec carries the adapter-specific security information and
     * connection parameters for the connection.
     */
    public Connection getConnection(ConnectionSpec spec) throws ResourceException
    {
        return getConnection();
    }

    public RecordFactory getRecordFactory() throws ResourceException
    {
        return new RecordFactory()
        {
            public MappedRecord createMappedRecord(String name)
            {
                return new MetastoreMappedRecord(name);
            }

            public IndexedRecord createIndexedRecord(String name)
            {
                return new MetastoreIndexedRecord(name);
            }
        };
    }

    public ResourceAdapterMetaData getMetaData() throws ResourceException
    {
        throw new NotSupportedException("no metadata");
    }

    public void setReference(Reference reference)
    {
        this.reference = reference;
    }

    public Reference getReference()
    {
        return reference;
    }
}
