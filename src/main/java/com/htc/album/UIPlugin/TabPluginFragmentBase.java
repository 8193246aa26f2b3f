/*
 * Base for album tab fragments that may host plugin tabs. Once the plugin tabs exist, a message
 * with what 1000 sent to mUIHandler triggers onTabsCreated. That method picks the default tab and
 * hands the tab list to the panel host a single time. While the current tab is a plugin tab, the
 * action bar titles come from launch intent extras keyed by that tab's tag; otherwise the parent
 * class supplies them.
 */
package com.htc.album.UIPlugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.htc.album.AlbumMain.TabFragmentBase;
import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;

public abstract class TabPluginFragmentBase extends TabFragmentBase {

	private Thread mPluginWorker = null;

	/**
	 * Messages that arrive after the fragment loses its activity or the activity is finishing are
	 * dropped, so onTabsCreated never runs without a live activity.
	 */
	protected final Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final Activity activity = getActivity();
			if(activity == null || activity.isFinishing()) {
				Log.w("TabPluginFragmentBase","[TabPluginFragmentBase] activity = "+(activity == null ? null : activity.isFinishing()));
				return;
			}

			switch (msg.what) {
				// all plugin tabs created
				case 1000:
					onTabsCreated();
					break;
				default:
					Log.d2("TabPluginFragmentBase", "[TabPluginFragmentBase] UNKNOWN message. msg.what = ",msg.what);
					break;
			}
		}
	};

	public TabPluginFragmentBase(String categoryName) {
		super(categoryName);
	}

	public void onTabsCreated() {
		// mInit is set even when there are no tabs, so any later call does nothing.
		if (mInit == false) {

			String defaultTabTag = targetTab(mTargetScene);
			defaultTabTag = verifyTargetTab(defaultTabTag);

			// The default tab is set before the tabs are added to the host.
			setDefaultTab(defaultTabTag);
			if (mTabs != null && mTabs.size() > 0) {
				// The list is copied into an array because addTabs takes an array.
				PagerTabSpecWrapper[] alltabs = new PagerTabSpecWrapper[mTabs.size()];
				mTabs.toArray(alltabs);
				mPanelHost.addTabs(getActivity(), alltabs);
				if(Constants.DEBUG) {
					Log.d2("TabPluginFragmentBase", "[TabPluginFragmentBase][onTabsCreated][goto] setDefaultTab = ",defaultTabTag,", alltabs.length = ",alltabs.length);
				}
			} else {
				Log.w("TabPluginFragmentBase", "[TabPluginFragmentBase][onTabsCreated][goto] mTabs = "+((mTabs != null ? mTabs.size() : null)));
			}

			mInit = true;
		}
	}

	protected String getActionBarDefaultPrimaryText(Activity activity) {
		return null;
	}

	@Override
	public boolean onEnableActionBarUpdate() {
		boolean bResult = false;
		// A plugin tab always enables action bar updates; other tabs defer to the parent.
		bResult = (getCurrentPluginTabtag() != null) ? true : super.onEnableActionBarUpdate();
		return bResult;
	}

	@Override
	public String onUpdateActionBarTitle() {
		String strPrimaryTitle = null;
		final Activity activity = getActivity();
		if(activity != null) {
			final String currentPluginTabTag = getCurrentPluginTabtag();
			if(currentPluginTabTag != null) {
				final Intent intent = activity.getIntent();
				if(intent != null) {
					// The extra key is the prefix plus the tag, e.g. tag "Location_city" reads
					// "action_bar_primary_textLocation_city".
					strPrimaryTitle = intent.getStringExtra("action_bar_primary_text"+currentPluginTabTag);
				}
			} else {
				strPrimaryTitle = super.onUpdateActionBarTitle();
			}

			if(strPrimaryTitle == null) {
				// Runs for both plugin and built-in tabs; this class returns null here, so only a
				// subclass override supplies a fallback.
				strPrimaryTitle = getActionBarDefaultPrimaryText(activity);
			}
		}
		return strPrimaryTitle;
	}

	@Override
	public String onUpdateActionBarSecondaryTitle() {
		String strSecondaryTitle = null;
		final Activity activity = getActivity();
		if(activity != null) {
			final String currentPluginTabTag = getCurrentPluginTabtag();
			if(currentPluginTabTag != null) {
				final Intent intent = activity.getIntent();
				if(intent != null) {
					strSecondaryTitle = intent.getStringExtra("action_bar_secondary_text"+currentPluginTabTag);
				}
			} else {
					// There is no fallback for the secondary title, so it may stay null.
					strSecondaryTitle = super.onUpdateActionBarSecondaryTitle();
			}
		}
		return strSecondaryTitle;
	}

	// Returns the current tab tag only when the first tab with that tag is a plugin tab.
	protected final String getCurrentPluginTabtag() {

		String currentPluginTabtag = null;
		// Returns null until both the host and the tab list exist.
		if (mPanelHost != null && mTabs != null) {
			String currentTabTag = mPanelHost.getCurrentTabTag();
			if (currentTabTag != null) {
				for (PagerTabSpecWrapper tab : mTabs) {
					if (currentTabTag.equals(tab.getTabTag())) {
						if (tab.isTabPlugin()) {
							currentPluginTabtag = currentTabTag;
						}
						break;
					}
				}
			}
		}
		return currentPluginTabtag;
	}
}
