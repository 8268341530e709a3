/*
 * Holds the server connection settings as parsed values. They are built either from raw strings
 * through the constructor or from JSON through Gson, and toString serializes them back to JSON.
 */
package com.brarorex.common;

import com.google.gson.Gson;

/**
 * This Class Defines Server Params.
 */
public final class ServerParams {
    public static final String SERVER_PORT = "serverPort";
    public static final String SERVER_HOST_NAME = "serverHostName";
    public static final String DEVICE_ID = "deviceId";
    public static final String FORCE_HTTP = "forceHttp";
    public static final String CERTIFICATE_FINGERPRINT = "certFingerprint";
    public static final String SERVER_PARAMS_DATA = "SERVER_PARAMS_DATA";
    public final String serverHostName;
    public final String deviceId;
    public final String certFingerprint;
    public final int serverPort;
    public final boolean forceHttp;

    public ServerParams(String serverPort, String serverHostName,
                        String deviceId, String forceHttp, String certFingerprint) {
        // A null or non-numeric port becomes 0, which then fails isValidationSuccess.
        this.serverPort = parsePortNumber(serverPort);
        this.serverHostName = serverHostName;
        this.deviceId = deviceId;
        // Only Y or y enables it; null and any other text give false.
        this.forceHttp = ("Y".equalsIgnoreCase(forceHttp));
        this.certFingerprint = certFingerprint;
    }

    public static ServerParams fromJson(String serverParams) {
        // Gson sets the fields by name from the JSON instead of running this class's constructor,
        // so neither the port parsing nor the Y check applies here.
        return new Gson().fromJson(serverParams, ServerParams.class);
    }

    private int parsePortNumber(String serverPort) {
        if (serverPort != null) {
            try {
                return Integer.parseInt(serverPort);
            } catch (Exception e) {
            }
        }
        return 0;
    }

    public boolean isValidationSuccess() {
        // Empty strings pass the null checks, and any positive port passes.
        return (serverPort > 0 && serverHostName != null && deviceId != null);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
