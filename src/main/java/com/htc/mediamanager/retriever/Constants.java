/*
 * Reads two system customization values once, when the class loads, and caches them as constants:
 * whether the region equals SYSTEM_REGION_CHINA, and the support_china_sense_feature flag. The
 * getters only log and return those cached values, so later changes are not seen.
 */
package com.htc.mediamanager.retriever;

import com.htc.lib0.customization.HtcWrapCustomizationManager;
import com.htc.lib0.customization.HtcWrapCustomizationReader;
import com.htc.mediamanager.LOG;

public class Constants {

	private static int SYSTEM_REGION_CHINA = 3;

	private static final String TAG = Constants.class.getSimpleName();
	private static final boolean REGION_CHINA ;
	private static final boolean SUPPORT_CHINA_SENSE_FEATURE;
	
	
	static {
		HtcWrapCustomizationManager customizationMgr = new HtcWrapCustomizationManager();
		HtcWrapCustomizationReader systemReader = customizationMgr.getCustomizationReader("System", 1, false);
		// A missing region reads as 0, which makes REGION_CHINA false; the feature flag likewise
		// defaults to false.
		int region = systemReader.readInteger("region", 0);
		boolean isChina = false;
		if (region == SYSTEM_REGION_CHINA) {
			isChina = true;
		}
		REGION_CHINA = isChina;
		SUPPORT_CHINA_SENSE_FEATURE = systemReader.readBoolean("support_china_sense_feature", false);
	}
	public static boolean isChinaRegion() {
		LOG.D(TAG, "isChinaRegion = " + REGION_CHINA);
		return REGION_CHINA;
	}

	public static boolean isSupportChinaSenseFeature() {
		LOG.D(TAG, "isSupportChinaSenseFeature = " + SUPPORT_CHINA_SENSE_FEATURE);
		return SUPPORT_CHINA_SENSE_FEATURE;
	}
	
}
