// Stand-in for the vendor storage helper: phone and removable storage roots from the platform's StorageManager.
package com.htc.lib1.htcstoragehelper;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;

public class HtcStorageHelper {
    public static File getPhoneStorageDir(Context context) {
        for (StorageVolume volume : volumes(context)) {
            if (!volume.isRemovable() && volume.getDirectory() != null) return volume.getDirectory();
        }
        return Environment.isExternalStorageRemovable() ? null : Environment.getExternalStorageDirectory();
    }

    public static File[] getRemovableStorageDirs(Context context) {
        ArrayList<File> dirs = new ArrayList<File>();
        for (StorageVolume volume : volumes(context)) {
            if (volume.isRemovable() && volume.getDirectory() != null) dirs.add(volume.getDirectory());
        }
        return dirs.toArray(new File[0]);
    }

    private static java.util.List<StorageVolume> volumes(Context context) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        return sm == null ? new ArrayList<StorageVolume>() : sm.getStorageVolumes();
    }
}
