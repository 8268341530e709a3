package com.brarorex.embedded.mf.ricoh.remotelog;

import com.brarorex.embedded.mf.ricoh.remotelog.config.Configuration;

import java.io.OutputStream;

/**
 * Class for all log framework used in the app should implement this class
 *
 */
public interface DeviceLogger {

  /**
   * Called by {@link RemoteLogClient} to initiate log collection. The supplied stream is buffered
   * (default 100KB). Every time the stream is flushed, the collected bytes are uploaded. As data is
   * uploaded, collection will continue to produce. The stream is flushed every upload interval
   * (default 60s). Collection will not stop until manually called
   *
   * @param configuration Remote log configuration (e.g. buffer size, upload interval etc.)
   * @param outputStream All log data should be sent to the outputStream, this stream is buffered.
   *        When the stream is flushed the data is uploaded
   */
  public void start(Configuration configuration, OutputStream outputStream);

  /**
   * Called by {@link RemoteLogClient} to stop new log data collection. Any and all log events
   * written after this point will not be collected.
   */
  public void stop();

  /**
   * Called by {@link RemoteLogClient} to set log level.
   *
   * @param logLevel to set
   */
  public void setLevel(LogLevel logLevel);
}
