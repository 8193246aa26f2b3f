/*
 * Keeps a process-wide, per-task registry that lets related scenes, such as a thumbnail scene and
 * its fullscreen partner, share one adapter object. addScene gives each scene hash an adapter key:
 * it reuses the key of a live scene in the same task and the same pair group, and otherwise draws
 * a new one from a counter. putAdapter, getAdapter and removeAdapter then address adapters by task
 * id plus the key found through the scene hash. markSceneToRemoved, removeScene and clear retire
 * scenes so that later scenes get fresh keys. All state is static, so every caller shares the same
 * maps.
 */
package com.htc.sunny2.common;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SceneAdapterShareManager {

    // store Adapters.
    private static SparseArray<SparseArray<ISceneAdapter>> mAdapters = new SparseArray<SparseArray<ISceneAdapter>>();

    // store scene names and remove info.
    private static SparseArray<List<SceneInfo>> mScenes = new SparseArray<List<SceneInfo>>();

    // - "SceneLocalPhotoThumbnail2D" <=> "SceneLocalPhotoFullscreen"
    // - "TimelineThumbnail2D" <=> "TimelineFullscreenScene"
    // - "SceneTagPhotoThumbnail2D" <=> "SceneTagPhotoFullscreen"
    // - "SceneDlScrShotThumbnail2D" <=> "SceneDlScrShotFullscreen"
    // - "SceneLocationThumbnail2D" <=> "SceneLocationFullscreen"
    private static HashMap<String, Integer> mSupportScenes = new HashMap<String, Integer>(15);

    /**
     * Starts at 1 and only ever increments, so the -1 sentinel is never issued and a key is never
     * handed out twice.
     */
    private static final AtomicInteger mAdapterKeyCreator = new AtomicInteger(1);

    // key: scene hash, value: adapter key.
    private static SparseIntArray mAdapterKeys = new SparseIntArray();

    /**
     * Pair-group ids; only equality between them matters, and they are compared against
     * SceneInfo.scenePairId.
     */
    private static int KEY_ALBUM_THUMBNAIL = 0;
    private static int KEY_TIMELINE_THUMBNAIL = 1;
    private static int KEY_LOCATION_THUMBNAIL = 2;
    private static int KEY_FEED_GRID_THUMBNAIL = 3;
    private static int KEY_PICKER_SINGLE_FEED_GRID_THUMBNAIL = 4;
    private static int KEY_PICKER_MULTIPLE_FEED_GRID_THUMBNAIL = 5;
    private static int KEY_TAG_THUMBNAIL = 6;
    private static int KEY_DLSCRSHOT_THUMBNAIL = 7;

    static {
        mSupportScenes.put("SceneLocalPhotoThumbnail2D", KEY_ALBUM_THUMBNAIL);
        mSupportScenes.put("SceneLocalPhotoFullscreen", KEY_ALBUM_THUMBNAIL);
        mSupportScenes.put("TimelineThumbnail2D", KEY_TIMELINE_THUMBNAIL);
        mSupportScenes.put("TimelineFullscreenScene", KEY_TIMELINE_THUMBNAIL);
        mSupportScenes.put("SceneTagPhotoThumbnail2D", KEY_TAG_THUMBNAIL);
        mSupportScenes.put("SceneTagPhotoFullscreen", KEY_TAG_THUMBNAIL);
        mSupportScenes.put("SceneDlScrShotThumbnail2D", KEY_DLSCRSHOT_THUMBNAIL);
        mSupportScenes.put("SceneDlScrShotFullscreen", KEY_DLSCRSHOT_THUMBNAIL);
        mSupportScenes.put("SceneLocationThumbnail2D", KEY_LOCATION_THUMBNAIL);
        mSupportScenes.put("SceneLocationFullscreen", KEY_LOCATION_THUMBNAIL);
        mSupportScenes.put("GridScene", KEY_FEED_GRID_THUMBNAIL);
        mSupportScenes.put("FeedScene", KEY_FEED_GRID_THUMBNAIL);
        mSupportScenes.put("FeedGridFullscreenScene", KEY_FEED_GRID_THUMBNAIL);
        mSupportScenes.put("PickerGridSingleItemScene", KEY_PICKER_SINGLE_FEED_GRID_THUMBNAIL);
        mSupportScenes.put("PickerFeedSingleItemScene", KEY_PICKER_SINGLE_FEED_GRID_THUMBNAIL);
        mSupportScenes.put("PickerGridMultiItemScene", KEY_PICKER_MULTIPLE_FEED_GRID_THUMBNAIL);
        mSupportScenes.put("PickerFeedMultiItemScene", KEY_PICKER_MULTIPLE_FEED_GRID_THUMBNAIL);
    }

    /**
     * Returns null for any scene id that is not in mSupportScenes.
     */
    private static Integer getScenePairId(String sceneId) {
        return mSupportScenes.get(sceneId);
    }

    /**
     * Returns -1 when the hash has no key, either because it was never added or because it was
     * removed.
     */
    private static int getAdapterKey(int sceneHash) {
        return mAdapterKeys.get(sceneHash, -1);
    }

    /**
     * Returns the cached key if the hash already has one; otherwise it reuses the key of the first
     * live scene in the task with the same pair group, or takes a new one. Example: in task 5,
     * adding thumbnail hash 100 in group 0 gets new key 1, and then adding fullscreen hash 200 in
     * group 0 finds hash 100 and also gets 1.
     */
    private static int generateAdapterKey(int taskId, int scenePairId, int sceneHash) {
        int adapterKey = getAdapterKey(sceneHash);
        if (-1 == adapterKey) {
            final List<SceneInfo> scenes = mScenes.get(taskId);
            if (scenes != null) {
                for (int i = 0, n = scenes.size(); i < n; i++) {
                    SceneInfo scene = scenes.get(i);
                    // we need to check if the scene has been removed. If the scene has been removed
                    // and the same scenePairId encountered, the new generated adapterKey should
                    // be used.
                    if (!scene.isRemoved && scene.scenePairId == scenePairId) {
                        adapterKey = scene.adapterKey;
                        break;
                    }
                }
            }

            if (-1 == adapterKey) {
                // No live partner was found in this task, so a new group of sharing starts with a
                // fresh key.
                adapterKey = mAdapterKeyCreator.getAndIncrement();
            }

            // Caching the key by hash makes later lookups skip the scan, and it keeps the key
            // fixed even after a partner is marked removed.
            mAdapterKeys.put(sceneHash, adapterKey);
        }

        return adapterKey;
    }

    private static void removeAdapterKey(int sceneHash) {
        mAdapterKeys.delete(sceneHash);
    }

    /**
     * Has effect only after addScene has given this hash a key; otherwise the adapter is dropped
     * without notice. A put overwrites any adapter already stored under the key, so scenes sharing
     * a key share the last adapter put.
     */
    public static void putAdapter(int taskId, String sceneId, ISceneAdapter adapter, int sceneHash) {
        if ((taskId != -1) && (adapter != null)) {
            final int adapterKey = getAdapterKey(sceneHash);
            if (adapterKey != -1) {
                SparseArray<ISceneAdapter> adapters = mAdapters.get(taskId);
                if (adapters == null) {
                    adapters = new SparseArray<ISceneAdapter>(2);
                    mAdapters.put(taskId, adapters);
                }

                adapters.put(adapterKey, adapter);

                if (Constants.DEBUG)
                    Log.d2("SceneAdapterShareManager", "[HTCAlbum][SceneAdapterShareManager][putAdapter]: ",
                            taskId, ", sceneId: ", sceneId, ", adapterKey: ", adapterKey);
            }
        }
    }

    /**
     * Returns null for task -1, for an unknown hash, or when no adapter was put for the key in
     * this task.
     */
    public static ISceneAdapter getAdapter(int taskId, int sceneHash) {
        ISceneAdapter ret = null;

        if (taskId != -1) {
            final int adapterKey = getAdapterKey(sceneHash);
            if (adapterKey != -1) {
                final SparseArray<ISceneAdapter> adapters = mAdapters.get(taskId);
                if (adapters != null) {
                    ret = adapters.get(adapterKey);
                }
            }
        }

        return ret;
    }

    /**
     * Drops the adapter for the hash's key, which also takes it away from every other scene
     * sharing that key; the scene records and the hash-to-key mapping stay.
     */
    public static void removeAdapter(int taskId, String sceneId, int sceneHash) {
        if (taskId != -1) {
            final int adapterKey = getAdapterKey(sceneHash);
            if (adapterKey != -1) {
                final SparseArray<ISceneAdapter> adapters = mAdapters.get(taskId);
                if (adapters != null) {
                    ISceneAdapter adapter = adapters.get(adapterKey);
                    if (adapter != null) {
                        adapters.remove(adapterKey);
                        if (Constants.DEBUG)
                            Log.d2("SceneAdapterShareManager",
                                    "[HTCAlbum][SceneAdapterShareManager][removeAdapter]: ", taskId,
                                    ", sceneId: ", sceneId, ", adapterKey: ", adapterKey);
                    }
                }
            }
        }
    }

    /**
     * Counts adapter keys in use in the task, not scenes; two scenes sharing one adapter count as
     * 1.
     */
    public static int getAdapterCount(int taskId) {
        int cnt = 0;

        if (taskId != -1) {
            SparseArray<ISceneAdapter> adapters = mAdapters.get(taskId);
            if (adapters != null) {
                cnt = adapters.size();
            }
        }

        return cnt;
    }

    /**
     * Unsupported scene ids are ignored, so they never get a key, and putAdapter or getAdapter for
     * their hash does nothing.
     */
    public static void addScene(int taskId, String sceneId, int sceneHash) {
        if (taskId != -1) {
            final Integer scenePairId = getScenePairId(sceneId);
            if (scenePairId != null) {
                List<SceneInfo> scenes = mScenes.get(taskId);
                if (scenes == null) {
                    scenes = new ArrayList<SceneInfo>(4);
                    mScenes.put(taskId, scenes);
                }

                // The key is worked out before the new SceneInfo is appended, so the scan in
                // generateAdapterKey only sees scenes that were already registered.
                final int adapterKey = generateAdapterKey(taskId, scenePairId, sceneHash);
                SceneInfo scene = new SceneInfo(sceneId, sceneHash, adapterKey, scenePairId);
                scenes.add(scene);
            }
        }
    }

    /**
     * Forgets the scene and its hash-to-key mapping, but any adapter stored under that key stays
     * in mAdapters for the partners that still use it.
     */
    public static void removeScene(int taskId, String sceneId, int sceneHash) {
        if (taskId != -1) {
            if (getScenePairId(sceneId) != null) {
                final List<SceneInfo> scenes = mScenes.get(taskId);
                if (scenes != null) {
                    final SceneInfo scene = getScene(taskId, sceneHash);
                    if (scene != null) {
                        scenes.remove(scene);
                        removeAdapterKey(sceneHash);
                    }
                }
            }
        }
    }

    /**
     * Keeps the record and the hash mapping, but makes generateAdapterKey and isSceneAdapterShared
     * skip this scene, so a partner added later gets a new key instead of this one.
     */
    public static void markSceneToRemoved(int taskId, String sceneId, int sceneHash) {
        if (taskId != -1) {
            if (getScenePairId(sceneId) != null) {
                final SceneInfo scene = getScene(taskId, sceneHash);
                if (scene != null) {
                    // do not remove the scene from scenes list here, since we need the info when
                    // other adapters try to get the same adapterKey.
                    scene.isRemoved = true;
                }
            }
        }
    }

    /**
     * Linear scan that returns the first entry with a matching hash, or null.
     */
    private static SceneInfo getScene(int taskId, int sceneHash) {
        SceneInfo ret = null;

        if (taskId != -1) {
            final List<SceneInfo> scenes = mScenes.get(taskId);
            if (scenes != null) {
                for (int i = 0, n = scenes.size(); i < n; i++) {
                    final SceneInfo scene = scenes.get(i);
                    if (scene.sceneHash == sceneHash) {
                        return scene;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Returns false when the scene has no key or when the only scenes holding that key are itself
     * or are marked removed.
     */
    public static boolean isSceneAdapterShared(int taskId, String sceneId, int sceneHash) {
        boolean shared = false;

        if (taskId != -1 && sceneId != null) {
            final List<SceneInfo> scenes = mScenes.get(taskId);
            if (scenes != null) {
                final int adapterKey = getAdapterKey(sceneHash);
                if (adapterKey != -1) {
                    // shared if another scene that is not removed uses the same adapterKey.
                    for (int i = 0, n = scenes.size(); i < n; i++) {
                        SceneInfo scene = scenes.get(i);
                        // Compares by hash to exclude the queried scene itself, and skips removed
                        // partners so that a closing partner does not count as sharing.
                        if (!scene.isRemoved && scene.sceneHash != sceneHash && adapterKey == scene.adapterKey) {
                            shared = true;
                            break;
                        }
                    }

                    if (Constants.DEBUG)
                        Log.d2("SceneAdapterShareManager", "[HTCAlbum][SceneAdapterShareManager][isSceneAdapterShared]: ",
                                taskId, " scene: ", sceneId, " adapterKey: ", adapterKey,
                                " shared: " + shared);
                }
            }
        }

        return shared;
    }

    /**
     * Empties this task's adapters and scenes and deletes the hash mappings of the scenes still
     * listed; the empty containers stay registered under the task id.
     */
    public static void clear(int taskId) {
        final SparseArray<ISceneAdapter> adapters = mAdapters.get(taskId);
        if (adapters != null) {
            if (Constants.DEBUG)
                Log.d2("SceneAdapterShareManager", "[HTCAlbum][SceneAdapterShareManager][clear]: ",
                        taskId, ", adapter count: ", adapters.size());
            adapters.clear();
        }

        final List<SceneInfo> scenes = mScenes.get(taskId);
        if (scenes != null) {
            // Hashes already taken out through removeScene are not in this list, and their
            // mappings were deleted at that point.
            for (int i = 0, n = scenes.size(); i < n; i++) {
                SceneInfo scene = scenes.get(i);
                removeAdapterKey(scene.sceneHash);
            }

            if (Constants.DEBUG)
                Log.d2("SceneAdapterShareManager", "[HTCAlbum][SceneAdapterShareManager][clear]: ",
                        taskId, ", scene count: ", scenes.size());
            scenes.clear();
        }
    }

    /**
     * Bookkeeping record for one added scene; adapterKey is fixed when the record is created.
     */
    private static class SceneInfo {

        public String sceneId;
        public int sceneHash;
        public int adapterKey;
        public int scenePairId;
        /**
         * Set by markSceneToRemoved so that key reuse and sharing checks skip this scene while it
         * stays listed.
         */
        public boolean isRemoved;

        public SceneInfo(String sceneId, int sceneHash, int adapterKey, int scenePairId) {
            this.sceneId = sceneId;
            this.sceneHash = sceneHash;
            this.adapterKey = adapterKey;
            this.scenePairId = scenePairId;
            this.isRemoved = false;
        }
    }
}
