/*
 * Fills the %sid field of each Logback log line with the session id SessionManager returns when
 * the event is formatted.
 */
package com.brarorex.embedded.mf.ricoh.remotelog.logback;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.brarorex.common.SessionManager;

/**
 * %sid replacement converter
 */
public class SessionIdConverter extends ClassicConverter {

  @Override
  public String convert(ILoggingEvent event) {
    return SessionManager.getSessionId();
  }
}
