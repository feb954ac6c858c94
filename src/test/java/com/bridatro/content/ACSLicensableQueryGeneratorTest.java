/*
 * Tests the SPARQL text from ACSLicensableQueryGenerator by parsing it with Jena and running it
 * over a small Turtle model of article, issue and journal. Namespaces and extra properties are
 * static settings on the generator, so resetStatics sets all three back to empty after each test
 * to keep the tests independent. Column names are formed from prefix and local name, as in
 * dcterms_isPartOf, with suffixes _c, _r and _r_c.
 */
package com.bridatro.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.jena.query.Query;
import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.query.QueryFactory;
import org.apache.jena.query.QuerySolution;
import org.apache.jena.query.ResultSet;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.junit.After;
import org.junit.Test;

public class ACSLicensableQueryGeneratorTest {

    @After
    public void resetStatics() {
        ACSLicensableQueryGenerator.setAdditionalNamespaces(Collections.<String, String>emptyMap());
        ACSLicensableQueryGenerator.setAdditionalLicensableProperties(Collections.<String>emptyList());
        ACSLicensableQueryGenerator.setAdditionalReverseLicensableProperties(Collections.<String>emptyList());
    }

    private static Query parse() {
        // Each call builds a new generator, so the query text reflects the current static
        // settings.
        return QueryFactory.create(new ACSLicensableQueryGenerator().getQueryString());
    }

    @Test
    public void defaultQueryFindsItemsAndEverythingTheyArePartOf() {
        Model model = ModelFactory.createDefaultModel();
        model.read(new StringReader(
                "@prefix dcterms: <http://purl.org/dc/terms/> .\n"
                + "@prefix ex: <http://example.org/> .\n"
                + "ex:article a ex:Article ; dcterms:isPartOf ex:issue .\n"
                + "ex:issue a ex:Issue ; dcterms:isPartOf ex:journal .\n"
                + "ex:journal a ex:Journal .\n"), null, "TTL");
        Query query = parse();
        // sorted keeps "item" first and sorts the rest, so only the set of columns after item is
        // compared, not their order.
        assertEquals(Arrays.asList("item", "dcterms_isPartOf", "dcterms_isPartOf_c", "dcterms_subject",
                "dcterms_subject_c", "pub_collection", "pub_collection_c"), sorted(query.getResultVars()));

        Set<String> partOf = new HashSet<String>();
        Set<String> reached = new HashSet<String>();
        try (QueryExecution exec = QueryExecutionFactory.create(query, model)) {
            ResultSet results = exec.execSelect();
            while (results.hasNext()) {
                QuerySolution row = results.next();
                // The issue and the journal also appear as items, so only the article's rows are
                // checked.
                if (!"http://example.org/article".equals(row.getResource("item").getURI())) {
                    continue;
                }
                if (row.contains("dcterms_isPartOf")) {
                    partOf.add(row.getResource("dcterms_isPartOf").getURI());
                }
                if (row.contains("dcterms_isPartOf_c")) {
                    reached.add(row.getResource("dcterms_isPartOf_c").getURI());
                }
            }
        }
        // The journal is reached through the issue, two isPartOf steps away, and is still listed
        // as something the article is part of.
        assertEquals(new HashSet<String>(Arrays.asList("http://example.org/issue", "http://example.org/journal")), partOf);
        assertTrue(reached.contains("http://example.org/journal"));
    }

    @Test
    public void namespaceSettersStartAgainFromTheDefaults() {
        ACSLicensableQueryGenerator.setAdditionalNamespaces(Collections.singletonMap("ex", "http://example.org/"));
        // The second call replaces the first rather than adding to it. ex is gone and pub is
        // present, while default prefixes such as dcterms stay.
        ACSLicensableQueryGenerator.setAdditionalNamespaces(Collections.singletonMap("pub", "http://example.org/pub/"));
        Query query = parse();
        assertEquals(null, query.getPrefixMapping().getNsPrefixURI("ex"));
        assertEquals("http://example.org/pub/", query.getPrefixMapping().getNsPrefixURI("pub"));
        assertEquals("http://purl.org/dc/terms/", query.getPrefixMapping().getNsPrefixURI("dcterms"));
    }

    @Test
    public void reversePropertiesKeepAddedPropertiesAndGetTheirOwnColumn() {
        // An added licensable property gets the same pair of columns as the defaults:
        // dcterms_hasPart and dcterms_hasPart_c.
        ACSLicensableQueryGenerator.setAdditionalLicensableProperties(Arrays.asList("dcterms:hasPart"));
        assertTrue(parse().getResultVars().contains("dcterms_hasPart_c"));

        // Setting reverse properties keeps the earlier licensable additions (hasPart still has its
        // column) and adds _r and _r_c columns.
        ACSLicensableQueryGenerator.setAdditionalReverseLicensableProperties(Arrays.asList("dcterms:references"));
        List<String> vars = parse().getResultVars();
        assertTrue(vars.contains("dcterms_references_r"));
        assertTrue(vars.contains("dcterms_references_r_c"));
        assertTrue(vars.contains("dcterms_hasPart"));
        // A reverse property is written as an inverse path "^" with "+", that is, one or more
        // steps backwards from the item.
        assertTrue(new ACSLicensableQueryGenerator().getQueryString().contains("?item ^dcterms:references+ ?dcterms_references_r"));
    }

    private static List<String> sorted(List<String> vars) {
        String[] a = vars.toArray(new String[0]);
        // Sorting starts at index 1 so element 0 stays in place. An empty list makes fromIndex 1
        // exceed length 0, and Arrays.sort then throws IllegalArgumentException.
        Arrays.sort(a, 1, a.length);
        return Arrays.asList(a);
    }
}
