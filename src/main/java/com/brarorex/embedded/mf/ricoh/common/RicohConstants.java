package com.brarorex.embedded.mf.ricoh.common;

/**
 * Constant values used across the app.
 */
public final class RicohConstants {
  /**
   * Intent filters match these action strings by exact equality. Any change in spelling means the
   * matching print, copy, scan or fax job events no longer arrive.
   */
  private RicohConstants()
  {
    /*
      util class - prevent instantiation
    */
  }

  /**
   * Filter to receive job events for print by SDK.
   */
  public static final String PRINT_ACTION = "jp.co.velralio.isdk.sdkservice.function.print.AsyncJobEvent.JOB_EVENT";

  /**
   * Filter to receive job events for copy by SDK.
   */
  public static final String COPY_ACTION = "jp.co.velralio.isdk.sdkservice.function.copy.AsyncJobEvent.JOB_EVENT";

  /**
   * Filter to receive job events for scan by SDK.
   */
  public static final String SCAN_ACTION = "jp.co.velralio.isdk.sdkservice.function.scan.AsyncJobEvent.JOB_EVENT";

  /**
   * Filter to receive job events for fax by SDK.
   */
  public static final String FAX_ACTION = "jp.co.velralio.isdk.sdkservice.function.fax.AsyncJobEvent.JOB_EVENT";

}
