package com.bridatro.rdf.cci;

import javax.resource.cci.InteractionSpec;

/**
 * Interaction with an RDF store that runs a SPARQL SELECT query.
 *
 * <p>The input record is a <code>MappedRecord</code> of variable bindings: a variable name
 * (without the <code>?</code>) mapped to a <code>java.net.URI</code> (a resource) or any other
 * value (a literal, through its <code>toString()</code>). The output record is an
 * <code>IndexedRecord</code> with one <code>MappedRecord</code> per solution, mapping each bound
 * variable to a <code>java.net.URI</code> (a resource) or a <code>String</code> (a literal's
 * lexical form).
 */
public class RdfStoreQuerySpec implements InteractionSpec
{
    private static final long serialVersionUID = 1L;

    /** the SPARQL query text */
    private String query = null;

    /**
     * Construct.
     *
     * @param query the SPARQL query text
     */
    public RdfStoreQuerySpec(String query)
    {
        this.query = query;
    }

    /**
     * @return the SPARQL query text
     */
    public String getQuery()
    {
        return query;
    }

    @Override
    public String toString()
    {
        return "RdfStoreQuerySpec[" + query + "]";
    }
}
