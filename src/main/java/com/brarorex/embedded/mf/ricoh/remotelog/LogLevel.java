/*
 * Levels the remote log client can set, from most to least severe.
 */
package com.brarorex.embedded.mf.ricoh.remotelog;

public enum LogLevel {
  ERROR, WARN, INFO, DEBUG
}
