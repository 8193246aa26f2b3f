/*
 * Owns one native rendering context and tracks each SceneNode, Sprite and Texture added to its
 * lists, so they can be released together. A static reference count, guarded by a shared lock,
 * ties the one SunnyEnvironment to the number of live contexts. Each successful init adds one,
 * each deinit of a created context takes one away, and the environment is released when the count
 * reaches zero. removeFromCurrentThread releases all tracked objects and then detaches the context
 * from the calling thread.
 */
package com.htc.sunny2;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Sunny;
import com.htc.sunny2.fullfilmview.FullFilmView;

import java.util.LinkedList;
import java.util.List;

/**
 * the context of SunnyTech;
 */
public class SunnyContext {
    public static String LTAG = "SunnyContext";

    /**
     * The lock and the count are static and shared by all contexts, because they guard the one
     * shared environment.
     */
    private static Object Locker=new Object();
    private static int ReferenceCount = 0;
    
    private int sunnyContext=0;
    
    
    public boolean init(int rBytes, int gBytes, int bBytes, int aBytes){
        boolean result;
        synchronized (Locker) {
            int env = SunnyEnvironment.instance().getHandler();
            this.sunnyContext = Sunny.CreateContext(env, rBytes, gBytes, bBytes, aBytes, 0, 0, 0);
            if (0 == this.sunnyContext) {
                result = false;
                Log.e(LTAG, "Create Context NG");
                // If creation fails while no context is alive, the environment that instance()
                // just made is released again; if other contexts are alive it is kept. Example:
                // the first init fails with the count at 0, so the environment is taken down and
                // the next init builds a new one.
                if (ReferenceCount == 0) {
                    SunnyEnvironment.instance().release();
                }
            } else {
                result = true;
                ReferenceCount ++;
            }
        }
        return result;
    }
    
    public void deinit(){
        synchronized(Locker){
            if(0!=this.sunnyContext){
                Sunny.DestroyContext(this.sunnyContext);
                // Example: after two contexts are initialized the count is 2. deinit on the first
                // leaves 1 and the environment stays; deinit on the second reaches 0 and releases
                // it.
                ReferenceCount --;
                if(ReferenceCount == 0){
                    SunnyEnvironment.instance().release();
                }
            }
        }
    }


    /**
     * Goes through instance(), so a call made after the environment was released creates a new
     * one.
     */
    public int getSunnyEnvironment() {
        return SunnyEnvironment.instance().getHandler();
    }

    public int getSunnyContext(){
        return  this.sunnyContext;
    }

    public boolean runOnCurrentThread(){
        return Sunny.Context_RunOnCurrentThread(this.sunnyContext);
    }

    public void removeFromCurrentThread(){
        // release resources in current thread
        {
            // Each list is copied and cleared under its lock, then its items are released outside
            // the lock. release() locks the same list to remove itself, and since the list is
            // already empty that removal finds nothing.
            final List<SceneNode> list = this.mSceneNodeList;
            List<SceneNode> templist;
            synchronized (list) {
                templist = new LinkedList<SceneNode>(this.mSceneNodeList);
                this.mSceneNodeList.clear();
            }

            for (SceneNode node : templist) {
                if (null == node) {
                    Log.w(LTAG, "releaseSunnyRefs null SceneNode");
                } else if (0 != node.mNodeId) {
                    Log.w(LTAG, "releaseSunnyRefs Check SNode:" + node + "," + node.getCreateStack());
                    // FullFilmView nodes get freeResource called before the general release.
                    if(node instanceof FullFilmView){
                        ((FullFilmView)node).freeResource();
                    }
                    node.release();
                }
            }
        }


        {
            final List<Sprite> list = this.mSpriteList;
            List<Sprite> templist;
            synchronized (list) {
                templist = new LinkedList<Sprite>(this.mSpriteList);
                this.mSpriteList.clear();
            }

            for (Sprite item : templist) {
                if (null == item) {
                    Log.w(LTAG, "releaseSunnyRefs null Sprite");
                } else {
                    Log.w(LTAG, "releaseSunnyRefs Check Sprite:" + item + "," + item.getCreateStack());
                    item.release();
                }
            }
        }

        {
            final List<Texture> list = this.mTextureList;
            List<Texture> templist;
            synchronized (list) {
                templist = new LinkedList<Texture>(this.mTextureList);
                this.mTextureList.clear();
            }

            for (Texture item : templist) {
                if (null == item) {
                    Log.w(LTAG, "releaseSunnyRefs null Texture");
                } else {
                    Log.w(LTAG, "releaseSunnyRefs Check Texture:" + item + "," + item.getCreateStack());
                    item.release();
                }
            }
        }

        // The context is detached only after every tracked object has been released.
        Sunny.Context_RemoveFromCurrentThread(this.sunnyContext);
    }

    public List<SceneNode> getSceneNodeList(){
        return this.mSceneNodeList;
    }
    private List<SceneNode> mSceneNodeList=new LinkedList<SceneNode>();

    public List<Sprite> getSpriteList(){
        return this.mSpriteList;
    }
    private List<Sprite> mSpriteList=new LinkedList<Sprite>();

    public List<Texture> getTextureList(){
        return this.mTextureList;
    }
    private List<Texture> mTextureList=new LinkedList<Texture>();
}
