/*
 * Queues system interrupts (back key, media connect or disconnect, remove-all-scenes, scene error,
 * new activity intent) as delayed Handler messages. When they fire, it acts on the display
 * control: it rebuilds or updates the error scene, clears all scenes and finishes the activity, or
 * recreates scenes for a new intent. Each of these actions is retried after 1000 ms while the
 * display control reports busy. onDestroy drops pending work, but if a remove-all message is
 * queued it keeps the control and handler until that message has run.
 */
package com.htc.sunny2.frameworks.base.SunnyScene;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.interfaces.IMessengerHost;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.base.interfaces.ISunnySceneFactory;

public class SunnySceneChangeInterrupt implements IMessengerHost
{
    private final String                            LOG_TAG = SunnySceneChangeInterrupt.class.getSimpleName();
    private ISceneDisplayControl                    mSceneControl = null;
    /**
     * Set by onDestroy; tells onInterruptRemoveAllScene to release the control and handler after a
     * delayed removal.
     */
    private boolean                                 mIsDestroyed = false;
    /**
     * Bound to the Looper of the creating thread. It is set to null on teardown, after which
     * posting and removing messages do nothing.
     */
    private Handler                                 mHandler = new Handler() {
                                                            @Override
                                                            public void handleMessage(final Message msg) {
                                                                onMessage(msg);
                                                            }
                                                    };
    /*
     * Interrupt Structure
     */
    public static enum INTERRUPT_TYPE {
        UNKNOWN,
        BACKKEY_PRESSED,
        MEDIA_CONNECT,
        MEDIA_DISCONNECT,
        REMOVE_ALL_SCENE,
        SCENE_ERROR_REPORT,
        ACTIVITY_NEW_INTENT,
    }
    /*
     * Interrupt Interface
     */
    public void setSceneControl(final ISceneDisplayControl sceneControl)
    {
        mSceneControl = sceneControl;
    }
    public void onDestroy()
    {
        /* 
         * remove action messages which may access global resource or memory
         */
        onRemoveMessage(11);
        onRemoveMessage(12);
        onRemoveMessage(15);
        /*
         * check message for eliminate the dying scene as possible.
         */
        if (true == mHandler.hasMessages(13)) {
            onRemoveMessage(13);
            onPostMessage(13, INTERRUPT_TYPE.REMOVE_ALL_SCENE, 1000);
        } else {
            mSceneControl = null;
            mHandler = null;
        }
        mIsDestroyed = true;
    }
    /**
     * Maps each type to a message id. Connect and disconnect cancel each other's pending message,
     * so only the latest media state runs, while remove-all and new-intent drop their own pending
     * copy so only one is queued. A delay of -1 keeps the default 3000 ms. Nothing is posted
     * before setSceneControl or after teardown.
     */
    public void onPostInterrupt(final INTERRUPT_TYPE nType, final Object object, final int nDelayInMsec)
    {
        if (mSceneControl != null) {
            int nMessageID = -1;
            int nInterruptTimer = 3000;
            switch (nType) {
                case BACKKEY_PRESSED:
                    nMessageID = 10;
                    break;
                case MEDIA_CONNECT:
                    nMessageID = 11;
                    onRemoveMessage(12);
                    break;
                case MEDIA_DISCONNECT:
                    nMessageID = 12;
                    onRemoveMessage(11);
                    break;
                case REMOVE_ALL_SCENE:
                    nMessageID = 13;
                    onRemoveMessage(13);
                    break;
                case SCENE_ERROR_REPORT:
                    nMessageID = 14;
                    break;
                case ACTIVITY_NEW_INTENT:
                    nMessageID = 15;
                    onRemoveMessage(15);
                    break;
                default:
                    break;
            }
            if (-1 != nDelayInMsec) {
                nInterruptTimer = nDelayInMsec;
            }
            /*
             * If interrupted but no object exist, then just use type to check 
             */
            if (object == null) {
                onPostMessage(nMessageID, nType, nInterruptTimer);
            } else {
                onPostMessage(nMessageID, object, nInterruptTimer);
            }
        }
    }
    /*
     * Interrupted Message Processing State Maching...
     */
    private void onUIStateInterrupted(final Message message)
    {
        final INTERRUPT_TYPE nType = (INTERRUPT_TYPE) message.obj;
        if (Constants.DEBUG) {
            Log.d(LOG_TAG, "[HTCAlbum][SunnySceneChangeInterrupt][onUIStateInterrupted]: " + nType);
        }
        switch (nType) {
        case MEDIA_CONNECT:
            onInterruptMediaConnect();
            break;
        case MEDIA_DISCONNECT:
            onInterruptMediaDisconnect();
            break;
        case REMOVE_ALL_SCENE:
            onInterruptRemoveAllScene();
            break;
        default:
            break;
        }
    }
    private void onInterruptMediaConnect()
    {
        if (mSceneControl != null) {
            if (mSceneControl.isDisplayControlBusy() == true) {
                /**
                 * Avoid any interrupt action if scene runing animation, 
                 * cause animation also has some invoke action...
                 */
                Log.w(LOG_TAG, "[HTCAlbum][SunnySceneChangeInterrupt][onInterruptMediaConnect]: busy try again later: 1000");
                onPostMessage(11, INTERRUPT_TYPE.MEDIA_CONNECT, 1000);
            } else {
                final Activity activity = mSceneControl.activityReference();
                final Fragment fragment = mSceneControl.mfragmentReference();
                final ISunnySceneFactory sceneFactory;
                // The fragment is preferred over the activity as scene factory; if neither
                // implements it, the interrupt is dropped.
                if (fragment instanceof ISunnySceneFactory) {
                    sceneFactory = (ISunnySceneFactory)fragment;
                } else if (activity instanceof ISunnySceneFactory) {
                    sceneFactory = (ISunnySceneFactory)activity;
                } else {
                    Log.w(LOG_TAG, "[HTCAlbum][SunnySceneChangeInterrupt][onInterruptMediaConnect]: exit no factory...");
                    return;
                }
                // Only when the factory uses an error scene and is showing it does media coming
                // back clear every scene and build the normal ones again.
                if (sceneFactory.enableErrorScene() == true && sceneFactory.isInErrorScene() == true ) {
                    Log.w(LOG_TAG, "[HTCAlbum][SunnySceneChangeInterrupt][onInterruptMediaConnect]: exit from error scene...");
                    mSceneControl.removeAllScene();
                    sceneFactory.onCreateScene();
                }
            }
        }
    }
    private void onInterruptMediaDisconnect()
    {
        if (mSceneControl != null) {
            if (mSceneControl.isDisplayControlBusy() == true) {
                Log.w(LOG_TAG, "[HTCAlbum][SunnySceneChangeInterrupt][onInterruptMediaDisconnect]: busy try again later: 1000");
                onPostMessage(12, INTERRUPT_TYPE.MEDIA_DISCONNECT, 1000);
            } else {
                ISunnySceneFactory sceneFactory = null;
                final Activity activity = mSceneControl.activityReference();
                final Fragment fragment = mSceneControl.mfragmentReference();
                if (fragment instanceof ISunnySceneFactory) {
                    sceneFactory = (ISunnySceneFactory)fragment;
                } else if (activity instanceof ISunnySceneFactory) {
                    sceneFactory = (ISunnySceneFactory)activity;
                }
                if (sceneFactory != null) {
                    // While the error scene is shown, media loss only refreshes it; otherwise
                    // nothing changes.
                    if (sceneFactory.isInErrorScene() == true ) {
                        sceneFactory.onUpdateErrorScene();
                    }
                }
            }
        }
    }
    private void onInterruptRemoveAllScene()
    {
        if (mSceneControl != null) {
            if (mSceneControl.isDisplayControlBusy() == true) {
                Log.w(LOG_TAG, "[HTCAlbum][SunnySceneChangeInterrupt][onInterruptRemoveAllScene]: busy try again later: 1000");
                onPostMessage(13, INTERRUPT_TYPE.REMOVE_ALL_SCENE, 1000);
            } else {
                Log.w(LOG_TAG, "[HTCAlbum][SunnySceneChangeInterrupt][onInterruptRemoveAllScene]: removeAllScene... ");
                // Clears any other queued remove-all first so the removal does not run a second
                // time.
                onRemoveMessage(13);
                mSceneControl.removeAllScene();
                final Activity activity = mSceneControl.activityReference();
                if (activity != null) {
                    activity.finish();
                }
            }
            /*
             * remove the dying object asap, do not call onDestroy again
             */
            if (mIsDestroyed) {
                Log.w(LOG_TAG, "[HTCAlbum][SunnySceneChangeInterrupt][onInterruptRemoveAllScene]: delayed dstroy... ");
                mSceneControl = null;
                mHandler = null;
            }
        }
    }
    private void onInterruptNewIntent( final Object object )
    {
        // Only Intent objects are handled. Unlike the media interrupts, only the activity, never a
        // fragment, is asked to act as factory.
        if (mSceneControl != null && object != null && object instanceof Intent) {
            /**
             * Avoid any interrupt action if scene runing animation, 
             * cause animation also has some invoke action...
             */
            if (mSceneControl.isDisplayControlBusy() == true) {
                Log.w(LOG_TAG, "[HTCAlbum][SunnySceneChangeInterrupt][onInterruptNewIntent]: busy try again later: 1000");
                onPostMessage(15, object, 1000);
            } else {
                final Activity activity = mSceneControl.activityReference();
                if (activity instanceof ISunnySceneFactory) {
                    final Intent intent = (Intent)object;
                    // HOST interrupt on intent ...
                    boolean bIsSourceChange = intent.getBooleanExtra("source_change", false);
                    // An intent with source_change set to true is ignored here; any other intent
                    // clears all scenes and has the activity build new ones from it.
                    if (bIsSourceChange == false) {
                        final ISunnySceneFactory sceneFactory = (ISunnySceneFactory)activity;
                        mSceneControl.removeAllScene();
                        sceneFactory.onCreateScene(intent);
                    }
                }
            }
        }
    }
    /*
     * Handler + Message 
     */
    @Override
    public boolean onMessage(final Message message)
    {
        // Only ids 11, 12, 13 and 15 act; other ids, including 10 and 14 from onPostInterrupt, do
        // nothing here. The result is always false.
        switch (message.what) {
            /* HOST Interrupt Messages */
            case 11:
            case 12:
            case 13:
                onUIStateInterrupted(message);
                break;
            case 15:
                onInterruptNewIntent(message.obj);
                break;
            default:
                break;
        }
        return false;
    }
    @Override
    public void onPostMessage(final int nMessageID, final Object obj, final int delayMillis)
    {
        if ( mHandler != null ) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(nMessageID, obj), delayMillis);
        }
    }
    public void onRemoveMessage(final int nMessageID)
    {
        if ( mHandler != null ) {
            mHandler.removeMessages(nMessageID);
        }
    }
}
