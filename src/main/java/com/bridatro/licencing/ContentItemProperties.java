package com.bridatro.licencing;

/**
 * List of well known (to the licencing module) item properties that are used for licence calculations
 * These properties should be provided by the content source.
 */
public final class ContentItemProperties {
	
	public static final String PUBLICATION_DATE = "publicationDate";
	public static final String VOLUME_NAME = "volumeName";
	/**
	 * The issue key is the plain "name", not "issueName".
	 */
	public static final String ISSUE_NAME = "name";
	public static final String RDF_TYPE = "rdfType";
	
	private ContentItemProperties() {}
}
