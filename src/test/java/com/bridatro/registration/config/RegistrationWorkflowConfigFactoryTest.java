/*
 * Reads state workflows by two-part dotted keys, such as IPADDRESS.CREATE, and checks the states,
 * flags and template each one gives.
 */
package com.bridatro.registration.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RegistrationWorkflowConfigFactoryTest {

    @Test
    public void keysSplitAtTheSecondDot() {
        RegistrationStateWorkflowConfig config = RegistrationWorkflowConfigFactory.getStateWorkflow("IPADDRESS.CREATE");
        assertEquals("DISABLED", config.getInitialState());
        assertEquals("ENABLED", config.getApprovedState());
        assertTrue(config.isSendEmail());
        assertTrue(config.isSendApprovalEmail());
        // Everything after the second dot names a setting, so SUPERUSER.EMAILADDRESS stays one
        // property name.
        assertTrue(config.hasProperty("SUPERUSER.EMAILADDRESS"));
        assertEquals("ipaddress-create-initial-email", config.getInitialEmailTemplate());
        // A key with one part, or an unknown second part, gives null.
        assertNull(RegistrationWorkflowConfigFactory.getStateWorkflow("IPADDRESS"));
        assertNull(RegistrationWorkflowConfigFactory.getStateWorkflow("IPADDRESS.RENAME"));
    }

    @Test
    public void missingFlagsReadAsFalse() {
        RegistrationStateWorkflowConfig config = RegistrationWorkflowConfigFactory.getStateWorkflow("USERNAME.CREATE");
        // Flags absent from the configuration read as false, and an absent template reads as null.
        assertFalse(config.isSendEmail());
        assertFalse(config.isSendApprovalEmail());
        assertNull(config.getInitialEmailTemplate());
    }
}
