/*
 * Remembers in static flags whether the cloud print package is installed, querying the package
 * manager only on the first call that passes a non-null context. It also tests MIME types against
 * a fixed list of printable image types.
 */
package com.htc.opensense2.album.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.htc.album.AlbumUtility.Log;

/**
 * Checks the availability of printing services.
 */
public class PrintUtil {
    /**
     * Once set, these flags are never reset, so an install or uninstall after the first check goes
     * unseen for the life of the process.
     */
    private static boolean PRINTCHECKINIT = false;
    private static boolean PRINTEXISTS = false;
    private static boolean GOOLGEPRINTEXISTS = false;
    public static String sPrintSupport = "image/png;image/jpeg;image/gif;image/bmp;image/x-ms-bmp;image/jps;image/x-jps;image/mpo;image/x-mpo";

    public static boolean isPrintExists(Context ctx) {
        if (ctx == null)
            return false;

        if (PRINTCHECKINIT)
            return PRINTEXISTS;

        GOOLGEPRINTEXISTS = checkCloudPrintExist(ctx);
        if (GOOLGEPRINTEXISTS)
            PRINTEXISTS = true;
        PRINTCHECKINIT = true;
        return PRINTEXISTS;
    }

    /**
     * Accepts only MIME types starting with "image" that appear as a substring of the
     * semicolon-separated list.
     */
    public static boolean isPrintSupport(String mime) {
        return (mime != null && mime.startsWith("image") && sPrintSupport.contains(mime));
    }

    /**
     * A missing package makes getPackageInfo throw; the catch logs it and the method returns
     * false.
     */
    private static boolean checkCloudPrintExist(Context context) {
        boolean isExist = false;
        PackageInfo pkgInfo;
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                pkgInfo = pm.getPackageInfo("com.google.android.apps.cloudprint", 0);
                if (pkgInfo != null)
                    isExist = true;
                else
                    Log.w("PrintUtil", "[checkCloudPrintExist] Print not existed.");
            } catch (Exception e) {
                Log.w("PrintUtil", "[checkCloudPrintExist] Query Print PackageInfo failed.");
            }
        }
        return isExist;
    }

    /**
     * Returns false until isPrintExists has run with a non-null context.
     */
    public static boolean isGooglePrintExist() {
        return GOOLGEPRINTEXISTS;
    }
}
