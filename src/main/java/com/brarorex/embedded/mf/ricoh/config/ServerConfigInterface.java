/*
 * Methods the WebView page calls from JavaScript to switch log upload, tracking and card swipe,
 * load job charges from JSON, and accept a server certificate. Each method hands off to a
 * singleton or the MFApplication controller. Certificate acceptance needs the controller's admin
 * verification flag to be set beforehand, and the flag is cleared after an accept attempt.
 * getCurrentCertificateHtml builds the escaped HTML the page shows for a certificate awaiting
 * acceptance.
 */
package com.brarorex.embedded.mf.ricoh.config;

import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.brarorex.common.CertificateInfo;
import com.brarorex.embedded.mf.ricoh.PageType;
import com.brarorex.embedded.mf.ricoh.http.OkHttpSPKIExtractor;
import com.brarorex.embedded.mf.ricoh.remotelog.LogLevel;
import com.brarorex.embedded.mf.ricoh.remotelog.RemoteLogClient;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerConfigInterface {

    private static final Logger logger = LoggerFactory.getLogger(ServerConfigInterface.class);
    /**
     * Set while acceptCertificate runs, so a second call during that time returns false at once;
     * it applies per instance.
     */
    private final AtomicBoolean isCertificateProcessing = new AtomicBoolean(false);

    @JavascriptInterface
    public void setLogUpload(boolean enabled) {
        logger.debug("Setting log enabled to {}", enabled);
        RemoteLogClient rlog = RemoteLogClient.getInstance();
        rlog.setUploadEnabled(enabled);
        // Enabling upload also raises the remote level to DEBUG, and disabling it drops the level
        // to INFO.
        if (enabled) {
            rlog.setLevel(LogLevel.DEBUG);
        } else {
            rlog.setLevel(LogLevel.INFO);
        }
    }

    @JavascriptInterface
    public void setTrackingEnabled(boolean copyTracking, boolean scanTracking, boolean faxTracking) {
        // The three flags are set by separate calls, so a reader between them can see a mix of old
        // and new values.
        logger.debug("Setting tracking for COPY: {}, SCAN: {}, FAX: {}", copyTracking, scanTracking, faxTracking);
        TrackingConfig.getInstance().setCopyTrackingEnabled(copyTracking);
        TrackingConfig.getInstance().setScanTrackingEnabled(scanTracking);
        TrackingConfig.getInstance().setFaxTrackingEnabled(faxTracking);
    }

    @JavascriptInterface
    public void setCardSwipeEnabled(boolean enabled, boolean showAuthScreen) {
        logger.debug("Setting card swipe enabled to {}", enabled);
        MFApplication.getController().setCardSwipeEnabled(enabled, showAuthScreen);
    }

    @JavascriptInterface
    public void setJobCharges(String jobChargesJson) {
        logger.debug("Received job charges JSON: {}", jobChargesJson);
        try {
            Gson gson = new Gson();

            // Empty input or the text null makes Gson return null, which is then passed on to the
            // manager and PriceCache as is.
            JobChargingConfig jobChargingConfig = gson.fromJson(jobChargesJson, JobChargingConfig.class);
            logger.debug("JobChargingConfig object: {}", jobChargingConfig);
            JobChargingManager.setJobChargingConfig(jobChargingConfig);
            logger.debug("Successfully updated job charging configuration.");
        } catch (JsonParseException e) {
            logger.error("Failed to parse job charges JSON: {}", jobChargesJson, e);
        } catch (Exception e) {
            logger.error("An unexpected error occurred while setting job charges: {}", jobChargesJson, e);
        }
    }

    @JavascriptInterface
    public boolean acceptCertificate(String fingerprint) {

        if (!isCertificateProcessing.compareAndSet(false, true)) {
            logger.warn("Certificate acceptance already in progress.");
            return false;
        }

        try {
            // Without prior verification the call shows the generic error page and returns false;
            // the flag is already false, so nothing is cleared.
            boolean securityVerified = MFApplication.getController().isAdminVerifiedForCertAcceptance();

            if (securityVerified) {
                if (StringUtils.isNotBlank(fingerprint)) {
                    logger.debug("Accepting certificate with fingerprint : {}", fingerprint);

                    // The fingerprint and HTTPS_PINNED are saved together, so there is one file
                    // write and one round of listener calls when either differs. The save's result
                    // is ignored, so this path returns true even if nothing changed or the write
                    // failed.
                    MFApplication.getController()
                            .getServerConfig().saveConfigurationValuesIfChanged(Pair.of(ServerConfigurationKey.ACCEPTED_FINGER_PRINT, fingerprint),
                                    Pair.of(ServerConfigurationKey.SECURE_CONNECTION_TYPE, SecureConnectionType.HTTPS_PINNED));

                    // Clearing the flag after each outcome means one admin verification allows
                    // only one accept attempt.
                    MFApplication.getController().setAdminVerifiedForCertAcceptance(false);
                    return true;
                } else {
                    MFApplication.getController().loadPage(PageType.GENERIC_ERROR);
                    logger.debug("Finger print not accepted");
                    MFApplication.getController().setAdminVerifiedForCertAcceptance(false);
                    return false;
                }
            } else {
                logger.warn("acceptCertificate called without prior admin verification.");
                MFApplication.getController().loadPage(PageType.GENERIC_ERROR);
                return false;
            }
        } finally {
            // Released in finally, so an exception does not block later calls.
            isCertificateProcessing.set(false);
        }
    }

    @JavascriptInterface
    public String getCurrentCertificateHtml() {
        CertificateInfo certificateInfo = MFApplication.getController().getCurrentHealthCertificateInfo();

        if (certificateInfo != null) {
            // The SPKI pin is taken from the certificate and placed in the hidden spkipin element
            // of the markup.
            String spkiPin = OkHttpSPKIExtractor.getSPKIPin(certificateInfo.certificate);
            // Every value is passed through escapeHtml4 before it goes into the markup, including
            // the server URL and the certificate's name fields.
            String certificateHtml = String.format("<h4 class=\"dip\">New certificate detected when connecting to %s</h4>"
                            + "<dl class=\"flex\">"
                            + "<dt>Fingerprint</dt>"
                            + "<dd id=\"fingerprint\">%s</dd>"
                            + "<dd style=\"display: none;\" id=\"spkipin\">%s</dd>"
                            + "</dl>"
                            + "<dl class=\"flex\" id=\"details\" data-content=\"cert\">"
                            + "<dt>Subject</dt><dd>%s</dd>"
                            + "<dt>Issuer</dt><dd>%s</dd>"
                            + "<dt>Valid from</dt><dd>%s</dd>"
                            + "<dt>Valid to</dt><dd>%s</dd>"
                            + "</dl>"
                    , StringEscapeUtils.escapeHtml4(certificateInfo.getServerUrl())
                    , StringEscapeUtils.escapeHtml4(certificateInfo.fingerprint)
                    , StringEscapeUtils.escapeHtml4(spkiPin)
                    , StringEscapeUtils.escapeHtml4(certificateInfo.subjectDN)
                    , StringEscapeUtils.escapeHtml4(certificateInfo.issuerDN)
                    , StringEscapeUtils.escapeHtml4(certificateInfo.validFrom)
                    , StringEscapeUtils.escapeHtml4(certificateInfo.validTo));
            logger.debug(certificateHtml);
            return certificateHtml;
        } else {
            // With no certificate info pending, the page receives null.
            return null;
        }
    }
}
