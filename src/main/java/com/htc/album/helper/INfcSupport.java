/*
 * Holds one shared Android Beam message carrying application records for three album package
 * names, so a receiving device can open one of those packages.
 */
package com.htc.album.helper;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

public interface INfcSupport {

    /**
     * Android Beam message with application records for the album packages.
     */
    public static final NdefMessage LAUNCH_ALBUM_MESSAGE = new NdefMessage(new NdefRecord[] {
                                                               NdefRecord.createApplicationRecord("com.htc.album"),
                                                               NdefRecord.createApplicationRecord("com.htc.gallery"),
                                                               NdefRecord.createApplicationRecord("com.htc.albumgp")
                                                           });
}
