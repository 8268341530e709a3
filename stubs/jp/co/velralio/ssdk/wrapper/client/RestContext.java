// Stand-in for the device SDK's RestContext: connection settings for REST calls to the device.
package jp.co.velralio.ssdk.wrapper.client;

public interface RestContext {

    int getConnectionTimeout();

    int getSoTimeout();
}
