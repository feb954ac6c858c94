/*
 * Stand-in for the metastore's JCA resource adapter: a CCI Connection to the in-memory
 * MetastoreStore.
 */
package stubs.metastore;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;

/**
 * A connection to the metastore. There is nothing to release on close.
 */
class MetastoreConnection implements Connection
{
    private final MetastoreStore store;

    MetastoreConnection(MetastoreStore store)
    {
        this.store = store;
    }

    public Interaction createInteraction() throws ResourceException
    {
        return new MetastoreInteraction(this, store);
    }

    public LocalTransaction getLocalTransaction() throws ResourceException
    {
        throw new NotSupportedException("the metastore is read only");
    }

    public ConnectionMetaData getMetaData() throws ResourceException
    {
        throw new NotSupportedException("no metadata");
    }

    public ResultSetInfo getResultSetInfo() throws ResourceException
    {
        throw new NotSupportedException("no result sets");
    }

    public void close() throws ResourceException
    {
    }
}
