/*
 * Builds a set of pager tabs from specs supplied by a subclass, picks a starting tab, and then
 * relays most host callbacks to whichever tab fragment is current. These callbacks include
 * activity results, context menus, back presses, action bar queries, local and external broadcasts
 * and permission changes. Lifecycle order matters: onCreate reads the target scene from the
 * arguments, onCreateView fetches the pager host and attaches the footer, and onStart adds the
 * tabs once and selects the starting tab. Most relay methods check mPanelHost for null and return
 * false or null when the current fragment does not implement the relevant interface. A tab switch
 * also updates the gallery view stack and resumes or pauses the tabs' foreground scenes.
 */
package com.htc.album.AlbumMain;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.UIPlugin.PagerTabSpecWrapper;
import com.htc.album.helper.GalleryViewStack;
import com.htc.album.helper.IDynamicThemeSupport;
import com.htc.album.helper.ILocalBroadcastHandler;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.album.modules.ui.widget.PagerTabBase;
import com.htc.album.modules.ui.widget.PagerTabHost;
import com.htc.albumplugin.interfaces.ITabFragmentControl;
import com.htc.lib1.cc.view.tabbar.TabBar;
import com.htc.lib1.cc.widget.ActionBarSearch;
import com.htc.lib1.cc.widget.HtcFooter;
import com.htc.lib1.cc.widget.ListPopupWindow;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.widget.FragmentSceneMainBase;
import com.htc.sunny2.frameworks.base.interfaces.IActionBarConfig;
import com.htc.sunny2.frameworks.base.interfaces.IActionBarControl;
import com.htc.sunny2.frameworks.base.interfaces.IExtBroadcastReceiver;
import com.htc.sunny2.frameworks.base.interfaces.IGalleryPermission;
import com.htc.sunny2.frameworks.base.interfaces.IMPaneControl;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.frameworks.base.interfaces.ITabControl;
import com.htc.sunny2.frameworks.base.interfaces.ITabFactory;
import com.htc.sunny2.frameworks.base.widgets.SunnyActionBar;

import java.util.ArrayList;

public abstract class TabFragmentBase extends PagerTabBase implements ITabFactory, IMPaneControl, ILocalBroadcastHandler,
                                                                      IExtBroadcastReceiver, ITabControl, IActionBarControl, IGalleryPermission
{
	static final String TAG = "TabFragmentBase";
	/**
	 * Pager host fetched in onCreateView; it stays null until then, which is why most relay
	 * methods check it first.
	 */
	protected PagerTabHost mPanelHost = null;
	/**
	 * Tag last reported by onCurrentTabChanged; onDestroyView uses it to leave the view stack for
	 * the tab still showing.
	 */
	protected String mCurrentTab = null;
	/**
	 * Becomes true only once tabs have actually been added, so an empty or null onCreateTabInfo
	 * result lets the next onStart try again.
	 */
	protected boolean mInit = false;
    /**
     * Specs from the successful startCreateTabs call; verifyTargetTab, removeRestTabs and
     * enableOnlyDisplayCurrentTabTitle look up tab tags here.
     */
    protected ArrayList<PagerTabSpecWrapper> mTabs = null;
    /**
     * Cached footer, so repeated onCreateTabFooterBar calls hand back the same view.
     */
    private HtcFooter mTabFooter = null;
    /**
     * Value of the "goto_scene" argument, later mapped by targetTab to choose the initial tab.
     */
    protected String mTargetScene = null;
    private boolean mIsPermissionGranted = true;

	/**
	 * The authority argument is not used by this constructor.
	 */
	public TabFragmentBase(String authority) {}

	/**
	 * Selects which tab-bar background the activity supplies in updateTabBarBackground.
	 */
	protected abstract boolean isHeaderTab();
	/**
	 * Sets the footer's initial visibility when the view is created.
	 */
	protected abstract boolean isShowFooterByDefault();

    /**
     * Rebuilds the tab specs through onCreateTabInfo and pushes the flag to each spec's fragment
     * that implements IGalleryPermission. Null specs, null fragments and fragments without that
     * interface are logged and skipped, and nothing happens when the list is null or empty.
     */
    public void setGalleryPermission(boolean bGranted) {
        mIsPermissionGranted = bGranted;
        final ArrayList<PagerTabSpecWrapper> tabsInfo = onCreateTabInfo();

        if (Constants.DEBUG) {
            Log.d2(TAG, "[GalleryPermission][setGalleryPermission] granted = ", bGranted, ", tabsInfo = ", null == tabsInfo ? null : tabsInfo.size());
        }

        if (tabsInfo != null && tabsInfo.size() > 0) {
            for (PagerTabSpecWrapper tab : tabsInfo) {
                if (tab == null) {
                    Log.d2(TAG, "[GalleryPermission][setGalleryPermission] tab = null");
                    continue;
                }

                Fragment fragment = tab.getTabFragmentInstance();
                if (fragment != null && fragment instanceof IGalleryPermission) {
                    ((IGalleryPermission) fragment).setGalleryPermission(bGranted);
                    if (Constants.DEBUG) {
                        Log.d2(TAG, "[GalleryPermission][setGalleryPermission] tab = ", tab.getTabTag(), ", granted = ", bGranted);
                    }
                }
                else {
                    Log.d2(TAG, "[GalleryPermission][setGalleryPermission] tab = ", tab.getTabTag(), ", isNull(fragment) = ", (fragment == null));
                }
            }
        }
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment take part in options menu creation.
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            // Read here so startCreateTabs, which runs later in onStart, can choose the target tab
            // from it.
            mTargetScene = args.getString("goto_scene");
        }}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);		
		// The orientation may have changed, and updateTabBarBackground only applies the themed
		// background in portrait.
		updateTabBarBackground();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);		
		updateTabBarBackground();
		// startCreateTabs in onStart adds tabs through this host, so it must be set before
		// onStart.
		mPanelHost = getPagerHost();
		
		// With the base implementation the second call returns the footer cached by the first, so
		// the same instance is attached.
		if(null != onCreateTabFooterBar()) {			
			final HtcFooter footer = onCreateTabFooterBar();
			mPanelHost.setFooter(footer);			
			mPanelHost.showFooter(isShowFooterByDefault());
		}
		
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, but mInit prevents tabs from being added twice after a restart.
		startCreateTabs();
	}

	protected void updateTabBarBackground() {
		Activity activity = getActivity();
		if (activity instanceof IDynamicThemeSupport) {
			TabBar tabHost = getTabBar();
			// In landscape, or without a tab bar, the existing background is left unchanged.
			if (tabHost != null && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				Drawable theme = ((IDynamicThemeSupport) activity).getBackgroundForTabBar(isHeaderTab());
				if (null != theme) {
					tabHost.setBackground(theme);
				}
			}
		}
		else {
			Log.w(TAG, "[HTCAlbum][TabFragmentBase][updateTabBarBackground]No IDynamicThemeSupport");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the current tab fragment receives the result; other tabs never see it.
		if (mPanelHost != null) {
			Fragment fragment = mPanelHost.getCurrentTabFragment();
			if (fragment != null) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu selection and creation go to the current tab fragment and fall back to the
		// base behaviour only when there is none.
		Fragment f = mPanelHost.getCurrentTabFragment();
		return (f != null) ? f.onContextItemSelected(item) : super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		Fragment f = mPanelHost.getCurrentTabFragment();
		if (f != null) {
			f.onCreateContextMenu(menu, v, menuInfo);
		}
		else {
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	@Override
	public void onCurrentTabChanged(String previousTab, String currentTab)
	{
		if (Constants.DEBUG) {
			Log.d2(TAG, "[HTCAlbum][TabFragmentBase][onCurrentTabChanged] currentTab: ", currentTab, ", previousTab: ", previousTab);
		}

		// Recorded first so onDestroyView can later leave the view stack for the tab that is
		// showing.
		mCurrentTab = currentTab;
		
		super.onCurrentTabChanged(previousTab, currentTab);

		
		// The new tab enters the view stack before the previous tab leaves it.
		GalleryViewStack.getInstance().enterViewStack(getActivity(), currentTab);
		GalleryViewStack.getInstance().leaveViewStack(getActivity(), previousTab);
		
		Fragment bundle = mPanelHost.findTabFragmentByTag(currentTab);
		Fragment preBundle = mPanelHost.findTabFragmentByTag(previousTab);
		// The new tab's foreground scene is resumed and the tab is told it is in the foreground
		// before the previous tab's scene is paused and sent to the background. Fragments that do
		// not implement ITabFragmentControl are only logged.
		if (bundle instanceof ITabFragmentControl) {
			if(bundle instanceof FragmentSceneMainBase){				
				ISunnyScene scene = ((FragmentSceneMainBase) bundle).getForegroundScene();
				if(null!=scene){
					scene.onResume();
				}
			}
			((ITabFragmentControl) bundle).onTabSendToForeground();
		}
		else {
			if (Constants.DEBUG) {
				Log.d2(TAG, "[onCurrentTabChanged] NULL or Not ITabFragmentControl CurFragment ", bundle);
			}
		}
		
		if (preBundle instanceof ITabFragmentControl) {
			if(preBundle instanceof FragmentSceneMainBase){				
				ISunnyScene scene = ((FragmentSceneMainBase) preBundle).getForegroundScene();
				if(null!=scene){
					scene.onPause();
				}
			}
			((ITabFragmentControl) preBundle).onTabSendToBackground();
		}
		else {
			if (Constants.DEBUG) {
				Log.d2(TAG, "[onCurrentTabChanged] NULL or Not ITabFragmentControl PreFragment ", preBundle);
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Leaves the view stack for the last current tab before the view is torn down.
		GalleryViewStack.getInstance().leaveViewStack(getActivity(), mCurrentTab);
		super.onDestroyView();
	}

	/**
	 * Returns target if a non-null spec has an equal tag; otherwise it falls back to
	 * getDefaultTargetTab and logs a warning. For example, with tabs "a" and "b", "b" returns "b",
	 * while "c" or null returns the default.
	 */
	public final String verifyTargetTab(String target) {
		String tab = null;
		do {
			if (target != null && mTabs != null && mTabs.size() > 0) {
				for (PagerTabSpecWrapper tabSpec : mTabs) {
					if (tabSpec != null && target.equals(tabSpec.getTabTag())) {
						tab = target;
						break;
					}
				}
			}
		} while (false);

		if (tab == null) {
			tab = getDefaultTargetTab();
			Log.w2(TAG, "[HTCAlbum][TabFragmentBase][verifyTargetTab] The target not found: ", target, " -> ", tab);
		}
		return tab;
	}

	/**
	 * Adds every spec to the pager host, then maps mTargetScene through targetTab, checks the
	 * result against mTabs and sets it as the default tab.
	 */
	protected void startCreateTabs() {
		if (!mInit) {
			mTabs = onCreateTabInfo();
			
			if (mTabs != null && mTabs.size() > 0) {
				for (PagerTabSpecWrapper tab : mTabs) {
					mPanelHost.addTab(getActivity(), tab);
				}
				
				String target = targetTab(mTargetScene);
    			target = verifyTargetTab(target);
    			setDefaultTab(target);	
				
				// Only reached when at least one spec was added, so a later start can retry after
				// an empty result.
				mInit = true;
			}
		}
	}

	
	@Override
	public boolean onBackPressedOverride() {
		// Returns false, meaning not handled, unless the current fragment implements IMPaneControl
		// and handles the back press itself.
		boolean bResult = false;
		do {
			if (mPanelHost != null) {
				Fragment f = mPanelHost.getCurrentTabFragment();
				if (f instanceof IMPaneControl) {
					bResult = ((IMPaneControl) f).onBackPressedOverride();
				}
			}
		} while (false);
		return bResult;
	}	
	
	
	@Override
	public void removeRestTabs() {
		// Stops every tab whose tag differs from the current tab's tag. If the current tag is
		// null, every tab with a non-null tag is stopped.
		if (mTabs != null && mPanelHost != null) {
			String currentTabTag = mPanelHost.getCurrentTabTag();
			for (PagerTabSpecWrapper tabSpec : mTabs) {
				if (tabSpec != null) {
					String tabTag = tabSpec.getTabTag();
					if (tabTag != null && !tabTag.equals(currentTabTag)) {
						mPanelHost.stopTabByTag(tabTag);
						if (Constants.DEBUG) {
							Log.d2(TAG, "[TabFragmentBase][removeRestTabs] Remove tab:", tabTag);
						}
					}
				}
			}
		}
	}

	/**
	 * Passing true removes the listener so normal touch handling resumes. Passing false installs a
	 * listener that returns true, which swallows each touch.
	 */
	public void enableTabTouch(boolean bEnable) {
		TabBar tabBar = getTabBar();
		if (null != tabBar) {
			if (true == bEnable) {
				tabBar.setOnTouchListener(null);
			}
			else {
				// Consume all touches to disable clicking on TabBar.
				tabBar.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
			}
		}
	}
	
	public void enableOnlyDisplayCurrentTabTitle(boolean bEnable) {
		if (mTabs != null && mPanelHost != null) {
			String currentTabTag = mPanelHost.getCurrentTabTag();
			// Nothing changes when no tab is current.
			if( null != currentTabTag ) {
				for (PagerTabSpecWrapper tabSpec : mTabs) {
					if (tabSpec != null) {
						String tabTag = tabSpec.getTabTag();
						if (tabTag != null && !tabTag.equals(currentTabTag)) {
							// Other tabs show their original title only when bEnable is false; the current tab is left untouched.
							enableDisplayTabTitle(tabTag,tabSpec.getTabTitle(getActivity()),!bEnable);
						}
					}
				}
			}
		}
	}
	

	/**
	 * When bEnable is true the tab gets displayedChar as its alternative name; when false it gets
	 * an empty string instead.
	 */
	public void enableDisplayTabTitle(String tabTag , String displayedChar , boolean bEnable) {
		if(mPanelHost != null) {
			if( bEnable ) {
				mPanelHost.setAlternativeTabName(tabTag, displayedChar);
			}
			else {
				mPanelHost.setAlternativeTabName(tabTag, "");
			}
		}
	}
	
	@Override
	public HtcFooter onCreateTabFooterBar() {
		// Inflated lazily with no parent, because the pager host attaches it through setFooter.
		if (mTabFooter == null) {
			LayoutInflater myInflater = LayoutInflater.from(getActivity());
			mTabFooter = (HtcFooter) myInflater.inflate(GalleryFooterBar.FOOTER_LAYOUT, null);
		}
		return mTabFooter;
	}
	
	@Override
	public void showTabFooterBar() {
		// Does nothing before onCreateView has set the host.
		if (mPanelHost != null) {
			mPanelHost.showFooter(true);
		}
	}
	
	@Override
	public void hideTabFooterBar() {		
		if (mPanelHost != null) {
			mPanelHost.showFooter(false);
		}
	}

	
	@Override
	public ISunnyActionBar actionBar() {
		// Resolved from the hosting activity on each call.
		return SunnyActionBar.actionBar(this.getActivity());
	}
	
	@Override
	public boolean onEnableActionBarUpdate() {
		// Each action bar query below asks the current tab fragment through IActionBarConfig. It
		// returns false or null when there is no host, no current fragment, or the fragment does
		// not implement that interface.
		boolean bResult = false;
		do {
			if (mPanelHost != null) {
				Fragment f = mPanelHost.getCurrentTabFragment();
				if (f != null && f instanceof IActionBarConfig) {
					bResult = ((IActionBarConfig) f).onEnableActionBarUpdate();
				}
			}
		} while (false);
		return bResult;
	}
	
	@Override
	public boolean onEnableActionBarAppButton() {
		boolean bResult = false;
		do {
			if (mPanelHost != null) {
				Fragment f = mPanelHost.getCurrentTabFragment();
				if (f != null && f instanceof IActionBarConfig) {
					bResult = ((IActionBarConfig) f).onEnableActionBarAppButton();
				}
			}
		} while (false);
		return bResult;
	}
	
	@Override
	public boolean onEnableActionBarSearch() {
		// Search is not supported here.
		return false;
	}

	@Override
	public String onUpdateActionBarTitle() {
		// A null title is returned when no current fragment can supply one.
		String bResult = null;
		do {
			if (mPanelHost != null) {
				Fragment f = mPanelHost.getCurrentTabFragment();
				if (f != null && f instanceof IActionBarConfig) {
					bResult = ((IActionBarConfig) f).onUpdateActionBarTitle();
				}
			}
		} while (false);
		return bResult;
	}
	
	@Override
	public String onUpdateActionBarSecondaryTitle() {
		String bResult = null;
		do {
			if (mPanelHost != null) {
				Fragment f = mPanelHost.getCurrentTabFragment();
				if (f != null && f instanceof IActionBarConfig) {
					bResult = ((IActionBarConfig) f).onUpdateActionBarSecondaryTitle();
				}
			}
		} while (false);
		return bResult;
	}

	@Override
	public boolean onEnableActionBarBackButton() {
		boolean bResult = false;
		do {
			if (mPanelHost != null) {
				Fragment f = mPanelHost.getCurrentTabFragment();
				if (f != null && f instanceof IActionBarConfig) {
					bResult = ((IActionBarConfig) f).onEnableActionBarBackButton();
				}
			}
		} while (false);
		return bResult;
	}

	@Override
	public void onInitDropdownList(ListPopupWindow dropdown) {
		// The dropdown is left untouched when no current fragment implements IActionBarConfig.
		do {
			if (mPanelHost != null) {
				Fragment f = mPanelHost.getCurrentTabFragment();
				if (f != null && f instanceof IActionBarConfig) {
					((IActionBarConfig) f).onInitDropdownList(dropdown);
				}
			}
		} while (false);	
	}
	
	@Override
	public void onInitSearch(ActionBarSearch search) {
		// Search is not supported here.
		return;	
	}
	
	@Override
	public boolean onActionBackPressedOverride() {
		// Answers false unless the current fragment handles the action bar back press.
		boolean bResult = false;
		do {
			if (mPanelHost != null) {
				Fragment f = mPanelHost.getCurrentTabFragment();
				if (f != null && f instanceof IActionBarConfig) {
					bResult = ((IActionBarConfig) f).onActionBackPressedOverride();
				}
			}
		} while (false);
		return bResult;
	}

	@Override
	public void onImageRotated(Bundle bundle) {
		// Each local broadcast is passed only to the current tab fragment, and only if it
		// implements ILocalBroadcastHandler; other tabs do not receive it.
		final PagerTabHost panel = mPanelHost;
		if (panel != null) {
			final Fragment curBndl = panel.getCurrentTabFragment();
			if (curBndl instanceof ILocalBroadcastHandler) {
				((ILocalBroadcastHandler) curBndl).onImageRotated(bundle);
			}
		}
	}

	@Override
	public void onCollectionItemsRemoved(Bundle bundle) {
		final PagerTabHost panel = mPanelHost;
		if (panel != null) {
			final Fragment curBndl = panel.getCurrentTabFragment();
			if (curBndl instanceof ILocalBroadcastHandler) {
				((ILocalBroadcastHandler) curBndl).onCollectionItemsRemoved(bundle);
			}
		}	
	}

	@Override
	public final void onNotifyReload(int fromSvc, Bundle bundle) {
		final PagerTabHost panel = mPanelHost;
		if (panel != null) {
			final Fragment curBndl = panel.getCurrentTabFragment();
			if (curBndl instanceof ILocalBroadcastHandler) {
				((ILocalBroadcastHandler) curBndl).onNotifyReload(fromSvc, bundle);
			}
		}
	}

	@Override
	public final void onExtBroadcastReceive(Intent intent) {
		// External broadcasts also reach only the current tab fragment, and only if it implements
		// IExtBroadcastReceiver.
		if (mPanelHost != null) {
			Fragment f = mPanelHost.getCurrentTabFragment();
			if (f != null && f instanceof IExtBroadcastReceiver) {
				((IExtBroadcastReceiver)f).onExtBroadcastReceive(intent);
			}
		}
	}

	/**
	 * Supplies the tab specs. startCreateTabs and setGalleryPermission both call it, and a null or
	 * empty list means no tabs are added.
	 */
	public abstract ArrayList<PagerTabSpecWrapper> onCreateTabInfo();

}
