// Stand-in for the device SDK's CisEventReceiver: turns the card service's broadcasts into
// ICisEventListener calls. The card-attached broadcast (ACTION_CARD_ATTACHED, card id bytes in
// EXTRA_CARD_ID) is sent by standin.device.DeviceState.attachCard.
package jp.co.velralio.ssdk.framework.cis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import jp.co.velralio.ssdk.framework.type.CardInfo;

public class CisEventReceiver extends BroadcastReceiver {

    public static final String ACTION_CARD_ATTACHED = "jp.co.velralio.ssdk.framework.cis.CARD_ATTACHED";
    /** byte[]: the card's id. */
    public static final String EXTRA_CARD_ID = "CARD_ID";
    /** String, optional: the reader the card was presented to. */
    public static final String EXTRA_DEVICE_ID = "DEVICE_ID";

    private final ICisEventListener listener;

    public CisEventReceiver(ICisEventListener listener) {
        this.listener = listener;
    }

    public IntentFilter getFilter() {
        return new IntentFilter(ACTION_CARD_ATTACHED);
    }

    /**
     * A card-attached broadcast without card id bytes is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_CARD_ATTACHED.equals(intent.getAction())) {
            return;
        }
        byte[] cardId = intent.getByteArrayExtra(EXTRA_CARD_ID);
        if (cardId == null) {
            return;
        }
        listener.onCardAttached(new CardInfo(cardId), intent.getStringExtra(EXTRA_DEVICE_ID));
    }
}
