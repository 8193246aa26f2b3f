// Stand-in for the vendor photo-platform download callback.
package com.htc.lib2.photoplatformcachemanager;

import android.net.Uri;
import android.os.Bundle;

public interface DownloadCallback {
    void onDownloadSuccess(Uri uri, Bundle data);

    void onDownloadError(Exception e, Bundle data);
}
