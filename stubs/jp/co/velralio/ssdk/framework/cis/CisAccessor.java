// Stand-in for the device SDK's CisAccessor: registers the card types the app wants from the
// card service; the in-memory device (standin.device.DeviceState) records them and accepts.
package jp.co.velralio.ssdk.framework.cis;

import android.content.Context;

import java.util.List;

import standin.device.DeviceState;

public class CisAccessor {

    private final Context context;

    public CisAccessor(Context context) {
        this.context = context;
    }

    /**
     * Records the card types and reports success to the handler on the calling thread.
     */
    public void register(List<String> cardTypes, RegisterResultHandler handler) {
        DeviceState.setRegisteredCardTypes(cardTypes);
        if (handler != null) {
            handler.onResult(true, cardTypes, 0);
        }
    }

    public interface RegisterResultHandler {
        void onResult(boolean result, List<String> cardTypes, int errorCode);
    }
}
