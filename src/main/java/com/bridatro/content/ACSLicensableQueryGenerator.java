/*
 * Builds SPARQL query text that, for each item, follows chains of licensable properties to find
 * the resources it belongs to. A static block fills shared namespace prefixes and the property set
 * from the licensable resource bundle or built-in defaults; static setters can later swap in extra
 * prefixes and properties, and each instance's getQueryString reads that same static state when
 * called. Reverse properties are stored with a leading caret, which SPARQL reads as an inverse
 * path and which getColumnName turns into an _r suffix.
 */
package com.bridatro.content;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ACSLicensableQueryGenerator {
	
	private static final Logger LOG = Logger.getLogger(ACSLicensableQueryGenerator.class);
	
	private static final String PROPERTIES = "licensable";
	private static final String DEFAULT_LICENSABLE_PROPS = "dcterms:isPartOf,dcterms:subject,pub:collection";
	private static final String DEFAULT_REVERSE_LICENSABLE_PROPS = "";
	private static final Map<String,String> DEFAULT_NAMESPACES;
	private static final List<String> DEFAULT_PROPERTIES;
	
	private static Map<String,String> namespaces = new HashMap<String,String>();
	private static Set<String> licensableProperties = new HashSet<String>();
	
	static {
		Map<String,String> m = new HashMap<String,String>();
		m.put("dcterms","http://purl.org/dc/terms/");
		m.put("rdf","http://www.w3.org/1999/02/22-rdf-syntax-ns#");
		m.put("pub","http://bridatro.metastore.ingenta.com/ns/");
		DEFAULT_NAMESPACES = Collections.unmodifiableMap(m);
		
		namespaces.putAll(DEFAULT_NAMESPACES);
		
		String licensableProps = null;
		String reverseLicensableProps = null;
		
		// A missing bundle falls back to both defaults, while a bundle lacking just one key falls
		// back for that key alone.
		try {
			ResourceBundle bundle = ResourceBundle.getBundle(PROPERTIES);
			try {
				licensableProps = bundle.getString("licensableProps");
			} catch(MissingResourceException e) {
				LOG.log(Level.WARN,"licensableProps not found - using default");
				
				licensableProps = DEFAULT_LICENSABLE_PROPS;
			}
			try {
				reverseLicensableProps = bundle.getString("reverseLicensableProps");
			} catch(MissingResourceException e) {
				LOG.log(Level.WARN,"reverseLicensableProps not found - using default");
				reverseLicensableProps = DEFAULT_REVERSE_LICENSABLE_PROPS;
			}			
		} catch(MissingResourceException e) {
			LOG.log(Level.WARN,"no ResourceBundle found for "+PROPERTIES+" - using defaults");
			licensableProps = DEFAULT_LICENSABLE_PROPS;
			reverseLicensableProps = DEFAULT_REVERSE_LICENSABLE_PROPS;			
		}
		
		if(LOG.isDebugEnabled()) {
			LOG.log(Level.DEBUG,MessageFormat.format("Licensable properties: {0}",licensableProps));
			LOG.log(Level.DEBUG,MessageFormat.format("Reverse licensable properties: {0}",reverseLicensableProps));
		}
		List<String> properties = new ArrayList<String>();
		List<String> props;
		// Without a comma the single value is kept whole and joined by a second fixed entry, so
		// this branch yields two properties.
		if(licensableProps.contains(",")) {
			props = Arrays.asList(licensableProps.split(","));
		} else {
			props = new ArrayList<String>();
			props.add(licensableProps);
			props.add("dcterms:dummy");
		}
		for(String prop : props) {
			properties.add(prop.trim());
		}
		
		// An empty value adds no reverse properties; otherwise each trimmed entry gets a caret
		// prefix, so " a:b" becomes "^a:b".
		if(!reverseLicensableProps.isEmpty()) {
			List<String> reverseProperties;
			if(reverseLicensableProps.contains(",")) {
				// The limit of 20 means a longer list leaves its tail, commas included, in the
				// last entry.
				reverseProperties = Arrays.asList(reverseLicensableProps.split(",",20));
			} else {
				reverseProperties = new ArrayList<String>();
				reverseProperties.add(reverseLicensableProps);
			}
			
			for(String reverseProp : reverseProperties) {
				properties.add("^"+reverseProp.trim());
			}
		}
		
		DEFAULT_PROPERTIES = Collections.unmodifiableList(properties);
		licensableProperties.addAll(DEFAULT_PROPERTIES);
	}

	/**
	 * Resets the prefixes to the defaults before adding the given map, so an earlier call's extras
	 * are dropped and a given prefix that matches a default replaces its URI.
	 */
	public static void setAdditionalNamespaces(Map<String,String> namespaces) {
		LOG.log(Level.DEBUG,MessageFormat.format("setAdditionalNamespaces({0})",namespaces));
		ACSLicensableQueryGenerator.namespaces.clear();
		ACSLicensableQueryGenerator.namespaces.putAll(DEFAULT_NAMESPACES);
		ACSLicensableQueryGenerator.namespaces.putAll(namespaces);
	}
	
	public static void setAdditionalLicensableProperties(List<String> properties) {
		LOG.log(Level.DEBUG,MessageFormat.format("setAdditionalLicensableProperties({0})",properties));
		// Each setter replaces only its own additions to the defaults, so repeated calls don't pile
		// up and what the other property setter added stays.
		licensableProperties.removeIf(p -> !p.startsWith("^") && !DEFAULT_PROPERTIES.contains(p));
		licensableProperties.addAll(properties);
	}

	public static void setAdditionalReverseLicensableProperties(List<String> properties) {
		LOG.log(Level.DEBUG,MessageFormat.format("setAdditionalReverseLicensableProperties({0})",properties));
		licensableProperties.removeIf(p -> p.startsWith("^") && !DEFAULT_PROPERTIES.contains(p));
		// Callers pass bare names; the caret is added here.
		for(String p:properties) {
			licensableProperties.add("^"+p);
		}
	}

	public String getQueryString() {
		
		LOG.log(Level.DEBUG,"getQuery()");
		
		StringBuilder queryStr = new StringBuilder();
		
		//add in the prefixes...
		for(Map.Entry<String,String> en : namespaces.entrySet()) {
			queryStr.append("PREFIX ")
				.append(en.getKey())
				.append(": <")
				.append(en.getValue())
				.append(">\n");
		}		
		
		//pick the items
		queryStr.append(" SELECT  ?item ");
		
		Iterator<String> constrIter = getLicensableProperties().iterator();
		
		// Selects two columns per property: the direct match and the _c column for what lies
		// beyond it.
		while (constrIter.hasNext()) {
			String constr = getColumnName(constrIter.next());
			queryStr.append(" ?" + constr);
			queryStr.append(" ?" + constr+"_c");
		}		 
		queryStr.append("\n WHERE {\n");

		// The rdf:type branch yields typed items even when they have none of the licensable
		// properties.
		queryStr.append("{?item rdf:type ?itemtype . }\n UNION  ");
		int count = 1;
		Set<String> properties = getLicensableProperties();
		int size = properties.size();
		for (String prop : properties) {

			String dispProp= getColumnName(prop);
			// For dcterms:isPartOf this adds { ?item dcterms:isPartOf+ ?dcterms_isPartOf. OPTIONAL
			// { ?item dcterms:isPartOf+/(P1|P2)+ ?dcterms_isPartOf_c . }}, where P1|P2 lists every
			// licensable property.
			queryStr.append(" { ?item " + prop+"+" + " ?" + dispProp + ". ");

			queryStr.append(" OPTIONAL { ?item " + prop+"+/(");

			Iterator<String> nextiter = getLicensableProperties().iterator();
			
			boolean printSeparator = false;
			
			while (nextiter.hasNext()) {
				
				String anotherProp = nextiter.next();
				
				if(printSeparator) {
					queryStr.append("|");
				}
				
				queryStr.append(anotherProp);
				
				// The separator goes before each property but the first, so two properties give
				// (a|b) with no trailing bar.
				printSeparator = nextiter.hasNext();
				
			}

			queryStr.append(")+" + " ?" + dispProp+"_c"+ " . }");
			queryStr.append("}");
			
			// UNION goes only between property blocks, not after the last one.
			if (count < size) {
				queryStr.append("\n UNION ");
				count++;
			}	
		}
		queryStr.append("\n}");
		
		if(LOG.isDebugEnabled()) {
			LOG.log(Level.DEBUG,MessageFormat.format("query: {0}",queryStr));
		}
		
		return queryStr.toString();
	}

	/**
	 * Makes a SPARQL variable name: colons become underscores and a leading caret becomes an _r
	 * suffix, so ^pub:collection gives pub_collection_r.
	 */
	private String getColumnName(String propertyName) {
		
		propertyName = propertyName.replaceAll(":", "_");
		
		if (propertyName.startsWith("^")) {
			propertyName = propertyName.substring(1)+"_r";
		}
		return propertyName;
	}	
	
	/**
	 * Returns the live shared set, not a copy; the loops above iterate it several times and rely
	 * on the same order each time, which holds while it is not changed.
	 */
	private Set<String> getLicensableProperties() {
		return licensableProperties;
	}
}
