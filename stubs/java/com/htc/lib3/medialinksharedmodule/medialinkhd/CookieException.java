// Stand-in for the HTC DLNA middle layer's CookieException: the middle layer gave the caller no session.
package com.htc.lib3.medialinksharedmodule.medialinkhd;

public class CookieException extends Exception {
    public CookieException(String message) {
        super(message);
    }
}
