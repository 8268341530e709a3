/*
 * Handles panel-state, shutdown-ready and offline-mode result broadcasts delivered through
 * onReceiveMainProcess. Only panel state changes anything: it updates the isPanelOn flag that
 * other threads read and, on wake, asks the application controller to refresh; the other two only
 * log.
 */
package com.brarorex.embedded.mf.ricoh.panel;

import android.content.Context;
import android.content.Intent;

import com.brarorex.embedded.mf.ricoh.startup.MFApplication;
import com.brarorex.embedded.mf.ricoh.util.BaseMainProcessReceiver;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanelStateReceiver extends BaseMainProcessReceiver {
    private final static Logger logger = LoggerFactory.getLogger(PanelStateReceiver.class);

    /**
     * Volatile so readers on other threads see the latest value without locking.
     */
    volatile private static boolean isPanelOn = false;

    public static boolean isPanelOn() {
        return isPanelOn;
    }

    public void handlePanelState(int panelState) {
        String strPanelState;
        switch (panelState) {
        case 0:
            isPanelOn = true; // before refreshOnWake, whose check on another thread reads it at once
            MFApplication.getController().refreshOnWake();
            strPanelState = "ON";
            break;

        case 1:
            strPanelState = "OFF";
            break;

        case 2:
            strPanelState = "SLEEP";
            break;

        default:
            strPanelState = "UNKNOWN (" + panelState + ")";
        }

        // Recomputed for every state, so ON sets it true again and OFF, SLEEP or unknown values
        // clear it.
        isPanelOn = StringUtils.equals(strPanelState, "ON");
        logger.debug("Panel state : {}", strPanelState);
    }

    public void handleShutDown() {
        logger.debug("Device is shutdown ready");
    }

    public void handleOfflineMode(int offlineMode) {
        String strOfflineMode;
        // Logging only; the mode is not stored, so nothing else in this class depends on it.
        switch (offlineMode) {
        case 0:
            strOfflineMode = "ONLINE";
            break;

        case 2:
            strOfflineMode = "Offline with condition";
            break;

        case 3:
            strOfflineMode = "Offline with controller reboot";
            break;

        case 1:
            strOfflineMode = "OFFLINE";
            break;
        default:
            strOfflineMode = "UNKNOWN (" + offlineMode + ")";

        }

        logger.debug(" Device state : {}", strOfflineMode);
    }

    @Override
    public void onReceiveMainProcess(Context context, Intent intent) {
        String action = intent.getAction();
        // A switch on a String throws NullPointerException if the intent has no action.
        switch (action) {
        case "jp.co.velralio.isdk.sdkservice.panel.PANEL_STATE_RESULT":
            // A missing extra yields -1, which falls to the UNKNOWN branch and clears isPanelOn.
            int panelState = intent.getIntExtra("PANEL_STATE", -1);
            handlePanelState(panelState);
            break;

        case "jp.co.velralio.isdk.sdkservice.system.SystemManager.SHUTDOWN_READY":
            handleShutDown();
            break;

        case "jp.co.velralio.isdk.sdkservice.system.OfflineManager.OFFLINE_RESULT":
            int offlineMode = intent.getIntExtra("OFFLINE_MODE", -1);
            handleOfflineMode(offlineMode);
            break;


        default:
            logger.debug("Unknown action : {}", action);
        }
    }
}
