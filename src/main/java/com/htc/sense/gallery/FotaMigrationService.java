/*
 * Bound service that exposes one migration call over binder. Given a subdirectory of the app's
 * data directory, onMigrate moves a media collection database and a preset file from that template
 * layout into the app's own databases and files folders, then deletes the whole subdirectory. It
 * rejects any path that resolves outside the data directory with -1, creates the target folders,
 * moves each file only if it exists, and returns 0.
 */
package com.htc.sense.gallery;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.htc.htcmigration.IMigrationService;

import java.io.File;
import java.io.IOException;

public class FotaMigrationService extends Service {

    IMigrationService.Stub mBinder = new IMigrationService.Stub() {
        public int onMigrate(String templateDir) throws RemoteException {
            Log.i("FotaMigrationService", "onMigrate subpath: " + templateDir);
            // getFilesDir() also creates files/ if needed, which is why Preset.xml below can be
            // moved there without a mkdir. Its parent is the app's data directory, and every path
            // here is built under it.
            String APP_ROOT = getApplicationContext().getFilesDir().getParent();
            // Canonical paths resolve ".." and symbolic links, so a templateDir such as "../other"
            // fails here before anything is moved or deleted.
            if (!isInsideDir(new File(APP_ROOT), new File(APP_ROOT + "/" + templateDir))) {
                Log.w("FotaMigrationService", "onMigrate subpath outside app root: " + templateDir);
                return -1;
            }
            File dirTemplate_Database = new File(APP_ROOT + "/databases");
            if (!dirTemplate_Database.isDirectory()) {
                dirTemplate_Database.mkdir();
            }
            File dirTemplate_shareds_prefs = new File(APP_ROOT + "/shared_prefs");
            if (!dirTemplate_shareds_prefs.isDirectory()) {
                dirTemplate_shareds_prefs.mkdir();
            }

            String sourceFileName = APP_ROOT + "/" + templateDir + "/com.htc.providers.mediacollection/databases/mediacollection.db";
            String targetFileName = APP_ROOT + "/databases/mediacollection.db";
            moveFile(new File(sourceFileName), new File(targetFileName));

            sourceFileName = APP_ROOT + "/" + templateDir + "/com.htc.photoenhancer/files/Preset.xml";
            targetFileName = APP_ROOT + "/files/Preset.xml";
            moveFile(new File(sourceFileName), new File(targetFileName));

            deleteFiles(new File(APP_ROOT + "/" +templateDir));
            return 0;
        }

        // The separator appended to the base stops a sibling such as "/data/app2" from matching
        // "/data/app". A path equal to the base itself also fails, because its canonical form
        // lacks that trailing separator. An IOException counts as outside.
        private boolean isInsideDir(File base, File dir) {
            try {
                String basePath = base.getCanonicalPath() + File.separator;
                return dir.getCanonicalPath().startsWith(basePath);
            } catch (IOException e) {
                return false;
            }
        }

        // Depth-first: removes every file and subdirectory before the directory itself, since
        // File.delete does not remove a non-empty directory.
        private void deleteFiles(File file) {
            if (file.isDirectory()) {
                String[] tmps = file.list(); // string[] ,need list files
                for (int j = 0; j < tmps.length; j++) { // sub files exist
                    File subFile = new File(file, tmps[j]);
                    if (subFile.isDirectory()) {
                        deleteFiles(subFile);
                    } else {
                        subFile.delete(); // delete files
                    }
                }
            } // if (file.isDirectory())
            file.delete();
        }

        // Moves only regular files; a missing source is skipped, so the other file's migration
        // still proceeds.
        private void moveFile(File source, File target) {
            if (source.isFile()) {
                source.renameTo(target);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same stub instance.
        return mBinder;
    }

}
