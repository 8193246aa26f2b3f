// Stand-in for the vendor video-highlights loader: sends the highlights dispatcher intent that the
// tree's VideoHighlightsPlugin also resolves.
package com.htc.lib1.videohighlights;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class VideoHighlightsPlayerLoader {
    private static final String ACTION = "com.htc.videohighlights.intent.action.ZOEdispatcher";

    public static boolean isSupported(Context context) {
        return new Intent(ACTION).resolveActivity(context.getPackageManager()) != null;
    }

    public static void launchVideoHighlightActivity(Context context, Bundle extras) {
        Intent intent = new Intent(ACTION);
        if (extras != null) intent.putExtras(extras);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
