// Stand-in for the vendor theme-file utility: the callback type through which theme files are reported.
package com.htc.lib1.theme;

import android.content.Context;

public class ThemeFileUtil {
    public interface FileCallback {
        void onCompleted(Context context, ThemeFileTaskInfo info);
    }

    public static class ThemeFileTaskInfo {
    }
}
