// Stand-in for the device SDK's BasicRestContext: the default connection settings, in
// milliseconds.
package jp.co.velralio.ssdk.wrapper.client;

public class BasicRestContext implements RestContext {

    private static final int DEFAULT_CONNECTION_TIMEOUT_MS = 30000;
    private static final int DEFAULT_SO_TIMEOUT_MS = 60000;

    @Override
    public int getConnectionTimeout() {
        return DEFAULT_CONNECTION_TIMEOUT_MS;
    }

    @Override
    public int getSoTimeout() {
        return DEFAULT_SO_TIMEOUT_MS;
    }
}
