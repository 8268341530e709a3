package com.velralio.auth;

/**
 * GSSAPI context information for a service on a host, as handed to clients.
 */
public interface IGSSAPIContextInfo {
}
