/*
 * Handles a launch from an NDEF-discovered intent. It walks every well-known record in the
 * intent's NDEF messages and parses each non-empty payload as a text record whose text must split
 * into eight ';' fields. For each tag that parses, it sets the online-mode flag and opens
 * DeviceListActivity with the tag's bda. NdefTag is the immutable result of that parse, and a null
 * from parseTag means the record is skipped. The finish() at the end runs on every path, so this
 * activity never stays on screen.
 */
package com.talrorex.mobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import java.nio.charset.Charset;

import unnamed.ByteUtils;
import unnamed.Charsets;
import unnamed.Logger;

public class NfcLaunchActivity extends Activity {
  @Override
  public void onResume() {
    super.onResume();

    Logger.debug("NfcLaunchActivity onResume");

    String action = getIntent().getAction();
    // Any other launch action falls straight through to the finish() at the end.
    if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
      // The extra is null when the intent carries no NDEF messages, and then nothing is parsed.
      Parcelable[] rawMsgs = getIntent().getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
      if (rawMsgs != null) {
        NdefMessage msgs[] = new NdefMessage[rawMsgs.length];
        for (int i = 0; i < msgs.length; i++) {
          msgs[i] = (NdefMessage) rawMsgs[i];
          for (NdefRecord ndef : msgs[i].getRecords()) {
            // Only TNF_WELL_KNOWN records are tried, and parseTag reads them in the text layout
            // without checking the record type.
            if (ndef.getTnf() == NdefRecord.TNF_WELL_KNOWN) {
              byte[] payload = ndef.getPayload();
              // parseTag reads payload[0] without a check, so empty payloads are filtered here to
              // meet its precondition.
              if (payload.length > 0) {
                NdefTag tag = NdefTag.parseTag(payload);
                if (tag != null) {
                  ByteUtils.putBoolean(getApplicationContext(), "isinonlinemode", true);

                  Intent intent = new Intent(this, DeviceListActivity.class);
                  // Only the bda field is passed on; the serial appears just in the log line
                  // below.
                  intent.putExtra("intent_key_c1_via_a1_bda", NdefTag.getBda(tag));
                  startActivity(intent);
                  // The loops keep running after this, so each further valid record starts its own
                  // DeviceListActivity.
                  finish();

                  Logger.debug("Found good nfc tag, bda: %s, serial: %s", NdefTag.getBda(tag), NdefTag.getSerial(tag));
                }
                else {
                  Logger.debug("Found invalid NFC tag, not proceeding");
                }
              }
            }
          }
        }
      }
    }
    finish();
  }

  /**
   * The static getters take the tag as an argument instead of reading from an instance.
   */
  public static class NdefTag {
    public NdefTag(int tagIndex, String model, String firmware, String serial, String bda, String label) {
      this.tagIndex = tagIndex;
      this.model = model;
      this.firmware = firmware;
      this.serial = serial;
      this.bda = bda;
      this.label = label;
    }

    public static String getBda(NdefTag tag) {
      return tag.bda;
    }

    public static String getSerial(NdefTag tag) {
      return tag.serial;
    }

    /**
     * Precondition: payload has at least one byte. The masks 0200 and 0037 are octal (0x80 and
     * 0x1F). Returns null if the language code overruns the payload, or unless the text splits
     * into exactly eight ';' fields. Fields 1 and 2 are
     * not kept.
     */
    public static NdefTag parseTag(byte[] payload) {
      // bit_7 is the text encoding (UTF8, UTF-16).
      Charset textEncoding = ((payload[0] & 0200) == 0) ? Charsets.Utf8 : Charsets.Utf16;

      // bits_4..0 are the length of the language code.
      int languageCodeLength = payload[0] & 0037;
      // Example: with a 3-byte payload, a language length of 3 is rejected here, while a length of
      // 2 passes, gives empty text and is then rejected by the field count.
      if (languageCodeLength >= payload.length) {
        Logger.debug("Invalid nfc tag language code length: %d", languageCodeLength);
        return null;
      }
      // The decoded language code's length, plus one for the status byte, gives the index where
      // the text begins.
      int textStart = new String(payload, 1, languageCodeLength, Charsets.Ascii).length() + 1;

      String text = new String(payload, textStart,
        payload.length - textStart, textEncoding);
      Logger.info(text);
      // String.split drops trailing empty strings, so text such as "1;a;b;c;d;e;f;" yields 7 parts
      // and the tag is rejected.
      String[] tagStrings = text.split(";");
      if (tagStrings.length == 8) {
        int tagIndex;
        // A non-numeric first field does not reject the tag; its index becomes -1 instead.
        try {
          tagIndex = Integer.parseInt(tagStrings[0]);
        }
        catch (NumberFormatException e) {
          tagIndex = -1;
        }
        var tag = new NdefTag(tagIndex, tagStrings[3], tagStrings[4], tagStrings[5], tagStrings[6], tagStrings[7]);
        return tag;
      }
      else {
        Logger.debug("Invalid number of nfc tag components, nfc-tag: %s", text);
        return null;
      }
    }
    /**
     * All fields are public and final, and only the constructor sets them.
     */
    public final int tagIndex;
    public final String model;
    public final String firmware;
    public final String serial;
    public final String bda;
    public final String label;
  }
}
