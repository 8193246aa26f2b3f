/*
 * Reports media counts as usage data. upload_mediaCountInfo reads counters from the PREF_MM_BI
 * preferences on a background thread and, when any photo or video count is positive, clears the
 * preferences and passes labels and values to upload. upload writes them through HtcUPManager and
 * printDebugLog echoes each pair when debug logging is on.
 */
package com.htc.mediamanager.retriever.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.htc.lib1.upm.HtcUPManager;
import com.htc.mediamanager.LOG;

public class BIHelper {

    /**
     * Writes one record only when labels and values are non-null, non-empty and equal in length;
     * otherwise nothing is written. Exceptions from the manager are logged and swallowed.
     */
    private static void upload(Context context, String[] labels, String[] values) {
        if (context == null) {
            LOG.W("BIHelper", "[upload], input context is null");
        } else {
            try {
                if ((labels != null) && (values != null) && (labels.length > 0) && (labels.length == values.length)) {
                    HtcUPManager upManager = HtcUPManager.getInstance(context);

                    upManager.enableDebugLog(LOG.isDebug());
                    upManager.write("com.htc.album", "storage", null, labels, values);

                    printDebugLog(labels, values);

                    LOG.D("BIHelper", "[upload], wirte finished.");
                }
            } catch (Exception e) {
                LOG.W("BIHelper", "[upload], exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public static void upload_mediaCountInfo(final Context context) {
        if (context == null) {
            LOG.W("BIHelper", "[uploadFrom_mediaCount], input context is null");
        } else {
            // A new thread keeps the preference reads and the upload off the caller's thread; the
            // final Context is captured for it.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SharedPreferences pref = context.getSharedPreferences("PREF_MM_BI", 0);
                        int folder = pref.getInt("total_folder", 0);
                        int local_photo = pref.getInt("total_photo", 0);
                        int local_video = pref.getInt("total_video", 0);
                        int cloud_photo = pref.getInt("cloud_photo", 0);
                        int cloud_video = pref.getInt("cloud_video", 0);
                        int cloud_service = pref.getInt("cloud_service", 0);

                        // Folder and cloud service counts are sent along but do not count toward
                        // this threshold. If all four media counts are zero, nothing is uploaded
                        // or cleared.
                        if ((local_photo + local_video + cloud_photo + cloud_video) > 0) {
                            String[] labels = new String[] {"total_folder", "total_photo",
                                    "total_video", "cloud_photo", "cloud_video", "cloud_service"};
                            String[] values = new String[] {Integer.toString(folder), Integer.toString(local_photo),
                                    Integer.toString(local_video), Integer.toString(cloud_photo), Integer.toString(cloud_video),
                                    Integer.toString(cloud_service)};

                            // The counters are cleared before the upload call, so each stored set
                            // is sent at most once. Keys are read with a default of 0, so missing
                            // ones upload as "0".
                            pref.edit().clear().apply();

                            BIHelper.upload(context, labels, values);

                            LOG.D("BIHelper", "[uploadFrom_mediaCount], write finished");
                        }
                    } catch (Exception e) {
                        LOG.W("BIHelper", "[uploadFrom_mediaCount], exception: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }
    }

    private static void printDebugLog(String[] labels, String[] values) {
        if (LOG.isDebug() && (labels != null)) {
            LOG.V("BIHelper", "=========print debug log start ====================");

            for (int i = 0; i < labels.length; i++) {
                // A values array shorter than labels prints "null" for the missing positions.
                LOG.V("BIHelper", labels[i] + ": "
                        + ((values != null) && (i < values.length) ? values[i] : "null"));
            }

            LOG.V("BIHelper", "=========print debug log finished====================");
        }
    }

}
