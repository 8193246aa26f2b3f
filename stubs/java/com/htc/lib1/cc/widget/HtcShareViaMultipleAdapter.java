// Stand-in for the common-controls share list adapter: lists share targets (ResolveInfo) by label
// and icon.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class HtcShareViaMultipleAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<ResolveInfo> mTargets;

    public HtcShareViaMultipleAdapter(Context context, List<ResolveInfo> targets) {
        mContext = context;
        mTargets = targets;
    }

    public int getCount() {
        return mTargets.size();
    }

    public Object getItem(int position) {
        return mTargets.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv = convertView instanceof TextView ? (TextView) convertView
                : (TextView) View.inflate(mContext, android.R.layout.simple_list_item_1, null);
        PackageManager pm = mContext.getPackageManager();
        ResolveInfo ri = mTargets.get(position);
        tv.setText(ri.loadLabel(pm));
        int size = (int) (32 * mContext.getResources().getDisplayMetrics().density);
        android.graphics.drawable.Drawable icon = ri.loadIcon(pm);
        if (icon != null) icon.setBounds(0, 0, size, size);
        tv.setCompoundDrawablesRelative(icon, null, null, null);
        return tv;
    }
}
