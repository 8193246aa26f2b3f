/*
 * Counts user actions in memory and later flushes the tallies to a profiling manager.
 * logUserAccessCount picks one of seven static concurrent maps by PROFILE, and increment bumps the
 * count for the given key. dumpUserAccessCount fetches the HtcUPManager once, then starts a
 * background thread that writes each tally and removes it from its map. Both entry points return
 * at once when user profiling is disabled.
 */
package com.htc.album.helper;

import android.content.Context;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.lib1.upm.HtcUPManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UserProfilingLog {

    /**
     * FAVORITE and ADD_TAG ignore the passed key and count under the fixed key "count"; the other
     * profiles use the key itself.
     */
    public static enum PROFILE {
        ALBUM_LAYER, FILE_OPERATION, SHAREVIA, FAVORITE, SHOW_HIDE_ITEM,
        ADD_TAG, CREATE_VIEW
    }

    /**
     * Each map holds key to occurrences since the last dump; callers' threads add to it while the
     * dump thread drains it, hence the concurrent map.
     */
    private static ConcurrentHashMap<String, Integer> sLogAlbumLayer = new ConcurrentHashMap<String, Integer>();
    private static ConcurrentHashMap<String, Integer> sLogFileOperation = new ConcurrentHashMap<String, Integer>();
    private static ConcurrentHashMap<String, Integer> sLogShareVia = new ConcurrentHashMap<String, Integer>();
    private static ConcurrentHashMap<String, Integer> sLogFavorite = new ConcurrentHashMap<String, Integer>();
    private static ConcurrentHashMap<String, Integer> sLogShowHideItem = new ConcurrentHashMap<String, Integer>();
    private static ConcurrentHashMap<String, Integer> sLogAddTag = new ConcurrentHashMap<String, Integer>();
    private static ConcurrentHashMap<String, Integer> sLogCreateView = new ConcurrentHashMap<String, Integer>();
    /**
     * Set on the first dump; if getInstance fails it stays null and dumps still drain the maps,
     * but nothing is written.
     */
    private static HtcUPManager mHtcUPManager = null;



    /**
     * User Profiling
    */

    public static void logUserAccessCount(PROFILE profile, Object szKey) {
        // A null key is rejected even for FAVORITE and ADD_TAG, which never use it; for the other
        // profiles a non-String key fails the cast with ClassCastException.
        if (!CustFeatureItem.enableUserProfiling() || null == szKey) {
            return;
        }

        switch (profile) {
        case ALBUM_LAYER:
            onLogAlbumLayer((String)szKey);
            break;
        case FILE_OPERATION:
            onLogFileOperation((String)szKey);
            break;
        case SHAREVIA:
            onLogShareVia((String)szKey);
            break;
        case FAVORITE:
            onLogFavorite();
            break;
        case SHOW_HIDE_ITEM:
            onLogShowHideItem((String)szKey);
            break;
        case ADD_TAG:
            onLogAddTag();
            break;
        case CREATE_VIEW:
            onLogCreateView((String)szKey);
            break;
        default:
            Log.w("UserProfilingLog","[HTCAlbum][UserProfilingLog][logUserAccessCount]: not supported...");
        }
    }


    public static void dumpUserAccessCount(Context context) {

        if (!CustFeatureItem.enableUserProfiling()) {
            return;
        }

        // VerifyError is caught before Error because it is a subclass, so the order is required;
        // any failure is only logged and the dump goes on with whatever manager is set.
        try {
            if (null == mHtcUPManager) {
                mHtcUPManager = HtcUPManager.getInstance(context);
            }
        } catch (Exception ex) {
            Log.w("UserProfilingLog","[HTCAlbum][UserProfilingLog][dumpUserAccessCount] ex: " + ex);
        } catch (VerifyError verr) {
            Log.w("UserProfilingLog","[HTCAlbum][UserProfilingLog][dumpUserAccessCount] verr: " + verr);
        } catch (Error err) {
            Log.w("UserProfilingLog","[HTCAlbum][UserProfilingLog][dumpUserAccessCount] err: " + err);
        }

        // Each call starts a fresh thread, so two dumps in quick succession can drain the same
        // maps at the same time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Share counts are written straight to the manager under category "Share",
                    // with the key as label and the count as the int value, rather than through
                    // onLogData.
                    Iterator<Map.Entry<String, Integer>> itr = sLogShareVia.entrySet().iterator();
                    while (itr.hasNext()) {
                        Map.Entry<String, Integer> entry = itr.next();
                        if (null != mHtcUPManager) {
                            mHtcUPManager.write("com.htc.album", "Share", entry.getKey(), null, entry.getValue());
                        }
                        // The entry is removed even when no manager exists, so those counts are
                        // dropped rather than kept for a later dump.
                        itr.remove();
                    }

                    // With congregate false and a null logKey, each entry is written on its own as
                    // an int under its category.
                    onLogData(sLogAlbumLayer.entrySet(), "album_layer", null, false);
                    onLogData(sLogFileOperation.entrySet(), "file_op", null, false);
                    onLogData(sLogFavorite.entrySet(), "favorite", null, false);
                    onLogData(sLogShowHideItem.entrySet(), "show_hide_item", null, false);
                    onLogData(sLogAddTag.entrySet(), "add_tag", null, false);
                    onLogData(sLogCreateView.entrySet(), "create_view", null, false);
                } catch (Exception ex) {
                    Log.w("UserProfilingLog","[HTCAlbum][UserProfilingLog][dumpUserAccessCount] ex: " + ex);
                } catch (VerifyError verr) {
                    Log.w("UserProfilingLog","[HTCAlbum][UserProfilingLog][dumpUserAccessCount] verr: " + verr);
                } catch (Error err) {
                    Log.w("UserProfilingLog","[HTCAlbum][UserProfilingLog][dumpUserAccessCount] err: " + err);
                }
            }
        }).start();
    }

    /**
     * Drains entrySet either way. In congregate mode it joins all entries into one string, e.g.
     * a=2 and b=5 give "a=2,b=5", written once under logKey. It returns early, leaving entries in
     * place, if category or logKey is null. Otherwise it writes each entry as a separate int
     * record.
     */
    private static void onLogData(Set<Map.Entry<String, Integer>> entrySet,
                String szCategory, String logKey, boolean congregate) {
        Iterator<Map.Entry<String, Integer>> itr = entrySet.iterator();
        if (congregate) {
            if (szCategory == null || logKey == null) {
                return;
            }

            String logData = "";
            while (itr.hasNext()) {
                Map.Entry<String, Integer> entry = itr.next();
                logData = logData + entry.getKey() + "=" + String.valueOf(entry.getValue());

                // The comma is added only when another entry follows, so the string never ends
                // with a separator.
                if (itr.hasNext())
                    logData = logData + ",";

                itr.remove();
            }

            // An empty set leaves logData as "", so nothing is written.
            if (null != logData && logData.length() > 0) {
                recordULogDatatoULogStringIBT(szCategory, logKey, logData);
            }
        } else {
            while (itr.hasNext()) {
                Map.Entry<String, Integer> entry = itr.next();
                recordULogDatatoULogIntIBT(szCategory, entry.getKey(), entry.getValue());
                itr.remove();
            }
        }

    }

    /**
     * String records pass -1 as the int value.
     */
    private static void recordULogDatatoULogStringIBT(String szCategory, String logKey, String logData) {
        if (szCategory == null || logKey == null || logData == null) {
            Log.w("UserProfilingLog","[HTCAlbum][UserProfilingLog][recordULogDatatoULog] illegal parameters");
            return;
        }
        if (null != mHtcUPManager) {
            mHtcUPManager.write("com.htc.album", szCategory, logKey, logData, -1);
        }
    }

    /**
     * Int records pass null as the string value.
     */
    private static void recordULogDatatoULogIntIBT(String szCategory, String logKey, int logData) {
        if (szCategory == null || logKey == null) {
            Log.w("UserProfilingLog","[HTCAlbum][UserProfilingLog][recordULogDatatoULog] illegal parameters");
            return;
        }
        if (null != mHtcUPManager) {
            mHtcUPManager.write("com.htc.album", szCategory, logKey, null, logData);
        }
    }

    /**
     * This is a lock-free increment. putIfAbsent stores 1 for a new key; otherwise replace swaps
     * old for old+1 only if the value is unchanged, and retries on failure. If two threads both
     * read 3, one stores 4, the other's replace fails, it loops, reads 4 and stores 5. If a dump
     * removed the key in between, putIfAbsent starts it again at 1.
     */
    private static void increment(ConcurrentHashMap<String, Integer> counts, String szKey) {
        Integer nOld;
        do {
            nOld = counts.putIfAbsent(szKey, 1);
        } while (null != nOld && !counts.replace(szKey, nOld, nOld + 1));
    }

    private static void onLogAlbumLayer(String szKey) {
        increment(sLogAlbumLayer, szKey);
    }

    private static void onLogFileOperation(String szKey) {
        increment(sLogFileOperation, szKey);
    }

    private static void onLogShareVia(String szKey) {
        increment(sLogShareVia, szKey);
    }

    private static void onLogFavorite() {
        increment(sLogFavorite, "count");
    }

    private static void onLogShowHideItem(String szKey) {
        increment(sLogShowHideItem, szKey);
    }

    private static void onLogAddTag() {
        increment(sLogAddTag, "count");
    }

    private static void onLogCreateView(String szKey) {
        increment(sLogCreateView, szKey);
    }



}
