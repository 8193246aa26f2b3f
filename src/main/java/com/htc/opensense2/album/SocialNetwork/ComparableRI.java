/*
 * Wraps a ResolveInfo together with the action it was queried for, a display label, an application
 * label, integer support-type bits and a list of grouped members. Both labels are loaded once in
 * the constructor through PackageManager; without a context the label falls back to the activity
 * name. createIntent rebuilds a launch intent for the queried action aimed at the wrapped
 * activity. For parceling, writeToParcel and readFromParcel must keep the same field order; the
 * application label is not written, so it is null after unparceling.
 */
package com.htc.opensense2.album.SocialNetwork;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ComparableRI implements Parcelable, IComparableRI {

    /**
     * Null when no context was given, when the application lookup failed, or after unparceling.
     */
    @Override
    public CharSequence getAppLabel() {
        return mAppLabel;
    }

    private ResolveInfo mResolveInfo = null;
    private String mLabel = null;
    private CharSequence mAppLabel = null; 
    private String mQueriedAction = null;
    private int mSupportType = 0;
    private int mIsGroupItem = 0;
    /**
     * Filled by CompListUtil's group merge; its first member is a copy of the head itself.
     */
    private ArrayList<IComparableRI> mGroupItems = new ArrayList<IComparableRI>();

    @Override
    public Intent createIntent() {
        // Without activity info the intent carries only the action and no component.
        Intent intent = new Intent(mQueriedAction); //sharing action
        if(mResolveInfo != null && mResolveInfo.activityInfo != null) {
            ActivityInfo activity = mResolveInfo.activityInfo;
            intent.setComponent(new ComponentName(activity.packageName, activity.name));            
        }
        return intent;
        
    }

    /**
     * Failures in the application-label lookup are printed and ignored, leaving mAppLabel null;
     * loadLabel still runs afterwards because it is outside the try.
     */
    private ComparableRI(final ResolveInfo riItem, final String subAction, final Context context, final int type) {
        mQueriedAction = subAction;
        mSupportType = type;
        mResolveInfo = riItem;
        if (riItem != null) {
        	if (context != null) {
        	    PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    try {
                        String pkg = riItem.activityInfo.packageName;
                        ApplicationInfo ai = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
                        mAppLabel = pm.getApplicationLabel(ai);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    CharSequence loadedLabel = riItem.loadLabel(pm);
                    mLabel = loadedLabel != null ? loadedLabel.toString() : null;
                }
        	}
            // A null riItem leaves both labels null; otherwise a missing label falls back to the
            // activity class name.
            if (mLabel == null)
                mLabel = riItem.activityInfo.name;
        }
    }

    protected ComparableRI(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The only way to build an instance from outside this class, since the constructor is private.
     */
    public static IComparableRI getInstance(ResolveInfo riItem, String subAction, Context context, final int type) {
        ComparableRI cRI = new ComparableRI(riItem, subAction, context, type);
        return cRI;
    }

    @Override
    public int compareTo(IComparableRI another) {
        // Case-insensitive ordering by label; a null label on either side throws
        // NullPointerException.
        return getLabel().compareToIgnoreCase(another.getLabel());
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public String getPackageName() {
        if(mResolveInfo != null && mResolveInfo.activityInfo != null)
            return mResolveInfo.activityInfo.packageName;
        return null;
    }

    @Override
    public String getActivityName() {
        if(mResolveInfo != null && mResolveInfo.activityInfo != null)
            return mResolveInfo.activityInfo.name;
        return null;
    }
    
    
    @Override
    public ResolveInfo getResolveInfo() {
        return mResolveInfo;
    }

    @Override
    public String getQueriedActionName() {
        return mQueriedAction;
    }

    @Override
    public int getSupportType() {
        return mSupportType;
    }

    @Override
    public void setSupportType(int supportType) {
        mSupportType = supportType;
    }

    @Override
    public void setQueriedActionName(String queriedActionName) {
        mQueriedAction = queriedActionName;
    }
    
    
    @Override
    public boolean isGroupItem() {
        // Kept as an int, with 1 meaning grouped, so writeToParcel can store it with writeInt.
        return mIsGroupItem == 1;
    }
    
    @Override
    public void enableGroupItem() {
        mIsGroupItem = 1;
    }

    /**
     * Appends without a duplicate check; each merge adds one more member.
     */
    @Override
    public void setGroupItem(IComparableRI item) {
        mGroupItems.add(item);
    }

    /**
     * Returns the first member whose type equals nSupportType exactly, or null; groupItem is
     * cleared after each miss, so a finished loop yields null. Example: with members typed 0x1 and
     * 0x2, asking for 0x2 returns the second, but 0x3 returns null.
     */
    public IComparableRI getGroupItem(int nSupportType) {
        IComparableRI groupItem = null;
        int nCount = mGroupItems.size();
        for(int nIndex=0;nIndex<nCount;nIndex++)
        {
            groupItem = (IComparableRI)mGroupItems.get(nIndex);
            if (groupItem != null) 
            {
                if (nSupportType == groupItem.getSupportType())
                    break;
            }
            groupItem = null;
        }
        return groupItem;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match readFromParcel exactly, or the fields would be read into the
        // wrong slots.
        dest.writeParcelable(mResolveInfo, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeString(mLabel);
        dest.writeString(mQueriedAction);
        dest.writeInt(mSupportType);
        dest.writeInt(mIsGroupItem);
        dest.writeList(mGroupItems);
    }

    public void readFromParcel (Parcel in){
        mResolveInfo = in.readParcelable(null);
        mLabel = in.readString();
        mQueriedAction = in.readString();
        mSupportType = in.readInt();
        mIsGroupItem = in.readInt();
        // readList appends to mGroupItems, which the field initializer has already made empty by
        // this point.
        in.readList(mGroupItems, ComparableRI.class.getClassLoader());
    }
    
    public static final Parcelable.Creator<ComparableRI> CREATOR = new Parcelable.Creator<ComparableRI>() {
        @Override
        public ComparableRI createFromParcel (Parcel in){
            ComparableRI cri = new ComparableRI(in);
            return cri;
        }

        @Override
        public ComparableRI[] newArray(int size)  {
            return new ComparableRI[size];
        }
    };
}
