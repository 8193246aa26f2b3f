// Stand-in for the HTC DLNA middle layer client (medialinkhd.HtcDLNAServiceManager). No network:
// the media servers and renderers are the ones given in system properties
//   htc.dlna.servers   = "id|name|/folder[|/icon.png];..."  a server serves the photos/videos of its folder
//   htc.dlna.renderers = "id|name[|caps];..."               caps bit 2 photo, 4 video (default 6)
// Browse results are written as rows into the provider content://dlna/server (hoststandin.DLNAProvider);
// thumbnails, downloads and icons go to cacheDir/dlna and are reported as /images/... paths that the
// provider serves. A renderer keeps its playlist and state here and reports them to the session that
// set it. Every callback comes later on the main looper, as the service's would.
package com.htc.lib3.medialinksharedmodule.medialinkhd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.htc.lib3.medialinksharedmodule.htcdlnainterface.DLNAContentItemDetails;
import com.htc.lib3.medialinksharedmodule.htcdlnainterface.DLNARemotePlaylistInfo;
import com.htc.lib3.medialinksharedmodule.htcdlnainterface.DLNAServerData;
import com.htc.lib3.medialinksharedmodule.htcdlnainterface.DLNAStatusBarData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HtcDLNAServiceManager {

    public interface DLNAServiceStatusListener {
        void onServiceConnected();
        void onServiceDisconnected();
        void onServiceConnectionError(int code, String reason);
    }

    public static class ControllerInfo {
        private final long mIndex;
        private final String mRendererName;
        private final String mContentID;

        ControllerInfo(long index, String rendererName, String contentID) {
            mIndex = index;
            mRendererName = rendererName;
            mContentID = contentID;
        }

        /** 1-based position of the shown item in the renderer's playlist. */
        public long getIndex() {
            return mIndex;
        }

        public String getRendererName() {
            return mRendererName;
        }

        public String getCurContentID() {
            return mContentID;
        }
    }

    private static final Uri SERVER_URI = Uri.parse("content://dlna/server");
    private static final String[] MIME = {"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png",
            "gif", "image/gif", "bmp", "image/bmp", "webp", "image/webp", "mp4", "video/mp4", "3gp", "video/3gpp",
            "mkv", "video/x-matroska", "webm", "video/webm", "mov", "video/quicktime"};
    private static final Map<String, Renderer> sRenderers = new HashMap<>();
    private static int sCookies;
    private static boolean sForeground = true;

    private final Context mContext;
    private final int mFilter;
    private final int mCookie;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<String> mBrowsing = new ArrayList<>();
    private final List<Runnable> mThumbJobs = new ArrayList<>();
    private DLNAServiceStatusListener mServiceListener;
    private HtcDLNAServerStatusListener mServerListener;
    private HtcDLNAControllerStatusListener mControllerListener;
    private HtcDLNARendererStatusListener mRendererListener;
    private boolean mConnected;
    private boolean mRepeat;
    private Renderer mRenderer;

    /** A renderer device: its playlist (content id, file type "2" photo / "4" video) and play state. */
    private static final class Renderer {
        final String id;
        final String name;
        final int caps;
        final Handler handler = new Handler(Looper.getMainLooper());
        final List<String[]> items = new ArrayList<>();
        HtcDLNAServiceManager owner;
        DLNAStatusBarData bar;
        String serverId; // null: the playlist holds local MediaStore image ids
        int state;
        int index = -1;
        boolean slideshow;
        boolean repeat;
        long interval = 5000;
        final Runnable tick = this::onTick;

        Renderer(String[] entry) {
            id = entry[0];
            name = entry[1];
            caps = entry.length > 2 ? Integer.parseInt(entry[2].trim()) : 6;
        }

        void onTick() {
            int next = step(1);
            if (next >= 0 && owner != null) {
                owner.show(this, next);
            } else {
                slideshow = false;
                state = 0;
                if (owner != null) {
                    owner.report(this);
                    final HtcDLNAServiceManager m = owner;
                    m.post(() -> { if (m.mControllerListener != null) m.mControllerListener.onPlaybackCompleted(state); });
                }
            }
        }

        int step(int dir) {
            int size = items.size();
            for (int k = 1; k <= size; k++) {
                int j = index + dir * k;
                if (j < 0 || j >= size) {
                    if (!repeat) return -1;
                    j = ((j % size) + size) % size;
                }
                if (owner != null && owner.playable(this, j)) return j;
            }
            return -1;
        }
    }

    public HtcDLNAServiceManager(Context context, int appId, int filter) throws CookieException {
        if (context == null) throw new CookieException("no context for a DLNA session");
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
        mFilter = filter;
        mCookie = ++sCookies;
    }

    // ---- configuration ----

    private static List<String[]> entries(String property) {
        List<String[]> list = new ArrayList<>();
        for (String entry : System.getProperty(property, "").split(";")) {
            String[] fields = entry.trim().split("\\|");
            if (fields.length >= 2) list.add(fields);
        }
        return list;
    }

    private static String[] entry(String property, String id) {
        for (String[] fields : entries(property)) {
            if (fields[0].equals(id)) return fields;
        }
        return null;
    }

    static String[] rendererEntry(String id) {
        return entry("htc.dlna.renderers", id);
    }

    private static Renderer renderer(String id) {
        String[] fields = id == null ? null : rendererEntry(id);
        if (fields == null) {
            sRenderers.remove(id);
            return null;
        }
        Renderer r = sRenderers.get(id);
        if (r == null) sRenderers.put(id, r = new Renderer(fields));
        return r;
    }

    /** The renderer some session plays on, if its filter meets filterType (HtcTvDisplayHelper). */
    static String rendererInUse(int filterType) {
        for (Renderer r : sRenderers.values()) {
            if (r.owner != null && r.bar != null && (r.bar.getFilterType() & filterType) != 0) return r.id;
        }
        return null;
    }

    private static File serverRoot(String serverId) {
        String[] fields = serverId == null ? null : entry("htc.dlna.servers", serverId);
        return fields == null || fields.length < 3 ? null : new File(fields[2]);
    }

    private static File container(String serverId, String containerId) {
        File root = serverRoot(serverId);
        if (root == null || containerId == null) return null;
        File dir = "0".equals(containerId) ? root : new File(root, containerId);
        return dir.isDirectory() && inside(root, dir) ? dir : null;
    }

    private static File mediaFile(String serverId, String contentId) {
        File root = serverRoot(serverId);
        if (root == null || contentId == null) return null;
        File file = new File(root, contentId);
        return file.isFile() && mime(file) != null && inside(root, file) ? file : null;
    }

    private static boolean inside(File root, File file) {
        try {
            return file.getCanonicalPath().startsWith(root.getCanonicalPath());
        } catch (IOException e) {
            return false;
        }
    }

    private static String mime(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        for (int i = 0; i < MIME.length; i += 2) {
            if (MIME[i].equals(ext)) return MIME[i + 1];
        }
        return null;
    }

    /** "0" folder, "2" photo, "4" video. */
    private static String fileType(File file) {
        return file.isDirectory() ? "0" : mime(file).startsWith("image/") ? "2" : "4";
    }

    /** The entries of a container, folders first, each group by name: their positions are the index ids. */
    private static List<File> children(File dir) {
        List<File> list = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.isHidden() && (f.isDirectory() || mime(f) != null)) list.add(f);
            }
        }
        list.sort((a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                : a.getName().compareToIgnoreCase(b.getName()));
        return list;
    }

    private static String contentId(String serverId, File file) {
        String root = serverRoot(serverId).getAbsolutePath();
        return file.getAbsolutePath().substring(root.length() + 1);
    }

    // ---- callbacks ----

    private void post(Runnable callback) {
        mHandler.post(() -> { if (mConnected) callback.run(); });
    }

    public static int checkPermissions(Context context, boolean bCheck) {
        return 0; // bit 0 would mean "no DLNA": the stand-in middle layer is always there
    }

    public static void setDMCInTheForeground(Context context, int appId, boolean foreground) {
        sForeground = foreground;
        updateNotification(context);
    }

    public void setDLNAServiceStatusListener(DLNAServiceStatusListener listener) {
        mServiceListener = listener;
    }

    public void setServerStatusListener(HtcDLNAServerStatusListener listener) {
        mServerListener = listener;
    }

    public void setControllerStatusListener(HtcDLNAControllerStatusListener listener) {
        mControllerListener = listener;
    }

    public void setRendererStatusListener(HtcDLNARendererStatusListener listener) {
        mRendererListener = listener;
    }

    public void connect() {
        mConnected = true;
        post(() -> { if (mServiceListener != null) mServiceListener.onServiceConnected(); });
    }

    /** Stops the callbacks; a renderer session stays (release ends it). */
    public void disconnect() {
        mConnected = false;
        mBrowsing.clear();
        cancelContentThumbnail(0, 0);
    }

    public void release() {
        Renderer r = session();
        if (r != null) {
            r.handler.removeCallbacks(r.tick);
            r.slideshow = false;
            r.state = 0;
            r.owner = null;
            r.bar = null;
        }
        mRenderer = null;
        disconnect();
        updateNotification(mContext);
    }

    public int getCurrentSessionCookie() {
        return mCookie;
    }

    // ---- media servers ----

    public void refreshServerList() {
        post(() -> {
            List<DLNAServerData> servers = new ArrayList<>();
            for (String[] f : entries("htc.dlna.servers")) servers.add(new DLNAServerData(f[0], f[1], serverIcon(f)));
            if (mServerListener != null) mServerListener.serverListUpdateNotify(servers.toArray(new DLNAServerData[0]));
        });
    }

    public void getServerThumbnail(int appId, String serverId) {
        post(() -> {
            String[] f = entry("htc.dlna.servers", serverId);
            String icon = f == null ? null : serverIcon(f);
            if (icon != null && mServerListener != null) mServerListener.onServerThumbnailUpdated(serverId, icon);
        });
    }

    /** Renderers no longer given in the configuration are reported removed. */
    public void refreshRendererList() {
        post(() -> {
            Renderer r = session();
            if (r != null && renderer(r.id) == null) {
                mRenderer = null;
                if (mRendererListener != null) mRendererListener.onRendererRemoved(r.id, -300, "renderer gone");
                if (mControllerListener != null) mControllerListener.onError(r.id, -300, "renderer gone");
            }
        });
    }

    public void browse(int appId, String serverId, String containerId, long startIndex, int count, long boundary) {
        String key = serverId + "\n" + containerId;
        mBrowsing.add(key);
        // a boundary above the start asks for the page below the start (going back)
        post(() -> { if (mBrowsing.remove(key)) doBrowse(serverId, containerId, startIndex, count, boundary > startIndex, startIndex); });
    }

    /** Fills the page that starts at firstIndex up to count entries, from startIndex on. */
    public void continueBrowseDown(int appId, String serverId, String containerId, long firstIndex, long startIndex, int count, int browsedCount) {
        String key = serverId + "\n" + containerId;
        mBrowsing.add(key);
        post(() -> { if (mBrowsing.remove(key)) doBrowse(serverId, containerId, startIndex, count - browsedCount, false, firstIndex); });
    }

    public boolean isBrowsingCmdDone(int appId, String serverId, String containerId) {
        return !mBrowsing.contains(serverId + "\n" + containerId);
    }

    public void browseCancel(int appId, String serverId, String containerId, long startIndex) {
        mBrowsing.removeAll(Arrays.asList(serverId + "\n" + containerId));
    }

    private void doBrowse(String serverId, String containerId, long start, int count, boolean back, long reportFrom) {
        if (mServerListener == null) return;
        File dir = container(serverId, containerId);
        if (dir == null) {
            mServerListener.onContentBrowsingError(serverId, containerId, start, -301, "no such server or container");
            return;
        }
        List<File> kids = children(dir);
        int size = kids.size();
        long lo = back ? Math.max(0, start - count + 1) : start;
        long hi = back ? Math.min(start, size - 1) : Math.min(size, start + Math.max(count, 0)) - 1;
        if (lo <= hi) {
            mContext.getContentResolver().delete(SERVER_URI, "serve_id = ? AND container = ? AND index_id >= ? AND index_id <= ?",
                    new String[] {serverId, containerId, String.valueOf(lo), String.valueOf(hi)});
            ContentValues[] rows = new ContentValues[(int) (hi - lo + 1)];
            for (long i = lo; i <= hi; i++) {
                File f = kids.get((int) i);
                ContentValues row = new ContentValues();
                row.put("serve_id", serverId);
                row.put("container", containerId);
                row.put("file_type", fileType(f));
                row.put("index_id", i);
                row.put("content_id", contentId(serverId, f));
                row.put("content_name", f.getName());
                row.put("uri_path", Uri.fromFile(f).toString());
                rows[(int) (i - lo)] = row;
            }
            mContext.getContentResolver().bulkInsert(SERVER_URI, rows);
            if (back) mServerListener.onContentAdded(serverId, containerId, hi, lo);
            else mServerListener.onContentAdded(serverId, containerId, lo, hi);
        }
        if (back) mServerListener.onContentBrowsingDone(serverId, containerId, Math.max(hi, lo), lo, lo == 0);
        else mServerListener.onContentBrowsingDone(serverId, containerId, reportFrom, Math.max(hi, reportFrom), hi >= size - 1);
    }

    public void getContentThumbnail(int appId, String serverId, String contentId, int type) {
        Runnable job = new Runnable() {
            @Override
            public void run() {
                mThumbJobs.remove(this);
                String path = mConnected ? thumbnail(serverId, contentId) : null;
                if (path != null && mServerListener != null) mServerListener.onContentThumbnailUpdated(serverId, contentId, path);
            }
        };
        mThumbJobs.add(job);
        mHandler.post(job);
    }

    public void cancelContentThumbnail(int appId, int type) {
        for (Runnable job : mThumbJobs) mHandler.removeCallbacks(job);
        mThumbJobs.clear();
    }

    /** Downloads the original into the cache, as the middle layer fetches it from the server. */
    public void imageDownload(int appId, String serverId, String contentId) {
        post(() -> {
            File file = mediaFile(serverId, contentId);
            if (file == null) return;
            File out = cacheFile("full", serverId + "/" + contentId, file.getName().substring(file.getName().lastIndexOf('.')));
            try {
                if (!out.exists()) Files.copy(file.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                return;
            }
            if (mServerListener != null) mServerListener.onImageDownloaded(serverId, contentId, "/images/full/" + out.getName());
        });
    }

    public void getDMPContentItemDetails(int appId, String serverId, String contentId) {
        post(() -> {
            DLNAContentItemDetails details = details(serverId, contentId);
            if (details != null && mServerListener != null) mServerListener.onItemDetailsUpdated(serverId, contentId, details);
        });
    }

    private DLNAContentItemDetails details(String serverId, String contentId) {
        File file = serverId != null ? mediaFile(serverId, contentId) : localImage(contentId);
        if (file == null) return null;
        String[] server = serverId == null ? null : entry("htc.dlna.servers", serverId);
        File thumb = cacheFile("thumb", serverId + "/" + contentId, ".jpg");
        return new DLNAContentItemDetails(file, mime(file), server == null ? null : server[1],
                thumb.exists() ? "/images/thumb/" + thumb.getName() : null);
    }

    private File localImage(String id) {
        try (Cursor c = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DATA}, MediaStore.Images.Media._ID + " = ?", new String[] {id}, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                File file = new File(c.getString(0));
                return file.isFile() && mime(file) != null ? file : null;
            }
        } catch (RuntimeException e) {
            // no media provider
        }
        return null;
    }

    private String serverIcon(String[] server) {
        if (server.length < 4 || !new File(server[3]).isFile()) return null;
        File icon = new File(server[3]);
        File out = cacheFile("icon", server[0], ".png");
        Bitmap bmp = BitmapFactory.decodeFile(icon.getPath());
        return bmp != null && write(bmp, out, Bitmap.CompressFormat.PNG) ? "/images/icon/" + out.getName() : null;
    }

    private String thumbnail(String serverId, String contentId) {
        File file = mediaFile(serverId, contentId);
        if (file == null) return null;
        File out = cacheFile("thumb", serverId + "/" + contentId, ".jpg");
        if (!out.exists()) {
            Bitmap bmp;
            if (mime(file).startsWith("video/")) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(file.getPath());
                    bmp = retriever.getFrameAtTime();
                } catch (RuntimeException e) {
                    bmp = null;
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
            } else {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), opts);
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = 1;
                while (Math.max(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= 320) opts.inSampleSize *= 2;
                bmp = BitmapFactory.decodeFile(file.getPath(), opts);
            }
            if (bmp == null || !write(bmp, out, Bitmap.CompressFormat.JPEG)) return null;
        }
        return "/images/thumb/" + out.getName();
    }

    private static boolean write(Bitmap bmp, File out, Bitmap.CompressFormat format) {
        try (FileOutputStream os = new FileOutputStream(out)) {
            return bmp.compress(format, 85, os);
        } catch (IOException e) {
            return false;
        }
    }

    /** cacheDir/dlna/kind/sha1(key)ext, which the provider serves as content://dlna/images/kind/... */
    private File cacheFile(String kind, String key, String ext) {
        File dir = new File(mContext.getCacheDir(), "dlna/" + kind);
        dir.mkdirs();
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            return new File(dir, name + ext);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- renderer session ----

    private Renderer session() {
        return mRenderer != null && mRenderer.owner == this ? mRenderer : null;
    }

    public void setRenderer(String rendererId, DLNAStatusBarData statusBar) {
        Renderer r = renderer(rendererId);
        if (r == null) {
            post(() -> { if (mControllerListener != null) mControllerListener.onError(rendererId, -300, "renderer not found"); });
            return;
        }
        Renderer old = session();
        if (old != null && old != r) {
            old.handler.removeCallbacks(old.tick);
            old.slideshow = false;
            old.state = 0;
            old.owner = null;
        }
        if (r.owner != null && r.owner != this) displaced(r);
        r.owner = this;
        r.bar = statusBar;
        r.repeat = mRepeat;
        mRenderer = r;
        post(() -> { if (mRendererListener != null) mRendererListener.onConnected(r.id, r.name); });
        report(r);
        updateNotification(mContext);
    }

    /** Another session took the renderer: the middle layer tells the old session's app. */
    private void displaced(Renderer r) {
        HtcDLNAServiceManager old = r.owner;
        old.mRenderer = null;
        Intent intent = new Intent("com.htc.htcdlnamiddlelayer.action.dmc_destroy_notify");
        intent.putExtra("controllerName", r.bar == null ? null : r.bar.getControllerName());
        intent.putExtra("appName", r.bar == null ? null : r.bar.getAppName());
        intent.putExtra("cookie", old.mCookie);
        mContext.sendBroadcast(intent);
    }

    public void setDataSource(DLNARemotePlaylistInfo info) {
        Renderer r = session();
        File dir = info == null ? null : container(info.getServerID(), info.getContainerID());
        if (r == null || dir == null) {
            post(() -> { if (mControllerListener != null) mControllerListener.onError(mRenderer == null ? null : mRenderer.id, -301, "no such server or container"); });
            return;
        }
        List<File> kids = children(dir);
        long lo = Math.max(0, info.getStartIndex());
        long hi = info.getEndIndex() < 0 ? kids.size() - 1 : Math.min(info.getEndIndex(), kids.size() - 1);
        r.items.clear();
        r.serverId = info.getServerID();
        r.index = -1;
        for (long i = lo; i <= hi; i++) {
            File f = kids.get((int) i);
            String id = contentId(info.getServerID(), f);
            r.items.add(new String[] {id, fileType(f)});
            if (id.equals(info.getContentID())) r.index = (int) (i - lo);
        }
        if (info.getDurationMillis() > 0) r.interval = info.getDurationMillis();
    }

    /** A playlist of local MediaStore photos. */
    public void setDataSource(int[] photoIDs, int selectedIndex) {
        Renderer r = session();
        if (r == null || photoIDs == null) return;
        r.items.clear();
        r.serverId = null;
        for (int id : photoIDs) r.items.add(new String[] {String.valueOf(id), "2"});
        r.index = selectedIndex < photoIDs.length ? selectedIndex : -1;
    }

    public void play(String contentId) {
        Renderer r = session();
        if (r == null) return;
        for (int i = 0; i < r.items.size(); i++) {
            if (r.items.get(i)[0].equals(contentId)) {
                show(r, i);
                return;
            }
        }
        post(() -> { if (mControllerListener != null) mControllerListener.onError(r.id, -308, "not in the playlist"); });
    }

    public void play(int index) {
        Renderer r = session();
        if (r != null && index >= 0 && index < r.items.size()) show(r, index);
    }

    public void playNext() {
        Renderer r = session();
        int next = r == null ? -1 : r.step(1);
        if (next >= 0) show(r, next);
    }

    public void playPrevious() {
        Renderer r = session();
        int prev = r == null ? -1 : r.step(-1);
        if (prev >= 0) show(r, prev);
    }

    public void startPhotoSlideShow() {
        Renderer r = session();
        if (r == null) return;
        r.slideshow = true;
        r.state = 1;
        r.handler.removeCallbacks(r.tick);
        r.handler.postDelayed(r.tick, r.interval);
        report(r);
    }

    public void stopPhotoSlideShow() {
        Renderer r = session();
        if (r == null) return;
        r.slideshow = false;
        r.handler.removeCallbacks(r.tick);
        r.state = r.index >= 0 ? 2 : 0;
        report(r);
    }

    public void setRepeat(int repeat) {
        mRepeat = repeat == 1;
        Renderer r = session();
        if (r != null) r.repeat = mRepeat;
    }

    public int getState() {
        Renderer r = session();
        return r == null ? 0 : r.state;
    }

    public boolean isPlaying() {
        Renderer r = session();
        return r != null && r.slideshow;
    }

    public void getItemDetails() {
        Renderer r = session();
        if (r == null || r.index < 0) return;
        final int index = r.index;
        final String serverId = r.serverId;
        final String contentId = r.items.get(index)[0];
        post(() -> {
            DLNAContentItemDetails details = details(serverId, contentId);
            if (mControllerListener != null) mControllerListener.onItemDetailsUpdated(index, details);
        });
    }

    private boolean playable(Renderer r, int i) {
        int kind = Integer.parseInt(r.items.get(i)[1]);
        return (kind & r.caps & mFilter) != 0;
    }

    /** The renderer fetches the item (state 5), then shows it (2), or plays on (1) in a slideshow. */
    private void show(Renderer r, int i) {
        if (!playable(r, i)) {
            post(() -> { if (mControllerListener != null) mControllerListener.onError(r.id, -308, "renderer cannot play this item"); });
            return;
        }
        r.handler.removeCallbacks(r.tick);
        r.index = i;
        r.state = 5;
        report(r);
        r.handler.post(() -> {
            if (r.owner != this || r.index != i || r.state != 5) return;
            r.state = r.slideshow ? 1 : 2;
            report(r);
            if (r.slideshow) r.handler.postDelayed(r.tick, r.interval);
        });
    }

    private void report(Renderer r) {
        final int state = r.state;
        final ControllerInfo info = r.index < 0 ? null : new ControllerInfo(r.index + 1, r.name, r.items.get(r.index)[0]);
        post(() -> {
            if (mControllerListener == null) return;
            mControllerListener.onPlayStateChanged(state);
            if (info != null) mControllerListener.onControllerInfoupdated(info);
        });
    }

    /** The middle layer's status-bar entry for a renderer session while its controller is in the background. */
    private static void updateNotification(Context context) {
        NotificationManager nm = context == null ? null : context.getSystemService(NotificationManager.class);
        if (nm == null) return;
        Renderer shown = null;
        for (Renderer r : sRenderers.values()) {
            if (r.owner != null && r.bar != null) shown = r;
        }
        if (sForeground || shown == null) {
            nm.cancel(0x444c4e41);
            return;
        }
        nm.createNotificationChannel(new NotificationChannel("dlna", "DLNA", NotificationManager.IMPORTANCE_LOW));
        Intent launch = new Intent(shown.bar.getActionLaunch()).setPackage(context.getPackageName());
        nm.notify(0x444c4e41, new Notification.Builder(context, "dlna")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(shown.bar.getControllerName())
                .setContentText(shown.name)
                .setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE))
                .build());
    }
}
