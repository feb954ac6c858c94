/*
 * Inherits all behaviour from the API UserAccessService and only logs a deprecation warning on
 * construction; CheckAccessTermsAction takes this subclass as its service.
 */
package com.bridatro.accesscontrol.web;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/** deprecated compatibility class */
public class UserAccessService extends com.bridatro.accesscontrol.api.UserAccessService
{
    public UserAccessService()
    {
        Logger.getLogger(UserAccessService.class).log(Level.WARN,"com.bridatro.accesscontrol.web.UserAccessService is deprecated");
    }
}
