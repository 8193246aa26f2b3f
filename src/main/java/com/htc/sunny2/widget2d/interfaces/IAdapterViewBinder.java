/*
 * Lets an adapter hand off row view creation and view type queries to another object.
 */
package com.htc.sunny2.widget2d.interfaces;

import android.view.View;
import android.view.ViewGroup;

public interface IAdapterViewBinder {
  public abstract View getView(int pos, View convertView, ViewGroup parent);
  public abstract int getItemViewType(int position);
  public abstract int getViewTypeCount();
}
