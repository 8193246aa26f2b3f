// Stand-in for the HTC DLNA middle layer's TV/media-output helper. The renderer picker it answers for
// is an outside app (DLNAHelper.launchMediaOutput starts it); a start or test gives the user's pick
// with chooseRenderer. getDMRMirrorRendererID names the renderer a DLNA session is playing on.
package com.htc.lib3.medialinksharedmodule.medialinkhd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class HtcTvDisplayHelper {

    public abstract static class HtcTvDisplayListener {
        protected HtcTvDisplayListener() {
        }

        public abstract void onDMRReadyToPlay(String rendererID, String rendererName, int filterType);

        public abstract void onNoDMRToPlay();
    }

    private static final List<HtcTvDisplayHelper> sHelpers = new ArrayList<>();
    private final HtcTvDisplayListener mListener;

    public HtcTvDisplayHelper(Context context, HtcTvDisplayListener listener) {
        mListener = listener;
        sHelpers.add(this);
    }

    public void release() {
        sHelpers.remove(this);
    }

    public static String getDMRMirrorRendererID(Context context, int filterType) {
        return HtcDLNAServiceManager.rendererInUse(filterType);
    }

    /** The picker's answer: a configured renderer id (htc.dlna.renderers), or anything else for "none found". */
    public static void chooseRenderer(String rendererId) {
        final String[] fields = rendererId == null ? null : HtcDLNAServiceManager.rendererEntry(rendererId);
        for (HtcTvDisplayHelper helper : new ArrayList<>(sHelpers)) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!sHelpers.contains(helper)) return;
                if (fields == null) helper.mListener.onNoDMRToPlay();
                else helper.mListener.onDMRReadyToPlay(fields[0], fields[1], fields.length > 2 ? Integer.parseInt(fields[2].trim()) : 6);
            });
        }
    }
}
