/*
 * Holds media details passed in as string intent extras and turns them into display values for the
 * details dialog. GetExtraParam copies each extra into a field and keeps a shared sentinel string
 * where a key is missing. The getters map that sentinel to an empty string, so callers never see
 * it. GetIncludes and GetWhere build the arguments the activity passes to its image query, and
 * IsLocalFile and IsRemoteFile choose which dialog path it takes.
 */
package com.htc.album;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;

public class DetailDlgParams {
    private static final String LOG_TAG = DetailDlgParams.class.getSimpleName();
    /**
     * Every field except the version starts at the same sentinel string. That string marks a value
     * as not supplied and is compared with equals in each getter below.
     */
    public String mVersion00 = "0";
    public String mCallername01 = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";
    public String mSource02 = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";
    public String mFilepath03 = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";
    public String mMode04 = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";
    public String mDate05 = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";
    public String mSize06 = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";
    public String mResolution07 = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";
    public String mType08 = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";
    public String mStatus09 = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";
    public String mManufacture10 = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";
    public String mModel11 = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";
    public String mDuration12 = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";
    public String mFramerate13 = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";
    public String mBitrate14 = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";
    public String mThumbnail15 = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";
    public String mFileName16 = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";
    public String mExtra99 = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";

    /**
     * Returns false for a null intent or when reading fails. An intent with no extras gives a null
     * bundle; the resulting exception is caught, and every field keeps its previous value.
     * Bundle.getString with a default also returns the default when a key is mapped to null, so no
     * field becomes null through this method.
     */
    public boolean GetExtraParam(Intent intent) {
        boolean bRet = false;
        if (intent == null) {
            return false;
        }
        try {
            Bundle bundle = intent.getExtras();
            this.mVersion00 = bundle.getString("PARAMVERSION", "0");
            this.mCallername01 = bundle.getString("CALLERNAME", "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a");
            this.mSource02 = bundle.getString("SOURCE", "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a");
            this.mFilepath03 = bundle.getString("FILEPATH", "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a");
            this.mMode04 = bundle.getString("MODE", "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a");
            this.mDate05 = bundle.getString("DATE", "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a");
            this.mSize06 = bundle.getString("SIZE", "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a");
            this.mResolution07 = bundle.getString("RESOLUTION", "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a");
            this.mType08 = bundle.getString("TYPE", "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a");
            this.mStatus09 = bundle.getString("STATUS", "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a");
            this.mManufacture10 = bundle.getString("MANUFACTURE", "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a");
            this.mModel11 = bundle.getString("MODEL", "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a");
            this.mDuration12 = bundle.getString("DURATION", "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a");
            this.mFramerate13 = bundle.getString("FRAMERATE", "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a");
            this.mBitrate14 = bundle.getString("BITRATE", "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a");
            this.mThumbnail15 = bundle.getString("THUMBNAIL", "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a");
            this.mFileName16 = bundle.getString("FILENAME", "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a");
            this.mExtra99 = bundle.getString("EXTRA99", "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a");
            if (Constants.DEBUG) {
                Log.d(LOG_TAG, "PARAMVERSION:" + this.mVersion00);
                Log.d(LOG_TAG, "CALLERNAME:" + this.mCallername01);
                Log.d(LOG_TAG, "SOURCE:" + this.mSource02);
                Log.d(LOG_TAG, "FILEPATH:" + this.mFilepath03);
                Log.d(LOG_TAG, "MODE:" + this.mMode04);
                Log.d(LOG_TAG, "DATE:" + this.mDate05);
                Log.d(LOG_TAG, "SIZE:" + this.mSize06);
                Log.d(LOG_TAG, "RESOLUTION:" + this.mResolution07);
                Log.d(LOG_TAG, "TYPE:" + this.mType08);
                Log.d(LOG_TAG, "STATUS:" + this.mStatus09);
                Log.d(LOG_TAG, "MANUFACTURE:" + this.mManufacture10);
                Log.d(LOG_TAG, "MODEL:" + this.mModel11);
                Log.d(LOG_TAG, "DURATION:" + this.mDuration12);
                Log.d(LOG_TAG, "FRAMERATE:" + this.mFramerate13);
                Log.d(LOG_TAG, "BITRATE:" + this.mBitrate14);
                Log.d(LOG_TAG, "THUMBNAIL:" + this.mThumbnail15);
                Log.d(LOG_TAG, "FILENAME:" + this.mFileName16);
                Log.d(LOG_TAG, "EXTRA99:" + this.mExtra99);
            }
            // Reached only after every field has been read.
            bRet = true;
        } catch (Exception e) {
            Log.d(LOG_TAG, "DetailDlgParams.GetExtraParam():" + e.toString());
        }
        return bRet;
    }

    /**
     * Maps MODE to the includes value handed to the image query. "image" gives 257 and "video"
     * gives 528; both a missing mode and an unrecognized one give 255.
     */
    public int GetIncludes() {
        if (this.mMode04.equals("unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a")) {
            return 255;
        }
        if (this.mMode04.equals("image")) {
            return 257;
        }
        if (this.mMode04.equals("video")) {
            return 528;
        }
        return 255;
    }

    /**
     * Comparisons are exact and case-sensitive, so "Local" matches neither method and the activity
     * takes its fail-and-finish branch.
     */
    public boolean IsLocalFile() {
        return this.mSource02.equals("local");
    }

    public boolean IsRemoteFile() {
        return this.mSource02.equals("remote");
    }

    /**
     * Returns an empty clause when no path was given. Example: FILEPATH /sdcard/it's.jpg becomes
     * (_data like '/sdcard/it''s.jpg' ).
     */
    public String GetWhere() {
        if (this.mFilepath03.equals("unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a")) {
            return "";
        }
        // quotes are doubled so the path stays inside the SQL string literal
        return "(_data like '" + this.mFilepath03.replace("'", "''") + "' )";
    }

    /**
     * Without FILENAME, derives the name from the path: it keeps the text after the last slash and
     * cuts it before the first dot. Example: /sdcard/DCIM/trip.2020.jpg gives trip, because the
     * first dot, not the last, is the cut point. A name with no dot is returned whole.
     */
    public String getDisplayName() {
        if (this.mFileName16.equals("unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a")) {
            String fileName = this.mFilepath03;
            String temp = fileName;
            int pos = fileName.lastIndexOf("/");
            if (pos != -1) {
                temp = fileName.substring(pos + 1);
            }
            fileName = temp;
            pos = temp.indexOf(".");
            String extension = "";
            if (pos != -1) {
                extension = fileName.substring(pos);
                fileName = fileName.substring(0, pos);
            }
            return fileName;
        }
        return this.mFileName16;
    }

    public String getMimeType() {
        if (this.mType08.equals("unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a")) {
            return "";
        }
        return this.mType08;
    }

    /**
     * Parses SIZE as a byte count and formats it for the context's locale with
     * Formatter.formatFileSize. A null context, or a missing, zero, negative or unparsable value,
     * yields an empty string.
     */
    public String getSize(Context context) {
        if (context == null) {
            return "";
        }
        if (this.mSize06.equals("unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a")) {
            return "";
        }
        String size = "";
        try {
            // Long.decode also accepts hexadecimal with 0x or # and reads a leading zero as octal,
            // so "010" becomes 8 bytes and "0x400" becomes 1024.
            long fsize = Long.decode(this.mSize06).longValue();
            if (fsize <= 0) {
                return "";
            }
            size = Formatter.formatFileSize(context, fsize);
            return size;
        } catch (Exception e) {
            // Logged even when debug output is off; size stays empty, so the caller gets "".
            Log.d(LOG_TAG, "DetailDlgParams:getSize():" + e.toString());
        }
        return size;
    }

    /**
     * This getter and the ones that follow return the raw extra text unchanged, or an empty string
     * for the sentinel; unlike getSize, they parse nothing.
     */
    public String getResolution() {
        if (this.mResolution07.equals("unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a")) {
            return "";
        }
        return this.mResolution07;
    }

    public String getDateString() {
        if (this.mDate05.equals("unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a")) {
            return "";
        }
        return this.mDate05;
    }

    public String getPathName() {
        if (this.mFilepath03.equals("unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a")) {
            return "";
        }
        return this.mFilepath03;
    }

    public String getThumbnail() {
        if (this.mThumbnail15.equals("unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a")) {
            return "";
        }
        return this.mThumbnail15;
    }

    /**
     * Matches GetIncludes: only the exact value "video" counts, and a missing mode is not a video.
     */
    public boolean isVideo() {
        return this.mMode04.equals("video");
    }

    public String getDuration() {
        if (this.mDuration12.equals("unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a")) {
            return "";
        }
        return this.mDuration12;
    }

    public String getFramerate() {
        if (this.mFramerate13.equals("unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a")) {
            return "";
        }
        return this.mFramerate13;
    }

    public String getBitrate() {
        if (this.mBitrate14.equals("unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a")) {
            return "";
        }
        return this.mBitrate14;
    }
}
