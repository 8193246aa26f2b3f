package com.drarevio.mercury;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.drarevio.mercury.data.api.AccessControlService;
import com.drarevio.mercury.provider.PhotoPlatformException;
import com.squareup.okhttp.OkHttpClient;

import java.util.HashSet;
import java.util.Set;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

/**
 * An interface for interacting with the Photo Platform APIs.
 *
 */
public interface PhotoPlatformClient {

  /**
   * The looper defaults to the context's main looper. Platform events and connection callbacks are
   * delivered there.
   */
  final class Builder {
    private final Context mContext;
    private final Set<ConnectionCallbacks> mConnectionCallbacks = new HashSet<ConnectionCallbacks>();
    private Looper mLooper;
    private AccessControlService mService;

    public Builder(Context context) {
      mContext = context;
      mLooper = context.getMainLooper();
    }

    /**
     * Each call builds a new REST adapter and HTTP client. Requests and responses, headers and
     * bodies, are written to logcat at info level only while the AccessControlService tag is
     * loggable at VERBOSE.
     */
    public PhotoPlatformClient build() {
      RestAdapter restAdapter = new RestAdapter.Builder()
          .setEndpoint(System.getProperty("photoplatform.endpoint", "https://api.photoplatform.example/api/"))
          .setClient(new OkClient(new OkHttpClient()))
          .setLogLevel(Log.isLoggable(AccessControlService.class.getSimpleName(), Log.VERBOSE)
              ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
          .setLog(new RestAdapter.Log() {
            @Override
            public void log(String message) {
              Log.i(AccessControlService.class.getSimpleName(), message);
            }
          })
          .build();

      mService = restAdapter.create(AccessControlService.class);
      return new PhotoPlatformClientImpl(mContext, mLooper, mConnectionCallbacks, mService);
    }
  }

  /**
   * Request Photo Platform access permission.
   */
  void requestAccess(final AccessControlCallbacks callbacks, final ConnectivityManager cm);

  /**
   * Check access permission status.
   */
  boolean requestAccess();

  /**
   * Opens the Photo Platform login screen, passing along the done intent. Launches the
   * Google Play store app if Photo Platform isn't installed.
   *
   * @param startingActivity The Activity that wants to launch the Photo Platform app.
   * @param pm A PackageManager instance
   * @param doneIntent A PendingIntent handed to the login screen.
   * @param hideDone Passed to the login screen as the hide_done extra.
   */
  void startPhotoPlatformActivity(
      Activity startingActivity,
      PackageManager pm,
      PendingIntent doneIntent,
      boolean hideDone) throws PhotoPlatformException;

  /**
   * Does nothing when context or uri is null. A null mimeType is passed through.
   */
  void playVideo(Context context, Uri uri, String mimeType);
}
