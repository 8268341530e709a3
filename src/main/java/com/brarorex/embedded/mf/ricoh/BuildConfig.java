package com.brarorex.embedded.mf.ricoh;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String VERSION = "4.0.9";
  public static final String APPLICATION_ID = "com.brarorex.embedded.mf.ricoh";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "4.0.9";
  public static final String PRODUCT_ID = "1711276062";
}
