/*
 * Prepares the emulated device for the app before any screen opens, then keeps its background work
 * moving. A test first copies media into external storage and then calls startHost. startHost
 * mounts storage, creates the media store from that storage, registers the other providers, makes
 * two of the app's services bindable and delivers the scan-finished broadcast, so the files must
 * be in place before that call. runStartedServices, settle and mediaScanFinished each drain the
 * shadow application's queue of started services and idle the main looper, so work posted by one
 * service can start the next.
 */
package com.htc.album.host;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import hoststandin.MediaStoreProvider;

/** Does the host's part before the app runs: storage content, the system's providers, the bound services. */
public final class Host {
    private Host() {
    }

    /** Copies the files of a folder (sub-folders kept) into the emulated external storage. */
    public static void copyMedia(File from) throws IOException {
        copyTree(from, Environment.getExternalStorageDirectory());
    }

    /**
     * Recurses depth first and creates each target folder before its children are copied into it;
     * REPLACE_EXISTING lets a second copy of the same tree overwrite files already there.
     */
    private static void copyTree(File from, File to) throws IOException {
        File[] children = from.listFiles();
        // listFiles gives null when the source is not a folder or cannot be read, so such a source
        // copies nothing and no target folder is made.
        if (children == null) {
            return;
        }
        to.mkdirs();
        for (File child : children) {
            File target = new File(to, child.getName());
            if (child.isDirectory()) {
                copyTree(child, target);
            } else {
                // the file's own modification time stays, as the files had on the device
                Files.copy(child.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    /** Everything the host supplies: the system's media store, then the app's bound services. */
    public static void startHost() throws Exception {
        // a device's data partition and mounted external storage
        Environment.getDataDirectory().mkdirs();
        // Set before any provider or service below is created, so each of them sees mounted
        // external storage from its first call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The media store comes first because the scan-finished broadcast at the end makes the
        // app's copy follow it, and that copy is waited on until it holds as many rows as the
        // store.
        startMediaStore();
        Robolectric.setupContentProvider(hoststandin.DLNAProvider.class, "dlna");
        Robolectric.setupContentProvider(hoststandin.PhotoPlatformProvider.class, com.drarevio.mercury.provider.PhotoPlatformContract.AUTHORITY);
        // Made bindable before the broadcast is delivered, so a receiver or service that binds the
        // media manager during the broadcast gets the binder at once.
        bindable(com.htc.mediamanager.MMService.class);
        bindable(com.htc.mediamanager.providers.media.MMPService.class);
        // Runs last, so every provider and service the broadcast can reach already exists.
        mediaScanFinished();
    }

    /**
     * The media scanner's finished broadcast of the external root reaches the app's receivers (Robolectric's manifest
     * filters drop its file scheme, so sendBroadcast finds none), and the media manager's copy follows the store
     * before any screen opens, as on a device.
     */
    public static void mediaScanFinished() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent finished = new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(Environment.getExternalStorageDirectory()));
        // Each matching receiver is called directly on the test thread, with the application as
        // its context.
        for (BroadcastReceiver receiver : Shadows.shadowOf(app).getReceiversForIntent(finished)) {
            receiver.onReceive(app, finished);
        }
        // Services started by the receivers run before the wait begins.
        runStartedServices();
        // Polls at most 500 times with a 10 ms sleep each, so a copy that never catches up costs
        // at least 5 s of sleep plus the looper and service work. The loop then ends without
        // failing, and callers check the row count themselves. For example, 3 store rows and 3
        // copy rows end the loop before its first pass.
        for (int i = 0; i < 500 && count(MEDIA_COPY) < count(MEDIA_STORE); i++) {
            ShadowLooper.idleMainLooper();
            runStartedServices();
            Thread.sleep(10);
        }
    }

    private static final Uri MEDIA_STORE = Uri.parse("content://media/external/file");
    private static final Uri MEDIA_COPY = Uri.parse("content://mediamanager/media/external/file");

    private static int count(Uri uri) {
        // Only _id is requested because only the row count matters; a null cursor, as for an
        // authority with no provider, counts as 0 rows.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[]{"_id"}, null, null, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    /** The system's media store, scanned from the storage as at boot. */
    public static void startMediaStore() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(info);
    }

    /** Runs the services that the app asked to start, as Android would (create, then onStartCommand), until none is left. */
    public static void runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        // getNextStartedService removes the intent it returns, so each start request runs once.
        // The loop also picks up services that earlier ones started in this same loop, and ends
        // when the queue is empty.
        while ((next = Shadows.shadowOf(app).getNextStartedService()) != null) {
            // An intent with no component, or one naming another package, is dropped from the
            // queue without running anything.
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                continue; // another app's service: recorded only
            }
            // Class.forName throws for a class that is not on the test class path, and asSubclass
            // throws ClassCastException when the named class is not a Service.
            Class<? extends Service> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            // Every start passes flags 0 and start id 1 to onStartCommand, however many starts
            // came before.
            Robolectric.buildService(cls, next).create().startCommand(0, 1);
            // Idling after each start runs what onStartCommand posted to the main thread before
            // the next service starts.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Lets the app's background threads work for a while, running the main looper and started services meanwhile. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // A do-while, so even a wait of 0 ms runs the looper and the started services once; each
        // pass sleeps 20 ms so the app's own threads get time to work.
        do {
            ShadowLooper.idleMainLooper();
            runStartedServices();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        // A last idle handles messages posted during the final sleep.
        ShadowLooper.idleMainLooper();
    }

    /** Creates a service of the app and hands its binder to whoever binds it by its component, as Android does. */
    public static <T extends Service> T bindable(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        // create runs the service's onCreate once, and this same instance answers every bind.
        T service = Robolectric.buildService(serviceClass).create().get();
        ComponentName name = new ComponentName(app, serviceClass);
        Intent intent = new Intent().setComponent(name);
        // The binder is taken from onBind, called with an intent that names only the component,
        // and is stored for later binds that name that component.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        return service;
    }
}
