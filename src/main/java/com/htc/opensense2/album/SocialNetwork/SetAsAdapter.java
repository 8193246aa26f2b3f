/*
 * Adapts a list of IComparableRI entries into two-line rows showing the label, and optionally the
 * icon and application label; intentForPosition turns a row into the intent to launch. The
 * caller's list is held by reference, so counts and rows follow later changes to it.
 */
package com.htc.opensense2.album.SocialNetwork;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.htc.album.R;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemColorIcon;

import java.util.List;

public class SetAsAdapter extends BaseAdapter {
    private List<IComparableRI> mCombinedList = null; //List of Comparable resolveInfo item
    private LayoutInflater mInflater = null;
    private final Context mContext;
    private boolean mShowIcon = false;
    private boolean mShowAppLabel = false;
    /**
     * True by default; it is read only in getView, so disableDarkList affects only rows inflated
     * after the call.
     */
    private boolean mEnableDarkList = true;
    
    /**
     * Callback that receives the dialog, this adapter and the chosen row index.
     */
    public static interface OnSetAsClickListener {
        void onClick(DialogInterface dialog, SetAsAdapter sharedAdapter, int item);
    }
    public SetAsAdapter(Context context, List<IComparableRI> combinedList, boolean showIcon, boolean showApplabel) {

        mContext = context;
        mCombinedList = combinedList;
        mShowIcon = showIcon;
        mShowAppLabel = showApplabel;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void disableDarkList() {
    	mEnableDarkList = false;
    }
    
    public int getCount() {
        return mCombinedList.size();
    }

    public Object getItem(int position) {
        return mCombinedList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	View v;
    	if(mEnableDarkList)
    		v = mInflater.inflate(R.layout.common_gallery_htc_list_item_image_2text_dark, parent, false);
    	else 
            v = mInflater.inflate(R.layout.common_gallery_htc_list_item_image_2text, parent, false);
        HtcListItem2LineText tx = (HtcListItem2LineText) v.findViewById(R.id.text);
        HtcListItemColorIcon img = (HtcListItemColorIcon) v.findViewById(R.id.image1);
        IComparableRI item = mCombinedList.get(position);
        if (img != null) {
            if (mShowIcon) {
                Drawable iconDrawable = item.getResolveInfo().loadIcon(mContext.getPackageManager());
                img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                img.setColorIconImageDrawable(iconDrawable);
            } else
            	img.setVisibility(View.GONE);
        }
        if (tx != null) {
            tx.setPrimaryText(item.getLabel());
            if (mShowAppLabel) {
                tx.setSecondaryText(item.getAppLabel());
            } else
            	tx.setSecondaryTextVisibility(View.GONE);
        }
        return v;
    }

    public Intent intentForPosition(int position) {
        // Positions at or past the end give null; a negative position still reaches get and throws
        // IndexOutOfBoundsException.
        if (mCombinedList.size() <= position )
            return null;
        IComparableRI item = mCombinedList.get(position);
        return item.createIntent();
    }
}
