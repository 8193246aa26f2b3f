package com.htc.album.modules.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.helper.ShareMenuManager;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcPopupWindowWrapper;
import com.htc.lib1.cc.widget.HtcShareViaMultipleAdapter;
import com.htc.lib1.cc.widget.ListPopupWindow;
import com.htc.lib1.cc.widget.PopupBubbleWindow;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.SocialNetwork.SharedAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** PRIVATE: Gallery Button, Wrap HTC Widget / Android Widget*/
@SuppressWarnings("deprecation")
public abstract class ControlButton<BUTTON extends View>
{
	/**
	 * Receives clicks on both the host button and the bubble menu items. The ControlButton passed
	 * in is the wrapper found in the clicked view's tag.
	 */
	public interface OnControlButtonClickListener
	{
		void onControlButtonClick(ControlButton< ? > btn);
	}

	/**
	 * Shared click handler for host views. It finds the ControlButton through the view tag that
	 * the constructor and switchButton set, so a view without that tag is ignored.
	 */
	public static class OnButtonViewClickListener implements android.view.View.OnClickListener
	{
		private OnControlButtonClickListener mListener;
		
		public void setControlButtonListener(OnControlButtonClickListener listener)
		{
			mListener = listener;
		}

		@Override
		public void onClick(View v)
		{
			Object object = v.getTag();
			if(object instanceof ControlButton< ? >)
			{
				ControlButton< ? > btn = (ControlButton< ? >) object;	
				
				//when the bubble menu of footer button is visible, dismiss it
				if(btn.hasBubble() && btn.isBubbleShowing()) {
					// A click while the bubble is open only closes it, and the client listener is
					// not notified for that click.
					btn.dismissBubbleWithoutAnimation();
				} else {
				
				    // The client hears the click before hasBubble is checked, so it can still add
				    // bubble items and have them shown by this same click.
				    OnControlButtonClickListener l = mListener;	
				    
				    //notify clients who have registered this listener 
				    if(l != null) l.onControlButtonClick(btn);
				    
				    //show bubble menu of footer button 
				    if(btn.hasBubble() && !btn.isBubbleShowing())
				    	btn.showBubble();
				}	
			}
		}
	}
	
	/**
	 * Notifies the client with the ControlButton from the item's view tag, then closes the bubble.
	 * With no listener set, the tap is ignored and the bubble is not even dismissed.
	 */
	protected static class OnBubbleItemClickListener implements AdapterView.OnItemClickListener
	{
		private OnControlButtonClickListener mListener;
		private HtcPopupWindowWrapper mBobbleHost;
		private ListPopupWindow mListPopupHost = null;

		public OnBubbleItemClickListener(HtcPopupWindowWrapper host)
		{
			mBobbleHost = host;
		}

		public void setControlBubbleListener(OnControlButtonClickListener listener)
		{
			mListener = listener;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			OnControlButtonClickListener listener = mListener;	
			if(listener != null)
			{
				Object object = view.getTag();
				if(object instanceof ControlButton< ? >)
				{
					ControlButton<?> btn = (ControlButton< ? >) object;	
					listener.onControlButtonClick(btn);
				}
				
				HtcPopupWindowWrapper bubble = mBobbleHost;
				if(bubble != null) bubble.dismiss();
				
				//PRIVATE: for share bubble
				ListPopupWindow listpop = mListPopupHost;
				if(listpop != null)  listpop.dismiss();
			}
		}
	}

	
	/**
	 * Maps a tap in the share list to a BubbleButton and forwards it to the bubble item listener
	 * as the index of that button.
	 */
	protected static class OnShareItemClickListener implements AdapterView.OnItemClickListener
	{		
		private OnBubbleItemClickListener mListener;
		/** Depend on BubbleButton ID **/
		private List<BubbleButton> mBubbleList;
		private SharedAdapter mAdapter;
		
		public OnShareItemClickListener(List<BubbleButton> bubbleList, SharedAdapter adapter)	
		{
			mBubbleList = bubbleList;
			mAdapter = adapter;
		}

		public void setBubbleItemClickListener(OnBubbleItemClickListener listener)
		{
			mListener = listener;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{		
			OnBubbleItemClickListener listener = mListener;
			List<BubbleButton> bubbleList = mBubbleList;
			SharedAdapter adapter = mAdapter;
			//get current item index from packaged items list menu 
			int index = ShareMenuManager.getShareItemIndex(position, adapter);
			// An index of -1 means the position has no matching bubble, and the tap is dropped.
			// Other indexes must be valid in bubbleList, which keeps the order bubbles were added.
			if(listener != null && bubbleList != null && index != -1)
			{
				BubbleButton btn = bubbleList.get((int)index);
				
				if(Constants.DEBUG){
					Log.d("ControlButton", "[OnShareItemClickListener][onItemClick]"+
								" bID "	+ btn.getId()
							);
				}				
				
				// The bubble item listener reads the button from the view tag, so the row's tag is
				// replaced with the bubble button before forwarding.
				view.setTag(btn);
				listener.onItemClick(parent, view, index, id);		
			} 			 
		}
	}
	
	/**
	 * Adapter over the non-share bubble list. It holds the context weakly so the adapter does not
	 * keep the context alive.
	 */
	public static class BubbleAdapter extends BaseAdapter
	{
		private WeakReference<Context> mContextRef;
		private ArrayList<BubbleButton> mList;
		
		BubbleAdapter(Context context, ArrayList<BubbleButton> list)
		{
			mContextRef = new WeakReference<Context>(context);
			mList = list;
		}
		
		@Override
		public int getCount()
		{
			ArrayList<BubbleButton> list = mList;
			return list != null ? list.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			ArrayList<BubbleButton> list = mList;
			return list != null ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View retval = convertView;
			ArrayList<BubbleButton> list = mList;
			if(list != null && list.size() > 0)
			{
				BubbleButton btn = list.get(position);
				
				if(retval == null)
				{
					Context context = mContextRef.get();
					if(context != null)
					{
						LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						retval = (HtcListItem) inflator.inflate(R.layout.common_gallery_bubble_list_item, null);
						
						HtcListItem item = (HtcListItem)retval;
						item.setBackgroundResource(0);
					}
					else
					{
						// When the context is gone and there is no view to reuse, no row can be
						// inflated and null is returned.
						return retval;
					}
				}
				// Both reused and new rows are refilled from the button at this position.
				btn.loadDataToView((HtcListItem)retval);
			}
			return retval;
		}
	}

	/** Target Host Button*/
	protected BUTTON mButton;
	
	/** Bubble Adapter (Not for share)**/
	protected BubbleAdapter mBubbleAdapter = null;
	
	/** Bubble Adapter (For share)**/
	protected SharedAdapter mShareAdapter = null; // Adapter for 'Share'
	
	/** Bubble List **/
	protected ArrayList<BubbleButton> mBubbleList = null;
	
	/** PRIVATE: Bubble Host */
	protected HtcPopupWindowWrapper mBubbleHost;

	protected int mGroupId;
	protected int mId;
	protected int mStyle;
	
	private boolean mIsEnabled = true;
	private CharSequence mContentDescription = null;
	private int mVisibility = View.VISIBLE;
	
	/****************************************
	 * PRIVATE: For setting bubble direction
	 ****************************************/
	Display mDisplay = null;
	private int mLockBubbleDirection = 0;
	protected OnControlButtonClickListener mButtonClickListener = null;
	protected boolean mIsPopDown = false;
	protected OnButtonStateChangeListener mButtonStateChangeListener = null;
	
	/****************************************
	 * PRIVATE: For triggering bubble action
	 ****************************************/
	public OnButtonViewClickListener mViewClickListener = new OnButtonViewClickListener();
	protected OnBubbleItemClickListener mBubbleItemClickListener;
	protected OnShareItemClickListener mShareItemClickListener;	
	//PRIVATE: for recording ON_DISMISS
	protected PopupBubbleWindow.OnDismissListener mBubbleDismissListener = null;	
	
	/**
	 * The view's tag points back to this wrapper, and OnButtonViewClickListener relies on it to
	 * find the button.
	 */
	protected ControlButton(BUTTON btn, int groupId, int id, int style)
	{
		mButton = btn;
		mGroupId = groupId;
		mId = id;
		mStyle = style;
		
		if(mButton != null) mButton.setTag(this);
	}

	/** For Hide/Unhide, Bubble ID */
	public int getGroupId() { return mGroupId; }
	
	public int getId(){ return mId; }
	
	public BUTTON getButton(){ return mButton; }
	
	/**
	 * The client listener is also kept on the wrapper so showBubble can pass it on to bubble item
	 * clicks.
	 */
	public void setOnClickListener(OnControlButtonClickListener listener)
	{
		mButtonClickListener = listener;
		if(mButton != null) mButton.setOnClickListener(mViewClickListener);
		mViewClickListener.setControlButtonListener(mButtonClickListener);

	}

	public void setOnStateChangeListener(OnButtonStateChangeListener listener)
	{
		mButtonStateChangeListener = listener;
	}

	public void setEnabled(boolean enabled)
	{
		mIsEnabled = enabled;
		if(mButton != null) mButton.setEnabled(enabled);
	}

	/**
	 * Moves this wrapper onto another view. The old view loses its tag and click listener, and its
	 * enabled state, content description and visibility carry over to the new view. Passing null
	 * detaches the view and keeps those states for a later switch.
	 */
	public void switchButton(BUTTON btn)
	{
		if(mButton != null)
		{
			mButton.setTag(null);
			mButton.setOnClickListener(null);
			
			// State is read from the outgoing view, so changes made directly on that view are
			// kept, not just those made through this wrapper.
			mIsEnabled = mButton.isEnabled();
			mContentDescription = mButton.getContentDescription();
			mVisibility = mButton.getVisibility();
		}
		
		mButton = btn;
		
		if(mButton != null)
		{
			mButton.setTag(this);
			mButton.setOnClickListener(mViewClickListener);
			mButton.setEnabled(mIsEnabled);
			mButton.setContentDescription(mContentDescription);
			mButton.setVisibility(mVisibility);
		}		

		// PRIVATE: Bubble follows the new button
		if(mBubbleHost != null)
		{			
			mBubbleHost.setArchorView(mButton);
		}
	}

	public void show()
	{
		if(mButton != null)
		{
			mButton.setVisibility(View.VISIBLE);
			mVisibility = View.VISIBLE;
		}
	}

	public void hide()
	{
		if(mButton != null)
		{
			mButton.setVisibility(View.GONE);
			mVisibility = View.GONE;
		}
	}

	/**
	 * Only the reference is dropped here; the view itself keeps its tag and click listener.
	 */
	public void clear()
	{
		clearBubble();
		mButton = null;
	}

	public void setContentDescription(CharSequence contentDescription)
	{
		// Not stored on the wrapper; switchButton reads the description back from the current view
		// instead.
		if(mButton != null) mButton.setContentDescription(contentDescription);
	}

	/** Savely set Text Resource */
	public abstract void setTextResource(int resId);

	/** Savely set Image Resource */
	public abstract void setImageResource(int imgResId);
	
	public abstract void setAlpha(float alpha);

	/** Add a bubble Button into bubble list
	 * 
	 * @param id
	 * 			BubbleButton ID of the menu item.
	 * 			You can get it by {@link BubbleButton#getId() getId}  
	 * @param imgResId
	 * 			Graphic Resource ID of the menu item
	 * @param text
	 * 			Text of the menu item title
	 * @return The new BubbleButton
	 */
	public BubbleButton addBubble(int id, int imgResId,String text)
	{
		// The new item's group id is this button's id.
		BubbleButton btn = newBubbleButton(mId, id);
		btn.setImageResource(imgResId);
		btn.setTextString(text);
		
		return btn;
	}

	/** Add a bubble Button into bubble list
	 * 
	 * @param id
	 * 			BubbleButton ID of the menu item.
	 * 			You can get it by {@link BubbleButton#getId() getId}  
	 * @param imgResId
	 * 			Graphic Resource ID of the menu item
	 * @param txtResId
	 * 			Resource ID of the menu item title
	 * @return The new BubbleButton
	 */
	public BubbleButton addBubble(int id, int imgResId,int txtResId)
	{
		BubbleButton btn = newBubbleButton(mId, id);
		btn.setImageResource(imgResId);
		btn.setTextResource(txtResId);
		
		return btn;
	}	

	/** Create an BubbleButton*/
	protected BubbleButton newBubbleButton(int groupId, int id)
	{
		// The list is created on the first item. Items are created without a view of their own.
		ArrayList<BubbleButton> list = mBubbleList;
		if(list == null)
		{
			list = new ArrayList<BubbleButton>(5);
			mBubbleList = list;
		}
		
		BubbleButton bubBtn = new BubbleButton(null, groupId, id, 5);
		list.add(bubBtn);
		return bubBtn;
	}

	/** Has bubble menu ? */
	public boolean hasBubble()
	{
		List<BubbleButton> list = mBubbleList;
		return (list != null && list.size() > 0);
	}
	
	public void onConfigurationChange(Configuration newConfig)
	{
		// Only closes a showing bubble; it is not reopened after the change.
		if(isBubbleShowing())
        {
	        HtcPopupWindowWrapper bubble = mBubbleHost;
	        if(bubble != null) bubble.dismiss();
        }
	}

	/*
	 * lock the expand direction of the bubble menu
	 * @param dir expand direction, 0 means not locked
	 */
	void lockBubbleExpandDirection(int dir)
	{
		// 0 lets showBubble pick the direction from the display rotation on every show. Any other
		// value is passed to the bubble host unchanged.
		mLockBubbleDirection = dir;
	}
	
	/** Show Bubble Menu, return false when not bubble(no items) **/
	public boolean showBubble()
	{
		// Without items or a host view, nothing is shown and false is returned.
		if(hasBubble() && mButton != null)
		{
			// The host and its listeners are made once and reused until clearBubble drops the
			// host.
			if(null == mBubbleHost)
			{
				mBubbleHost = new HtcPopupWindowWrapper();
				mBubbleHost.setArchorView(mButton);
				mBubbleItemClickListener = new OnBubbleItemClickListener(mBubbleHost);
				mShareItemClickListener = new OnShareItemClickListener(mBubbleList, mShareAdapter);
				mBubbleDismissListener = new OnBubbleDismissListener();
			}
			setBubbleExpandDirection();
			// Listeners are rewired on every show, so a click listener set after the first show is
			// still used.
			mBubbleItemClickListener.setControlBubbleListener(mButtonClickListener);
			mShareItemClickListener.setBubbleItemClickListener(mBubbleItemClickListener);
			
			/*********************
			 * For Share Bubble
			 *********************/
			if (1 == mId) {
								
				// A button with id 1 shows the shared share list instead of its own items. Taps go
				// through mShareItemClickListener, which maps them back to bubble items.
				HtcShareViaMultipleAdapter sharedAdapter = ShareMenuManager.getShareMultipleAdapter();
				HtcPopupWindowWrapper.ShareViaOnItemClickListener onClickListener = mBubbleHost.new ShareViaOnItemClickListener(sharedAdapter, mShareItemClickListener);
				mBubbleHost.setAdapter(sharedAdapter);
				mBubbleHost.setOnItemClickListener(onClickListener);
			}
			/*********************
			 * For Common Bubble
			 *********************/
			else {				
				
				// The adapter wraps mBubbleList itself, so items added later appear without a new
				// adapter. clearBubble drops it together with the list.
				if(mBubbleAdapter == null) {
					mBubbleAdapter = new BubbleAdapter(mButton.getContext(), mBubbleList); 
				}
				
				mBubbleHost.setAdapter(mBubbleAdapter);			
				mBubbleHost.setOnItemClickListener(mBubbleItemClickListener);
			}
			
			//PRIVATE: ON_DISMISS			
			mBubbleHost.setOnDismissListener(mBubbleDismissListener);			
			mBubbleHost.showPopupWindow();
			
			//notify the listener that the Bubble menu is popped
			OnButtonStateChangeListener changeListener = mButtonStateChangeListener;	
			// onBubblePopped is called only after showPopupWindow.
			if (changeListener != null)
				changeListener.onBubblePopped();
						
			return true;
		} else return false;
	}

	/** Expand bubble list up/down
	 * 
	 */
	private void setBubbleExpandDirection()
	{
		// Called only from showBubble after mBubbleHost is set, so the host is not null here.
		View button = mButton;
		if(button != null)
		{
			if(mLockBubbleDirection == 0)
			{
				int rotation = 0;
				
				// The display is looked up once and then cached.
				if(mDisplay == null)
				{
					if(button.getContext()!=null)
					{
						WindowManager wm = (WindowManager)button.getContext().getSystemService(Context.WINDOW_SERVICE);
						mDisplay = wm.getDefaultDisplay();
					}
				}
				
				// Rotation stays 0 when no display is found, which takes the portrait branch.
				// Rotations 1 and 3 are Surface.ROTATION_90 and ROTATION_270.
				if(mDisplay!=null) rotation = mDisplay.getRotation();
				
				// if display orientation is: landscape/reverse landscape mode
				if(rotation != 0 && rotation != 2)
				{
					mBubbleHost.setExpandDirection(3);
				}
				else
				{
					if(mIsPopDown)
						mBubbleHost.setExpandDirection(2);
					else
						mBubbleHost.setExpandDirection(1);
				}
			}
			else
			{
				//expand direction has been set already
				mBubbleHost.setExpandDirection(mLockBubbleDirection);	
			}			
		}
	}

	/** Dismiss Bubble Menu */
	public void dismissBubble()
	{
		HtcPopupWindowWrapper bubble = mBubbleHost;
		if(bubble != null) bubble.dismiss();
	}
	
	/** Dismiss Bubble Menu without animation*/
	public void dismissBubbleWithoutAnimation()
	{
		HtcPopupWindowWrapper bubble = mBubbleHost;
		if(bubble != null)bubble.dismissWithoutAnimation();
	}

	/** Clear Bubble Button*/
	public void clearBubble()
	{
		// Dismisses first so a showing bubble is not left bound to a cleared list.
		dismissBubble();
		
		// The list is emptied before being dropped, so any listener still holding it sees no
		// items.
		if(mBubbleList != null)
			mBubbleList.clear();		
		
		mBubbleList = null;
				
		mBubbleAdapter = null;
		
		if(mBubbleHost != null)
		{					
			mBubbleHost = null;
		}
		
		// When the bubble entry changed, we should recreate the bubble list menu.
		// Otherwise, the new bubble data will not be updated.
		mBubbleItemClickListener = null;
	}

	/** Is bubble List / Items showing */
	public boolean isBubbleShowing()
	{
		// Returns false when no host has been created yet.
		return (mBubbleHost == null) ? false : mBubbleHost.isPopupShowing();
	}	
	
	/** A listener to receive button state change events */
	public interface OnButtonStateChangeListener
	{
		/** call when bubble is poped up */
		void onBubblePopped();
		/** call when bubble is dismissed */
		void onBubbleDismissed();
	}
	
	/**
	 *Listener that will be called when the bubble is dismissed.
	 */	
	protected class OnBubbleDismissListener implements PopupBubbleWindow.OnDismissListener
	{

		@Override
		public void onDismiss()
		{
			// Set on the host in showBubble, so every dismissal of that host is forwarded to the
			// state listener.
			OnButtonStateChangeListener l = mButtonStateChangeListener;
			if(l!= null)
				l.onBubbleDismissed();
		}
	}
}
