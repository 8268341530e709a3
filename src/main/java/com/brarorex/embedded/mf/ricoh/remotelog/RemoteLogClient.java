/*
 * Runs remote log collection as a process-wide singleton. start wires a DeviceLogger to a
 * BufferedOutputStream over a RemoteLogOutputStream, and a timer task flushes that buffer every
 * upload interval so the collected bytes reach the upload stream. stop reverses this: it cancels
 * the timer task, stops the device logger and closes the stream, which writes out what remains.
 * setLevel and setUploadEnabled are ignored unless the client is started.
 */
package com.brarorex.embedded.mf.ricoh.remotelog;

import com.brarorex.embedded.mf.ricoh.remotelog.config.Configuration;
import com.brarorex.embedded.mf.ricoh.remotelog.upload.RemoteLogOutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This handles log collection, periodic log upload etc
 *
 */
public class RemoteLogClient {

  private static final Logger logger = LoggerFactory.getLogger(RemoteLogClient.class);

  private static RemoteLogClient instance = null;

  private volatile boolean isStarted = false;
  private volatile DeviceLogger deviceLogger;
  private volatile OutputStream outputStream;

  /**
   * One Timer serves every start; only its task is cancelled on stop, so the same timer can
   * schedule a new task after a restart.
   */
  private final Timer timer = new Timer();
  private TimerTask timerTask;
  private RemoteLogOutputStream remoteLogOutputStream;

  private RemoteLogClient() {
    // It's a singleton. Do nothing
  }

  public static synchronized RemoteLogClient getInstance() {
    if (instance == null)
      instance = new RemoteLogClient();

    return instance;
  }

  public synchronized void start(Configuration config, DeviceLogger logger) {
    // Calling start while already started first tears down the previous logger, timer task and
    // stream, so a restart does not leave two collectors writing.
    stop();

    // Start the logging system on the device.
    RemoteLogClient.logger.debug("Starting remote log client");

    this.deviceLogger = logger;
    this.startCollection(config);
    this.startUploadTimer(config);

    isStarted = true;
  }

  public void stop() {
    if (!isStarted)
      return;

    isStarted = false;
    // Stop logging on the device.
    RemoteLogClient.logger.debug("Stopping remote log client");

    // The timer task is cancelled before the stream is closed, so the timer schedules no further
    // flushes on a closed stream.
    this.stopUploadTimer();
    this.stopCollection();

    deviceLogger = null;
  }

  public void setLevel(LogLevel level) {
    if (!isStarted)
      return;

    deviceLogger.setLevel(level);
  }

  public void setUploadEnabled(boolean uploadFlag) {
    if (!isStarted)
      return;

    remoteLogOutputStream.setUploadEnabled(uploadFlag);
  }

  private void startCollection(Configuration config) {
    RemoteLogClient.logger.debug("Starting debug log collection");
    int size = config.getBufferSizeBytes();

    remoteLogOutputStream = new RemoteLogOutputStream();
    // Bytes reach the upload stream when the buffer fills or when the timer flushes it; with the
    // default 100 KB buffer and 60 s interval, a quiet app hands its log over about once a minute.
    outputStream = new BufferedOutputStream(remoteLogOutputStream, size);
    deviceLogger.start(config, outputStream);
  }

  private void startUploadTimer(Configuration config) {
    RemoteLogClient.logger.debug("Starting upload timer");
    timerTask = createUploadTimer();
    long period = config.getUploadIntervalMillis();
    // The first flush runs after 1 ms, then once every period milliseconds.
    timer.schedule(timerTask, 1, period);
  }

  private void stopCollection() {
    RemoteLogClient.logger.debug("Stopping debug log collection");
    this.deviceLogger.stop();
    this.triggerLogUploadAndClose();
    this.outputStream = null;
  }

  private void stopUploadTimer() {
    RemoteLogClient.logger.debug("Shutting down upload timer");
    timerTask.cancel();
    timerTask = null;
    timer.purge();
  }

  private void triggerLogUploadAndClose() {
    try {
      OutputStream stream = outputStream;
      if (stream != null) {
        RemoteLogClient.logger.debug("Closing output stream");
        stream.close();
      }
    } catch (IOException ex) {
      RemoteLogClient.logger.error("Failed to close log writer", ex);
    }
  }

  private void triggerLogUpload() {
    try {
      OutputStream stream = outputStream;
      if (stream != null) {
        RemoteLogClient.logger.debug("Flushing output stream");
        stream.flush();
      }
    } catch (IOException ex) {
      RemoteLogClient.logger.error("Failed to flush log writer", ex);
    }
  }

  private TimerTask createUploadTimer() {
    return new TimerTask() {
      @Override
      public void run() {
        RemoteLogClient.logger.debug("Log upload triggered by timer");
        triggerLogUpload();
      }
    };
  }
}
