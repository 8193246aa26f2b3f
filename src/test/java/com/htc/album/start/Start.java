/*
 * Runs the app inside Robolectric as configured by system properties, and reports what appears on
 * screen. start copies optional media, starts the host and builds the intent. It then sends a
 * broadcast, starts a service, or builds the activity through setup. For an activity it answers
 * any pending permission request, lets background work run for start.wait ms, then prints the
 * visible view tree and writes a PNG of the decor view. When no component is given, intent
 * resolves one from the manifest, except for broadcasts, which go out without one.
 */
package com.htc.album.start;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.album.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the program as Android would: `mvn test -Dtest=Start [-Dstart.…]`.
 * start.media: a folder copied into the emulated external storage first;
 * start.action / start.data / start.type / start.component / start.extras (k=v,k2=v2): the intent,
 * by default the MAIN/LAUNCHER activity of the manifest; start.as: activity (default), broadcast or service;
 * start.permissions: allow (default) or deny, the user's answer to a runtime permission request;
 * start.wait: how long (ms, default 3000) the app's background work may run before the screen is printed.
 * Prints the screen's visible views and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String media = System.getProperty("start.media");
        if (media != null) {
            // The files are copied before startHost, so the host starts with them already in the
            // emulated storage.
            Host.copyMedia(new File(media));
        }
        Host.startHost();
        Intent intent = intent(app);
        String as = System.getProperty("start.as", "activity");
        System.out.println("START " + as + ": " + intent);
        if (as.equals("broadcast")) {
            app.sendBroadcast(intent);
            // The main looper is idled so the receiver runs before any services it started are
            // run. The activity path is not reached.
            ShadowLooper.idleMainLooper();
            Host.runStartedServices();
            return;
        }
        if (as.equals("service")) {
            // A started service is run through Host.runStartedServices, and nothing is printed.
            app.startService(intent);
            Host.runStartedServices();
            return;
        }
        // intent() sets the component unless start.as is broadcast, or throws when nothing
        // matches, so it is never null here.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        Activity activity = controller.get();
        // Answered after setup, because the shadow only records a request made during create or
        // resume until it is answered here.
        answerPermissions(activity);
        // Long.getLong reads the start.wait property and falls back to 3000 when it is unset or
        // not a number.
        Host.settle(Long.getLong("start.wait", 3000));
        print(activity);
    }

    private static Intent intent(Application app) {
        String action = System.getProperty("start.action");
        // With no start.action, the intent is MAIN plus LAUNCHER, the launcher's own query. A
        // given action gets no category.
        Intent intent = new Intent(action != null ? action : Intent.ACTION_MAIN);
        if (action == null) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        String data = System.getProperty("start.data");
        String type = System.getProperty("start.type");
        if (data != null || type != null) {
            // setDataAndType is used because setData and setType each clear the other. Either
            // value may be null here.
            intent.setDataAndType(data != null ? Uri.parse(data) : null, type);
        }
        String extras = System.getProperty("start.extras");
        if (extras != null) {
            // Each pair is split at its first =. So a=1,b=x=y gives a as 1 and b as x=y, and a
            // bare key gets an empty string. Values are always strings and cannot contain commas.
            for (String pair : extras.split(",")) {
                String[] kv = pair.split("=", 2);
                intent.putExtra(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        String component = System.getProperty("start.component");
        if (component != null) {
            // ComponentName(app, component) pairs the app's package with the class as given, so
            // start.component must be a full class name.
            intent.setComponent(new ComponentName(app, component));
        } else if (!"broadcast".equals(System.getProperty("start.as"))) {
            // Limiting the query to the app's own package keeps other installed apps' components
            // out of it.
            intent.setPackage(app.getPackageName());
            PackageManager pm = app.getPackageManager();
            List<ResolveInfo> found = "service".equals(System.getProperty("start.as"))
                    ? pm.queryIntentServices(intent, 0) : pm.queryIntentActivities(intent, 0);
            if (found.isEmpty()) {
                throw new IllegalArgumentException("nothing in the manifest answers " + intent);
            }
            // The first match wins. activityInfo is set for activity results and serviceInfo for
            // service results, hence the fallback from one to the other.
            String name = found.get(0).activityInfo != null ? found.get(0).activityInfo.name : found.get(0).serviceInfo.name;
            intent.setComponent(new ComponentName(app, name));
        }
        return intent;
    }

    /** The user's answer to the system's permission dialog. */
    private static void answerPermissions(Activity activity) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // Only the most recent request is answered; any earlier one during the same start gets no
        // result.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request == null) {
            return;
        }
        boolean allow = !"deny".equals(System.getProperty("start.permissions"));
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Granting on the shadow application makes later permission checks agree with the reported
        // result. On deny, nothing is granted.
        if (allow) {
            Shadows.shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        System.out.println("permission request " + String.join(",", request.requestedPermissions) + ": " + (allow ? "allowed" : "denied"));
        // The result is delivered straight to the activity, as the system would deliver it once
        // the dialog closes.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private static void print(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("SCREEN " + activity.getClass().getName() + " title=" + activity.getTitle()
                + (activity.isFinishing() ? " (finishing)" : ""));
        printTree(root, "  ");
        // peek leaves the intent in the queue, unlike getNextStartedActivity.
        Intent next = Shadows.shadowOf(activity).peekNextStartedActivity();
        if (next != null) {
            System.out.println("started activity: " + next);
        }
        // A view that was never laid out has width or height 0, which createBitmap rejects, so
        // each side is at least 1.
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the process's working directory, and FileOutputStream fails if
        // target does not exist there.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void printTree(View view, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        int id = view.getId();
        if (id != View.NO_ID) {
            String name = null;
            int pkg = id >>> 24; // resource ids carry their package: 0x01 the platform's, 0x7f the app's
            // Ids of other packages are printed as plain numbers without a lookup, and a failed
            // lookup falls back to the number too.
            if (pkg == 0x01 || pkg == 0x7f) {
                try {
                    name = view.getResources().getResourceEntryName(id);
                } catch (Resources.NotFoundException e) {
                    name = null;
                }
            }
            line.append(" #").append(name != null ? name : String.valueOf(id));
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level of children is indented two more spaces.
                printTree(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
