/*
 * Server connection settings stored in /config.dat, built on the JSON accessor with
 * ServerConfigurationKey keys. URLs are made from the stored scheme, host and port plus a path
 * from PathConfig, into which the device ID can be formatted. The health check in
 * checkServerConnection uses such a URL. A missing host or port raises
 * ServerNotConfiguredException, and a missing connection type falls back to HTTPS.
 */
package com.brarorex.embedded.mf.ricoh.config;

import com.brarorex.embedded.mf.ricoh.common.PathConfig;
import com.brarorex.embedded.mf.ricoh.common.PathKey;
import com.brarorex.embedded.mf.ricoh.exception.ServerNotConfiguredException;
import com.brarorex.embedded.mf.ricoh.http.HttpRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerConfig extends AbstractConfigurationAccessor<ServerConfigurationKey> {

    private static final Logger logger = LoggerFactory.getLogger(ServerConfig.class);
    private static final String CONFIGURATION_NAME = "/config.dat";

    public ServerConfig() {
        super(CONFIGURATION_NAME);
    }

    private String constructBaseURL() throws ServerNotConfiguredException {

        String host = getConfigurationStringValue(ServerConfigurationKey.HOST);
        if (StringUtils.isBlank(host)) {
            throw new ServerNotConfiguredException("host is not configured");
        }

        // A stored port that is not a number makes Gson throw rather than raising
        // ServerNotConfiguredException.
        Integer port = getConfigurationValue(ServerConfigurationKey.PORT, Integer.class);
        if (port == null) {
            throw new ServerNotConfiguredException("port is not configured");
        }

        SecureConnectionType connectionType = getConfigurationValue(ServerConfigurationKey.SECURE_CONNECTION_TYPE, SecureConnectionType.class);
        if (connectionType == null) {
            logger.debug("Connection type is not set switching to https");
            connectionType = SecureConnectionType.HTTPS;
        }

        return String.format("%s%s:%s", getProtocol(connectionType), host, port);
    }

    private String getProtocol(SecureConnectionType connectionType) {
        String protocol = "http://";
        if (connectionType != SecureConnectionType.HTTP) {
            protocol = "https://";
        }
        return protocol;
    }

    /**
     * Inserts the device ID into the url configured for the path specified by key.
     *
     * @param key path key
     * @return url location pointed to by key.
     * @throws ServerNotConfiguredException thrown when host or port is not configured.
     */
    public String constructURLWithDeviceId(PathKey key) throws ServerNotConfiguredException {
        // The whole URL is used as a format pattern and its %s receives the device ID: a path
        // /device/%s/health with ID abc gives .../device/abc/health. With a blank ID the URL comes
        // back unformatted, placeholder included, and any other % in the host or path is read as a
        // format token.
        String deviceId = getDeviceId();
        String url = constructURL(key);
        if (StringUtils.isNotBlank(deviceId)) {
            logger.debug("URL is {}", String.format(url, deviceId));
            url = String.format(url, deviceId);
        }
        return url;
    }

    /**
     * Any failure, including an unconfigured host or port, gives false instead of an exception.
     */
    public boolean checkServerConnection() {
        boolean isOK = false;

        try {
            String url = constructURLWithDeviceId(PathKey.HEALTH_API);
            logger.debug("Checking connection to {}", url);
            isOK = HttpRequest.getSuccess(url);
        } catch (Exception x) {
            logger.debug("Server connection error", x);
        }
        return isOK;
    }

    /**
     * timeout is in milliseconds, as the log line states; failures give false as in the overload
     * above.
     */
    public boolean checkServerConnection(int timeout) {
        boolean isOK = false;

        try {
            String url = constructURLWithDeviceId(PathKey.HEALTH_API);
            logger.debug("Checking connection to {} (timeout: {} ms)", url, timeout);
            isOK = HttpRequest.getSuccess(url, timeout);
        } catch (Exception x) {
            logger.debug("Server connection error", x);
        }

        return isOK;
    }

    public String getDeviceId() {
        return getConfigurationStringValue(ServerConfigurationKey.DEVICE_ID);
    }

    /**
     * Appends the path configured for key to the base url, adding a leading / to the path when missing.
     *
     * @param key path key
     * @return constructed URL
     * @throws ServerNotConfiguredException thrown when host or port is not configured.
     */
    public String constructURL(PathKey key) throws ServerNotConfiguredException {
        String urlBase = constructBaseURL();
        String path = PathConfig.getPath(key);

        return StringUtils.isNotBlank(path) ? urlBase + (path.startsWith("/") ? path : "/" + path) : urlBase;
    }

    @SafeVarargs
    @Override
    public final void setConfigurationValues(Pair<ServerConfigurationKey>... newValues) {
        super.setConfigurationValues(newValues);
    }

    @SafeVarargs
    @Override
    public final boolean saveConfigurationValuesIfChanged(Pair<ServerConfigurationKey>... newValues) {
        return super.saveConfigurationValuesIfChanged(newValues);
    }


}
