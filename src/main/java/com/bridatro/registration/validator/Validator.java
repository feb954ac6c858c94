/*
 * Contract for registration validators: set a service locator, then judge one property value for
 * an identity in a context.
 */
package com.bridatro.registration.validator;

import com.ingenta.util.ServiceLocator;
import com.bridatro.user.IdentityType;

public interface Validator
{
  public void setServiceLocator(ServiceLocator srv);
  public boolean isValid(
      String acsId, IdentityType identityType, String userContext,
      String propertyName, String value);
}
