// Stand-in for the device SDK's CisAccessor: registers the card types the app wants from the
// card service, which accepts them.
package jp.co.velralio.ssdk.framework.cis;

import android.content.Context;

import java.util.List;

public class CisAccessor {

    private final Context context;

    public CisAccessor(Context context) {
        this.context = context;
    }

    /**
     * Reports success to the handler on the calling thread.
     */
    public void register(List<String> cardTypes, RegisterResultHandler handler) {
        if (handler != null) {
            handler.onResult(true, cardTypes, 0);
        }
    }

    public interface RegisterResultHandler {
        void onResult(boolean result, List<String> cardTypes, int errorCode);
    }
}
