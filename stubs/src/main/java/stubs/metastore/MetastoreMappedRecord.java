/*
 * Stand-in for the records of the metastore's JCA resource adapter: a MappedRecord.
 */
package stubs.metastore;

import java.util.HashMap;

import javax.resource.cci.MappedRecord;

/**
 * A named map record.
 */
@SuppressWarnings({"rawtypes", "serial"})
class MetastoreMappedRecord extends HashMap implements MappedRecord
{
    private String name;
    private String description;

    MetastoreMappedRecord(String name)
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
