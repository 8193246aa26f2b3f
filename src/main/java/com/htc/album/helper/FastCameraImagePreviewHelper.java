/*
 * Tracks the newest camera photo and builds burst-shot cover paths from file names.
 * queryLatestPhotoInCameraShot reads the single newest camera image row from the media provider:
 * its path, its orientation and one bit of the "favorite" column. updateLastestInformation stores
 * that path and a burst-expand flag in the default shared preferences. isBurstShotExpand and
 * getLatestGridPhotoPath read these values back, and isSameCollection checks a path against a
 * prefix parsed from the stored one. The regex getters each compile their pattern once, on first
 * use, under the class lock.
 */
package com.htc.album.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.AlbumObjectManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FastCameraImagePreviewHelper {
    private static final String TAG = "FastCameraImagePreviewHelper" ;

    /**
     * Lazily created singleton; instance() is synchronized on the class, so concurrent first calls
     * still build only one object.
     */
    private static FastCameraImagePreviewHelper sFastCameraImagePreviewHelper = null;

    private static final String KEY_LASTEST_FILE_PATH = "FastCameraImagePreviewHelper_key_lastest_file_path" ;
    private static final String KEY_BURST_SHOT_EXPAND = "FastCameraImagePreviewHelper_key_burst_shot_expand" ;

    /**
     * Cached patterns, each built on first request by its synchronized getter; the possessive "?+"
     * group lets an optional "(n)" suffix follow the IMAG digits.
     */
    private static Pattern sContinuousShotCovertPattern = null;
    private static Pattern sContinuousShotCovertByFolderPattern = null;
    private static Pattern sSelfieCoverPattern = null;
    private static Pattern sZoeCoverPattern = null;

    public static synchronized FastCameraImagePreviewHelper instance() {
        if (sFastCameraImagePreviewHelper == null) {
            sFastCameraImagePreviewHelper = new FastCameraImagePreviewHelper();
        }
        return sFastCameraImagePreviewHelper;
    }

    public static synchronized Pattern getContinuousShotCovertPattern() {
        if(sContinuousShotCovertPattern == null){
            // Group 1 keeps everything up to and including "_BURST", e.g.
            // ".../IMAG0005_BURST003_COVER.jpg" yields ".../IMAG0005_BURST".
            sContinuousShotCovertPattern = Pattern.compile("(.*IMAG\\d+(\\(\\d+\\))?+_BURST)\\d+_COVER.*");
        }
        return sContinuousShotCovertPattern;
    }

    public static synchronized Pattern getContinuousShotCovertByFolderPattern() {
        if(sContinuousShotCovertByFolderPattern == null){
            // Has no capture group, so callers can only test for a match.
            sContinuousShotCovertByFolderPattern = Pattern.compile(".*DCIM/\\d+BURST/\\d+/IMAG\\d+_COVER.*");
        }
        return sContinuousShotCovertByFolderPattern;
    }

    public static synchronized Pattern getSelfieCoverPattern() {
        if(sSelfieCoverPattern == null){
            sSelfieCoverPattern = Pattern.compile("(.*IMAG\\d+(\\(\\d+\\))?+_SELFIE)\\d+_COVER.*");
        }
        return sSelfieCoverPattern;
    }

    public static synchronized Pattern getZoeCovertPattern() {
        if(sZoeCoverPattern == null){
            // Unlike the burst and selfie patterns, this one needs "_SHOT" after the index digits,
            // not "_COVER".
            sZoeCoverPattern = Pattern.compile("(.*IMAG\\d+(\\(\\d+\\))?+_ZOE)\\d+_SHOT.*");
        }
        return sZoeCoverPattern;
    }

    //===========================================================
    // class initialization
    //===========================================================
    private FastCameraImagePreviewHelper(){
    }

    /**
     * Expects a non-null path that contains a '/'. A burst file name keeps its prefix through
     * "_BURST" plus "002_COVER.jpg", e.g. "/DCIM/IMAG0010_BURST005.jpg" gives
     * "/DCIM/IMAG0010_BURST002_COVER.jpg". Because \w also matches '_', the last "_BURST" in the
     * name is the one used.
     */
    public String getCoverImageFilePath(String continuousShotImagePath){
        final String CONTINUOUS_SHOT_POSTFIX = "002_COVER.jpg" ;
        String coverPath = null ;

        Pattern pattern = Pattern.compile("(.*IMAG\\w+_BURST)\\w+.*");
        Matcher matcher = pattern.matcher(continuousShotImagePath);
        if(true == matcher.matches()){
            coverPath = matcher.group(1) + CONTINUOUS_SHOT_POSTFIX ;
        }else{
            // Fallback keeps the parent folder: "/DCIM/100BURST/7/IMAG0003.jpg" has no "_BURST"
            // after IMAG, so the result is "/DCIM/100BURST/7/IMAG0002_COVER.jpg".
            int changeIndex = continuousShotImagePath.lastIndexOf("/");
            coverPath = continuousShotImagePath.substring(0, changeIndex) + "/IMAG0002_COVER.jpg" ;
        }

        return coverPath ;
    }

    /**
     * Result holder filled in by queryLatestPhotoInCameraShot; its defaults (null path, 0, false)
     * mean that no photo was found.
     */
    public static class LastestPhotoInfo{
        String  filePath = null ;
        int     orientation = 0 ;
        boolean isBurstShot = false ;
    }

    /**
     * Returns without touching info if either argument is null. Otherwise it always overwrites all
     * three fields, and they keep their defaults when there is no row, no cursor or an exception.
     */
    private void queryLatestPhotoInCameraShot(Context context, LastestPhotoInfo info){

        if(null == context || null == info){
            return ;
        }

        Cursor c = null;

        String filePath = null ;
        int orientation = 0 ;
        boolean isBurstShot = false ;

        try {

           String where = AlbumObjectManager.getCameraDefaultWhereSQL(context);

            // "LIMIT 1" is added to the sort clause, so at most one row comes back: the newest by
            // date taken, with the larger path winning a tie.
            c = context.getContentResolver().query(MediaProviderHelper.EXTERNAL_IMAGE_CONTENT_URI,
                    new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION, "favorite"},
                    where,
                    null,
                    "datetaken DESC, _data DESC LIMIT 1");

            if(null != c){
                if(true == c.moveToFirst()) {
                    filePath = c.getString(1) ;
                    orientation = c.getInt(2) ;
                    int favorite = c.getInt(3) ;

                    // Only bit 0x10 of "favorite" marks a burst shot: 0x11 gives true, 0x01 gives
                    // false.
                    if((favorite & 0x10) == 0x10){
                        isBurstShot = true ;
                    }else{
                        isBurstShot = false ;
                    }
                }else{
                    if(true == Constants.DEBUG){
                        Log.d(TAG, "[isLatestPhotoInCameraShot] moveToFirst=false") ;
                    }
                }
            }else{
                if(true == Constants.DEBUG){
                    Log.d(TAG, "[isLatestPhotoInCameraShot] cursor=null") ;
                }
            }
        }catch(Exception e){
            if(true == Constants.DEBUG){
                Log.d(TAG, "[isLatestPhotoInCameraShot] Can't query from db" + e) ;
            }
            // Reset because some fields may already be assigned when a later getter throws.
            filePath = null ;
            orientation = 0 ;
            isBurstShot = false ;
        }finally{
            if(null != c){
                c.close() ;
            }
        }

        info.filePath = filePath ;
        info.orientation = orientation ;
        info.isBurstShot = isBurstShot ;
    }

    /**
     * True only when the newest camera row's path equals the given path exactly (case-sensitive);
     * false on any query failure.
     */
    private boolean isLatestPhotoInCameraShot(Context context, String imageFilePath){

        if(null == context || null == imageFilePath){
            return false ;
        }

        LastestPhotoInfo lastestPhotoInfo= new LastestPhotoInfo() ;
        queryLatestPhotoInCameraShot(context, lastestPhotoInfo) ;

        String filePath = lastestPhotoInfo.filePath;
        if(null != filePath && true == filePath.equals(imageFilePath)){
            return true ;
        }else{
            return false ;
        }
    }

    /**
     * Passes false for the recheck, because the path comes from the query just run. When no photo
     * is found the path is null and the overload writes nothing.
     */
    public void updateLastestInformation(Context context){
        LastestPhotoInfo lastestPhotoInfo= new LastestPhotoInfo() ;
        queryLatestPhotoInCameraShot(context, lastestPhotoInfo) ;
        updateLastestInformation(context, lastestPhotoInfo.filePath, lastestPhotoInfo.orientation, lastestPhotoInfo.isBurstShot, false);
    }

    /**
     * Synchronized on the singleton, so the read of the old path and the new writes don't
     * interleave with another caller. With needCheckCameraShotLatest set, it queries again and
     * skips the write unless the path is still the newest.
     */
    private synchronized void updateLastestInformation(Context context, 
            String lastestFilePath, int rotateDegree, boolean isBurstShot, boolean needCheckCameraShotLatest){

        if(null == context || null == lastestFilePath){
            return ;
        }

        if(true == needCheckCameraShotLatest){
            boolean isCameraShotLatest = isLatestPhotoInCameraShot(context, lastestFilePath);
            if(false == isCameraShotLatest){
                return ;
            }
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        String oldLatestFilePath = pref.getString(KEY_LASTEST_FILE_PATH, null);
        if(oldLatestFilePath != null){
            editor.remove(oldLatestFilePath);
        }
        editor.putString(KEY_LASTEST_FILE_PATH, lastestFilePath);
        // Stored inverted: a burst shot stores false (collapsed), any other photo stores true.
        editor.putBoolean(KEY_BURST_SHOT_EXPAND, false == isBurstShot);
        editor.apply();
    }

    /**
     * Gives false when nothing has been written yet.
     */
    public boolean isBurstShotExpand(Context context){
        if(null == context){
            return false ;
        }else{
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean(KEY_BURST_SHOT_EXPAND, false);
        }
    }

    public String getLatestGridPhotoPath(Context context){
        if(null == context){
            return null ;
        }else{
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(KEY_LASTEST_FILE_PATH, null);
        }
    }

    /**
     * Example: stored "/DCIM/IMAG0010_BURST002_COVER.jpg" gives the set ID "/DCIM/IMAG0010_BURST",
     * so "/DCIM/IMAG0010_BURST005.jpg" counts as the same. The result is false when nothing is
     * stored or the stored path lacks "BURST".
     */
    public boolean isSameCollection(Context context, String imageFilePath){

        if(null == context || null == imageFilePath){
            return false ;
        }

        String coverPath = getLatestGridPhotoPath(context);
        String setID = parseBurstShotSetID(context,coverPath);
        boolean isSame = false;
        if(setID != null){
            isSame = imageFilePath.contains(setID);
        }
        return isSame;

    }


    /**
     * The case-sensitive "BURST" check comes first, so other paths give null. A name match gives
     * the prefix through "_BURST"; otherwise the parent folder is used, e.g.
     * "/DCIM/100BURST/7/IMAG0002_COVER.jpg" gives "/DCIM/100BURST/7".
     */
    private String parseBurstShotSetID(Context context,String imageFilePath) {
        String setID = null;
        if(null == context || null == imageFilePath){
            return null ;
        }
        if(!imageFilePath.contains("BURST")){
            return null;
        }
        Pattern pattern1 = Pattern.compile("(.*IMAG\\w+_BURST)\\w+.*");
        Matcher matcher1 = pattern1.matcher(imageFilePath);
        if(true == matcher1.matches()){
            setID = matcher1.group(1);
        }else{
            int changeIndex = imageFilePath.lastIndexOf("/");
            setID = imageFilePath.substring(0, changeIndex);
        }
        return setID;
    }
}
