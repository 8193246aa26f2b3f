/*
 * Renders IComparableRI entries as two-line rows in the same way as SetAsAdapter, and also maps a
 * ResolveInfo back to a row position. The lookup tries the exact activity name first and then the
 * package name, returning the first matching position or -1. The caller's list is held by
 * reference, so positions refer to its current order.
 */
package com.htc.opensense2.album.SocialNetwork;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemColorIcon;

import java.util.List;

public class SharedAdapter extends BaseAdapter {
    
        private List<IComparableRI> mCombinedList = null; //List of Comparable resolveInfo item
        private LayoutInflater mInflater = null;
        private Context mContext;
        private boolean mShowIcon = false;
        private boolean mShowAppLabel = false;
        /**
         * Nothing in this class sets this, so it stays false and getView always inflates the light
         * layout.
         */
        private boolean mEnableDarkList;

        public SharedAdapter(Context context, List<IComparableRI> combinedList, boolean showIcon, boolean showAppLabel) {
            mContext = context;
            mCombinedList = combinedList;
            mShowIcon = showIcon;
            mShowAppLabel = showAppLabel;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mCombinedList.size();
        }

        @Override
        public Object getItem(int position) {
            return mCombinedList.get(position);
        }

        @Override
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
        
        /**
         * find item from resolve info
         */
        public int findShareItemIndex(ResolveInfo resolveInfo) {
            int index = -1;
            if (resolveInfo != null && resolveInfo.activityInfo != null) {
                String activityName = resolveInfo.activityInfo.name;
                index = findShareItemIndexByActivityName(activityName);
                if (index < 0) {
                    Log.w("SharedAdapter", "[SharedAdapter][findShareItemIndex] can't find by activty name");
                    String packageName = resolveInfo.activityInfo.packageName;
                    index = findShareItemIndexByPackageName(packageName);
                }
            } else {
                Log.w("SharedAdapter", "[SharedAdapter][findShareItemIndex] can't get activityInfo");
            }
            return index;
        }
        
        /**
         * find item position with package name
         */
        private int findShareItemIndexByPackageName(String packageName) {
            int index = -1;
            if (packageName != null) {
                Log.d("SharedAdapter", "[SharedAdapter][findShareItemIndexByPackageName] search package name :" + packageName);
                index = 0;
                for (IComparableRI item : mCombinedList) {
                    Log.d("SharedAdapter", "[SharedAdapter][findShareItemIndexByPackageName] Loop :" + item.getPackageName());
                    // First match wins, so when several rows share a package the earliest one is
                    // returned.
                    if (packageName.equals(item.getPackageName())) {
                        break;
                    }
                    index++;
                }
                // not found 
                if (index >= mCombinedList.size()) {
                    Log.w("SharedAdapter", "[SharedAdapter][findShareItemIndexByPackageName] index over size "+index);
                    index = -1;
                }
            } else {
                Log.w("SharedAdapter", "[SharedAdapter][findShareItemIndexByPackageName] null package name");
            }
            return index;
        }

        /**
         * find item position with activity name
         */
        private int findShareItemIndexByActivityName(String activityName) {
            int index = -1;
            if (activityName != null) {
                // These per-call and per-row debug logs are not gated by Constants.DEBUG, so they
                // are written on every lookup.
                Log.d("SharedAdapter", "[SharedAdapter][findShareItemIndexByActivityName] search activity name :" + activityName);
                index = 0;
                for (IComparableRI item : mCombinedList) {
                    Log.d("SharedAdapter", "[SharedAdapter][findShareItemIndexByActivityName] Loop :" + item.getActivityName());
                    if (activityName.equals(item.getActivityName())) {
                        break;
                    }
                    index++;
                }
                // not found 
                if (index >= mCombinedList.size()) {
                    Log.w("SharedAdapter", "[SharedAdapter][findShareItemIndexByActivityName] index over size "+index);
                    index = -1;
                }
            } else {
                Log.w("SharedAdapter", "[SharedAdapter][findShareItemIndexByActivityName] null activity name");
            }
            return index;
        }
        
    }
