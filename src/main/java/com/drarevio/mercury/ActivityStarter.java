/*
 * Launches intents from the Activity or Fragment it was given, and prefers the Activity when both
 * are set.
 */
package com.drarevio.mercury;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.drarevio.mercury.provider.PhotoPlatformException;

class ActivityStarter {
  private final Activity mActivity;
  private final Fragment mFragment;

  ActivityStarter(Activity activity) {
    this(activity, null);
  }

  ActivityStarter(Activity activity, Fragment fragment) {
    // Rejecting the case where both are null means startActivity always has a target to launch
    // from.
    if (activity == null && fragment == null) {
      throw new PhotoPlatformException(
          4,
          "Must supply an Activity or a Fragment.");
    }
    mActivity = activity;
    mFragment = fragment;
  }

  void startActivity(Intent intent) {
    if (mActivity != null)  {
      mActivity.startActivity(intent);
    } else if (mFragment != null)  {
      mFragment.startActivity(intent);
    }
  }
}
