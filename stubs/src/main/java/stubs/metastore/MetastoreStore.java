/*
 * Stand-in for the metastore: the RDF store of content metadata behind its JCA resource adapter.
 * One in-memory Apache Jena model per JVM, loaded from the Turtle seed /metastore-seed.ttl, with
 * the lens (view) the application uses.
 */
package stubs.metastore;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QuerySolution;
import org.apache.jena.query.QuerySolutionMap;
import org.apache.jena.query.ResultSet;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The metastore's data and the queries run over it.
 */
final class MetastoreStore
{
    private static final Logger LOG = Logger.getLogger(MetastoreStore.class);

    /** class path of the Turtle seed */
    static final String SEED = "/metastore-seed.ttl";

    /** the licensing properties lens */
    static final URI LICENSING_PROPERTIES_LENS =
        URI.create("http://bridatro.metastore.ingenta.com/view/licensingproperties-view");

    /**
     * The licensing properties of an item: its type, and the publication date, volume name and
     * issue name found on the item or on what it is part of.
     */
    private static final String LICENSING_PROPERTIES_QUERY =
        "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"
        + "PREFIX dcterms: <http://purl.org/dc/terms/>\n"
        + "PREFIX pub: <http://bridatro.metastore.ingenta.com/ns/>\n"
        + "SELECT ?rdfType ?publicationDate ?volumeName ?name WHERE {\n"
        + "  OPTIONAL { ?item rdf:type ?rdfType }\n"
        + "  OPTIONAL { ?item dcterms:isPartOf* ?d . ?d dcterms:issued ?publicationDate }\n"
        + "  OPTIONAL { ?item dcterms:isPartOf* ?v . ?v rdf:type pub:Volume ; pub:name ?volumeName }\n"
        + "  OPTIONAL { ?item dcterms:isPartOf* ?i . ?i rdf:type pub:Issue ; pub:name ?name }\n"
        + "} LIMIT 1";

    private static final MetastoreStore INSTANCE = new MetastoreStore();

    /** lens id to its query, with the looked-at resource as ?item */
    private final Map<URI,String> lenses = new HashMap<URI,String>();

    private final Model model = ModelFactory.createDefaultModel();

    private MetastoreStore()
    {
        lenses.put(LICENSING_PROPERTIES_LENS, LICENSING_PROPERTIES_QUERY);
        try ( InputStream in = MetastoreStore.class.getResourceAsStream(SEED) )
        {
            if ( in == null )
            {
                throw new IllegalStateException("metastore seed " + SEED + " not found");
            }
            model.read(in, null, "TURTLE");
        } catch ( java.io.IOException e ) {
            throw new IllegalStateException("unable to read metastore seed " + SEED, e);
        }
        LOG.log(Level.INFO, "metastore loaded with " + model.size() + " statements");
    }

    static MetastoreStore getInstance()
    {
        return INSTANCE;
    }

    /**
     * Run a SPARQL SELECT query.
     *
     * @param query the query text
     * @param bindings variable name to a URI (resource) or another value (literal)
     * @return one map per solution: variable to URI (resource) or String (literal)
     */
    List<Map<String,Object>> select(String query, Map<?,?> bindings)
    {
        QuerySolutionMap initial = new QuerySolutionMap();
        if ( bindings != null )
        {
            for ( Map.Entry<?,?> en : bindings.entrySet() )
            {
                Object v = en.getValue();
                RDFNode n = ( v instanceof URI ) ? model.createResource(v.toString())
                                                 : model.createLiteral(String.valueOf(v));
                initial.add(String.valueOf(en.getKey()), n);
            }
        }
        List<Map<String,Object>> rows = new ArrayList<Map<String,Object>>();
        try ( QueryExecution qe = QueryExecution.model(model).query(query).substitution(initial).build() )
        {
            ResultSet rs = qe.execSelect();
            while ( rs.hasNext() )
            {
                QuerySolution s = rs.next();
                Map<String,Object> row = new LinkedHashMap<String,Object>();
                for ( Iterator<String> it = s.varNames(); it.hasNext(); )
                {
                    String var = it.next();
                    RDFNode n = s.get(var);
                    if ( n.isURIResource() )
                    {
                        row.put(var, URI.create(n.asResource().getURI()));
                    } else if ( n.isLiteral() ) {
                        row.put(var, n.asLiteral().getLexicalForm());
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Look at a resource through a lens.
     *
     * @param lensId the lens
     * @param resource the resource
     * @return the view's property names to their values; empty when the resource is unknown
     * @throws IllegalArgumentException for an unknown lens
     */
    Map<String,String> lens(URI lensId, URI resource)
    {
        String query = lenses.get(lensId);
        if ( query == null )
        {
            throw new IllegalArgumentException("unknown lens " + lensId);
        }
        Map<String,String> props = new LinkedHashMap<String,String>();
        List<Map<String,Object>> rows = select(query, Collections.singletonMap("item", resource));
        if ( ! rows.isEmpty() )
        {
            for ( Map.Entry<String,Object> en : rows.get(0).entrySet() )
            {
                props.put(en.getKey(), en.getValue().toString());
            }
        }
        return props;
    }
}
