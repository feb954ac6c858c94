package com.bridatro.accesscontrol.jaas;

import javax.security.auth.callback.Callback;

import org.springframework.context.ApplicationContext;

/**
 * Callback through which a CallbackHandler supplies a Spring
 * ApplicationContext to a LoginModule.
 */
public class ApplicationContextCallback implements Callback {

    private ApplicationContext ctx = null;

    public void setApplicationContext(ApplicationContext ctx) {
        this.ctx = ctx;
    }

    public ApplicationContext getApplicationContext() {
        return ctx;
    }
}
