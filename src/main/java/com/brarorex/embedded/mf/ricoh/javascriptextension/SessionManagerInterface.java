/*
 * Exposes one method to JavaScript in a WebView that asks the shared ServerApi instance to create
 * a session only when its current session ID is blank. The request runs asynchronously and its
 * outcome is only logged, so the JavaScript caller gets no result back.
 */
package com.brarorex.embedded.mf.ricoh.javascriptextension;

import android.webkit.JavascriptInterface;

import com.brarorex.embedded.mf.ricoh.http.ApiCallback;
import com.brarorex.embedded.mf.ricoh.server.ServerApi;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionManagerInterface {

    private static final Logger logger = LoggerFactory.getLogger(SessionManagerInterface.class);

    @JavascriptInterface
    public void createNewSessionIfRequired() {
        logger.debug("createNewSessionIfRequired called from JavaScript.");

        // StringUtils.isBlank treats null, empty and whitespace-only IDs alike, so any of them
        // starts a new session.
        if (StringUtils.isBlank(ServerApi.getInstance().getSessionId())) {
            logger.info("Session ID is blank, creating a new session.");
            ServerApi.getInstance().createNewSessionAsync(new ApiCallback<Void>() {
                @Override
                public void onSuccess(Void response) {
                    logger.info("Successfully created new session from SessionManagerInterface.");
                }

                @Override
                public void onFailure(Exception error) {
                    logger.error("Failed to create new session from SessionManagerInterface.", error);
                }
            });
        } else {
            logger.debug("Session ID already exists, no action taken.");
        }
    }
}
