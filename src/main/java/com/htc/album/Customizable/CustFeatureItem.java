/*
 * Answers feature-availability questions for the gallery as static boolean checks, mostly by
 * combining flags from ACCFlagManager, the platform SDK level, and PackageManager lookups for
 * companion packages and activities. Several checks share one rule. The China customization flag
 * turns off screenshot download, tags and pinch gesture, and it swaps the timeline label. The
 * Sense GP flag turns off tags, date editing and cloud, and it turns on the feed-view disable and
 * RAW processing. Several results that need a package query or a library probe are cached in
 * static fields after the first completed check, so later calls return the stored answer without
 * probing again.
 */
package com.htc.album.Customizable;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.imagelib.ImageLib;
import com.htc.galleryplugin.utility.HyperlapsePluginUtil;
import com.htc.lib1.videohighlights.VideoHighlightsPlayerLoader;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.HDKUtil;

import java.util.List;

public class CustFeatureItem {

    public static boolean enableDownloadScrShots() {
        boolean ret = true;
        if(enableChinaSenseCustomization()){
            ret = false;
        }
        return ret;
    }

    /**
     * The China customization flag is checked first; otherwise the Sense GP flag alone decides, so
     * tags are on only when both flags are off.
     */
    public static boolean enableTags() {
        boolean enbleTage = true;
        if(enableChinaSenseCustomization()){
            enbleTage = false;
        }else{
            if(ACCFlagManager.isSenseGP()){
                enbleTage = false;
            }else{
                enbleTage = true;
            }
        }
        return enbleTage;
    }

    public static boolean enableUserProfiling() {
        return true;
    }

    public static boolean enableNFCSupport() {
        return true;
    }

    public static boolean enableCreatorPage() {
        return true;
    }

    /**
     * Date editing is on exactly when the Sense GP flag is off.
     */
    public static boolean enableEditDate() {
        boolean result = true;
        if(ACCFlagManager.isSenseGP()){
            result = false;
        }else{
            result = true;
        }
        return result;
    }

    /**
     * Cached answer of the zero-editing probe; it means something only once
     * mAlreadyCheckZeroEditing is true.
     */
    private static boolean mEnableZeroEditing = false;
    private static boolean mAlreadyCheckZeroEditing = false;
    /**
     * Probes the video highlights player once, and any exception counts as unsupported. A null
     * context skips the probe and leaves the done flag unset, so the next call that has a context
     * tries again.
     */
    private static void checkZeroEditingPackageExists(Context context) {
    	if(!mAlreadyCheckZeroEditing && null != context){
    		long timeStart = SystemClock.elapsedRealtime();
			try{
				mEnableZeroEditing = VideoHighlightsPlayerLoader.isSupported(context);
			}catch(Exception e){
				Log.w("CustFeatureItem", "[CustFeatureItem] checkZeroEditingPackageExists. exception: "+e);
				mEnableZeroEditing = false;
			}
			long timeEnd = SystemClock.elapsedRealtime();
			Log.d2("CustFeatureItem", "[CustFeatureItem] checkZeroEditingPackageExists. time: ", timeEnd-timeStart, mEnableZeroEditing);
			// Set after the probe even when it failed, so a thrown exception is cached as false
			// and not retried.
			mAlreadyCheckZeroEditing = true;
    	}
    }

    /**
     * With a null context before the first probe, this returns the default false from
     * mEnableZeroEditing.
     */
    public static boolean enableZeroEditing(Context context) {
        boolean result = true;
        if(!mAlreadyCheckZeroEditing){
        	checkZeroEditingPackageExists(context);
        }
        result = mEnableZeroEditing;
        return result;
    }

    /**
     * Always false; the context is not read.
     */
    public static boolean enableVisualSearch(Context context) {
        boolean result = false;
        return result;
    }

    public static boolean isVZWSku() {
        return ACCFlagManager.isVZWSku();
    }

    /**
     * True on the VZW SKU, or on any other SKU when the ACC value turns the cloud service on.
     */
    public static boolean isEnableVZWCloudService() {
        return ACCFlagManager.isVZWSku()
                || ACCFlagManager.checkACCValueEnableVZWCloudService();
    }

    /**
     * Label of the VCast package, filled by getVZWCloudIcon and read by getVZWCloudLabel.
     */
    private static String mLabelVZWCloud = null;
    /**
     * Resource id of the cloud icon in the contacts package; it is looked up only while it is
     * still 0 and then reused.
     */
    private static int mIdentifierVZWCloud = 0;
    /**
     * Returns the icon from the contacts package only when the VCast package is installed and
     * enabled; a missing package or any resource failure is logged and yields null. As a side
     * effect it stores the VCast label, so getVZWCloudLabel has a value only after a call here
     * found that app enabled.
     */
    public static Drawable getVZWCloudIcon(Activity activity){
    	String VCast = "com.vcast.mediamanager";
    	String HTCContacts = "com.htc.contacts";
    	Drawable actionBarIcon = null;
		PackageManager pm = activity.getPackageManager();
    	try{
    		ApplicationInfo appInfo = pm.getApplicationInfo(VCast, PackageManager.GET_META_DATA);
			if(null != appInfo && appInfo.enabled) {
				mLabelVZWCloud = appInfo.loadLabel(pm).toString();
				Resources rs = pm.getResourcesForApplication(HTCContacts);
				if(mIdentifierVZWCloud == 0){
					mIdentifierVZWCloud = rs.getIdentifier("icon_btn_cloud", "drawable", HTCContacts);
				}
				actionBarIcon = rs.getDrawable(mIdentifierVZWCloud);
			}else{
				actionBarIcon = null;
			}

    	}catch (PackageManager.NameNotFoundException e) {
    		Log.e("CustFeatureItem", "[getVZWCloudIcon] Can not get application: ",e);
    	}catch(Exception e) {
    		Log.e("CustFeatureItem", "[getVZWCloudIcon] Can not get drawable: ",e);
		}

		return actionBarIcon;
    }

    /**
     * Empty string until getVZWCloudIcon has stored a label.
     */
    public static String getVZWCloudLabel(){
    	return mLabelVZWCloud == null? "" : mLabelVZWCloud;
    }

    public static boolean isCMCCRCSEnabled(Activity activity) {
        boolean enabled = false;

        if (activity == null) {
            Log.w("CustFeatureItem", "[CustFeatureItem][isCMCCRCSEnabled]activity is null");
            return enabled;
        }

        Intent intent = activity.getIntent();
        if (intent == null) {
            Log.w("CustFeatureItem", "[CustFeatureItem][isCMCCRCSEnabled]intent is null");
            return enabled;
        }
        // The flag comes from the launching intent's key_enable_secure_view extra and defaults to
        // false; a null activity or intent also gives false.
        enabled = intent.getBooleanExtra("key_enable_secure_view", false);

        return enabled;
    }

    /**
     * Any one of the three suffices: a missing DLNA package, the NSB SKU, or an ACC value that
     * disables DLNA.
     */
    public static boolean isDisableDLNA(Context context) {
        return (!ACCFlagManager.checkDLNAPackageExists(context)
                || ACCFlagManager.isNSBSku()
                || ACCFlagManager.checkACCValueDisableDLNA());
    }

    public static boolean enablePinchGesture() {
        boolean ret = true;
        if(enableChinaSenseCustomization()){
            ret = false;
        }
        return ret;
    }

    public static boolean enableHeaderGridView() {
        return true;
    }

    public static boolean checkMTXX(Context context) {
    	boolean canUseMTXX = true;
    	try{
    		// Any exception from this lookup, including a package that is not installed, makes the
    		// result false.
    		context.getPackageManager().getPackageInfo("com.mt.mtxx.collage", 0);
    	}catch(Exception e){
    		canUseMTXX = false;
    	}
    	return canUseMTXX;
    }

    private static boolean checkSupportImageLib(){
        // A CheckVersion result of -1 is the only value treated as unsupported.
        if(ImageLib.CheckVersion() == -1){
            Log.w("CustFeatureItem", "[checkSupportImageLib] not support imagelib");
            return false;
        }
        return true;
    }

    /**
     * Tri-state cache: -1 not yet checked, 1 runnable, 0 not runnable.
     */
    private static int mCheckGalleryRunnable = -1;
    public static boolean isGalleryRunnable(){
        if(mCheckGalleryRunnable == -1){
            // Needs both image library and HDK support; the answer is computed once and kept.
            if(checkSupportImageLib() && HDKUtil.checkSupportHDK()){
                mCheckGalleryRunnable = 1;
            }else{
                mCheckGalleryRunnable = 0;
            }
        }

        boolean ret = (1 == mCheckGalleryRunnable);
        return ret;
    }

    /**
     * Same -1/0/1 cache, but here 1 means the ACC value disables the effect, so playback is
     * enabled only when it holds 0.
     */
    private static int mCheckDisableZoeHarryPorterEffect = -1;
    public static boolean enablePlayZOE() {
        if(mCheckDisableZoeHarryPorterEffect == -1){
            if(ACCFlagManager.checkACCValueDisableZoeHarryPorterEffect()){
                mCheckDisableZoeHarryPorterEffect = 1;
            }else{
                mCheckDisableZoeHarryPorterEffect = 0;
            }
        }

        boolean ret = (0 == mCheckDisableZoeHarryPorterEffect);
        return ret;
    }

    public static boolean isShowMePackageInstalled(Context context) {
        boolean result = false;
        if (null == context) {
            return result;
        }

        PackageManager pm = context.getPackageManager();
        if (null == pm) {
            return result;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setComponent(new ComponentName("com.htc.guide",
                "com.htc.showme.ui.Search"));
        // Resolves the explicit Search activity component; an empty result list means the package
        // is absent.
        List<ResolveInfo> plist = pm.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
        if (plist.size() <= 0) {
            Log.d("CustFeatureItem","Tips & Help application does not exist.");
        } else {
            // Tips&Help exists
            result = true;
        }
        return result;
    }

    /**
     * TRIMCHECKINIT marks that the resolve has run, and TRIMEXISTS holds its outcome.
     */
    private static boolean TRIMCHECKINIT = false;
    private static boolean TRIMEXISTS = false;
    public static boolean isTrimExists(Context context) {
        if (null == context) {
            return false;
        } else {
            if (TRIMCHECKINIT) {
                return TRIMEXISTS;
            }

            try {
                // Resolving the trim action intent to a default activity means trimming is
                // available.
                Intent trimIntent = new Intent("com.htc.trimslow.intent.action.TRIM");
                if (null != context.getPackageManager().resolveActivity(trimIntent,
                        PackageManager.MATCH_DEFAULT_ONLY)) {
                    TRIMEXISTS = true;
                }
            } catch (Exception e) {
                if (Constants.DEBUG) {
                    Log.w("CustFeatureItem",
                            "[HTCAlbum][CustFeatureItem]"
                                    + "[isTrimExists] : Exception ", e);
                }
            }
            // Marked done even after an exception, so a failed lookup is cached as false.
            TRIMCHECKINIT = true;
            return TRIMEXISTS;
        }
    }

    public static boolean isEnableCloud() {
        boolean enable = true;
        if(ACCFlagManager.isSenseGP()){
            enable = false;
        }else{
            enable = true;
        }
        return enable;
    }

    /**
     * This method and the next four share one test: each returns true exactly when HDKUtil reports
     * no write permission for secondary storage.
     */
    public static boolean enableSaveFrameToSpecificFolder(Context ctx) {

        boolean enable = !(HDKUtil.hasWriteSecondStoragePermission(ctx));

        return enable;
    }

    public static boolean disableContinuousShotFunction(Context ctx) {

        boolean disable = !(HDKUtil.hasWriteSecondStoragePermission(ctx));

        return disable;
    }

    public static boolean enableOnlyeSelectExternalStorageFolder(Context ctx) {
        boolean enable = !(HDKUtil.hasWriteSecondStoragePermission(ctx));

        return enable;
    }

    public static boolean enableEditZoeByStandardEditor(Context ctx) {
        boolean enable = !(HDKUtil.hasWriteSecondStoragePermission(ctx));

        return enable;
    }

    public static boolean disableRenameFolder(Context ctx) {

        boolean enable = !(HDKUtil.hasWriteSecondStoragePermission(ctx));

        return enable;
    }

    public static boolean enableCollectionListPartialLoad() {
        return true;
    }

    public static boolean enableDebugView(){
        return false;
    }

    /**
     * Builds a comma-separated list from the service-type bits 0x2, 0x4, 0x8 and 0x10, always in
     * that order; other bits such as 0x1 add nothing. For example 0x16 (0x10|0x4|0x2) gives "D,
     * Fb, G", while 0 or a null media gives an empty string.
     */
    public static String getUploadedToInfo(GalleryMedia rightGalleryMedia){
        String uploadedTo = "";
        if( rightGalleryMedia == null){
            return uploadedTo;
        }

        int serviceType = rightGalleryMedia.getServiceType();
        if((serviceType & 0x2) != 0){//D
            uploadedTo += "D";
        }
        if((serviceType & 0x4) != 0){//Fb
            // The separator is added only after an earlier entry, so the list never starts with a
            // comma.
            if (uploadedTo.length()>0) {
                uploadedTo += ", ";
            }
            uploadedTo += "Fb";
        }
        if((serviceType & 0x8) != 0){//F
            if (uploadedTo.length()>0) {
                uploadedTo += ", ";
            }
            uploadedTo += "F";
        }
        if((serviceType & 0x10) != 0){//G
            if (uploadedTo.length()>0) {
                uploadedTo += ", ";
            }
            uploadedTo += "G";
        }
        return uploadedTo;
    }
    
    public static boolean enableChinaSenseCustomization() {
        return ACCFlagManager.enableChinaSenseFeature();
    }
    
    /**
     * Returns a string resource id: the timeline label normally, and the camera-shots title under
     * China customization.
     */
    public static int textAliasTimeline() {
        int nResId = R.string.menu_timeline_view;
        if(enableChinaSenseCustomization())
            nResId = R.string.gallery_title_camera_shots;
        return nResId;
    }
    
    public static boolean enableRawFeatures() {
        return true;
    }

    public static boolean enablePrintStudio() {
        return true;
    }

    public static boolean enableScrollFooterBar() {
        boolean ret = true;
        return ret;
    }

    public static boolean hideCloudexEntry() {
        // The cloud entry is hidden when cloud is off (Sense GP) or on the VZW, AMX or Telcel SKU.
        return (!isEnableCloud()
                || isVZWSku()
                || ACCFlagManager.isAMXSku()
                || ACCFlagManager.isTelcelSku());
    }

    /*
     * This is for CMCC SKU to show address information.
     */
    public static boolean isShowAddressWithoutGeo() {
        boolean result = false;
        // Also true on other SKUs when the ACC value enables address info in the China region.
        if(ACCFlagManager.isCMCCSku()
                || ACCFlagManager.checkACCValueEnableAddressInfoInChinaRegion()){
            result = true;
        }
        return result;
    }

    /**
     * -1 unchecked, 1 supported, 0 not; a null context returns false before the cache is read or
     * filled.
     */
    private static int mSupportSemiVideo = -1;
    public static boolean isSupportSemiVideo(Context context) {
        boolean result = false;
        if( null == context){
            return result;
        }

        if(mSupportSemiVideo == -1){
            boolean isSupportSemiVideo = false;
            // An exception leaves the local value false, so a failure is cached as 0 and the
            // plugin is not asked again.
            try{
                isSupportSemiVideo = HyperlapsePluginUtil.isSupportSemiVideo(context);
            } catch (Exception e) {
                Log.w("CustFeatureItem", "[isSupportSemiVideo] exception: " + e);
            }

            if(isSupportSemiVideo){
                mSupportSemiVideo = 1;
            }else{
                mSupportSemiVideo = 0;
            }

            if(Constants.DEBUG) {
                Log.d("CustFeatureItem", "[isSupportSemiVideo] " + isSupportSemiVideo);
            }
        }

        result = (mSupportSemiVideo == 1);

        return result;
    }

    public static boolean isEnablePermissionCheck(){
        // True from SDK 23 on, or on a preview build whose codename is MNC.
        if (Build.VERSION.SDK_INT >= 23 || Build.VERSION.CODENAME.equals("MNC"))
            return true;
        else
            return false;
    }
    
    public static boolean isDisableFeedView() {
        boolean result = false;
        if(ACCFlagManager.isSenseGP()) {
            result = true;
        }
        return result;
    }
    
    /**
     * Same test as isDisableFeedView: true only under the Sense GP flag.
     */
    public static boolean isEnableRAWProcessing() {
        boolean result = false;
        if(ACCFlagManager.isSenseGP()) {
            result = true;
        }
        return result;
    }

    /**
     * -1 unchecked, 1 present, 0 absent.
     */
    private static int mAlbumMapViewExist = -1;
    public static boolean isAlbumMapViewExist(Activity activity) {
        boolean result = false;

        // The cached answer is returned before the null check, so once it is set even a null
        // activity gets it.
        if (-1 != mAlbumMapViewExist) {
            result = (1 == mAlbumMapViewExist);
            return result;
        }

        if (null == activity) {
            return result;
        }

        PackageManager packageManager = activity.getPackageManager();
        if (null == packageManager) {
            return result;
        }

        Intent intent = new Intent("com.htc.albummapview.action.LAUNCH_LOCATION_VIEW");
        // Any activity that resolves the launch-location action with the default category counts;
        // a null or empty list caches 0.
        List<ResolveInfo> receivers = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (receivers != null && receivers.size() > 0){
            Log.i("CustFeatureItem", "AlbumMapView exists.");
            result = true;
            mAlbumMapViewExist = 1;
        } else {
            Log.i("CustFeatureItem", "AlbumMapView doesn't exist.");
            result = false;
            mAlbumMapViewExist = 0;
        }

        return result;
    }

    /**
     * Off on China SKUs and on everywhere else.
     */
    public static boolean enableDimensionShare() {
        boolean result = true;
        if (ACCFlagManager.isChinaSku()) {
            result = false;
        }

        return result;
    }
}
