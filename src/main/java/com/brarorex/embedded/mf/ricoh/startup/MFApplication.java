/*
 * Sets up the app when the OS creates it, and the setup depends on which process is running. In
 * the main process it starts remote logging, builds the shared Controller, prepares popup fonts on
 * a background executor, starts the controller and then starts the keep-alive service. In any
 * other process it only starts the home-process state receivers. The static controller is set in
 * onCreate and cleared in onTerminate. As a result getController returns null before creation, in
 * non-main processes and after termination.
 */
package com.brarorex.embedded.mf.ricoh.startup;

import android.app.Application;

import com.brarorex.embedded.mf.ricoh.Controller;
import com.brarorex.embedded.mf.ricoh.concurrent.PaperCutExecutors;
import com.brarorex.embedded.mf.ricoh.home.HomeProcess;
import com.brarorex.embedded.mf.ricoh.panel.MessagePopup;
import com.brarorex.embedded.mf.ricoh.remotelog.RemoteLogClient;
import com.brarorex.embedded.mf.ricoh.remotelog.config.Configuration;
import com.brarorex.embedded.mf.ricoh.remotelog.logback.LogbackDebugLogger;
import com.brarorex.embedded.mf.ricoh.util.ProcessUtils;

import jp.co.velralio.ssdk.function.common.AppKeepAliveService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MFApplication extends Application {
    private static final Logger logger = LoggerFactory.getLogger(MFApplication.class);
    /**
     * Assigned only in the main-process branch of onCreate, so it stays null in every other
     * process.
     */
    private static Controller controller;

    public static Controller getController() {
        return controller;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (ProcessUtils.isMainProcess(this)) {
            var remoteLogClient = RemoteLogClient.getInstance();
            var loggerConfig = new Configuration();
            var platformLogger = new LogbackDebugLogger();
            // Remote logging is started before this class logs anything and before the controller
            // is built.
            remoteLogClient.start(loggerConfig, platformLogger);
            logger.info("mf Application is created.");
            controller = new Controller(getApplicationContext());
            // Font setup is submitted to an executor rather than run inline, so controller.start()
            // does not wait for it and the two may overlap.
            PaperCutExecutors.submit(() -> MessagePopup.ensureFonts(getApplicationContext()));
            controller.start();
            AppKeepAliveService.start(getApplicationContext());
        } else {
            HomeProcess.startStateReceivers(getApplicationContext());
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        MessagePopup.clear();
        // After this, getController returns null to any caller still holding onto the application.
        controller = null;
        logger.info("mf application is destroyed.");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        logger.info("Received low memory");
    }
}
