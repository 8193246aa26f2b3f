// Stand-in for the vendor device-customization reader: this device carries no customization, so
// every read returns the default that its caller passes.
package com.htc.lib0.customization;

public class HtcWrapCustomizationReader {
    public boolean readBoolean(String key, boolean defaultValue) {
        return defaultValue;
    }

    public int readInteger(String key, int defaultValue) {
        return defaultValue;
    }

    public String readString(String key, String defaultValue) {
        return defaultValue;
    }
}
