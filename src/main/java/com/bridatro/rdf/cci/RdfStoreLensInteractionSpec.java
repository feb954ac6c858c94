package com.bridatro.rdf.cci;

import java.net.URI;

import javax.resource.cci.InteractionSpec;

/**
 * Interaction with an RDF store that looks at a resource through a lens: a view, named by a
 * URI, that the store defines over its data.
 *
 * <p>The input record is a <code>MappedRecord</code> holding the resource's
 * <code>java.net.URI</code> under the key {@link #RESOURCE}. The output record is a
 * <code>MappedRecord</code> of the view's property names to their <code>String</code> values
 * (properties without a value are absent).
 */
public class RdfStoreLensInteractionSpec implements InteractionSpec
{
    private static final long serialVersionUID = 1L;

    /** input record key of the resource looked at */
    public static final String RESOURCE = "resource";

    /** the lens */
    private URI lensId = null;

    /**
     * Construct.
     *
     * @param lensId the URI of the lens
     */
    public RdfStoreLensInteractionSpec(URI lensId)
    {
        this.lensId = lensId;
    }

    /**
     * @return the URI of the lens
     */
    public URI getLensId()
    {
        return lensId;
    }

    @Override
    public String toString()
    {
        return "RdfStoreLensInteractionSpec[" + lensId + "]";
    }
}
