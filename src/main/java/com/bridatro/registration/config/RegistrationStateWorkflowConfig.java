/*
 * Holds one registration workflow's settings in a string-to-string map under a config identifier.
 * Typed accessors read and write fixed keys for the initial, approved and rejected stages: each
 * stage has a state name, a flag for sending email, an email subject and an email template. Flags
 * are stored as the strings "true" or "false" and read back as false when the key is absent. The
 * factory fills each instance through addProperty using the part of each property name after the
 * workflow prefix, so those parts must match the constants here for the typed getters to find
 * them.
 */
package com.bridatro.registration.config;

import java.util.HashMap;
import java.util.Map;

public class RegistrationStateWorkflowConfig {

	/**
	 * The factory passes the property-name prefix up to the second dot, for example "user.signup".
	 */
	private String configIdentifier = null;

	/**
	 * The factory stores each property under the part of its name after the prefix, so
	 * "user.signup.SENDEMAIL.APPROVAL" lands under SEND_APPROVAL_EMAIL.
	 */
	private static final String SUPERUSER_EMAILADDRESS = "SUPERUSER.EMAILADDRESS";
	private static final String INITIAL_STATE = "INITIALSTATE";
	private static final String SEND_EMAIL = "SENDEMAIL";
	private static final String INITIAL_EMAIL_SUBJECT = "INITIAL.EMAIL.SUBJECT";
	private static final String INITIAL_EMAIL_TEMPLATE = "INITIAL.EMAIL.TEMPLATE";

	private static final String APPROVED_STATE = "APPROVEDSTATE";
	private static final String APPROVE_EMAIL_SUBJECT = "APPROVE.EMAIL.SUBJECT";
	private static final String APPROVE_EMAIL_TEMPLATE = "APPROVE.EMAIL.TEMPLATE";
	private static final String SEND_APPROVAL_EMAIL = "SENDEMAIL.APPROVAL";

	private static final String REJECTED_STATE = "REJECTEDSTATE";
	private static final String REJECT_EMAIL_SUBJECT = "REJECT.EMAIL.SUBJECT";
	private static final String REJECT_EMAIL_TEMPLATE = "REJECT.EMAIL.TEMPLATE";
	private static final String SEND_REJECTION_EMAIL = "SENDEMAIL.REJECTION";

	/**
	 * All accessors share this map; getProperties returns the live map, so changes made through it
	 * are seen by every getter.
	 */
	private Map<String, String> properties = new HashMap<String, String>();

	public Map<String, String> getProperties() {
		return properties;
	}

	/**
	 * Replaces the map reference instead of copying entries, so afterwards the caller's map and
	 * this config are the same object; a null argument makes every later accessor throw a
	 * NullPointerException.
	 */
	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	/**
	 * Keys that match none of the constants are kept too, and can be reached only through
	 * getProperties or hasProperty.
	 */
	public void addProperty(String key, String value) {
		this.properties.put(key, value);
	}

	/**
	 * Returns true even when the stored value is null, because containsKey checks only that the
	 * key is present.
	 */
	public boolean hasProperty(String key) {
		return this.properties.containsKey(key);
	}

	public String getSuperUserEmailAddress() {
		return properties.get(SUPERUSER_EMAILADDRESS);
	}

	public void setSuperUserEmailAddress(String superuserEmailAddress) {
		properties.put(SUPERUSER_EMAILADDRESS, superuserEmailAddress);
	}

	public String getInitialState() {
		return properties.get(INITIAL_STATE);
	}

	public void setInitialState(String initialState) {
		properties.put(INITIAL_STATE, initialState);
	}

	/**
	 * Boolean.valueOf yields true only for "true" in any letter case, so a value such as "yes" or
	 * "1" reads as false, as a missing key does.
	 */
	public boolean isSendEmail() {
		return properties.containsKey(SEND_EMAIL) ? Boolean
				.valueOf(properties.get(SEND_EMAIL))
				: false;
	}

	/**
	 * Writes "true" or "false", which isSendEmail reads back unchanged.
	 */
	public void setSendEmail(boolean sendEmail) {
		properties.put(SEND_EMAIL, Boolean.toString(sendEmail));
	}

	public String getInitialEmailSubject() {
		return properties.get(INITIAL_EMAIL_SUBJECT);
	}

	public void setInitialEmailSubject(String emailSubject) {
		properties.put(INITIAL_EMAIL_SUBJECT, emailSubject);
	}

	public String getInitialEmailTemplate() {
		return properties.get(INITIAL_EMAIL_TEMPLATE);
	}

	public void setInitialEmailTemplate(String emailTemplate) {
		properties.put(INITIAL_EMAIL_TEMPLATE, emailTemplate);
	}

	public String getApprovedState() {
		return properties.get(APPROVED_STATE);
	}

	public void setApprovedState(String approvedState) {
		properties.put(APPROVED_STATE, approvedState);
	}

	/**
	 * Same rule as isSendEmail, so "TRUE" gives true and "on" gives false.
	 */
	public boolean isSendApprovalEmail() {
		return properties.containsKey(SEND_APPROVAL_EMAIL) ? Boolean
				.valueOf(properties.get(SEND_APPROVAL_EMAIL)) : false;
	}

	public void setSendApprovalEmail(boolean sendApprovalEmail) {
		properties.put(SEND_APPROVAL_EMAIL, Boolean.toString(sendApprovalEmail));
	}

	public String getApproveEmailSubject() {
		return properties.get(APPROVE_EMAIL_SUBJECT);
	}

	public void setApproveEmailSubject(String approveEmailSubject) {
		properties.put(APPROVE_EMAIL_SUBJECT, approveEmailSubject);
	}

	public String getApproveEmailTemplate() {
		return properties.get(APPROVE_EMAIL_TEMPLATE);
	}

	public void setApproveEmailTemplate(String approveEmailTemplate) {
		properties.put(APPROVE_EMAIL_TEMPLATE, approveEmailTemplate);
	}

	public String getRejectedState() {
		return properties.get(REJECTED_STATE);
	}

	public void setRejectedState(String rejectedState) {
		properties.put(REJECTED_STATE, rejectedState);
	}

	/**
	 * Same rule as isSendEmail, so a missing or unrecognised value means no rejection email.
	 */
	public boolean isSendRejectionEmail() {
		return properties.containsKey(SEND_REJECTION_EMAIL) ? Boolean
				.valueOf(properties.get(SEND_REJECTION_EMAIL)) : false;
	}

	public void setSendRejectionEmail(boolean sendRejectionEmail) {
		properties.put(SEND_REJECTION_EMAIL, Boolean.toString(sendRejectionEmail));
	}

	public String getRejectionEmailSubject() {
		return properties.get(REJECT_EMAIL_SUBJECT);
	}

	public void setRejectionEmailSubject(String rejectionEmailSubject) {
		properties.put(REJECT_EMAIL_SUBJECT, rejectionEmailSubject);
	}

	public String getRejectEmailTemplate() {
		return properties.get(REJECT_EMAIL_TEMPLATE);
	}

	public void setRejectEmailTemplate(String rejectEmailTemplate) {
		properties.put(REJECT_EMAIL_TEMPLATE, rejectEmailTemplate);
	}

	public String getConfigIdentifier() {
		return configIdentifier;
	}

	public void setConfigIdentifier(String configIdentifier) {
		this.configIdentifier = configIdentifier;
	}

	/**
	 * Only the identifier is set here; the map stays empty until properties are added.
	 */
	public RegistrationStateWorkflowConfig(String configIdentifier) {
		this.configIdentifier = configIdentifier;
	}

	@Override
	public String toString() {
		// Getters return null for missing keys, and StringBuilder appends these as "null", while
		// missing flags print as false.
		StringBuilder sb = new StringBuilder();
		sb.append("Key = ").append(this.getConfigIdentifier())
				.append(" { initialState = ").append(this.getInitialState())
				.append(", sendEmail = ").append(this.isSendEmail())
				.append(", initialEmailSubject = ")
				.append(this.getInitialEmailSubject())
				.append(", initialEmailTemplate = ")
				.append(this.getInitialEmailTemplate())
				.append(", approvedState = ").append(this.getApprovedState())
				.append(", sendApprovalEmail = ")
				.append(this.isSendApprovalEmail())
				.append(", approveEmailSubject = ")
				.append(this.getApproveEmailSubject())
				.append(", approveEmailTemplate = ")
				.append(this.getApproveEmailTemplate())
				.append(", rejectedState = ").append(this.getRejectedState())
				.append(", sendRejectionEmail = ").append(isSendRejectionEmail())
				.append(", rejectionEmailSubject = ").append(this.getRejectionEmailSubject())
				.append(", rejectEmailTemplate = ").append(this.getRejectEmailTemplate())
				.append(" }");
		return sb.toString();
	}
}
