/*
 * Lets callers send an invoke request to a MediaPlayer through a method named "hdk_invoke", which
 * HtcMethod binds against MediaPlayer by name and parameter types. invoke reads the request's
 * opcode and forwards only opcodes on its allow-list. It turns reflection failures into
 * HDKException and reports success as a boolean.
 */
package com.htc.lib3.media;

import android.media.MediaPlayer;
import android.os.Parcel;
import android.util.Log;

import com.htc.lib0.HDKLib0Util;

public class HtcMediaPlayer
{
    private static final String TAG = "HtcMediaPlayer";

    public static int HTC_INVOKE_DISABLE_AUDIO = 8940;

    /**
     * The nested holder's static block binds method_list against MediaPlayer.class the first time
     * HDK_INVOKE is touched, so binding happens only when a supported opcode is actually
     * forwarded.
     */
    private static class HtcMediaPlayerMethods
    {

        static HtcMethod HDK_INVOKE = new HtcMethod("hdk_invoke", Parcel.class, Parcel.class);
        static HtcMethod method_list[] =
        { HDK_INVOKE };

        static
        {
            HtcMethod.initMethods(method_list, MediaPlayer.class);
        }

    }

    public static boolean invoke(MediaPlayer mp, Parcel request, Parcel reply)
            throws HDKLib0Util.HDKException
    {
        if (mp == null)
        {
            throw new HDKLib0Util.HDKException("MediaPlayer is NULL");
        }

        boolean supported = false;
        int err = -1;
        int opCode;

        // The allow-list holds just HTC_INVOKE_DISABLE_AUDIO, so any other opcode skips the call
        // and leaves err at -1.
        int openInvoke[] =
        { HTC_INVOKE_DISABLE_AUDIO };
        // The opcode is the request's first int; rewinding before and after the read lets the
        // invoked method read the parcel from its start.
        request.setDataPosition(0);
        opCode = request.readInt();
        request.setDataPosition(0);

        int nItems = openInvoke.length;
        for (int i = 0; i < nItems; i++)
        {
            if (openInvoke[i] != opCode)
            {
                continue;
            }
            supported = true;
            break;
        }

        if (supported)
        {
            try
            {
                Object paramObjs[] =
                {
                        request, reply
                };
                // The result is unboxed from Integer, and zero means success.
                err = (Integer) HtcMethod.invokeHtcMethod(mp, HtcMediaPlayerMethods.HDK_INVOKE,
                        paramObjs);
            }
            catch (NoSuchMethodException e)
            {
                throw new HDKLib0Util.HDKException(
                        "Method Invoke failed with NoSuchMethodException");
            }
            catch (IllegalArgumentException e)
            {
                throw new HDKLib0Util.HDKException(
                        "Method Invoke failed with IllegalArgumentException");
            }
            if (err != 0)
            {
                Log.d(TAG, "hdk_invoke unsupported: code=" + opCode + " ,err=" + err);
            }
        }
        else
        {
            Log.d(TAG, "invoke unsupported: code=" + opCode);
        }

        // True only when the call ran and returned 0; an unsupported opcode or a nonzero code both
        // give false.
        return (err == 0);
    }

}
