/*
 * Keeps a synchronized map from each principal to the login modules using it, stored in Subject
 * credentials.
 */
package com.bridatro.authentication.login;

import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.security.auth.spi.LoginModule;

class PrincipalToLoginModuleMapper {
	Map<Principal, Set<LoginModule>> map = Collections.synchronizedMap(new HashMap<Principal, Set<LoginModule>>());
}
