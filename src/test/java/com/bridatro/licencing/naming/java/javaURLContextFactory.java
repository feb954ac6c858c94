package com.bridatro.licencing.naming.java;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

import stubs.naming.StubInitialContextFactory;

/**
 * Lets the licencing tests reach the stand-in naming service (stubs.naming) by the java:comp/env
 * names the code looks up. Naming the stand-in as the initial context factory is not enough in
 * the test JVM: the jetty-jndi jar on the test class path lists its own factory for "java:" URLs
 * in its jndi.properties, and JNDI asks a URL context factory before the initial context. This
 * factory, listed first by {@link #use()}, hands "java:" names to the stand-in instead.
 */
public class javaURLContextFactory implements ObjectFactory {

    private static final String[] KEYS = { Context.INITIAL_CONTEXT_FACTORY, Context.URL_PKG_PREFIXES };
    private static final String[] VALUES = { StubInitialContextFactory.class.getName(), "com.bridatro.licencing.naming" };
    private static final String[] saved = new String[KEYS.length];

    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> env) {
        return new StubInitialContextFactory().getInitialContext(env);
    }

    /** Points JNDI at the stand-in, keeping the previous settings for {@link #restore()}. */
    public static void use() {
        for (int i = 0; i < KEYS.length; i++) {
            saved[i] = System.setProperty(KEYS[i], VALUES[i]);
        }
    }

    /** Puts back the settings that {@link #use()} replaced. */
    public static void restore() {
        for (int i = 0; i < KEYS.length; i++) {
            if (saved[i] == null) {
                System.clearProperty(KEYS[i]);
            } else {
                System.setProperty(KEYS[i], saved[i]);
            }
        }
    }
}
