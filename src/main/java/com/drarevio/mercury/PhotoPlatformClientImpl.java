/*
 * Implements the Photo Platform client. It binds to a remote service, relays that service's state
 * callbacks to listeners on the looper's thread, launches the platform's login, store and video
 * screens, and runs a cached, rate-limited access check over REST. Binder callbacks arrive on
 * binder threads and become Handler messages, and the handler drops any message whose required
 * connection state no longer holds. The access check answers from SharedPreferences when access is
 * already granted. Otherwise it opens a backoff window before calling AccessControlService, and
 * InternalCallback stores the server's answer or clears the window on network errors.
 */
package com.drarevio.mercury;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.drarevio.mercury.data.api.AccessControlService;
import com.drarevio.mercury.data.model.access.ActivateResponse;
import com.drarevio.mercury.data.model.access.DeviceAccessData;
import com.drarevio.mercury.provider.PhotoPlatformException;
import com.drarevio.mercury.util.Devices;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acting as its own ServiceConnection, the two onService methods below maintain mService and
 * mConnectionState.
 */
final class PhotoPlatformClientImpl implements ServiceConnection, PhotoPlatformClient {
  private static final String TAG = PhotoPlatformClientImpl.class.getSimpleName();

  private final Context mContext;
  private final Handler mHandler; // main thread
  /**
   * Null until onServiceConnected runs, and null again after onServiceDisconnected.
   */
  private IPhotoPlatformClient mService;

  /**
   * Filled from the Builder's set at construction; the handler iterates it while holding its
   * monitor.
   */
  private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<ConnectionCallbacks>();
  /**
   * The handler iterates this list under its own monitor for every state-change message.
   */
  private final List<PhotoPlatformListener> mPhotoPlatformListeners = new ArrayList<PhotoPlatformListener>();

  // 0 = connected, 2 = disconnected
  AtomicInteger mConnectionState =
      new AtomicInteger(2);
  /**
   * One Binder stub instance is reused for every registration with the service.
   */
  private PhotoPlatformClientListener mClientListener = new PhotoPlatformClientListener();

  private final AccessControlService mAccessControlService;
  private final SharedPreferences mSharePreferences;
  private final DeviceAccessData mDeviceAccessData;

  PhotoPlatformClientImpl(Context context,
      Looper looper,
      Set<ConnectionCallbacks> connectionCallbacks,
      AccessControlService service) {
    // The application context is kept rather than the caller's, and it also serves as the lock for
    // the backoff window in requestAccess.
    mContext = context.getApplicationContext();
    mHandler = new ClientResponseHandler(looper);
    mConnectionCallbacks.addAll(connectionCallbacks);
    mAccessControlService = service;
    // The access flag and the backoff timestamp and duration persist in a private preferences file
    // named after this class, so they survive process restarts.
    mSharePreferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    mDeviceAccessData =
        new DeviceAccessData((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));
  }

  public boolean isConnected() {
    return mConnectionState.get() == 0;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    mService = IPhotoPlatformClient.Stub.asInterface(service);
    // State is set before posting so the handler's isConnected check passes when the message runs.
    // If a disconnect flips it back first, the stale connect message is dropped.
    mConnectionState.set(0);
    mHandler.sendMessage(mHandler.obtainMessage(ClientResponseHandler.MSG_CLIENT_CONNECTED));
    try {
      // Registration happens after the connect message is posted. A failure is only logged, so
      // callers still get onConnected but receive no state callbacks.
      mService.registerListener(mClientListener);
    } catch (Exception e) {
      Log.w(TAG, "Unable to register " + PhotoPlatformClientListener.class.getSimpleName(), e);
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    mService = null;
    // Setting 2 before posting lets the handler's disconnect check pass; if a reconnect happens
    // first, the disconnect notice is dropped.
    mConnectionState.set(2);
    mHandler.sendMessage(mHandler.obtainMessage(ClientResponseHandler.MSG_CLIENT_DISCONNECTED));
  }

  /**
   * Creates an intent with the calling package set
   *
   * @return the intent created
   */
  private Intent createIntentWithCallingPackage() {
    Intent intent = new Intent();
    // Tells the receiving activity which app launched it.
    intent.putExtra("calling_package", mContext.getPackageName());
    return intent;
  }

  /**
   * Creates a login intent using the provided {@link PendingIntent}.
   *
   * @param doneIntent The {@link PendingIntent}
   * @return the intent created
   */
  private Intent createLoginIntent(PendingIntent doneIntent) {
    Intent intent = createIntentWithCallingPackage();
    intent.setComponent(new ComponentName("com.drarevio.mercury",
        "com.drarevio.mercury.ui.LoginActivity"));
    // FLAG_ACTIVITY_NEW_TASK starts the login screen in its own task rather than in the caller's.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // With no done intent the extra is simply left out.
    if (doneIntent != null) {
      intent.putExtra("done_intent", doneIntent);
    }
    return intent;
  }

  @Override
  public void startPhotoPlatformActivity(Activity startingActivity,
      PackageManager pm,
      PendingIntent doneIntent,
      boolean hideDone) throws PhotoPlatformException {
    // The public overload wraps the Activity; the ActivityStarter constructor throws
    // PhotoPlatformException when it is null.
    startPhotoPlatformActivity(new ActivityStarter(startingActivity), pm, doneIntent, hideDone);
  }

  @Override
  public void playVideo(Context context, Uri videoUri, String mimeType) {
    // A null context or URI makes the call a silent no-op; a null mimeType is passed through.
    if (context == null || videoUri == null) return;
    Intent intent = createVideoStreamingIntent(videoUri, mimeType);
    context.startActivity(intent);
  }

  private Intent createVideoStreamingIntent(Uri videoUri, String mimeType) {
    Intent intent = new Intent();
    // An explicit component sends the stream to that player only. setDataAndType is used because
    // separate setData and setType calls each clear the other's value.
    intent.setComponent(new ComponentName("com.drarevio.mercury", "com.htc.video.PlayerActivity"));
    intent.setDataAndType(videoUri, mimeType);
    return intent;
  }


  private void startPhotoPlatformActivity(ActivityStarter activityStarter,
      PackageManager pm,
      PendingIntent doneIntent,
      boolean hideDone) throws PhotoPlatformException {
    // isPhotoPlatformInstalled throws before anything starts if pm is null.
    if (!isPhotoPlatformInstalled(pm)) {
      startPlayStore(activityStarter);
    } else {
      Intent loginIntent = createLoginIntent(doneIntent);
      loginIntent.putExtra("hide_done", hideDone);
      activityStarter.startActivity(loginIntent);
    }
  }

  /**
   * Opens the Google Play Store on the Photo Platform product page, falling back to the web
   * browser if the Play Store app is not available.
   *
   * @param startingActivity The Activity that wants to launch the Google Play Store.
   */
  private void startPlayStore(ActivityStarter startingActivity) {
    try {
      // Open the Google Play app
      startingActivity.startActivity(
          new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.drarevio.mercury")));
    } catch (ActivityNotFoundException anfe) {
      // Open through the web browser
      startingActivity.startActivity(
          new Intent(Intent.ACTION_VIEW,
              Uri.parse("http://play.google.com/store/apps/details?id=com.drarevio.mercury")));
    }
  }

  @Override
  public void requestAccess(AccessControlCallbacks callbacks, final ConnectivityManager cm) {
    try {
      // check cache
      if (mSharePreferences.getBoolean("pref_access", false)) {
        // A cached grant is answered at once, with no network call and no backoff bookkeeping; a
        // cached denial falls through to the checks below.
        Log.d(TAG, "Fetch stored access true");
        callbacks.onResponse(newActivateResponse(true), null);
        return;
      }

      // no connectivity manager
      if (cm == null) {
        Log.e(TAG, "Null ConnectivityManager");
        // A missing ConnectivityManager, like a missing network below, yields a denial rather than
        // an error and leaves the backoff window untouched.
        callbacks.onResponse(newActivateResponse(false), null);
        return;
      }

      // has active network ?
      NetworkInfo networkInfo = cm.getActiveNetworkInfo();
      if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
        Log.e(TAG, "No active network");
        callbacks.onResponse(newActivateResponse(false), null);
        return;
      }

      // Holds the previous window start, read before it is overwritten; it is later reported as
      // the last ping.
      long timestamp;
      // skip the request while still inside the backoff window
      synchronized (mContext) {
        // Locking on the application context makes the read, check and write of the window atomic
        // among threads sharing it, so two concurrent callers cannot both send a request.
        timestamp = mSharePreferences.getLong("pref_access_timestamp", 0L);
        long duration = mSharePreferences.getLong("pref_access_duration", 0L);
        long now = System.currentTimeMillis();

        // The wait is the stored duration, capped at one day. Example: a server duration of 7200 s
        // is stored as 7,200,000 ms. A call 3,600,000 ms after the window start gives 3,600,000 <
        // 7,200,000 and is denied, while a call two hours after the start proceeds. With nothing
        // stored, both values are 0 and 0 < 0 is false, so the request goes out.
        long backoff = Math.min(86400000L, duration);
        if (now - timestamp < backoff) {
          Log.d(TAG, "Backoff remaining:" + (now - timestamp));
          callbacks.onResponse(newActivateResponse(false), null);
          return;
        }

        // start a new one-day backoff window
        Log.d(TAG, "Put duration:86400000 timestamp:" + now);
        // The window opens with a full day before the request is sent, so repeat calls while it is
        // in flight are denied. A success later replaces the duration with the server's value, and
        // a network failure removes both keys.
        mSharePreferences.edit()
            .putLong("pref_access_duration", 86400000L)
            .putLong("pref_access_timestamp", now)
            .apply();
      }
      Log.d(TAG, "Refresh result through service");
      // Passes the previous window start, or 0 when none was stored.
      mDeviceAccessData.setLastPing(timestamp);

      // check through service
      mAccessControlService.requestAccess(Devices.uniqueId(), mDeviceAccessData,
          new InternalCallback(callbacks));
    } catch (Exception e) {
      // Any exception in the steps above, including setting up the REST call, becomes an error
      // with status 0 and the exception's message.
      Log.e(TAG, "RequestAccess failure:", e);
      callbacks.onResponse(null, new AccessControlError(0, e.getMessage()));
    }
  }

  @Override
  public boolean requestAccess() {
    try {
      // Only reads the cached flag. It never contacts the server or touches the backoff window,
      // and any failure yields false.
      boolean result = mSharePreferences.getBoolean("pref_access", false);
      Log.d(TAG, "Get stored access:" + result);
      return result;
    } catch (Exception e) {
      Log.e(TAG, "Get stored access failure", e);
    }
    return false;
  }

  private ActivateResponse newActivateResponse(boolean access) {
    // The duration is stored in milliseconds but reported in seconds; with none stored, the
    // default 86,400,000 ms becomes 86,400 s.
    long duration = mSharePreferences.getLong("pref_access_duration",
        86400000L) / 1000L;
    return new ActivateResponse(access, duration);
  }

  /**
   * Asks the PackageManager for the package's ApplicationInfo: NameNotFoundException means it is
   * not installed, and only a null manager throws.
   */
  public boolean isPhotoPlatformInstalled(PackageManager pm) throws PhotoPlatformException {
    if (pm == null) {
      throw new PhotoPlatformException(4,
          "PackageManager is null.");
    }

    try {
      pm.getApplicationInfo("com.drarevio.mercury", 0);
      return true;
    } catch (PackageManager.NameNotFoundException ignored) {
    }
    return false;
  }

  /**
   * Bridges Retrofit's callback to AccessControlCallbacks and updates the cached access state from
   * the outcome.
   */
  private class InternalCallback implements retrofit.Callback<ActivateResponse> {
    private final AccessControlCallbacks mListener;

    private InternalCallback(AccessControlCallbacks callbacks) {
      mListener = callbacks;
    }

    @Override
    public void success(ActivateResponse activateResponse, Response response) {
      // With a null listener the result is ignored entirely, so nothing is cached either.
      if (mListener != null) {
        // Server durations arrive in seconds and are stored as milliseconds, so 3600 becomes
        // 3,600,000. The window timestamp stays the one set when the request started, and a stored
        // true makes later requestAccess calls answer from cache.
        mSharePreferences.edit()
            .putBoolean("pref_access", activateResponse.access)
            .putLong("pref_access_duration", activateResponse.duration * 1000L)
            .apply();
        Log.d(TAG, "Put response Access:" + activateResponse.access +
            " Duration:" + activateResponse.duration * 1000L);
        mListener.onResponse(activateResponse, null);
      }
    }

    @Override
    public void failure(RetrofitError error) {
      if (mListener != null) {
        if (error == null) {
          Log.e(TAG, "Invalid error");
          mListener.onResponse(null, new AccessControlError(-1, "invalid error"));
        } else if (error.isNetworkError()) {
          Log.e(TAG, "Network error message:" + error.getMessage() + " url:" + error.getUrl(), error);
          mListener.onResponse(newActivateResponse(false), null);
          mSharePreferences.edit()
              .remove("pref_access_timestamp")
              .remove("pref_access_duration")
              .apply();
        } else {
          // Failures that are not network errors are told apart by whether a Response exists. In
          // both branches the backoff window and cached flag stay as they were.
          Response resp = error.getResponse();
          if (resp == null) {
            Log.e(TAG, "Invalid empty response: networkError=" + error.isNetworkError(), error);
            mListener.onResponse(null, new AccessControlError(-1, "invalid empty response"));
          } else {
            Log.e(TAG, "Error status:" + resp.getStatus() + " reason:" + resp.getReason(), error);
            mListener.onResponse(null, new AccessControlError(resp.getStatus(), resp.getReason()));
          }
        }
      }
    }
  }

  /**
   * Runs on binder threads, so each callback only packs its arguments into a Message for the
   * handler. Link booleans become arg1 of 1 or 0, while sync state is boxed in obj.
   */
  private class PhotoPlatformClientListener extends IPhotoPlatformClientListener.Stub {
    @Override
    public void onUserStateChanged(int userState) throws RemoteException {
      mHandler.sendMessage(mHandler
          .obtainMessage(ClientResponseHandler.MSG_USER_STATE_CHANGED, userState, 0));
    }

    @Override
    public void onSyncStateChanged(boolean inSync) throws RemoteException {
      mHandler.sendMessage(mHandler
          .obtainMessage(ClientResponseHandler.MSG_SYNC_STATE_CHANGED, inSync));
    }

    @Override
    public void onLinkStateChanged(boolean linkState, int serviceId)
        throws RemoteException {
      mHandler.sendMessage(mHandler
          .obtainMessage(ClientResponseHandler.MSG_LINK_STATE_CHANGED, linkState ? 1 : 0,
              serviceId));
    }

    @Override
    public void onLinkStateChangedWithId(
        int serviceId, String sourceId, int linkState) throws RemoteException {
      // serviceId goes in arg1, linkState in arg2 and sourceId in obj, the layout handleMessage
      // unpacks.
      mHandler
          .sendMessage(mHandler.obtainMessage(ClientResponseHandler.MSG_LINK_STATE_FROM_SOURCE_CHANGED,
          serviceId, linkState, sourceId));
    }
  }

  /**
   * Runs on the looper given at construction, so every ConnectionCallbacks and
   * PhotoPlatformListener call happens on that thread.
   */
  class ClientResponseHandler extends Handler {
    public ClientResponseHandler(Looper looper) {
      super(looper);
    }

    public static final int MSG_CLIENT_CONNECTED = 1;
    public static final int MSG_CLIENT_DISCONNECTED = 2;
    public static final int MSG_USER_STATE_CHANGED = 3;
    public static final int MSG_SYNC_STATE_CHANGED = 4;
    public static final int MSG_LINK_STATE_CHANGED = 5;
    public static final int MSG_LINK_STATE_FROM_SOURCE_CHANGED = 6;

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_CLIENT_CONNECTED:
          // Each case rechecks the live connection state, so a message queued before the state
          // changed is dropped once the state has moved on.
          if (!isConnected()) break;
          // A message carrying a specific ConnectionCallbacks notifies only that one. Messages
          // posted by this class carry no obj, so every registered callback is notified.
          if (msg.obj != null && msg.obj instanceof ConnectionCallbacks) {
            ((ConnectionCallbacks) msg.obj).onConnected();
          } else {
            synchronized (mConnectionCallbacks) {
              for (ConnectionCallbacks callback : mConnectionCallbacks) {
                callback.onConnected();
              }
            }
          }
          break;
        case MSG_CLIENT_DISCONNECTED:
          if (mConnectionState.get() != 2) {
            break;
          }
          if (msg.obj != null && msg.obj instanceof ConnectionCallbacks) {
            ((ConnectionCallbacks) msg.obj).onDisconnected();
          } else {
            synchronized (mConnectionCallbacks) {
              for (ConnectionCallbacks callback : mConnectionCallbacks) {
                callback.onDisconnected();
              }
            }
          }
          break;
        case MSG_USER_STATE_CHANGED:
          if (mConnectionState.get() != 0) {
            break;
          }
          synchronized (mPhotoPlatformListeners) {
            for (PhotoPlatformListener listener : mPhotoPlatformListeners) {
              listener.onUserStateChanged(msg.arg1);
            }
          }
          break;
        case MSG_SYNC_STATE_CHANGED:
          if (mConnectionState.get() != 0) {
            break;
          }
          synchronized (mPhotoPlatformListeners) {
            for (PhotoPlatformListener listener : mPhotoPlatformListeners) {
              // The cast unboxes the Boolean that onSyncStateChanged placed in obj.
              listener.onSyncStateChanged((Boolean) msg.obj);
            }
          }
          break;
        case MSG_LINK_STATE_CHANGED:
          if (mConnectionState.get() != 0) {
            break;
          }
          synchronized (mPhotoPlatformListeners) {
            for (PhotoPlatformListener listener : mPhotoPlatformListeners) {
              // arg1 equals 1 only for linking, matching the 1 or 0 written by
              // PhotoPlatformClientListener.
              listener.onLinkStateChanged(msg.arg1 == 1, msg.arg2);
            }
          }
          break;
        case MSG_LINK_STATE_FROM_SOURCE_CHANGED:
          if (mConnectionState.get() != 0) {
            break;
          }
          synchronized (mPhotoPlatformListeners) {
            for (PhotoPlatformListener listener : mPhotoPlatformListeners) {
              listener.onLinkStateChanged(msg.arg1, (String) msg.obj, msg.arg2);
            }
          }
          break;
        default:
          // Unknown codes go to Handler's default handleMessage, which does nothing.
          super.handleMessage(msg);
      }
    }
  }
}
