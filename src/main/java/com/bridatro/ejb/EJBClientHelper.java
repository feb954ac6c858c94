package com.bridatro.ejb;

import javax.ejb.EJBObject;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Helpers for clients of remote EJBs.
 */
public final class EJBClientHelper {

    private static final Logger LOG = Logger.getLogger(EJBClientHelper.class);

    private EJBClientHelper() {
    }

    /**
     * Removes a remote EJB object, logging and swallowing any failure. Anything else, null included,
     * is ignored.
     */
    public static void remove(Object ejb) {
        if (ejb instanceof EJBObject) {
            try {
                ((EJBObject) ejb).remove();
            } catch (Exception e) {
                LOG.log(Level.WARN, "unable to remove EJB object", e);
            }
        }
    }
}
