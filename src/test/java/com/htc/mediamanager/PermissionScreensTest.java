/*
 * Follows a permission request from the bound MMService through the permission activities and back
 * to the listeners registered on the service's binder. bindService starts the host, binds
 * MMService and idles the looper so the binder is stored before it is wrapped. Each test then
 * calls the service and takes the activity the service started through started, which builds it
 * from that same intent. The test then delivers the system and activity results by hand, in the
 * order Android would. Listeners are registered under the key "client" before each request.
 */
package com.htc.mediamanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.provider.Settings;

import com.htc.album.host.Host;
import com.htc.lib1.mediamanager.IMediaCollectionManager;
import com.htc.lib1.mediamanager.IonGrantPermissionListener;
import com.htc.lib1.mediamanager.IonShouldShowRationaleListener;
import com.htc.mediamanager.activity.permission.GrantPermissionActivity;
import com.htc.mediamanager.activity.permission.PermissionAlertDialogActivity;
import com.htc.mediamanager.activity.permission.QueryShouldShowRationaleActivity;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The service's permission requests open the permission screens, which report back to the service's listeners. */
@RunWith(RobolectricTestRunner.class)
public class PermissionScreensTest {
    /**
     * One array serves as the request and as the names the listener must report.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Without the looper idle the binder would still be null, and asInterface would then return
     * null.
     */
    static IMediaCollectionManager bindService(Application app) throws Exception {
        Host.startHost();
        final AtomicReference<IBinder> binder = new AtomicReference<>();
        app.bindService(new Intent().setComponent(new ComponentName(app, MMService.class)), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) { binder.set(service); }
            public void onServiceDisconnected(ComponentName name) { }
        }, 0);
        ShadowLooper.idleMainLooper();
        return IMediaCollectionManager.Stub.asInterface(binder.get());
    }

    /** The activity the service started, created as Android would. */
    static <T extends Activity> ActivityController<T> started(Application app, Class<T> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    @Test
    public void deniedThenGrantedInSettingsReachesTheListener() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IMediaCollectionManager service = bindService(app);
        final AtomicReference<int[]> granted = new AtomicReference<>();
        final AtomicReference<String[]> names = new AtomicReference<>();
        // The listener stores both arrays; granted stays null until the screens report, and the
        // check after the denial relies on that.
        service.setGrantPermissionListener("client", new IonGrantPermissionListener.Stub() {
            public void onGrantPermissionResult(String[] permissions, int[] results) { names.set(permissions); granted.set(results); }
        });
        service.grantPermissions(STORAGE);

        ActivityController<GrantPermissionActivity> grant = started(app, GrantPermissionActivity.class);
        assertArrayEquals(STORAGE, shadowOf(grant.get()).getLastRequestedPermission().requestedPermissions);
        // the user denies for good: no rationale before or after → the alert that leads to the settings
        grant.get().onRequestPermissionsResult(1000, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        // A final denial is not reported yet; instead the grant screen starts the alert screen for
        // a result.
        assertNull(granted.get());
        AlertRequest alert = new AlertRequest(grant.get());
        // The alert screen is built from the intent the grant screen sent, so it sees the same
        // extras as in a real run.
        ActivityController<PermissionAlertDialogActivity> dialogScreen =
                Robolectric.buildActivity(PermissionAlertDialogActivity.class, alert.intent).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((android.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(dialogScreen.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page is aimed at this package through a package: data URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // granted in the settings; back from there, the screens report it
        shadowOf(app).grantPermissions(STORAGE);
        // The settings page returns RESULT_CANCELED, yet the alert screen finishes. Its result
        // code is then routed back to the grant screen under the alert's intent, which makes the
        // grant screen report the now granted permission and finish.
        shadowOf(dialogScreen.get()).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(dialogScreen.get().isFinishing());
        shadowOf(grant.get()).receiveResult(alert.intent, shadowOf(dialogScreen.get()).getResultCode(), null);
        assertArrayEquals(STORAGE, names.get());
        assertArrayEquals(new int[] {PackageManager.PERMISSION_GRANTED}, granted.get());
        assertTrue(grant.get().isFinishing());
    }

    /** The alert screen the grant screen started for a result. */
    static class AlertRequest {
        final Intent intent;

        AlertRequest(Activity activity) {
            intent = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(PermissionAlertDialogActivity.class.getName(), intent.getComponent().getClassName());
        }
    }

    @Test
    public void rationaleQueryReportsBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IMediaCollectionManager service = bindService(app);
        final AtomicReference<Boolean> rationale = new AtomicReference<>();
        service.setShouldShowRationaleListener("client", new IonShouldShowRationaleListener.Stub() {
            public void onShouldShowRationaleResult(boolean show) { rationale.set(show); }
        });
        // The shadow package manager answers true for the rationale query; during setup the query
        // screen must forward that answer to the listener and finish.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        service.shouldShowRequestPermissionRationale();
        ActivityController<QueryShouldShowRationaleActivity> query = started(app, QueryShouldShowRationaleActivity.class);
        assertEquals(Boolean.TRUE, rationale.get());
        assertTrue(query.get().isFinishing());
    }

    /** Without the storage permission the service's start posts the notification that asks for it, with its title and text. */
    @Test
    public void notificationTellsWhatItAsks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        bindService(app);
        // A fresh application holds no storage permission, so binding alone makes the service post
        // the request notification; get(0) takes the first one posted.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Permission needed", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Tap to allow the storage permission.",
                String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    /** Already granted: no system request, the grant screen reports granted at once; without permissions it reports nulls. */
    @Test
    public void grantScreenAnswersWithoutAsking() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IMediaCollectionManager service = bindService(app);
        // The array starts as a sentinel, so the final assertNull proves the listener was called
        // with null rather than never called.
        final AtomicReference<int[]> granted = new AtomicReference<>(new int[] {9});
        IonGrantPermissionListener.Stub listener = new IonGrantPermissionListener.Stub() {
            public void onGrantPermissionResult(String[] permissions, int[] results) { granted.set(results); }
        };
        shadowOf(app).grantPermissions(STORAGE);
        service.setGrantPermissionListener("client", listener);
        service.grantPermissionsEx(STORAGE, null);
        ActivityController<GrantPermissionActivity> grant = started(app, GrantPermissionActivity.class);
        // The permission was granted beforehand, so no system request is recorded and the result
        // comes at once.
        assertNull(shadowOf(grant.get()).getLastRequestedPermission());
        assertArrayEquals(new int[] {PackageManager.PERMISSION_GRANTED}, granted.get());

        service.setGrantPermissionListener("client", listener);
        // With null permissions the grant screen still starts and reports null results,
        // overwriting the granted array.
        service.grantPermissions(null);
        started(app, GrantPermissionActivity.class);
        assertNull(granted.get());
    }
}
