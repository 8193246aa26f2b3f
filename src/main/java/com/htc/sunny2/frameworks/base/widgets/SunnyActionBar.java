/*
 * Wraps an Activity's platform ActionBar and the ActionBarExt around it. It puts a drop-down title
 * pane in the center of the custom container and adds a search field, a drop-down list popup and a
 * drawer button when asked. Title, subtitle and cloud icon go through the pane. Progress, back-up,
 * search and drawer calls go through the container fetched once in the constructor, so they do
 * nothing when that container is null. The search field gets internal listeners that first update
 * the clear icon or search progress and then forward to external listeners stored by
 * setSearchActionListener and setSearchTouchListener. Static helpers find the bar of an Activity
 * implementing IActionBarControl and choose a background mode from orientation and transparency.
 */
package com.htc.sunny2.frameworks.base.widgets;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.helper.IDynamicThemeSupport;
import com.htc.album.helper.IMEHelper;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarDropDown;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.ActionBarSearch;
import com.htc.lib1.cc.widget.ListPopupWindow;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.interfaces.IActionBarControl;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;

public class SunnyActionBar implements ISunnyActionBar {
	
	
	private Activity mActivity = null;
	private ActionBar mActionBar = null;
	private ActionBarExt mActionBarExt = null;
	private ActionBarDropDown mActionBarPane = null;
	private ActionBarContainer mActionBarContainer = null;
	/**
	 * Last visibility passed to the container's progress view; -1 matches no View visibility
	 * constant, so the first setProgressVisibility call that finds a container always reaches it.
	 */
	private int mProgressLoadingState = -1; // unknown state
	private ActionBarSearch mActionBarSearch = null;
	private int mUpdatingState = -1; // unknown state
	private int mRotationMaxGap = 0;
	public int UPDATING_MODE_NORMAL = 0;
	public int UPDATING_MODE_PULLDOWN = 1;
	public int UPDATING_MODE_UPDATING = 2;
	public int UPDATING_MODE_UPDATING_WITH_TITLE = 3;
	/**
	 * Created by setDropdownListEnabled(true) and kept afterwards; getDropdownListWindow returns
	 * null until then, so callers can only fill the popup after enabling.
	 */
	private ListPopupWindow mDropListPopupWindow = null;
	/**
	 * When true, setSecondaryText keeps the secondary view visible even for empty text, so the
	 * cloud drawable stays on screen; setCloudIcon also writes it.
	 */
	public boolean mShowCloudIcon = false;
  /**
   * Starts true, so while mShowCloudIcon is still false a first setCloudIcon(false, true) call
   * changes neither flag and returns without touching the pane.
   */
  private boolean mIsCloudFiltered = true;
	
	/**
	 * External listeners that the internal listeners below forward to when non-null, so they can
	 * be swapped or cleared without re-registering anything on the text field.
	 */
	private TextWatcher mExtTextWatcher = null;
	private OnEditorActionListener mExtEditAction = null;
	private OnClickListener mExtClearAction = null;
	private OnTouchListener mExtTouchListener = null;
	
	/**
	 * Registered on the search field by setSearchEnabled(true) and removed again when search is
	 * disabled.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable edit) {
            if (mExtTextWatcher != null) {
            	mExtTextWatcher.afterTextChanged(edit);
            }            
        }
        
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (mExtTextWatcher != null) {
            	mExtTextWatcher.beforeTextChanged(s, start, count, after);
            }            
        }
        
        public void onTextChanged(CharSequence seq, int start, int before, int count) {
        	// Clear icon follows text length before forwarding: typing "a" makes it VISIBLE,
        	// deleting back to an empty field makes it GONE.
        	if (null!=mActionBarSearch)	{
        		if(null!=seq && seq.length() > 0) {
        			mActionBarSearch.setClearIconVisibility(View.VISIBLE);
        		}
        		else {
        			mActionBarSearch.setClearIconVisibility(View.GONE);
        		}
        	}
            
        	if (mExtTextWatcher != null) {
            	mExtTextWatcher.onTextChanged(seq, start, before, count);
            }
        }
	};
	
	/**
	 * Handles IME editor actions on the search field, such as the search key.
	 */
	private OnEditorActionListener mEditAction = new OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean bResult = false;
            CharSequence editText = v.getText();
                      
            // Any editor action with non-empty text shows the search progress and with empty text
            // hides it, whatever the action id.
            if (null != editText && editText.length() > 0) {
                setSearchProgressVisibility(View.VISIBLE);
            }
            else {
                setSearchProgressVisibility(View.GONE);
            }
            
            // The text view gets false unless an external listener is set, in which case its
            // result is returned as is.
            if(mExtEditAction != null) {
                bResult = mExtEditAction.onEditorAction(v, actionId, event);
            }
            
            return bResult;
        }
	};
	
    private OnClickListener mClearAction = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // set searching view to gone
            setSearchProgressVisibility(View.GONE);
            setSearchText("");
            
            if(mExtClearAction != null) {
                mExtClearAction.onClick(v);
            }
        }   
    };
    
    private OnTouchListener mTouchListener = new OnTouchListener(){
    	
    	@Override
		public boolean onTouch(View v, MotionEvent event) {
    		
    		if(mExtTouchListener != null) {
    			mExtTouchListener.onTouch(v, event);
    		}    		
		    
			// Always false, so the touch is never consumed and the text field still handles it;
			// the external listener's return value is ignored.
			return false;
		}
    };
    
    /* created only once while the drawer is enabled */
    private ActionBarItemView mDrawerButtonView = null;
    
    /* whether the action bar drawer button is enabled */
	private boolean	mEnableDrawer = false;
    
    /**
     * The pane is created in every case but only placed in the bar when the extension supplies a
     * custom container.
     */
    public SunnyActionBar (Activity activity, ActionBar actionBar) {
        mActivity = activity;
        mActionBar = actionBar;
        mActionBarExt = new ActionBarExt(activity.getWindow(), actionBar);
        mActionBarPane = new ActionBarDropDown(activity);
        mActionBarContainer = mActionBarExt.getCustomContainer();
     
        /* the custom container may be null */
        if (null != mActionBarContainer) {
            mActionBarContainer.addCenterView(mActionBarPane);
        }
        else {
            Log.w("SunnyActionBar", "[HTCAlbum][SunnyActionBar] custom container is NULL...");
        }
    }
    
    /**
	 * static helper on how to access actionbar
	 */
    public static ISunnyActionBar actionBar(Activity activity) {
    	// Null for a null activity or one not implementing IActionBarControl; otherwise whatever
    	// that activity's actionBar() returns, which may itself be null.
    	ISunnyActionBar actionBar = null;
		if (null!=activity && activity instanceof IActionBarControl) {
				actionBar = ((IActionBarControl) activity).actionBar();				
		}
		return actionBar;
	}
    
    @Override
    public void setVisibility(int nVisibility) {
    	if (null!=mActionBar) {
    		// Any value other than VISIBLE hides the bar, so INVISIBLE and GONE act the same.
    		if (View.VISIBLE==nVisibility) {
    			mActionBar.show();
    		}
    		else {
    			mActionBar.hide();
    		}
    	}    	
    }
    
    @Override
    public int getVisibility() {
        // GONE when there is no ActionBar or it is hidden; INVISIBLE is never returned.
        int nVisibility = View.GONE;
        
        if (null!=mActionBar)
        {
            if (mActionBar.isShowing()) {
                nVisibility = View.VISIBLE;
            }
        }
        
        return nVisibility;
    }
    
    public void setMode(Activity activity, MODE nMode) {
    	// With a null activity or extension nothing changes. Color mode takes the theme's land
    	// drawable and texture mode its port drawable, both from an IDynamicThemeSupport activity;
    	// the two transparent modes use fixed drawables.
    	if ((null!=mActionBarExt) && (null!=activity)) {
    		// background or texture image ?						
    		if (MODE.MODE_COLOR==nMode) {
    			if (activity instanceof IDynamicThemeSupport) {
    				mActionBarExt.setBackgroundDrawable(((IDynamicThemeSupport)activity).getBackgroundForActionBarLand());
    			}
    			else {
    				Log.w("SunnyActionBar", "[HTCAlbum][SunnyActionBar][setMode]No IDynamicThemeSupport, MODE_COLOR");
    			}
    		}
    		else if (MODE.MODE_TEXTURE==nMode) {
    			if (activity instanceof IDynamicThemeSupport) {
    				mActionBarExt.setBackgroundDrawable(((IDynamicThemeSupport)activity).getBackgroundForActionBarPort());
    			}
    			else {
    				Log.w("SunnyActionBar", "[HTCAlbum][SunnyActionBar][setMode]No IDynamicThemeSupport, MODE_TEXTURE");
    			}
    		}
    		else if (MODE.MODE_HALF_TRANSPARENT==nMode) {
    			/* half transparent background for landscape mode */
    			mActionBarExt.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.common_app_bkg_top_full_land));
    		}
    		/* transparent background for portrait mode */
    		else if (MODE.MODE_GRADIENT_TRANSPARENT==nMode){
    			mActionBarExt.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.common_app_bkg_top_full));
    		}
    	}    			
    }

    @Override
    public void setPrimaryText(int nResId) {
        if (null != mActionBarPane) {
            // Unlike the String overload this leaves visibility alone, so a pane hidden earlier by
            // an empty string stays hidden.
            mActionBarPane.setPrimaryText(nResId);
        }   
    }
    
    @Override
    public void setPrimaryText(String szText) {
        if (null != mActionBarPane) {
            // hide the primary text view when there is no text
            if(null == szText || szText.length() == 0) { 
                mActionBarPane.setPrimaryVisibility(View.GONE);
            }
            else {
                mActionBarPane.setPrimaryVisibility(View.VISIBLE);
                mActionBarPane.setPrimaryText(szText);
            }            
        }
    }
    
    @Override
    public void setSecondaryText(String szText) {
        if (null != mActionBarPane) {
                // Empty text hides the line only when no cloud icon is shown; with the icon the
                // view stays visible and the empty text is set, leaving just the drawable.
                if (!mShowCloudIcon && (null == szText || szText.length() == 0) ) {
                    // Ensure the secondary text view is GONE when we don't have text to let Title show correct content
                    mActionBarPane.setSecondaryVisibility(View.GONE);
                }
                else {
                    mActionBarPane.setSecondaryVisibility(View.VISIBLE);
                    mActionBarPane.setSecondaryText(szText);
                }
        }
    }

    @Override
    public void setProgressVisibility(int visibility) {
        
        // Repeated calls with the same value skip the container; the stored state only changes
        // when a container exists.
        if(null != mActionBarContainer && visibility != mProgressLoadingState) {
            mProgressLoadingState = visibility;
            mActionBarContainer.setProgressVisibility(visibility);
        }      
    }

    @Override
    public void setBackUpEnabled(boolean bEnable) {
        if (null != mActionBarContainer) {
            mActionBarContainer.setBackUpEnabled(bEnable);
        }
    }
    
    @Override
    public void setBackUpOnClickListener(OnClickListener clickListener) {
    	if (null != mActionBarContainer) {
            mActionBarContainer.setBackUpOnClickListener(clickListener);
        }
    }

    @Override
    public void setDropdownListEnabled(boolean bEnable) {
        if (null != mActionBarPane) {
            // The arrow follows the flag on both paths; clickability is set again by
            // setDropdownListListener.
            mActionBarPane.setArrowEnabled(bEnable);
            // The popup is created once and kept after disabling. Disabling only detaches the
            // click listener and makes the pane unclickable; enabling attaches it again.
            if (bEnable) {
                mActionBarPane.setClickable(true);
        
                if(mDropListPopupWindow == null) {
                    mDropListPopupWindow = new ListPopupWindow(mActivity, 0);
                }
                // Each enable installs a new listener that anchors the shared popup to the clicked
                // view before showing it.
                setDropdownListListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        if(null != mDropListPopupWindow) {
                            mDropListPopupWindow.setAnchorView(v);
                            mDropListPopupWindow.show();
                        }                    
                    }
                });
            }
            else {
                mActionBarPane.setClickable(false);
                setDropdownListListener(null);
            }
        }
        
        
    }
    
    @Override
    public void dismissDropdownList() {
        // No effect if the list was never enabled, since the popup is only built there.
        if (null != mDropListPopupWindow) {
            mDropListPopupWindow.dismiss();
        }
    }

    /**
     * Clickability follows the listener: a null listener leaves the pane unclickable, any other
     * makes it clickable.
     */
    private void setDropdownListListener(OnClickListener clickListener) {
        if (null != mActionBarPane) {
            mActionBarPane.setOnClickListener(clickListener);
            if(null == clickListener) {
                mActionBarPane.setClickable(false);                
            }
            else {
                mActionBarPane.setClickable(true);
            }
        }        
    }

    @Override
    public ListPopupWindow getDropdownListWindow() {
        return mDropListPopupWindow;
    }

    @Override
    public void setSearchEnabled(boolean bEnable) {
        // Without a custom container the search view can't be placed, so the call does nothing.
        if (null != mActionBarContainer) {
        
            if (bEnable)
            {
                // The search view is built and added to the center once, on first enable, and
                // reused; its highlight color is only set at that point.
                if(null==mActionBarSearch)
                {
                    mActionBarSearch = new ActionBarSearch(mActivity);
                    mActionBarContainer.addCenterView(mActionBarSearch);
                    
                    /* setup dynamic highlight text color */
                    if (mActivity instanceof IDynamicThemeSupport) {
    				    mActionBarSearch.getAutoCompleteTextView().setHighlightColor(((IDynamicThemeSupport)mActivity).getColorForTextSelection());
    			    }
    			    else {
    				    Log.w("SunnyActionBar", "[HTCAlbum][SunnyActionBar][setSearchEnabled]No IDynamicThemeSupport");
    			    }
                }
                
                
                AutoCompleteTextView autoComplete = mActionBarSearch.getAutoCompleteTextView();
                
                // Pane and search view share the container's center, so the title pane is hidden
                // while search is shown.
                mActionBarPane.setVisibility(View.GONE); 
                mActionBarSearch.setVisibility(View.VISIBLE);
                                    
                mActionBarSearch.setClearIconOnClickListener(mClearAction);
                
                // force the IME to show when the search view is opened
                setSearchFocus(true);
                
                autoComplete.setOnEditorActionListener(mEditAction);
                autoComplete.addTextChangedListener(mTextWatcher);                
                autoComplete.setOnTouchListener(mTouchListener);
                // Replaces any IME options on the field with NO_EXTRACT_UI, which keeps the IME
                // from taking over the screen with a full-screen extract editor.
                autoComplete.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            } else {                
                // The search view is only hidden, not removed, so the next enable reuses it with
                // its text.
                mActionBarPane.setVisibility(View.VISIBLE); 
            
                if (null != mActionBarSearch)
                {
                    mActionBarSearch.setVisibility(View.GONE);
                    mActionBarSearch.setClearIconOnClickListener(null);
                    
                    AutoCompleteTextView autoComplete = mActionBarSearch.getAutoCompleteTextView();
                
                    // Detaches the editor action and text listeners so the hidden field no longer
                    // drives the clear icon, progress or external listeners.
                    autoComplete.setOnEditorActionListener(null);
                    autoComplete.removeTextChangedListener(mTextWatcher);
                    autoComplete.setOnFocusChangeListener(null);
                }                
            }
            
        }
    }
    
    public void setSearchFocus(boolean bFocus) {
        if (null != mActionBarSearch){
            AutoCompleteTextView autoComplete = mActionBarSearch.getAutoCompleteTextView();
            if (null != autoComplete) {                
				// Showing takes focus before the IME toggle and hiding toggles the IME before
				// clearing focus, so each toggle runs while the field holds focus.
				if (bFocus){
					autoComplete.requestFocus();
					IMEHelper.toggleIME(true, mActivity, autoComplete);
				}
				else {
					IMEHelper.toggleIME(false, mActivity, autoComplete);
					autoComplete.clearFocus();
				}
			}
		}
    }

    @Override
    public void setSearchProgressVisibility(int visibility) {
        if (null != mActionBarSearch){
            mActionBarSearch.setProgressVisibility(visibility);
        }   
    }

    public void setSearchText(String text) {
        if (null != mActionBarSearch) {
            AutoCompleteTextView autoComplete = mActionBarSearch.getAutoCompleteTextView();
            // A null text is ignored; an empty string clears the field.
            if(null != autoComplete && null != text) {
            	autoComplete.setText(text);             
            }            
        }
    }
    
    @Override
    public void setSearchActionListener(TextWatcher textWatcher, OnEditorActionListener actionListener, OnClickListener clearListener) {
        // Listeners are stored only once the search view exists, that is after
        // setSearchEnabled(true); earlier calls are dropped, and nulls clear them.
        if (null != mActionBarSearch) {
            AutoCompleteTextView autoComplete = mActionBarSearch.getAutoCompleteTextView();
            if(null != autoComplete) {                    
                mExtTextWatcher = textWatcher;
                mExtEditAction = actionListener;
                mExtClearAction = clearListener;
            }
        }
    }
    
    @Override
    public void setSearchTouchListener(OnTouchListener touchListener) {
    	// Stored unconditionally, unlike the search action listeners, so it may be set before
    	// search is enabled.
    	mExtTouchListener = touchListener;
    }
    
    @Override
    public ActionBarSearch getActionBarSearch(){ 
    	return mActionBarSearch;
    }
    

    @Override
    public void setTopMargin(Activity activity, int nMargin) {
    	/* search the action bar container among the decor view children and set its top margin */
    	ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
    	// Walks the decor view's direct children in order and stops at the first
    	// ActionBarContainer.
    	ViewGroup viewGroup = null;
    	int nCount = decorView.getChildCount();
    	for (int nIndex = 0; nCount > nIndex; nIndex++) {
    		viewGroup = (ViewGroup) decorView.getChildAt(nIndex);
    		if (!(null==viewGroup) && viewGroup instanceof ActionBarContainer) {
    			if (Constants.DEBUG) {
    				Log.d("SunnyActionBar", "[HTCAlbum][SunnyActionBar][setTopMargin]: found ActionBarContainer: "+nIndex);
    			} 
    			break;    			
    		}
    	}
    	
    	if (null==viewGroup) {
    		Log.w("SunnyActionBar", "[HTCAlbum][SunnyActionBar][setTopMargin]: can not find ActionBarContainer...");
    	}
    	else {  	  			
    			// Only the top margin changes; the other three are copied from the current params,
    			// and setLayoutParams is called again so the new margin is applied in the next
    			// layout.
    			ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)viewGroup.getLayoutParams();
    			param.setMargins(param.leftMargin, nMargin, param.rightMargin, param.bottomMargin);
    			viewGroup.setLayoutParams(param);
    	}
    }

    /* adds or removes the drawer button at the start of the action bar */
	public void setDrawerEnabled(boolean bEnable, OnClickListener clickListener) {
		if (null!=mActionBarContainer) {
			if (bEnable) {
				// The button is built and added at the start of the container only once; enabling
				// again keeps the first click listener and ignores the new one.
				if (null==mDrawerButtonView) {
					mDrawerButtonView = new ActionBarItemView(mActivity);
		            mDrawerButtonView.setIcon(R.drawable.icon_btn_list_view_dark);
		            mDrawerButtonView.setContentDescription(mActivity.getString(R.string.gallery_accessibility_description_drawer_button)); 		            
		    		mDrawerButtonView.setSupportMode(Integer.MIN_VALUE);
		    		mDrawerButtonView.setOnClickListener(clickListener);
		    		mActionBarContainer.addStartView(mDrawerButtonView);
				}	    						
			}
			else {
				// Disabling removes and drops the button, so the next enable builds a new one with
				// the listener passed then.
				if (null!=mDrawerButtonView) {
			    	mActionBarContainer.removeView(mDrawerButtonView);
		    		mDrawerButtonView.setOnClickListener(null);
		    		mDrawerButtonView = null;
				}
			}
			
			// Recorded only when a container exists, so isDrawerEnabled stays false otherwise.
			mEnableDrawer = bEnable;		
		}		
	}
	
	@Override
	public boolean isDrawerEnabled() {
		return mEnableDrawer;		
	}

	@Override
	public void setDrawerVisibility(boolean show) {
		// No effect before the drawer is enabled; visibility is only written when it actually
		// changes.
		if (null!=mDrawerButtonView) {
			if (show) {
				if (View.VISIBLE!= mDrawerButtonView.getVisibility()) {
					mDrawerButtonView.setVisibility(View.VISIBLE);
				}				
			}
			else {
				if (View.GONE!= mDrawerButtonView.getVisibility()) {
					mDrawerButtonView.setVisibility(View.GONE);
				}
			}
		}
	}

  @Override
  public void setCloudIcon(boolean showIcon, boolean isFiltered) {
    // Runs only when a flag changes; calling setCloudIcon(true, false) twice updates the pane
    // once.
    if(mShowCloudIcon != showIcon || mIsCloudFiltered != isFiltered) {
      mShowCloudIcon = showIcon;
      mIsCloudFiltered = isFiltered;
      
      if(null != mActionBarPane) {
        TextView secondaryTextView = mActionBarPane.getSecondaryView();
        if(null != secondaryTextView) {
          // A resource id of 0 removes the start drawable, so hiding the icon clears it.
          int resId = 0;
          int visibility = View.VISIBLE;
          
          if(mShowCloudIcon) {
            // Filtered shows the unlink drawable, unfiltered the link drawable; without the icon
            // the line is hidden when its text is empty.
            if(mIsCloudFiltered) {
              resId = R.drawable.icon_indicator_cloud_unlink_dark;
            }
            else {
              resId = R.drawable.icon_indicator_cloud_link_dark;
            }
          }
          else {
            CharSequence text = mActionBarPane.getSecondaryText();
            if(null == text || text.length() <= 0) {
              visibility = View.GONE;
            }
          }
          
          // Relative start position keeps the icon before the text in both left-to-right and
          // right-to-left layouts.
          secondaryTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(resId, 0, 0, 0);
        
          if(mActionBarPane.getSecondaryVisibility() != visibility) {
            mActionBarPane.setSecondaryVisibility(visibility);
          }
        }
      }
    }
  }
	
	/** helper method to switch ab mode using the activity's current configuration */
	public final static void switchActionBarMode(Activity activity, boolean isTransparent) {
	    if (null!=activity) {
	    	// Uses the configuration from the activity's current resources.
	    	switchActionBarMode(activity, activity.getResources().getConfiguration(), isTransparent);
        }
	}
	
	/** helper method to switch ab mode */
	public final static void switchActionBarMode(Activity activity, Configuration currentConfig, boolean isTransparent) {
	    if (null!=activity && null!=currentConfig) {
	    	
	    	// The result is cast to SunnyActionBar, so the activity's actionBar() must return this
	    	// class.
	    	SunnyActionBar actionBar = (SunnyActionBar)SunnyActionBar.actionBar(activity);
	    	if (null==actionBar) {
	    		Log.w("SunnyActionBar", "[HTCAlbum][SunnyActionBar][switchActionBarMode] ActionBar - NG");
	    		return;
	    	}
	    	
	    	// Transparent: portrait gives gradient, any other orientation half transparent.
	    	// Opaque: portrait gives texture, any other orientation (including undefined) color.
	    	if (isTransparent) {
            	if (currentConfig.orientation==Configuration.ORIENTATION_PORTRAIT) {
            		actionBar.setMode(activity, 
                            ISunnyActionBar.MODE.MODE_GRADIENT_TRANSPARENT);
            	}
            	else {		            	
            		actionBar.setMode(activity, 
                            ISunnyActionBar.MODE.MODE_HALF_TRANSPARENT);
            	}
            }
            else {
            	if (currentConfig.orientation==Configuration.ORIENTATION_PORTRAIT) {
            		actionBar.setMode(activity, 
                            ISunnyActionBar.MODE.MODE_TEXTURE);
            	}
            	else {		            	
            		actionBar.setMode(activity, 
                            ISunnyActionBar.MODE.MODE_COLOR);
            	}
            }					    
	    }
	    
	    return;	     
	}
	
	
}
