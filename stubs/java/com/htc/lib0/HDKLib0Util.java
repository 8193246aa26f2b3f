// Stand-in for the vendor HDK lib0 utility: tells whether the HDK lib3 classes are present.
package com.htc.lib0;

public class HDKLib0Util {
    /** 3 means the device has no HDK lib3. */
    public static int isHDKLib3SupportedInDevice() {
        try {
            Class.forName("com.htc.lib3.media.HtcMediaPlayer");
            return 0;
        } catch (ClassNotFoundException e) {
            return 3;
        }
    }

    public static class HDKException extends Exception {
        public HDKException(String message) {
            super(message);
        }
    }
}
