/*
 * Contract for a sortable list entry: its labels, intent creation, the wrapped ResolveInfo, a
 * changeable queried action and support-type bits, and a group flag whose members are added
 * through setGroupItem.
 */
package com.htc.opensense2.album.SocialNetwork;

import android.content.Intent;
import android.content.pm.ResolveInfo;

public interface IComparableRI extends Comparable<IComparableRI> {
        
    public String getLabel();
    public CharSequence getAppLabel();
    public Intent createIntent();
    public ResolveInfo getResolveInfo();
    public String getQueriedActionName();
    public String getPackageName();
    public String getActivityName();
    public int getSupportType();
    public void setSupportType(int supportType);
    public void setQueriedActionName(String queriedActionName);
    public boolean isGroupItem();
    public void enableGroupItem();
    public void setGroupItem(IComparableRI item);
}
