/*
 * Maps every PathKey constant to a server-relative path. getPath returns the raw string, so
 * templates containing %s still need String.format with a value supplied by the caller. All eight
 * PathKey constants have an entry.
 */
package com.brarorex.embedded.mf.ricoh.common;

import java.util.EnumMap;
import java.util.Map;

/**
 * PaperCut config for paths
 */
public class PathConfig {
  private static final String HEALTH_PATH = "/api/livez";
  private static final String DEVICE_WEB_PREFIX = "/device-web/ricoh";
  /**
   * For example, formatting this with "abc" yields "/device-web/ricoh/abc/home".
   */
  private static final String LANDING_PAGE_PATH = DEVICE_WEB_PREFIX + "/%s/home";

  private static final String ZERO_STOP_PAGE_PATH = DEVICE_WEB_PREFIX + "/%s/zero-stop";
  private static final String LOGIN_PAGE_PATH = DEVICE_WEB_PREFIX + "/%s/login";
  private static final String LOGOUT_PATH = DEVICE_WEB_PREFIX + "/%s/logout";

  private static final String LOG_JOBS_PATH = "/v1/svc/joblog";
  private static final String LOG_UPLOAD_PATH = "/api/device/log/%s";
  private static final String BINARY_RPC_PATH = "/rpc/extdevice/binrpc";

  /**
   * Double-brace initialisation fills the EnumMap once when the class loads.
   */
  private static final Map<PathKey,String> pathsMap = new EnumMap<PathKey,String>(PathKey.class) { {
    put(PathKey.LANDING_PAGE, LANDING_PAGE_PATH);
    put(PathKey.LOG_JOBS, LOG_JOBS_PATH);
    put(PathKey.LOGIN_PAGE, LOGIN_PAGE_PATH);
    put(PathKey.ZERO_STOP_PAGE, ZERO_STOP_PAGE_PATH);
    put(PathKey.LOG_UPLOAD, LOG_UPLOAD_PATH);
    put(PathKey.LOGOUT, LOGOUT_PATH);
    put(PathKey.HEALTH_API, HEALTH_PATH);
    put(PathKey.BINARY_RPC, BINARY_RPC_PATH);
  }};

  public static String getPath(PathKey path) {
    return pathsMap.get(path);
  }

}
