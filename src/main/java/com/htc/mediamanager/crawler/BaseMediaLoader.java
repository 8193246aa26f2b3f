/*
 * Walks the rows of one ContentResolver query and hands them out one at a time as MediaObjectEx,
 * with subclasses supplying the projection, log tag and row mapping. mState goes from STATE_INITED
 * to STATE_QUERYING when startQuery runs, and to STATE_END on close or on an empty result. next()
 * starts the query itself if it is still in STATE_INITED. It maps the current row, then advances,
 * and closes the cursor once advancing fails, so later calls return null.
 */
package com.htc.mediamanager.crawler;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.htc.mediamanager.LOG;
import com.htc.mediamanager.providers.media.MMPUtils;

abstract class BaseMediaLoader {
    /**
     * Lifecycle values held in mState.
     */
    public static int STATE_INITED = 0;
    public static int STATE_QUERYING = 1;
    public static int STATE_END = 2;

    protected Context mContext = null;
    private Uri mUri = null;
    private String mWhere = null;
    private String[] mArgs = null;
    private String mOrderBy = null;
    private ContentResolver mContentResolver = null;
    private Cursor mCursor = null;
    private int mState = STATE_INITED;

    public BaseMediaLoader(Context context, Uri mediaUri, String where, String[] args, String orderBy) {
        mContext = context;
        mContentResolver = mContext.getContentResolver();

        mUri = mediaUri;
        mWhere = where;
        mArgs = args;
        mOrderBy = orderBy;

        mState = STATE_INITED;

        LOG.D(getTag(), "[constructor] mUri = " + (mUri != null ? mUri.toString() : "null"));
        LOG.D(getTag(), "[constructor] mWhere = " + mWhere);
        LOG.D(getTag(), "[constructor] mArgs = " + mArgs);
        LOG.D(getTag(), "[constructor] mOrderBy = " + mOrderBy);
    }

    public void startQuery() {
        // just open it!!
        query();
        // Set after query(), so an empty result's STATE_END is replaced by STATE_QUERYING; next()
        // still returns null because the cursor is already null.
        mState = STATE_QUERYING;
    }

    public void close() {
        try {
            if (mCursor != null) {
                mCursor.close();
                mCursor = null;
            }
        } catch (Exception e) {
            LOG.W(getTag(), "[close] exception = " + e.getMessage());
            e.printStackTrace();
            mCursor = null;
        }

        mState = STATE_END;
    }

    /**
     * Reads the row before moving, since query() left the cursor on the first row. With two rows:
     * the first call returns row 0 and moves to row 1; the second returns row 1, moveToNext fails
     * and the cursor closes; the third returns null.
     */
    public MediaObjectEx next() {
        boolean bret = false;
        MediaObjectEx line = null;

        if (mState == STATE_INITED) {
            startQuery();
        }

        if (mCursor != null) {
            try {
                line = getMediaObjectFromCursor(mCursor);
                // If the mapping throws, bret stays false, so the cursor is closed and null is
                // returned.
                bret = mCursor.moveToNext();
            } catch (Exception e) {
                LOG.W(getTag(), "[Next] Exception: " + e.toString());
            } finally {
                if (!bret) {
                    MMPUtils.close(mCursor);
                    mCursor = null;
                }
            }
        }

        return line;
    }


    protected abstract String getTag();
    protected abstract MediaObjectEx getMediaObjectFromCursor(Cursor cursor);
    protected abstract String[] getProjection();

    protected void query() {
        // A null selection skips the query entirely, leaving the cursor null, so next() returns
        // null and the count is 0.
        if ((mContentResolver != null) && (mWhere != null)) {
            if (mCursor != null) {
                mCursor.close();
                mCursor = null;
            }
            // Without a given order, rows come in ascending _id.
            String orderString = (mOrderBy != null) ? mOrderBy : "_id ASC ";

            mCursor = mContentResolver.query(mUri, getProjection(), mWhere, mArgs, orderString);
            if (mCursor != null) {
                int count = mCursor.getCount();
                LOG.D(getTag(), "[query] : cursor count = " + count);

                // An empty result is closed at once, so next() never reads from a cursor that has
                // no rows.
                if (count == 0) {
                    mCursor.close();
                    mCursor = null;
                    mState = STATE_END;
                }

                if (mCursor != null) {
                    boolean bret = mCursor.moveToFirst();
                    LOG.D(getTag(), "[query] mCursor.moveToFirst() = " + bret);
                }
            }
            else {
                LOG.W(getTag(), "[query] result: cursor is null");
            }
        }
    }

    /**
     * Counts the open cursor only, so it returns 0 before the query, after the last row has been
     * read and after close().
     */
    public int getCursorCount() {
        int count = 0;
        if (mCursor != null) {
            count = mCursor.getCount();
        }
        else {
            LOG.W(getTag(), "[getCursorCount]: mCursor is null, state = " + mState);
        }
        LOG.I(getTag(), "[getCursorCount]: return " + count);
        return count;
    }
}
