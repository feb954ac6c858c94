/*
 * Stand-in for the records of the metastore's JCA resource adapter: an IndexedRecord.
 */
package stubs.metastore;

import java.util.ArrayList;

import javax.resource.cci.IndexedRecord;

/**
 * A named list record.
 */
@SuppressWarnings({"rawtypes", "serial"})
class MetastoreIndexedRecord extends ArrayList implements IndexedRecord
{
    private String name;
    private String description;

    MetastoreIndexedRecord(String name)
    {
        this.name = name;
    }

    public String getRecordName()
    {
        return name;
    }

    public void setRecordName(String name)
    {
        this.name = name;
    }

    public String getRecordShortDescription()
    {
        return description;
    }

    public void setRecordShortDescription(String description)
    {
        this.description = description;
    }
}
