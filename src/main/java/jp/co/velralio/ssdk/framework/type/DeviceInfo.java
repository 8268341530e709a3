/*
 * Holds a device ID and the list of plugin item types the device supplies. The constructor stores
 * the given list as is, while getSupportTypes returns a fresh copy on each call.
 */
package jp.co.velralio.ssdk.framework.type;

import java.util.ArrayList;
import java.util.List;

/**
 * デバイス接続時に渡されるデバイス情報を保持するクラス。
 *
 */
public class DeviceInfo {

    private final String deviceId;
    private final List<String> supportTypes;

    public DeviceInfo(String deviceId, List<String> supportTypes) {
        this.deviceId = deviceId;
        this.supportTypes = supportTypes;
    }

    /**
     * 接続しているデバイスのIDを取得します。
     * 
     * @return デバイスID
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * 接続しているデバイスの情報提供先プラグインの種別を取得します。
     * 
     * @return 情報提供先プラグインのサービスインターフェースとなっているアイテム種別
     */
    public List<String> getSupportTypes() {
        // Edits to the returned copy never reach the stored list. A null supportTypes makes this
        // copy throw NullPointerException.
        return new ArrayList<String>(supportTypes);
    }
}
