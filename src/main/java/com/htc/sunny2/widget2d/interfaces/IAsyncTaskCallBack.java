/*
 * Generic callback for the start, result and cancellation of a background task.
 */
package com.htc.sunny2.widget2d.interfaces;

public interface IAsyncTaskCallBack <C> {
  void onPreExecute();
  void onPostExecute(C result);
  void onCancelled();
}
