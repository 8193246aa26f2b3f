/*
 * Carries an integer error code inside an IllegalStateException by writing the message as the
 * code, a colon, then the detail, so the pair survives wherever only the message is kept. cast
 * reads that form back from any exception. Anything that does not parse is wrapped with code 1 and
 * keeps the original as its cause.
 */
package com.drarevio.mercury.provider;

import android.text.TextUtils;

public class PhotoPlatformException extends IllegalStateException {

    public int getCode() {
        return this.mErrorCode;
    }

    private final int mErrorCode;
    /**
     * Holds the detail text without the code prefix, and every constructor sets it to a non-null
     * value.
     */
    public final String mDecodedMessage;

    /**
     * For example, code 42 with "timeout" gives "42:timeout", and a null or empty message gives
     * "42:".
     */
    private static String encode(int errorCode, Object message){
        String _msg = "";
        if (null != message) {
            _msg = message.toString();
        }

        if (TextUtils.isEmpty(_msg)) {
            _msg = "";
        }
        return TextUtils.join(":", new String[]{Integer.toString(errorCode), _msg});
    }

    public PhotoPlatformException(final int errorCode) {
        super(encode(errorCode, null));
        this.mErrorCode = errorCode;
        this.mDecodedMessage = "";
    }

    public PhotoPlatformException(final int errorCode, final String errorMessage) {
        super(encode(errorCode, errorMessage));
        this.mErrorCode = errorCode;
        this.mDecodedMessage = (null == errorMessage? "" : errorMessage);
    }

    public PhotoPlatformException(final int errorCode, final Throwable throwable) {
        // The original throwable is kept as the cause, and its toString becomes both the detail
        // and the encoded text.
        super(encode(errorCode, throwable), throwable);
        this.mErrorCode = errorCode;
        this.mDecodedMessage = (null == throwable ? "" : throwable.toString());
    }

    public static PhotoPlatformException cast(final Exception exception) {
        PhotoPlatformException ret = null;
        // A null exception returns null.
        if(null == exception ) {
        }else if(!(exception instanceof IllegalStateException)) {
            ret = wrapRemote(exception);
        } else {
            // the message is expected in the form "<code>:<detail>"
            final String _msg= exception.getMessage();
            if(TextUtils.isEmpty(_msg)) {
                ret = wrapRemote(exception);
            } else {
                // With no colon (-1) or a colon in first place (0) there is no code to read, so
                // both cases fall back to wrapping.
                int _delta = TextUtils.indexOf(_msg, ":");

                if(_delta <= 0) {
                    ret = wrapRemote(exception);
                } else {
                    try {
                        // Only the text before the first colon is parsed: "7:a:b" gives code 7 and
                        // detail "a:b", and "42:" gives an empty detail because the colon is the
                        // last character.
                        int _code = Integer.parseInt(_msg.substring(0, _delta));
                        String _errMsg = "";
                        if(_delta < _msg.length() - 1) {
                            _errMsg = _msg.substring(_delta + 1, _msg.length());
                        }
                        ret = new PhotoPlatformException(_code, _errMsg);
                    } catch (NumberFormatException e) {
                        // Text that is not a number before the colon, such as "abc:x", is wrapped
                        // with code 1.
                        ret = wrapRemote(exception);
                    } catch (Exception e){
                        ret = wrapRemote(exception);
                    }
                }
            }
        }
        return ret;
    }

    private static PhotoPlatformException wrapRemote(final Exception throwable) {
        return new PhotoPlatformException(1, throwable);
    }
}
