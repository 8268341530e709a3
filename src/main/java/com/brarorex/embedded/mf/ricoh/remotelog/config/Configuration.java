/*
 * Holds the buffer size and upload interval used by RemoteLogClient, defaulting to 100 KB and 60
 * seconds, plus the package names, charset and layout pattern used by the Logback device logger.
 */
package com.brarorex.embedded.mf.ricoh.remotelog.config;

public class Configuration {
  private static final int DEFAULT_BUFFER_SIZE_BYTES = 100 * 1024; // 100 KB
  private static final int DEFAULT_UPLOAD_INTERVAL_MILLIS = 60_000; // 60 secs

  public static final String REMOTELOG_PACKAGE_NAME = "com.brarorex.embedded.mf.ricoh.remotelog";
  public static final String BASE_PACKAGE_NAME = "com.brarorex.embedded.mf.ricoh";
  public static final String ENCODING = "UTF-8";

  private final int bufferSizeBytes;
  private final long uploadIntervalMillis;

  public Configuration(int bufferSizeBytes, long uploadIntervalMillis) {
    this.bufferSizeBytes = bufferSizeBytes;
    this.uploadIntervalMillis = uploadIntervalMillis;
  }

  public Configuration() {
    this(DEFAULT_BUFFER_SIZE_BYTES, DEFAULT_UPLOAD_INTERVAL_MILLIS);
  }

  public int getBufferSizeBytes() {
    return bufferSizeBytes;
  }

  public long getUploadIntervalMillis() {
    return uploadIntervalMillis;
  }

  public String getLogPattern() {
    // %sid is not a built-in Logback conversion word; LogbackDebugLogger registers
    // SessionIdConverter for it before the pattern is parsed.
    return "%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] [%sid] %-5level %logger{36}:%L - %msg%n";
  }
}
