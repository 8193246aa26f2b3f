/*
 * Receives selection and long-press of a view position with its left and top coordinates.
 */
package com.htc.sunny2.widget2d.interfaces;

public interface IRemoteSelector {
  public void onViewSelected(int pos , int left , int top );
  public void onViewLongPressed(int pos , int left , int top );
}
