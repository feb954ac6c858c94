package com.bridatro.authentication.login.callback;

import javax.security.auth.callback.Callback;

/**
 * Stays null unless the handler finds a country part in an Accept-Language value.
 */
public class CountryCodeCallback implements Callback {

  private String country = null;

  /*
   * no-arg constructor
   */
  public CountryCodeCallback() {
  }

  /*
   * called by CallbackHandler to set the code
   */
  public void setCountryCode(String value) {
    country = value;
  }

  /**
   * Called by login module to get country code
   */
  public String getCountryCode() {
    return country;
  }
}
