/*
 * Listens for card reader events and turns each attached card into a card number for the
 * application controller. register hooks a CisEventReceiver into the context so that broadcast
 * events reach this listener's callbacks. It then asks CisAccessor to watch the card types in
 * supportTypes. On attach, the card id bytes become a lowercase hex string, which is logged only
 * in redacted form and passed in full to notifyCardRead. Every other callback only logs.
 */
package com.brarorex.embedded.mf.ricoh.card;

import android.content.Context;

import com.brarorex.embedded.mf.ricoh.startup.MFApplication;
import com.brarorex.util.Redact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.velralio.ssdk.framework.cis.CisAccessor;
import jp.co.velralio.ssdk.framework.cis.CisEventReceiver;
import jp.co.velralio.ssdk.framework.cis.ICisEventListener;
import jp.co.velralio.ssdk.framework.type.CardInfo;
import jp.co.velralio.ssdk.framework.type.DeviceInfo;
import jp.co.velralio.ssdk.framework.type.PluginInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers and listens to any card reader events.
 */
public class CardReaderListener implements ICisEventListener {

  private static final Logger logger = LoggerFactory.getLogger(CardReaderListener.class);

  /**
   * Card technologies passed to CisAccessor.register. A fresh ArrayList copy is built on each
   * register call.
   */
  private static final List<String> supportTypes = Arrays
      .asList("IsoDep", "MifareClassic", "MifareUltralight", "NfcA", "NfcB", "NfcF", "NfcV", "KSR");

  /**
   * Masks each byte with 0xFF so negative bytes map to 0–255, then pads single hex digits with a
   * leading zero so each byte yields exactly two characters. For example, {0x0A, (byte) 0xF3}
   * gives "0af3", and an empty array gives "".
   */
  private static String byteToHex(byte[] byteArray) {
    StringBuilder stringBuilder = new StringBuilder();
    for (byte b : byteArray) {
      String s = Integer.toHexString(b & 0xFF);
      if (s.length() == 1) {
        stringBuilder.append("0");
      }
      stringBuilder.append(s);
    }
    return stringBuilder.toString();
  }


  /**
   * The card number is the card id rendered by byteToHex, so its length is twice the id length.
   */
  static String getCardNumber(CardInfo cardInfo) {
    return byteToHex(cardInfo.getCardId());
  }

  public void register(Context context) {
    logger.debug("Register CardReaderListener");

    // The receiver supplies its own intent filter and forwards matching broadcasts to this
    // listener's callbacks.
    CisEventReceiver eventReceiver = new CisEventReceiver(this);
    context.registerReceiver(eventReceiver, eventReceiver.getFilter());

    CisAccessor cisAccessor = new CisAccessor(context);
    cisAccessor.register(new ArrayList<>(supportTypes), logResultHandler());

  }

  /**
   * The registration outcome, card types and error code are only logged; nothing else reacts to
   * them.
   */
  private CisAccessor.RegisterResultHandler logResultHandler() {
    return (result, cardTypes, errorCode) -> {
      logger.debug("Registered: result={} cardTypes={} errorCode={}", result, cardTypes,
          errorCode);
    };
  }

  @Override
  public void onCardAttached(CardInfo cardInfo, String s) {
    // The full number goes to the controller, while the log line gets only the redacted form.
    String cardNumber = getCardNumber(cardInfo);
    logger.debug("Card attached! cardNumber: {}", Redact.redactString(cardNumber));
    MFApplication.getController().notifyCardRead(cardNumber);
  }

  @Override
  public void onCardDetached(CardInfo cardInfo, String s) {
    logger.debug("Card detached");
  }

  @Override
  public void onCardInfoReceived(boolean success, String s, String s1, byte[] data, int code) {
    logger.debug("Card info received");
  }

  @Override
  public void onDeviceStateChanged(DeviceInfo deviceInfo, boolean result) {
    logger.debug("Device state changed: supportTypes={}, plugged={}", deviceInfo.getSupportTypes(),
        result);
  }

  @Override
  public void onExclusiveLockStateChanged(int state, String s, int code) {
    logger.debug("Exclusive lock state changed");
  }

  @Override
  public void onPinRequired(String s) {
    logger.debug("PIN required");
  }

  @Override
  public void onPinVerified(boolean verified, boolean flag, String s, int code) {
    logger.debug("PIN verified");
  }

  @Override
  public void onPluginStateChanged(PluginInfo pluginInfo, boolean result) {
    logger.debug("Plugin state changed: supportTypes={}, available={}", pluginInfo.getSupportTypes(),
        result);
  }

}
