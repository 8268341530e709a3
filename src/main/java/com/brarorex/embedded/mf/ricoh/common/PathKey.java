package com.brarorex.embedded.mf.ricoh.common;

/**
 * {@code PathKey} uniquely identifies service paths in {@link com.brarorex.embedded.mf.ricoh.common.PathConfig}.
 */
public enum PathKey {
  /**
   * Each constant needs an entry in the PathConfig map, or getPath returns null.
   */
  LOGIN_PAGE,
  LANDING_PAGE,
  ZERO_STOP_PAGE,
  LOG_JOBS,
  LOG_UPLOAD,
  LOGOUT,
  HEALTH_API,
  BINARY_RPC
}
