/*
 * Holds one shared string constant for the custom tracking command permission.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

public class TrackingConstants {

    public static final String CMD_TRACKING_PERMISSION = "jp.co.velralio.isdk.sdkservice.auth.CUSTOM_TRACKING_CMD_PERMISSION";
}
