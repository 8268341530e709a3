/*
 * Turns the JSON extra of a server-parameters broadcast into a ServerParams, rejects it when it is
 * null or fails validation, and otherwise saves five configuration values. Only the main process
 * gets here, via BaseMainProcessReceiver. The save is handed to PaperCutExecutors, so onReceive
 * returns before anything is written.
 */
package com.brarorex.embedded.mf.ricoh.config;

import android.content.Context;
import android.content.Intent;

import com.brarorex.common.ServerParams;
import com.brarorex.embedded.mf.ricoh.concurrent.PaperCutExecutors;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;
import com.brarorex.embedded.mf.ricoh.util.BaseMainProcessReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes the server parameters the device's remote configuration sends and saves them. A change
 * restarts the app against that server through the configuration listener.
 */
public class ServerParamsReceiver extends BaseMainProcessReceiver {
    private static final Logger logger = LoggerFactory.getLogger(ServerParamsReceiver.class);

    @Override
    public void onReceiveMainProcess(Context context, Intent intent) {
        ServerParams params = ServerParams.fromJson(intent.getStringExtra(ServerParams.SERVER_PARAMS_DATA));
        // A null from fromJson and a failed validation end the same way: an error log and no save.
        if (params == null || !params.isValidationSuccess()) {
            logger.error("Invalid server parameters received: {}", params);
            return;
        }
        // The lambda below captures params; forceHttp true stores HTTP, false stores HTTPS, and
        // all five pairs go in one saveConfigurationValuesIfChanged call.
        logger.info("Server parameters received: {}", params);
        // Saved off the main thread: the HDD locks wait for the device's ordered broadcast results.
        PaperCutExecutors.submit(() -> MFApplication.getController().getServerConfig().saveConfigurationValuesIfChanged(
                Pair.of(ServerConfigurationKey.HOST, params.serverHostName),
                Pair.of(ServerConfigurationKey.PORT, params.serverPort),
                Pair.of(ServerConfigurationKey.DEVICE_ID, params.deviceId),
                Pair.of(ServerConfigurationKey.SECURE_CONNECTION_TYPE,
                        params.forceHttp ? SecureConnectionType.HTTP : SecureConnectionType.HTTPS),
                Pair.of(ServerConfigurationKey.TRUSTED_FINGER_PRINT, params.certFingerprint)));
    }
}
