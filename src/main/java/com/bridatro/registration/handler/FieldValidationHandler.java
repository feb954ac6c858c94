/*
 * Validates submitted registration form fields. Request parameters are split into three control
 * values (user context, registration type and identity id) and the fields to check. The identity
 * config and login configs for that type and context are loaded, and each field is run through the
 * validator of every RegistrationField whose input name matches it. The result is the "success"
 * target only if every check passes; a failure to load the config is rethrown as
 * HandlerRuntimeException.
 */
package com.bridatro.registration.handler;

import com.ingenta.servlet.ApplicationConfig;
import com.ingenta.servlet.Handler;
import com.ingenta.servlet.HandlerException;
import com.ingenta.servlet.HandlerRequest;
import com.ingenta.servlet.HandlerResponse;
import com.ingenta.servlet.HandlerRuntimeException;
import com.ingenta.servlet.HandlerUtils;
import com.ingenta.servlet.Target;
import com.ingenta.servlet.TargetFactory;
import com.ingenta.util.ServiceLocator;
import com.bridatro.registration.RegistrationException;
import com.bridatro.registration.config.RegistrationConfig;
import com.bridatro.registration.config.RegistrationConfigFactory;
import com.bridatro.registration.config.RegistrationField;
import com.bridatro.registration.validator.Validator;
import com.bridatro.user.IdentityType;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class FieldValidationHandler implements Handler {
    private final static Logger LOG = Logger.getLogger(FieldValidationHandler.class);

    /**
     * Set in init together with tf and srv; handle depends on all three, so init must run first.
     */
    private ServletContext _context = null;

    private TargetFactory tf = null;

    private ServiceLocator srv = null;

    /**
     * Name of the parameter carrying the registration type; like "userctx" and "identityid", it is
     * never validated as a field.
     */
    private String paramRegType = "registrationtype";

    public FieldValidationHandler() {
    }

    public void init(ApplicationConfig config) {
        _context = config.getServletContext();

        tf = TargetFactory.getInstance(_context);

        srv = HandlerUtils.getServiceLocator(_context);
    }

    public void dispose() {
    }

    public Handler getInstance() {
        return this;
    }

    public Target handle(HandlerRequest request, HandlerResponse response) throws HandlerException {
        LOG.log(Level.DEBUG, "handle");

        String userCtx = null;
        String regType = null;
        String identityId = null;
        Map<String, String> toValidate = new HashMap<String, String>();
       
        // Every parameter that is not one of the three control names goes into toValidate, keyed
        // by name.
        for (Enumeration en = request.getParameterNames(); en.hasMoreElements(); ) {
            String pName = (String)en.nextElement();
            String pValue = request.getParameter(pName);
            if (LOG.isDebugEnabled()) {
                LOG.log(Level.DEBUG, MessageFormat.format("request parameter: {0}={1}", pName, pValue));
            }
            
            if ("userctx".equals(pName)) {
                userCtx = pValue;
            } else if (paramRegType.equals(pName)) {
                regType = pValue;
            } else if ("identityid".equals(pName)) {
                identityId = pValue;
            } else {
                toValidate.put(pName, pValue);
            }
        }
        
        // keep only the part of the user context before the first comma
        int index = (userCtx == null) ? -1 : userCtx.indexOf(',');
        // For example, "abc,def" becomes "abc"; a null or comma-free value is left unchanged.
        if (index > -1) {
            userCtx = userCtx.substring(0, index);
        }

        if (LOG.isDebugEnabled()) {
            LOG.log(Level.DEBUG, MessageFormat.format("registrationType={0}, userContext={1}, fields to validate: {2}", regType, userCtx, toValidate.keySet()));
        }

        // Any value other than "institutional" (case-insensitive), null included, maps to
        // PERSONAL.
        IdentityType t = "institutional".equalsIgnoreCase(regType) ? IdentityType.INSTITUTION : IdentityType.PERSONAL;

        // Combined with &= below, which always evaluates its right side, so one failure makes the
        // result false but every remaining field is still validated.
        boolean valid = true;

        try {
            RegistrationConfigFactory rcf = new RegistrationConfigFactory(_context);
            RegistrationConfig rcIdentity = rcf.getIdentityRegistrationConfig(regType);
            // A field name can match the identity config and several login configs, and it is
            // validated once for each match.
            Set<RegistrationConfig> rcLogins = rcf.getLoginRegistrationConfig(regType, userCtx);

            for (Map.Entry<String, String> en : toValidate.entrySet()) {
                String name = en.getKey();
                String value = en.getValue();
                
                // check identity fields
                
                Set<RegistrationField> fields = rcIdentity.getSupportedFields();
                // A parameter matching no RegistrationField is never validated and leaves valid
                // unchanged; for example, an extra parameter "foo" still yields "success".
                for (RegistrationField rf : fields) {
                    if (name.equals(rf.getInputName())) {
                        LOG.log(Level.DEBUG, MessageFormat.format("found identity property to validate: {0}", rf));
                        valid &= validateRegistrationProperty(identityId, t, userCtx, value, rf);
                    }
                }
                
                // check login fields

                for (RegistrationConfig login : rcLogins) {
                    fields = login.getSupportedFields();
                    for (RegistrationField rf : fields) {
                        if (name.equals(rf.getInputName())) {
                            LOG.log(Level.DEBUG, MessageFormat.format("found login property to validate: {0}", rf));
                            valid &= validateRegistrationProperty(identityId, t, userCtx, value, rf);
                        }
                    }                    
                }
            }
        } catch (RegistrationException e) {
            // Converted to a runtime exception, so no target is returned in this case.
            throw new HandlerRuntimeException(this, "unable to build configuration", e);
        }

        return tf.getTarget(request, null, valid ? "success" : "failure");
    }

    /**
     * Returns true when the field has no validator class name (null or empty). Otherwise it loads
     * the class by name, creates a new instance for this one check, gives it the shared
     * ServiceLocator and returns its verdict. Failures to load or instantiate the class are logged
     * and reported as invalid rather than thrown; a class that is not a Validator fails the cast
     * with ClassCastException, which propagates.
     */
    private boolean validateRegistrationProperty(String id, IdentityType t, String userCtx, String value, RegistrationField rf) {
        boolean valid = true;

        try {
            String propertyName = rf.getPropertyName();
            String validator = rf.getValidatorClassName();

            // Logged at INFO for every matched field, unlike the DEBUG logging in handle.
            LOG.log(Level.INFO, MessageFormat.format("form input {0} maps to property {1}, validator {2}", rf.getInputName(), propertyName, validator));

            if (validator != null && ! validator.isEmpty()) {
                Validator v = (Validator)Class.forName(validator).newInstance();
                v.setServiceLocator(srv);
                valid = v.isValid(id, t, userCtx, propertyName, value);
            }
        } catch (ClassNotFoundException e) {
            LOG.log(Level.ERROR, "unable to load validator", e);
            valid = false;
        } catch (IllegalAccessException e) {
            LOG.log(Level.ERROR, "unable to create validator", e);
            valid = false;
        } catch (InstantiationException e) {
            LOG.log(Level.ERROR, "unable to create validator", e);
            valid = false;
        }

        return valid;
    }
}
