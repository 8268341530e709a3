/*
 * Implements DeviceLogger with Logback by replacing the root logger's appenders with two: one
 * writing to the stream RemoteLogClient supplies and one writing to System.out. Both use the
 * configured pattern, leave flushing to the caller and pass only events from loggers under the
 * base package but outside the remote log package. The chosen level is kept in a field so a later
 * start reapplies it to the root logger.
 */
package com.brarorex.embedded.mf.ricoh.remotelog.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import com.brarorex.embedded.mf.ricoh.remotelog.DeviceLogger;
import com.brarorex.embedded.mf.ricoh.remotelog.LogLevel;
import com.brarorex.embedded.mf.ricoh.remotelog.config.Configuration;

import java.io.OutputStream;
import java.nio.charset.Charset;

import org.slf4j.LoggerFactory;

public class LogbackDebugLogger implements DeviceLogger {
  private static final String STANDARD_APPENDER_NAME = "Standard-Logback-Appender";
  private static final String REMOTE_APPENDER_NAME = "Remote-Device-Logback-Appender";

  /**
   * ALL until setLevel is called, so every event the filter accepts is written.
   */
  private volatile Level logLevel = Level.ALL;

  @Override
  public void start(Configuration config, OutputStream outputStream) {
    Logger rootLogger = getLogger();

    OutputStreamAppender<ILoggingEvent> remoteAppender =
        createAppender(config, REMOTE_APPENDER_NAME, outputStream, rootLogger.getLoggerContext());
    OutputStreamAppender<ILoggingEvent> stdoutAppender =
        createAppender(config, STANDARD_APPENDER_NAME, System.out, rootLogger.getLoggerContext());

    // Removing the existing appenders before adding the new pair means repeated starts do not
    // stack duplicate appenders on the root logger.
    rootLogger.detachAndStopAllAppenders();
    rootLogger.addAppender(remoteAppender);
    rootLogger.addAppender(stdoutAppender);
    rootLogger.setLevel(logLevel);
  }

  @Override
  public void stop() {
    Logger rootLogger = getLogger();
    rootLogger.detachAndStopAllAppenders();
  }

  @Override
  public void setLevel(LogLevel newLevel) {
    logLevel = convertToLogbackLevel(newLevel);
    Logger rootLogger = getLogger();
    rootLogger.setLevel(logLevel);
  }

  private Level convertToLogbackLevel(LogLevel level) {
    switch (level) {
      case ERROR:
        return Level.ERROR;
      case WARN:
        return Level.WARN;
      case INFO:
        return Level.INFO;
      case DEBUG:
        return Level.DEBUG;
      default:
        return Level.ALL;
    }
  }


  /**
   * Creates an appender writing to the given stream without immediate flushing
   */
  private static OutputStreamAppender<ILoggingEvent> createAppender(Configuration config,
      String appenderName, OutputStream out, LoggerContext context) {
    OutputStreamAppender<ILoggingEvent> appender = new OutputStreamAppender<ILoggingEvent>();
    appender.setName(appenderName);

    PatternLayoutEncoder encoder = createEncoder(config, context);

    // With immediate flush off, encoded events stay in the buffered stream until RemoteLogClient's
    // timer flushes it or the buffer fills.
    appender.setImmediateFlush(false);
    appender.setContext(context);
    appender.setEncoder(encoder);
    appender.setOutputStream(out);
    appender.start();

    appender.addFilter(new ExcludeRemoteLoggerLogsFilter());
    return appender;
  }


  private static PatternLayoutEncoder createEncoder(Configuration config, LoggerContext context) {
    // The converter has to be registered before encoder.start parses the pattern, or %sid would
    // not be recognised; repeating the put on each start replaces the same entry.
    PatternLayout.defaultConverterMap.put("sid", SessionIdConverter.class.getName());

    PatternLayoutEncoder encoder = new PatternLayoutEncoder();
    encoder.setPattern(config.getLogPattern());
    encoder.setImmediateFlush(false);
    encoder.setCharset(Charset.forName(Configuration.ENCODING));
    encoder.setContext(context);
    encoder.start();

    return encoder;
  }

  private static Logger getLogger() {
    LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();
    return ctx.getLogger(Logger.ROOT_LOGGER_NAME);
  }

  /**
   * Logback filter that only accepts app messages outside the remote log package
   */
  public static class ExcludeRemoteLoggerLogsFilter extends Filter {
    @Override
    public FilterReply decide(Object o) {
      // For example, com.brarorex.embedded.mf.ricoh.print.Job is accepted, while
      // com.brarorex.embedded.mf.ricoh.remotelog.RemoteLogClient and any name outside the base
      // package are denied, so the client's own debug messages never feed back into the collected
      // log.
      ILoggingEvent event = (ILoggingEvent) o;
      String name = event.getLoggerName();
      if (name.startsWith(Configuration.BASE_PACKAGE_NAME)
          && !name.startsWith(Configuration.REMOTELOG_PACKAGE_NAME)) {
        return FilterReply.ACCEPT;
      } else {
        return FilterReply.DENY;
      }
    }
  }
}
