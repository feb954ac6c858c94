package com.bridatro.accesscontrol.web.action;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.struts2.util.StrutsTypeConverter;

import com.opensymphony.xwork2.conversion.TypeConversionException;

/**
 * Struts 2 type converter between request parameters and <code>java.net.URI</code> (e.g. the
 * <code>itemId</code> of {@link CheckAccessTermsAction}), which Struts does not convert itself.
 * Registered for the type in <code>xwork-conversion.properties</code>.
 */
public class UriConverter extends StrutsTypeConverter {

    @Override
    @SuppressWarnings("rawtypes")
    public Object convertFromString(Map context, String[] values, Class toClass) {
        if (values == null || values.length == 0 || values[0] == null || values[0].isEmpty()) {
            return null;
        }
        try {
            return new URI(values[0]);
        } catch (URISyntaxException e) {
            throw new TypeConversionException("not a URI: " + values[0], e);
        }
    }

    @Override
    @SuppressWarnings("rawtypes")
    public String convertToString(Map context, Object o) {
        return o == null ? null : o.toString();
    }
}
