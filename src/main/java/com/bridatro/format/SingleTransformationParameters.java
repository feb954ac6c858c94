package com.bridatro.format;

import java.util.Map;

/**
 * What one text is made from: a Velocity template, named relative to a template path, and the
 * values the template refers to by name.
 */
public class SingleTransformationParameters {

    private String templatePath = null;

    private String templateName = null;

    private Map<String, Object> parameterMap = null;

    public SingleTransformationParameters() {
    }

    /**
     * @param templatePath a directory holding the templates, or else a folder on the class path;
     *            null for the root of the class path
     */
    public void setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
    }

    public String getTemplatePath() {
        return templatePath;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setParameterMap(Map<String, Object> parameterMap) {
        this.parameterMap = parameterMap;
    }

    public Map<String, Object> getParameterMap() {
        return parameterMap;
    }
}
