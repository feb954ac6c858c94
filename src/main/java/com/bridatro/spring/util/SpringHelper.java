package com.bridatro.spring.util;

import org.springframework.context.ApplicationContext;

/**
 * Fetches beans from a Spring context that may be absent.
 */
public class SpringHelper {

    private final ApplicationContext context;

    /**
     * @param context the context to read, or null when there is none
     */
    public SpringHelper(ApplicationContext context) {
        this.context = context;
    }

    /**
     * @return the named bean, or null when there is no context or no bean of that name
     * @throws org.springframework.beans.factory.BeanNotOfRequiredTypeException when the bean is not
     *             of the type
     */
    public <T> T getSpringBean(String name, Class<T> type) {
        if (this.context == null || !this.context.containsBean(name)) {
            return null;
        }
        return this.context.getBean(name, type);
    }
}
