/*
 * Answers device customization questions for the album app by reading flags from a customization
 * manager created when the class loads. Region, sense version, DLNA, SKU and China-sense lookups
 * go through one shared "System" reader. The album-specific and device-wipe flags get a fresh
 * reader for their section on each call. Several answers are cached in static fields after the
 * first lookup, so later calls return the stored value without reading again.
 */
package com.htc.album.Customizable;

import android.content.Context;
import android.os.SystemClock;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib0.customization.HtcWrapCustomizationManager;
import com.htc.lib0.customization.HtcWrapCustomizationReader;

public class ACCFlagManager {
    /**
     * Both the manager and the shared "System" reader are created once, during class
     * initialization. Every System-section lookup below uses that one reader, but only isSenseGP
     * checks it for null first.
     */
    static HtcWrapCustomizationManager mManager = new HtcWrapCustomizationManager();
    static HtcWrapCustomizationReader mReaderSystem = mManager.getCustomizationReader("System", 1, false);
    private static final String TAG = "ACCFlagManager";
    /**
     * Holds three states: -1 means not yet checked, 0 means checked and not GP, 1 means GP.
     */
    private static int mIsSenseGP = -1;
    /**
     * When true, mEnableDLNA holds a cached answer and the reader is not consulted again.
     */
    private static boolean mAlreadyCheckDLNA = false;
    private static boolean mEnableDLNA = false;
    /**
     * -1 means the SKU has not been read yet. It also stays -1 if the read throws, so getSkuID
     * retries on the next call.
     */
    private static int mSkuID = -1;
    /**
     * Guards mIsVZWSku the same way mAlreadyCheckDLNA guards mEnableDLNA.
     */
    private static boolean mHasCheckedSku = false;
    private static boolean mIsVZWSku = false;
    /**
     * Uses the same three states as mIsSenseGP: -1 not checked, 0 disabled, 1 enabled.
     */
    private static int mEnableChinaSense = -1;
    /**
     * Judge if should disable all geocode relate functions<br/>
     * @return true, if should<br/>
     * false, if it's not<br/>
     */
    public static boolean isDisableGeoCodeRelateFunction() {
        // Whether geocode features are disabled depends only on the region check.
        return isChinaRegion();
    }
    
    /**
     * Judge if now is China region<br/>
     * @return true, if it's China region<br/>
     * false, if it's not<br/>
     */
    private static boolean isChinaRegion() {
        // Not cached, so the reader is queried on every call. A missing key yields 0, which does
        // not equal 3, so the result is false.
        return mReaderSystem.readInteger("region", 0) == 3;
    }
    
    /**
     * Judge if now is China SKU<br/>
     * @return true, if it's China region<br/>
     * false, if it's not<br/>
     */
    public static boolean isChinaSku() {
        return isChinaRegion();
    }

    /**
     * Returns true only when both "sense_version" and "extra_sense_version" are present and the
     * extra version contains "gp". For example, an extra version of "6.0gp" gives index 3, which
     * is at least 0, so 1 is cached.
     */
    public static boolean isSenseGP() {
        boolean isSenseGP = false;
        if (-1 != mIsSenseGP) {
            if(1 == mIsSenseGP){
                isSenseGP = true;
            }
            return isSenseGP;
        } else {
            // The cache is set to 0 before anything is read. A null reader or a missing key on the
            // first call is therefore remembered as false, and no later call rereads it.
            mIsSenseGP = 0;
        }
        if (null == mReaderSystem) {
            Log.w(TAG, "[isSenseGP] mReaderSystem = null");
            return false;
        }
        String senseVersion = mReaderSystem.readString("sense_version",
                null);
        Log.d(TAG, "[isSenseGP] senseVersion is "+senseVersion);
        if (null == senseVersion) {
            return false;
        } else { 
            String extraSenseVersion = mReaderSystem.readString("extra_sense_version",
                    null);
            Log.d(TAG, "[isSenseGP] extraSenseVersion is "+extraSenseVersion);
            if(null == extraSenseVersion){
                return false;
            } else if(extraSenseVersion.indexOf("gp") >= 0){
                mIsSenseGP = 1;
                isSenseGP = true;
            } else {
                return false;
            }
        }
        return isSenseGP;
    }
    
    
    /**
     * Reads "support_dlna" once and caches it. The answer is false if the key is absent or the
     * read throws.
     */
    public static boolean checkDLNAPackageExists(Context context) {
        boolean bReturn = false;
        if (true == mAlreadyCheckDLNA) {
            bReturn = mEnableDLNA;
        } else {
            long r1 = SystemClock.elapsedRealtime();
            try{
                mEnableDLNA = mReaderSystem.readBoolean("support_dlna", false);
            } catch (Exception e) {
                mEnableDLNA = false;
                Log.w(TAG, "[ACCFlagManager][checkDLNAPackageExists] has exception. e = "+e);
            }

            long r2 = SystemClock.elapsedRealtime();
            // Logs how many milliseconds the read took, taken from the elapsedRealtime difference.
            Log.d2(TAG, "[ACCFlagManager][checkDLNAPackageExists] checkDLNAPackageExists. time: ", r2 - r1,
                    ", mEnableDLNA = ", mEnableDLNA);
            // Set on both the success and the exception path, so a failed read is also cached as
            // false.
            mAlreadyCheckDLNA = true;
            bReturn = mEnableDLNA;
        }
        return bReturn;
    }
    
    /**
     * Returns the cached SKU id, or reads and caches it. A missing key stores 0, which is then
     * kept. A thrown read leaves -1, and -1 is what this call returns.
     */
    private static int getSkuID() {
        int skuID = 0;
        if (-1 != mSkuID) {
            skuID = mSkuID;
        } else {
            try {
                mSkuID = mReaderSystem.readInteger("sku_id", 0);
                Log.d(TAG, "[ACCFlagManager][getSkuID] skuID = "+mSkuID);
            } catch (Exception e) {
                Log.w(TAG, "[ACCFlagManager][getSkuID] Exception occured: "+e);
            }
            skuID = mSkuID;
        }
        return skuID;
    }
    
    public static boolean isAMXSku() {
        boolean bAMX = false;
        int skuID = getSkuID();
        // Compares against the raw id. A value of -1 from a failed read or 0 from a missing key
        // matches none of the SKU checks.
        if(18 == skuID) {
            bAMX = true;
        } else {
            bAMX = false;
        }
        return bAMX;
    }
    
    public static boolean isTelcelSku() {
        boolean bAMX = false;
        int skuID = getSkuID();
        if (21 == skuID) {
            bAMX = true;
        } else {
            bAMX = false;
        }
        return bAMX;
    }

    public static boolean isCMCCSku() {
        boolean isCMCCSku = false;
        int skuID = getSkuID();
        if (26 == skuID) {
            isCMCCSku = true;
        } else {
            isCMCCSku = false;
        }
        return isCMCCSku;
    }

    public static boolean isNSBSku() {
        boolean isNSBSku = false;
        int skuID = getSkuID();
        if (112 == skuID) {
            isNSBSku = true;
        } else {
            isNSBSku = false;
        }
        return isNSBSku;
    }
    
    /**
     * Keeps its own cache on top of getSkuID. After the first call the answer is fixed, even when
     * getSkuID returned -1 and would have retried the read.
     */
    public static boolean isVZWSku() {
        boolean isVZW = false;
        if (true == mHasCheckedSku) {
            isVZW = mIsVZWSku;
        } else {
            try {
                int skuID = getSkuID();
                // getSkuID handles its own exceptions, so this branch normally runs and sets
                // mHasCheckedSku. An SKU of -1 is cached here as false.
                if (13 == skuID) {
                    mIsVZWSku = true;
                } else {
                    mIsVZWSku = false;
                }
                mHasCheckedSku = true;
            } catch (Exception e) {
                Log.w(TAG, "[ACCFlagManager][isVZWSku] Exception occured: "+e);
                mIsVZWSku = false;
            }
            isVZW = mIsVZWSku;
        }
        
        return isVZW;
    }

    /**
     * Not cached: each call asks the manager for a fresh "HTCAlbum" reader. A null reader or any
     * exception leaves the result at its default of false.
     */
    public static boolean checkACCValueDisableZoeHarryPorterEffect() {
        boolean disableZoeHarryPorterEffect = false;
        
        try{
            HtcWrapCustomizationReader reader = mManager.getCustomizationReader("HTCAlbum", 1, false);
            if(reader != null){
                disableZoeHarryPorterEffect = reader.readBoolean("disable_zoe_harry_porter_effect", false);
            } else {
                Log.w("ACCFlagManager", "[ACCFlagManager][checkACCValueDisableZoeHarryPorterEffect] reader is null.");
            }
        } catch(Exception e){
            Log.w("ACCFlagManager","[ACCFlagManager][checkACCValueDisableZoeHarryPorterEffect] has exception. e = "+e);
        }
        Log.d("ACCFlagManager","[ACCFlagManager][checkACCValueDisableZoeHarryPorterEffect] disableZoeHarryPorterEffect = "+disableZoeHarryPorterEffect);
        
        return disableZoeHarryPorterEffect;
    }
    
    
    /**
     * Uses the same fresh-reader pattern on the "HTCAlbum" section, here for the "disable_dlna"
     * key. This is separate from the "support_dlna" flag that checkDLNAPackageExists reads from
     * System.
     */
    public static boolean checkACCValueDisableDLNA() {
        boolean disableDLNA = false;
        
        try{
            HtcWrapCustomizationReader reader = mManager.getCustomizationReader("HTCAlbum", 1, false);
            if(reader != null){
                disableDLNA = reader.readBoolean("disable_dlna", false);
            } else {
                Log.w("ACCFlagManager", "[ACCFlagManager][checkACCValueDisableDLNA] reader is null.");
            }
        } catch(Exception e){
            Log.w("ACCFlagManager","[ACCFlagManager][checkACCValueDisableDLNA] has exception. e = "+e);
        }
        Log.d("ACCFlagManager","[ACCFlagManager][checkACCValueDisableDLNA] disableDLNA = "+disableDLNA);
        
        return disableDLNA;
    }
    
    /**
     * Reads "enable_china_address_info" from a fresh "HTCAlbum" reader on each call. It falls back
     * to false when the reader is null or the read fails.
     */
    public static boolean checkACCValueEnableAddressInfoInChinaRegion() {
        boolean enableAddressInfoInChinaRegion = false;
        
        try{
            HtcWrapCustomizationReader reader = mManager.getCustomizationReader("HTCAlbum", 1, false);
            if(reader != null){
                enableAddressInfoInChinaRegion = reader.readBoolean("enable_china_address_info", false);
            } else {
                Log.w("ACCFlagManager", "[ACCFlagManager][checkACCValueEnableAddressInfoInChinaRegion] reader is null.");
            }
        } catch(Exception e){
            Log.w("ACCFlagManager","[ACCFlagManager][checkACCValueEnableAddressInfoInChinaRegion] has exception. e = "+e);
        }
        Log.d("ACCFlagManager","[ACCFlagManager][checkACCValueEnableAddressInfoInChinaRegion] enableAddressInfoInChinaRegion = "+enableAddressInfoInChinaRegion);

        return enableAddressInfoInChinaRegion;
    }

    /**
     * Same pattern as the calls above, reading "enable_v_cloud_service". The result is logged on
     * each call and nothing is cached.
     */
    public static boolean checkACCValueEnableVZWCloudService() {
        boolean enableVZWCloudService = false;
        
        try{
            HtcWrapCustomizationReader reader = mManager.getCustomizationReader("HTCAlbum", 1, false);
            if(reader != null){
                enableVZWCloudService = reader.readBoolean("enable_v_cloud_service", false);
            } else {
                Log.w("ACCFlagManager", "[ACCFlagManager][checkACCValueEnableVZWCloudService] reader is null.");
            }
        } catch(Exception e){
            Log.w("ACCFlagManager","[ACCFlagManager][checkACCValueEnableVZWCloudService] has exception. e = "+e);
        }
        Log.d("ACCFlagManager","[ACCFlagManager][checkACCValueEnableVZWCloudService] enableVZWCloudService = "+enableVZWCloudService);

        
        return enableVZWCloudService;
    }
    
    /**
     * Reads "Enabled_ADW" from the "Device_Wipe" section. Unlike the HTCAlbum readers above, the
     * final value is not logged.
     */
    public static boolean enableADW() {
        boolean enableADW = false;
        
        try{
            HtcWrapCustomizationReader reader = mManager.getCustomizationReader("Device_Wipe", 1, false);
            if(null != reader){
                enableADW = reader.readBoolean("Enabled_ADW", false);
            } else {
                Log.w("ACCFlagManager", "[ACCFlagManager][enableADW] reader is null.");
            }
        } catch(Exception e){
            Log.w("ACCFlagManager","[ACCFlagManager][enableADW] has exception. e = "+e);
        }
        
        return enableADW;
    }


    /**
     * Reads the flag only while the cache is -1. If the read throws, the local value stays false,
     * so 0 is cached and the read is not retried.
     */
    public static boolean enableChinaSenseFeature() {
        boolean enableChinaSense = false;
        if (-1 == mEnableChinaSense) {
            try {
                enableChinaSense = mReaderSystem.readBoolean("support_china_sense_feature", false);
            } catch (Exception e) {
                Log.w("ACCFlagManager", "[ACCFlagManager][enableChinaSenseFeature] has exception. e = "+e);
            }
            if (enableChinaSense) {
                mEnableChinaSense = 1;
            } else {
                mEnableChinaSense = 0;
            }
        }
        // The returned value always comes from the cache, including on the first call right after
        // it is filled.
        enableChinaSense = (1 == mEnableChinaSense) ? true : false;
        return enableChinaSense;
    }
}
