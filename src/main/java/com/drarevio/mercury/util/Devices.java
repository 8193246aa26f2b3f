/*
 * Builds a UUID string from two hashes: one of the concatenated build properties and one of the
 * serial number.
 */
package com.drarevio.mercury.util;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.UUID;

public class Devices {

    @TargetApi(9)
    public static String uniqueId() {
        String id = String.format("%s%s%s%s%s%s%s",
                Build.BOARD,
                Build.BRAND,
                Build.CPU_ABI,
                Build.DEVICE,
                Build.MANUFACTURER,
                Build.MODEL,
                Build.PRODUCT);

        String realId = "serial";

        try {
            // The serial is read by reflection, and if that fails the literal "serial" is hashed
            // instead.
            realId = Build.class.getField("SERIAL").get(null).toString();
        } catch (Exception ignored) { }

        // Each int hash is widened to a long, so the sign bit fills the upper 32 bits of each
        // half.
        return new UUID(id.hashCode(), realId.hashCode()).toString();
    }
}
