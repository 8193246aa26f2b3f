/*
 * Loads rank values once, at construction, from the Shoebox rank provider's memory URI and serves
 * them by file path. The constructor runs the query and fills a path-to-rank map that getRankValue
 * reads afterwards. The map is never refreshed, so a new instance is needed to see later changes.
 */
package com.htc.mediamanager.retriever.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.htc.mediamanager.LOG;
import com.htc.zero.Shoebox;

import java.util.HashMap;

public class ShoeboxRankHelper {
    private static final String TAG = ShoeboxRankHelper.class.getSimpleName();
    private static final String[] PROJECTION = new String[] { "_id", "rank", "_data" };

    private Context mContext = null;
    private HashMap<String, Float> mRankMap = null;

    public ShoeboxRankHelper(Context context) {
        if (context == null) {
            // Fails fast, so query always has a context to work with.
            throw new NullPointerException("input context should not be null");
        }

        mContext = context;

        query();
    }

    private void query() {
        mRankMap = new HashMap<String, Float>();

        if (mContext != null) {
            final long start = System.currentTimeMillis();
            Cursor cursor = null;

            try {
                // Only rows with a positive rank are fetched; the column order follows PROJECTION,
                // which the index-based reads below rely on.
                cursor = mContext.getContentResolver().query(Uri.parse(Shoebox.Rank.CONTENT_URI+"/memory"), PROJECTION, "rank>0", null, null);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // current cursor data
                        final long id = cursor.getLong(0);
                        final float rank = cursor.getFloat(1);
                        final String path = cursor.getString(2);

                        // A later row with the same path replaces the earlier rank.
                        mRankMap.put(path, rank);

                        LOG.V(TAG, "id:" + id + ", path: " + path + ", rank = " + rank);
                    }
                }
            } catch(Exception e) {
                // On error the map keeps whatever rows were read before the failure.
                LOG.D(TAG, "[query] exception: "+e.getMessage());
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            final long end = System.currentTimeMillis();
            LOG.D(TAG, "[query] total cost "+(end - start));
        }
    }

    /**
     * Matches the path string exactly; unknown paths, including ones whose case differs from the
     * stored _data, yield 0, the same as having no rank.
     */
    public float getRankValue(String filepath) {
        float rankValue = 0;
        if (mRankMap != null && mRankMap.containsKey(filepath)) {
            rankValue = mRankMap.get(filepath);
        }
        return rankValue;
    }
}
