/*
 * String keys for licence property maps; DefaultLicenceUpdateService reads TEMPLATE_LICENCE to
 * find the parent template licence.
 */
package com.bridatro.licencing.service;

public class LicenceServiceConstants {

  public static final String ITEM_PAYMENT = "itemPaymentAmount";
  
  public static final String ITEM_CURRENCY = "itemPaymentCurrency";
  
  public static final String PAYMENT_REF = "paymentReference";
  
  public static final String TEMPLATE_LICENCE = "templateLicenceId";
  
  public static final String LICENCE_ACTION = "externalLicenceAction";
  
  private LicenceServiceConstants() {
  }
}
