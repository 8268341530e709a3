// Stand-in for the device SDK's ICisEventListener: the card service's events
// (CardReaderListener implements it).
package jp.co.velralio.ssdk.framework.cis;

import jp.co.velralio.ssdk.framework.type.CardInfo;
import jp.co.velralio.ssdk.framework.type.DeviceInfo;
import jp.co.velralio.ssdk.framework.type.PluginInfo;

public interface ICisEventListener {

    void onCardAttached(CardInfo cardInfo, String deviceId);

    void onCardDetached(CardInfo cardInfo, String deviceId);

    void onCardInfoReceived(boolean success, String deviceId, String cardType, byte[] data, int errorCode);

    void onDeviceStateChanged(DeviceInfo deviceInfo, boolean result);

    void onExclusiveLockStateChanged(int state, String deviceId, int errorCode);

    void onPinRequired(String deviceId);

    void onPinVerified(boolean verified, boolean locked, String deviceId, int errorCode);

    void onPluginStateChanged(PluginInfo pluginInfo, boolean result);
}
