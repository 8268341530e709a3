// Stand-in for the device SDK's CardInfo: a card presented to the device's card reader.
package jp.co.velralio.ssdk.framework.type;

public class CardInfo {

    private final byte[] cardId;

    public CardInfo(byte[] cardId) {
        this.cardId = cardId.clone();
    }

    /**
     * The card's id bytes (a copy).
     */
    public byte[] getCardId() {
        return cardId.clone();
    }
}
