/*
 * Reads workflow settings once, when the class loads, from a classpath properties resource and
 * groups them into per-workflow config objects that a static lookup returns. The static block
 * builds the single instance, whose constructor reads the resource and then splits each property
 * name at its second dot into a workflow key and a setting name. If the resource is missing or
 * cannot be read, the map is left empty, so every lookup returns null.
 */
package com.bridatro.registration.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class RegistrationWorkflowConfigFactory {

	private static RegistrationWorkflowConfigFactory instance = null;
	private static Map<String, RegistrationStateWorkflowConfig> stateMap = null;
	private static final String CONFIG_FILE = "/registration-management.properties";
	private static Properties properties = new Properties();
	private final static Logger LOG = Logger
			.getLogger(RegistrationWorkflowConfigFactory.class);
	static {
		instance = new RegistrationWorkflowConfigFactory();
	}

	private RegistrationWorkflowConfigFactory() {
		try {
			initialize();
			loadConfigurations();
		} catch (RegistrationWorkflowConfigException rwfce) {
			populateDefaultWorkflows();
		}
	}

	private void initialize() throws RegistrationWorkflowConfigException {
		// The load runs only while properties is empty; the constructor is called once from the
		// static block, so the resource is read on that one call.
		if (properties.isEmpty()) {
			try {
				InputStream inStream = RegistrationWorkflowConfigFactory.class
						.getResourceAsStream(CONFIG_FILE);

				if (inStream == null) {
					throw new RegistrationWorkflowConfigException(
							"Property resources file: " + CONFIG_FILE
									+ " not found (check the CLASSPATH)");

				} else {
					LOG.info("Loading resources from " + CONFIG_FILE);
					properties.load(inStream);
					inStream.close();
				}
			} catch (IOException e) {
				throw new RegistrationWorkflowConfigException(
						"IO Exception loading resource from "
								+ "stream for file: " + CONFIG_FILE);
			}
		}
	}

	public static RegistrationStateWorkflowConfig getStateWorkflow(
			String stateAction) {
		LOG.info("Asking config for : "+stateAction);
		// Returns null for an unknown key; the caller must pass the whole prefix, for example
		// "user.signup".
		return stateMap.get(stateAction);
	}

	private void populateDefaultWorkflows() {
		// Without a config file, no workflows are known
		stateMap = new HashMap<String, RegistrationStateWorkflowConfig>();
	}

	private void loadConfigurations() {
		LOG.info("Loading configurations from properties.");
		String key = null;
		String tempKey = null;
		stateMap = new HashMap<String, RegistrationStateWorkflowConfig>();
		RegistrationStateWorkflowConfig workflowConfig = null;
		// Example: "user.signup.INITIALSTATE" gives the prefix "user.signup" and is stored as
		// INITIALSTATE, while "user.signup.SENDEMAIL.APPROVAL" goes to the same config under
		// "SENDEMAIL.APPROVAL"; "foo.bar" has only one dot and is skipped.
		for (Enumeration e = properties.propertyNames(); e.hasMoreElements();) {
			key = (String) e.nextElement();
			tempKey = getMapKey(key);

			if (tempKey == null)
				continue;

			if (stateMap.containsKey(tempKey)) {
				workflowConfig = stateMap.get(tempKey);
			} else {
				workflowConfig = new RegistrationStateWorkflowConfig(tempKey);
				stateMap.put(tempKey, workflowConfig);
			}

			// tempKey.length() + 1 skips the prefix and the second dot; a name that ends at that
			// dot, such as "a.b.", is stored under an empty key.
			workflowConfig.addProperty(key.substring(tempKey.length() + 1),
					properties.getProperty(key));
		}
	}

	// Returns the key prefix up to the second dot, or null if there is none
	private String getMapKey(String key) {
		String tempKey = null;

		// Examples: "a" and "a.b" give null, and "a.b.c.d" gives "a.b".
		if (key == null || key.isEmpty())
			tempKey = null;
		else if (key.indexOf('.') == -1
				|| key.indexOf('.', key.indexOf('.') + 1) == -1)
			tempKey = null;
		else {
			int firstDot = key.indexOf('.');
			int secondDot = key.indexOf('.', firstDot + 1);
			tempKey = key.substring(0, secondDot);
		}
		return tempKey;
	}

}
