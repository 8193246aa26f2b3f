/*
 * Runs a full-screen photo viewer that acts as a DLNA controller, sending the selected photo to a
 * remote renderer and following what the renderer reports back. Callbacks from the DLNA service
 * manager, its controller and renderer listeners, and the view's scroll and zoom listeners are
 * turned into posted messages and handled in order by onMessage. The adapter is bound only once
 * the renderer is connected, the adapter data has loaded and a startup index is known. After
 * binding, the selected item is sent through the abstract playItemAt, with a short delay while the
 * user scrolls. The renderer id and repeat flag are kept in default shared preferences, and
 * subclasses add their own fields and supply the adapter, extras, back intent and playback.
 */
package com.htc.album.TabPluginDLNA;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.R;
import com.htc.album.helper.HtcAlertDialogHelper;
import com.htc.album.modules.ui.widget.ControlBarContainer;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.album.modules.ui.widget.LoadingControl;
import com.htc.album.modules.ui.widget.PlaybackFooterBar;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcIconButton;
import com.htc.lib3.medialinksharedmodule.htcdlnainterface.DLNAContentItemDetails;
import com.htc.lib3.medialinksharedmodule.htcdlnainterface.DLNAStatusBarData;
import com.htc.lib3.medialinksharedmodule.medialinkhd.CookieException;
import com.htc.lib3.medialinksharedmodule.medialinkhd.HtcDLNAControllerStatusListener;
import com.htc.lib3.medialinksharedmodule.medialinkhd.HtcDLNARendererStatusListener;
import com.htc.lib3.medialinksharedmodule.medialinkhd.HtcDLNAServiceManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.fullfilmview.FullFilmView;
import com.htc.sunny2.fullfilmview.FullFilmViewPreparator;
import com.htc.sunny2.fullfilmview.GalleryFullScreenViewItem;
import com.htc.sunny2.fullfilmview.TileDecoder;
import com.htc.sunny2.scene.GalleryBaseScene;
import com.htc.sunny2.view.SView;
import com.htc.sunny2.widget.fullfilmview.ImageGetterPreparatorImpl;

public abstract class DMCBaseScene<ADAPTER extends SceneAdapter> extends GalleryBaseScene<FullFilmView, ADAPTER> {
    /**
     * Local copy of the global debug switch; it only gates log output in the scene's own lifecycle
     * methods.
     */
    private final boolean DEBUG = Constants.DEBUG;
    /**
     * The user-visible strings below are resolved once in the constructor and reused by the
     * notification data, toasts and the action bar subtitle.
     */
    protected String mControllerName = null;
    protected String mMsgBuffering = null;
    protected String mMsgSendingContent = null;
    protected String mMsgTimeout = null;
    protected String mMsgCannotPlay = null;
    protected String mMsgPauseNotSupport = null;
    protected String mMsgLowStorage = null;
    protected String mRendererName = null;
    protected String mRendererID = null;
    /**
     * Toggled by doRepeat, pushed to the renderer as setRepeat(1) or setRepeat(0), and persisted
     * under "dmc_repeat".
     */
    protected boolean mIsRepeated = false;
    /**
     * Read from the caller's "from_gallery" extra. It decides where the renderer id comes from,
     * whether binding starts playback itself, and whether leaving returns a result or launches the
     * back intent.
     */
    protected boolean mFromGallery = false;
    /**
     * Zero-based index of the item the renderer last reported, or -1 when none is known. doPlay
     * compares it with the view's selection so the same item is not sent twice.
     */
    protected long mPlayingIndex = -1;
    /**
     * 2 while a slideshow is running on the renderer and 1 otherwise. doPlay restarts the
     * slideshow after sending a new item only when this is 2.
     */
    protected int mRunningMode = 1;
    /**
     * True while the user drags or flings, so that index reports from the renderer do not move the
     * view under the user's finger.
     */
    protected boolean mSkipPlayIndexChanged = false;
    /**
     * The three flags here are the gates checked by requestSetAdapter; binding happens only when
     * the adapter has loaded and the renderer is ready, and mAdapterBinded stops it happening
     * twice.
     */
    protected boolean mAdapterReady = false;
    protected boolean mAdapterBinded = false;
    protected boolean mRendererReady = false;
    /**
     * Arguments handed to createAdapter; onNewAdapter replaces null with an empty Bundle, so it is
     * non-null from then on.
     */
    protected Bundle  mDMCExtras = null;
    /**
     * Created in onCreateScene; it stays null if the action bar is missing or the constructor
     * throws CookieException, which is why many methods check it first.
     */
    protected HtcDLNAServiceManager mDLNAManager = null;
    protected Context mContext = null;
    private ControllerListener mControllerListener = null;
    private RendererListener   mRendererListener = null;
    /**
     * Non-null only between registerReceiver and unregisterReceiver, which lets unregisterReceiver
     * be called more than once.
     */
    private DLNABroadcastReceiver mReceiver = null;
    private ImageGetterPreparatorImpl mFullFilmViewPreparator = null;
    /**
     * Forwards taps on the photo to doSimulateScreenTouched, which toggles the control bars.
     */
    private OnItemClickListener mOnItemClickListener = new OnItemClickListener();
    private ActionBar.OnMenuVisibilityListener mActionBarVisibilityListener = null;
    /**
     * Spinner shown only while the play state is 5; created in onEnterScene and hidden whenever
     * the scene leaves, animates or goes to the background.
     */
    protected LoadingControl mLoadingControl = null;

    /**
     * Resolves all messages from the given context's resources up front and keeps the context for
     * later orientation checks, string lookups and foreground flag updates.
     */
    public DMCBaseScene(Context context) {
        mControllerName = context.getResources().getString(R.string.dmc_notification_photo_control);
        mMsgBuffering = context.getResources().getString(R.string.dmc_buffering);
        mMsgSendingContent = context.getResources().getString(R.string.dmc_dmr_waiting);
        mMsgTimeout = context.getResources().getString(R.string.dmc_dmr_no_response);
        mMsgCannotPlay = context.getResources().getString(R.string.dmr_cannot_play);
        mMsgPauseNotSupport = context.getResources().getString(R.string.dmc_dmr_nopause);
        mMsgLowStorage = context.getResources().getString(R.string.dmc_cannot_play_low_storage);
        mContext = context;
    }

    /**
     * @param msg
     * @return true if doesn't need to pass it to parent scene
     */
    @Override
    public boolean onMessage(Message msg) {
        // Every handled case returns true. Only the default case hands the message to the parent
        // scene and returns its answer.
        boolean bConsume = true;
        Activity activity = null;
        // Messages that arrive after the scene control is gone or while the activity is finishing
        // are dropped but still reported as consumed.
        if (mSceneControl != null) {
            activity = mSceneControl.activityReference();
            if (activity != null && !activity.isFinishing()) {
                switch (msg.what) {
                // 20028 is the auto-hide timer for the control bars; it is posted with a 5000 ms
                // delay elsewhere and cancelled whenever the bars must stay up.
                case 20028:
                    hideControlBars();
                    break;
                // Posted by mDLNAServiceStatusListener once the DLNA service is bound.
                case 2228240:
                    onDLNAServiceConnected();
                    break;
                case 2228256:
                    onDLNAServiceDisconnected();
                    break;
                // Posted by RendererListener.onConnected with the renderer's unique id as obj.
                case 2228304:
                    String strDMR = (String) msg.obj;
                    onRendererConnected(strDMR);
                    break;
                // Posted by ControllerListener.onControllerInfoupdated; obj carries the renderer's
                // name and 1-based item index.
                case 2228336:
                    HtcDLNAServiceManager.ControllerInfo ctlInfo = (HtcDLNAServiceManager.ControllerInfo) msg.obj;
                    onItemInfoChanged(ctlInfo);
                    break;
                // The new play state travels in arg1, as posted by
                // ControllerListener.onPlayStateChanged.
                case 2228352:
                    onStateChanged(msg.arg1);
                    break;
                // ControllerListener.onError posts the error code in arg1 and the reason text in
                // obj.
                case 2228544:
                    final String strErrorMsg = (String) msg.obj;
                    final int nErrorID = msg.arg1;
                    onErrorHandle(nErrorID, strErrorMsg);
                    break;
                // The delayed play request queued by requestPlay.
                case 2228560:
                    doPlay();
                    break;
                // Retry posted by onItemInfoChanged after it has written a startup index into the
                // caller intent.
                case 2228592:
                    requestSetAdapter();
                    break;
                case 2228624:
                    Log.d2("DLNABaseScene", "[DMCBaseScene][onServiceConnectionError] MSG_SERVICE_CONNECTED_ERROR.");
                    // On a service connection error the base completion is called directly,
                    // skipping the checks in requestSetAdapter, and the scene then closes.
                    super.onNotifyUpdateComplete();
                    doClose();
                    break;
                // 20040 is posted by onSendToForeground. The bars are shown and the 5 second hide
                // timer is armed again.
                case 20040:
                case 20055:
                    showControlBars();
                    onPostMessage(20028, null, 5000);
                    break;
                //process scroll state change message
                case 20303:
                    // The state arrives boxed as an Integer from ViewScrollStateChangedListener
                    // and is unboxed here.
                    int nScrollState = (Integer) msg.obj;
                    onScrollStateChanged(nScrollState);
                    break;
                default:
                    return super.onMessage(msg);
                }
                return bConsume;
            }
        }

        // scene control is gone or its activity is finishing
        Log.d2("DLNABaseScene", "[onMessage] mSceneControl = " + (mSceneControl == null)
                + ", activity = " + (activity == null ? "null" : activity.isFinishing()));
        return bConsume;
    }

    /**
     * Maps a controller error code to a short toast, a blocking dialog (ids 0 and 2 in showDialog,
     * whose OK button closes the scene) or nothing. Without a live activity nothing is shown.
     */
    private void onErrorHandle(int nErrorCode, final String reason) {
        if (Constants.DEBUG) {
            Log.d("DLNABaseScene", "[onErrorHandle]: Error Code : " + nErrorCode + ", reason = " + reason);
        }
        final Context context = (mSceneControl == null) ? null : mSceneControl.activityReference();
        if (context != null) {
            switch (nErrorCode) {
               case -308:
               case 704:
               case 714:
               case 716:
                  Toast.makeText(context, mMsgCannotPlay, Toast.LENGTH_SHORT).show();
                  break;
               // Both codes show dialog 0; any code not listed only writes an error log line.
               case -16384:
               case -300:
                 showDialog(0, null);
                 break;
               case -301:
                   showDialog(2, null);
                   break;
               case -350:
                  Toast.makeText(context, mMsgLowStorage, Toast.LENGTH_SHORT).show();
                  break;
               case -314:
                  Toast.makeText(context, mMsgPauseNotSupport, Toast.LENGTH_LONG).show();
                  break;
               // -318 is listed only so that it does not fall into the default error log.
               case -318:
                   //Do nothing.
                   break;
               default:
                  Log.e("DLNABaseScene", "[onErrorHandle] error Code not in Range !");
                  break;
            }
        }
    }

    /**
     * On (re)connection the stored renderer is applied again with fresh notification data, and
     * mRunningMode is synced from the manager so doPlay knows whether a slideshow must be
     * restarted.
     */
    public void onDLNAServiceConnected() {
        if (mDLNAManager != null) {
            if (mRendererID != null) {
                mDLNAManager.setRenderer(mRendererID, getNotificationInfo());
            }
            mRunningMode = mDLNAManager.isPlaying() ? 2 : 1;
            Log.d("DLNABaseScene", "[GalleryDLNA][onDLNAServiceConnected]");
        }
    }

    /**
     * Does nothing in the base scene; subclasses may override it.
     */
    public void onDLNAServiceDisconnected() {
    }

    /**
     * Marks the renderer ready and stores its id. If the adapter is already bound, mPlayingIndex
     * is reset to -1 so doPlay always resends the selection; for example with selection 3 and
     * mPlayingIndex 3, doPlay would otherwise send nothing to the new renderer.
     */
    public void onRendererConnected(final String strDMR) {
        if (mDLNAManager != null) {
            mRendererReady = true;
            mRendererID = strDMR;
            if (mAdapterBinded) {
                mPlayingIndex = -1;
                doPlay();
            } else {
                requestSetAdapter();
            }
            // Persists the new renderer id right away rather than waiting for onStop.
            saveData();
        }
    }

    /**
     * Moves the view to the index the renderer reports, only when it differs from the current
     * selection, so no redundant setSelection happens.
     */
    protected void onPlayIndexChanged(final long newIndex) {
        if (newIndex != ((FullFilmView) mMainView).getSelectedItemPosition()) {
                ((FullFilmView) mMainView).setSelection((int) newIndex);
        }
    }

    /**
     * Keeps the spinner, control bars and options menu in step with the renderer's play state;
     * does nothing once the scene control is gone.
     */
    public void onStateChanged(final int nState) {
        if (mSceneControl != null) {
            if (Constants.DEBUG) {
                Log.d("DLNABaseScene", "[onStateChanged] play state = " + nState);
            }

            if (mLoadingControl != null) {
                // State 5 is also the state for which onUpdateActionBarSecondaryTitle shows the
                // buffering message.
                if (nState == 5) {
                    mLoadingControl.setVisibility(View.VISIBLE);
                } else {
                    mLoadingControl.setVisibility(View.GONE);
                }
            }

            switch (nState) {
            // The footer buttons are enabled for states 0, 1 and 2 in onRefreshFooterBar, so a
            // change into or out of these states needs a bar refresh.
            case 0:
            case 1:
            case 2:
            case 5:
                invalidateControlBars();
                mSceneControl.invalidateOptionsMenu();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Turns the renderer's 1-based index into a zero-based view position, uses it as the startup
     * index if none was given, and follows it in the view unless the user is scrolling.
     */
    protected void onItemInfoChanged(HtcDLNAServiceManager.ControllerInfo ctlInfo) {
        mRendererName = ctlInfo.getRendererName();
        long nTitleIndex = ctlInfo.getIndex();

        // a negative index comes from LITE
        if (0 > nTitleIndex) {
            // Worked case: -4 becomes -3, its absolute value 3, and then playing index 2. A
            // positive 4 also gives 2, so both forms end up 1-based.
            nTitleIndex++;
            long absIndex = Math.abs(nTitleIndex);
            if (Constants.DEBUG) {
                Log.d("DLNABaseScene", "[onItemInfoChanged] Index chage from LITE, " + nTitleIndex + ":" + absIndex);
            }
            nTitleIndex = absIndex;
        }

        // Zero-based position; a reported index of 0 gives -1, which skips the startup block
        // below.
        int playingIndex = (int)(nTitleIndex-1);

        if(-1 != playingIndex) {
            try {
                // Before binding, and before any index is known, the renderer's index becomes the
                // startup index if the caller did not supply one, and binding is retried 50 ms
                // later.
                if (-1L == mPlayingIndex && !mAdapterBinded) {
                    Intent caller = mSceneControl.activityIntent();
                    int requestIndex=caller.getIntExtra("itemIndex", -1);
                    if(-1 == requestIndex){
                        caller.putExtra("itemIndex", playingIndex);
                        onPostMessage(2228592, null, 50);
                    }
                }
            } catch (Exception e) {
            }
        }
        // While scrolling the view is left alone, but the index is still recorded below so doPlay
        // compares against what the renderer really shows.
        if (!mSkipPlayIndexChanged && (mPlayingIndex != playingIndex)) {
            onPlayIndexChanged(playingIndex);
        }
        mPlayingIndex = playingIndex;

        try {
            mSceneControl.invalidateOptionsMenu();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onBackPressed() {
        // The hardware back key leaves the same way as the close and action bar back paths, and
        // always consumes the event.
        gotoThumbnailSense();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu is rebuilt from scratch on every prepare, so the repeat label and media output
        // button always match the current state.
        menu.clear();
        Context context = mSceneControl.activityReference().getApplicationContext();
        // Id 42 is handled by onOptionsItemSelected and onControlButtonClick as doClose.
        MenuItem menuItem = menu.add(0, 42, 0, R.string.header_bar_close);
        menuItem.setIcon(R.drawable.icon_btn_cancel_dark);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        DLNAHelper.addMediaOutputButton(context, menu);

        // The label names the action a tap will take: "not repeat" while repeat is on, "repeat"
        // while it is off.
        if (mIsRepeated)
            menu.add(0, 14, 0, R.string.menu_not_repeat);
        else
            menu.add(0, 14, 0, R.string.menu_repeat);
        // Id 11 requests item details from the renderer; the reply opens the details screen
        // through LaunchDetails.
        menu.add(0, 11, 0, R.string.footer_bar_details);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int menuItemId = item.getItemId();
        // Returns true for every item, unknown ids included, so no selection reaches the parent
        // scene.
        switch (menuItemId) {
        case 11:
            onRequestDetails();
            break;
        case 14:
            doRepeat();
            break;
        case 42:
            doClose();
            break;
        case 78:
            DLNAHelper.launchMediaOutput(mSceneControl.activityReference());
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    protected boolean defaultControlBarOn() {
        // The control bars start hidden; this value is passed to createFooterBar in onEnterScene.
        return false;
    }

    @Override
    public boolean enableFullScreen() {
        return true;
    }

    @Override
    public boolean requestFooterBar() {
        return true;
    }

    @Override
    public GalleryFooterBar onCreateFooterBar(int barTypeId) {
        // Builds the playback footer with previous (39), play/pause (36) and next (15) buttons,
        // the same ids that onControlButtonClick switches on. Returns null when no activity is
        // available.
        Context context;
        Log.w("DLNABaseScene", "[onCreateFooterBar] + ");
        if (null != mSceneControl && null != mSceneControl.activityReference()) {
            context = mSceneControl.activityReference();
        }
        else{
            Log.e("DLNABaseScene", "[onCreateFooterBar]can't get context");
            return null;
        }
        PlaybackFooterBar dmcFooter = (PlaybackFooterBar) GalleryFooterBar.makeFooter(context, 2);
        ControlButton btn;
        btn = dmcFooter.addButton(context, 0, 39, R.drawable.icon_btn_previous_song_dark, 0);
        if (btn!=null) {
            btn.setContentDescription(context.getString(R.string.gallery_accessibility_description_previous));
            btn.show();
        }
        // Starts with the pause icon; onRefreshFooterBar swaps it for play whenever the renderer
        // is not playing.
        btn = dmcFooter.addButton(context, 0, 36, CustSkinnable.getDrawable_Pause_Dark_Rest(), 0);
        if (btn!=null) {
            btn.setContentDescription(context.getString(R.string.gallery_accessibility_description_pause));
            btn.show();
        }
        btn = dmcFooter.addButton(context, 0, 15, R.drawable.icon_btn_next_song_dark, 0);
        if (btn!=null) {
            btn.setContentDescription(context.getString(R.string.gallery_accessibility_description_next));
            btn.show();
        }

        return dmcFooter;
    }

    @Override
    public void onRefreshFooterBar(GalleryFooterBar footer) {
        if (null == footer) {
            Log.w("DLNABaseScene", "[onRefreshFooterBar] footer is null");
            return;
        }

        PlaybackFooterBar dmcFooter = (PlaybackFooterBar) footer;

        // Portrait uses layout weight 1 and landscape weight 2, matching onConfigurationChanged;
        // other orientations leave the weight unchanged.
        Configuration config = mContext.getResources().getConfiguration();
        if(Configuration.ORIENTATION_PORTRAIT == config.orientation){
            dmcFooter.changeFooterLayoutWeight(1);
        }else if(Configuration.ORIENTATION_LANDSCAPE == config.orientation){
            dmcFooter.changeFooterLayoutWeight(2);
        }

        // check if control buttons should be enabled
        int nState = mDLNAManager.getState();
        // Buttons work only in states 0, 1 and 2; for example in state 5, while buffering, the
        // whole control panel is disabled.
        boolean bEnable = (nState == 0 ||
                          (nState == 1) ||
                          (nState == 2));
        dmcFooter.setControlPanelEnabled(bEnable);

        // Shows the action a tap will take: pause while playing, play otherwise, with a matching
        // accessibility description.
        boolean isPlaying = isDMCPlaying();
        HtcIconButton iconButton = dmcFooter.findPlaybackButton(36);
        if (iconButton != null) {
            if (isPlaying) {
                iconButton.setIconResource(CustSkinnable.getDrawable_Pause_Dark_Rest());
                iconButton.setContentDescription(mContext.getString(R.string.gallery_accessibility_description_pause));
            } else {
                iconButton.setIconResource(R.drawable.icon_btn_play_dark);
                iconButton.setContentDescription(mContext.getString(R.string.gallery_accessibility_description_play));
            }
        }
    }

    @Override
    public void onControlButtonClick(ControlButton<?> button) {
        switch (button.getId()) {
        case 39:
            onPlayPrevious();
            break;
        // Toggles the slideshow on the renderer and mirrors it into mRunningMode, so the next item
        // picked by the user keeps or stops the slideshow to match.
        case 36:
            if (mDLNAManager.isPlaying()) {
                mDLNAManager.stopPhotoSlideShow();
                mRunningMode = 1;
            } else {
                mDLNAManager.startPhotoSlideShow();
                mRunningMode = 2;
            }
            break;
        case 15:
            onPlayNext();
            break;
        // Ids 11, 14, 42 and 78 share the options menu handlers, so footer buttons with these ids
        // behave like the menu items.
        case 11:
            onRequestDetails();
            break;
        case 14:
            doRepeat();
            break;
        case 42:
            doClose();
            break;
        case 78:
            DLNAHelper.launchMediaOutput(mSceneControl.activityReference());
            break;
        default:
            super.onControlButtonClick(button);
            break;
        }
    }

    protected void onPlayPrevious() {
        // Only asks the renderer; the new index comes back through onControllerInfoupdated and
        // onItemInfoChanged, which then moves the view.
        mDLNAManager.playPrevious();
    }

    protected void onPlayNext() {
        mDLNAManager.playNext();
    }

    protected void onRequestDetails() {
        // The reply arrives later through onItemDetailsUpdated, which passes it to LaunchDetails.
        mDLNAManager.getItemDetails();
    }

    private boolean isDMCPlaying() {
        // Reports false when no manager exists, so the footer then shows the play icon.
        return mDLNAManager != null ? mDLNAManager.isPlaying() : false;
    }

    /**
     * Flips the repeat flag, pushes it to the renderer as 1 or 0 and refreshes the bars; the flag
     * is written to preferences later by saveData. An exception is only logged.
     */
    private void doRepeat() {
        if (Constants.DEBUG) {
            Log.d("DLNABaseScene", "[doRepeat] Repeate state: " + mIsRepeated);
        }
        try {
            mIsRepeated = mIsRepeated ? false : true;
            if(mIsRepeated)
                mDLNAManager.setRepeat(1);
            else
                mDLNAManager.setRepeat(0);
            invalidateControlBars();
        } catch (Exception ex) {
            Log.e("DLNABaseScene", "[doRepeat]: NG ! " + ex);
        }
    }

    /**
     * Status bar data sent with every setRenderer call; the launch action comes from the subclass
     * and the controller name from the constructor's resources.
     */
    private DLNAStatusBarData getNotificationInfo() {
        DLNAStatusBarData notification = new DLNAStatusBarData();
        notification.setFilterType(2);
        notification.setActionLaunch(getLaunchAction());
        notification.setControllerName(mControllerName);
        notification.setAppName("HtcAlbum");
        return notification;
    }

    /**
     * True when the scene was not started from the gallery, in which case leaving launches the
     * back intent instead of returning a result.
     */
    protected boolean requestLaunchGallery() {
        return !mFromGallery;
    }

    /**
     * Leaves the scene, reporting the current selection either as an "itemIndex" result or in the
     * back intent started with FLAG_ACTIVITY_CLEAR_TOP, then finishes the activity.
     */
    public void gotoThumbnailSense() {
        Log.d("DLNABaseScene", "[gotoThumbnailSense]: Local Mode");
        // The receiver is removed first because its onReceive calls this same method when the
        // session is destroyed.
        unregisterReceiver();
        try {
            Activity activity = mSceneControl.activityReference();

            if (!requestLaunchGallery()) {
                final Intent resultIntent = new Intent();
                // The subclass adds its own sync data for the selected position before the result
                // is set.
                this.onLastViewItemSyncIntent(((FullFilmView) mMainView).getSelectedItemPosition(), resultIntent);

                activity.setResult(Activity.RESULT_OK,
                                   resultIntent.putExtra("itemIndex", ((FullFilmView) mMainView).getSelectedItemPosition()));
            } else {
                Intent intent = getBackIntent();
                // A null back intent starts nothing, but the activity is still finished.
                if (intent != null) {
                    onLastViewItemSyncIntent(((FullFilmView) mMainView).getSelectedItemPosition(), intent);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }
            }
            activity.finish();
        } catch (Exception ex) {
            Log.e("DLNABaseScene", "[gotoThumbnailSense] Exception: " + ex);
        }
    }

    private void doClose() {
        Log.d("DLNABaseScene", "[doClose]");
        if (mDLNAManager != null) {
            // Releases the renderer session before leaving; the other exit paths only leave.
            mDLNAManager.release();
        }
        gotoThumbnailSense();
    }

    protected void doPlay() {
        // Any queued delayed play is cancelled first, so a direct call and a pending message do
        // not both send the item.
        onRemoveMessage(2228560);
        // Nothing is sent while the view is in its fast-scroll mode or when the manager does not
        // exist.
        if(mDLNAManager != null && !((FullFilmView) mMainView).isInSpeedyFu()){

            int selectedIndex = ((FullFilmView) mMainView).getSelectedItemPosition();
            // Only a change is sent: with selection 5 and mPlayingIndex 5 nothing happens.
            // mPlayingIndex itself changes only when the renderer reports back through
            // onItemInfoChanged.
            if (selectedIndex != mPlayingIndex) {
                playItemAt(selectedIndex);
                if (mRunningMode == 2) {
                    mDLNAManager.startPhotoSlideShow();
                }
            }
        }
    }

    /**
     * Debounces playback: each call cancels the pending request and queues a new one 100 ms ahead,
     * so a burst of calls within that window ends in a single doPlay.
     */
    protected void requestPlay() {
        boolean inSpeedyFu = ((FullFilmView) mMainView).isInSpeedyFu();
        if (!inSpeedyFu) {
            onRemoveMessage(2228560);
            onPostMessage(2228560, 100);
        }
    }

    @Override
    public boolean enableProgressLoading() {
        return true;
    }

    /**
     * Builds the full-screen view, its image preparator and listeners, then the DLNA manager and
     * its listeners. It returns null without an activity or extras, and returns the view early,
     * with no manager, if the action bar is missing or the manager cannot be created.
     */
    @Override
    public FullFilmView onCreateScene() {
        if (DEBUG) {
            Log.d("DLNABaseScene", "[onCreateScene] + ");
        }
        Activity activity = mSceneControl.activityReference();
        if (activity == null) {
            Log.e("DLNABaseScene", "[onCreateScene] -: Activity is null");
            return null;
        }

        Context context = activity.getApplicationContext();

        GalleryFullScreenViewItem fsvi = new GalleryFullScreenViewItem(context, mSceneControl.sunnyContext());
        FullFilmView fullfilmview = new FullFilmView(context, mSceneControl.sunnyContext(), fsvi);
        fullfilmview.setEnableZoe(false);
        mFullFilmViewPreparator = new ImageGetterPreparatorImpl(context);
        Bundle inValue = getFullFilmViewExtras();

        if (inValue == null) {
            Log.e("DLNABaseScene", "[onCreateScene] inValue = null");
            return null;
        }

        // The flag must be in the extras before init, which is when the preparator reads them.
        inValue.putInt("FULL_FILM_FLAG", 1);
        mFullFilmViewPreparator.init(context, mSceneControl.sunnyContext(), inValue);
        mFullFilmViewPreparator.setUpdateListener(fullfilmview);
        fullfilmview.setPreparation(mFullFilmViewPreparator);
        fullfilmview.setPanZoomListener(new FullscreenZoomListener());
        fullfilmview.setOnScrollListener(new ViewScrollStateChangedListener());
        fullfilmview.setOnItemClickListener(mOnItemClickListener);
        fullfilmview.disableZoom();
        // While an action bar menu is open the auto-hide timer is cancelled; when it closes the
        // timer is armed again.
        mActionBarVisibilityListener = new ActionBar.OnMenuVisibilityListener() {

            @Override
            public void onMenuVisibilityChanged(boolean isVisible) {
                if (isVisible) {
                    DMCBaseScene.this.onBubblePopped();
                } else {
                    DMCBaseScene.this.onBubbleDismissed();
                }
            }
        };
        ActionBar actionBar = mSceneControl.activityReference().getActionBar();
        if (actionBar == null) {
            Log.e("DLNABaseScene", "[HTCAlbum][DMCBaseScene][onCreateScene] -: ActionBar is null");
            return fullfilmview;
        }
        actionBar.addOnMenuVisibilityListener(mActionBarVisibilityListener);

        try {
            // The same 3000 value is passed to every setDMCInTheForeground call in this class.
            mDLNAManager = new HtcDLNAServiceManager(context, 3000, 2);
        } catch (CookieException e) {
            Log.e("DLNABaseScene", e.getMessage());
            e.printStackTrace();
            return fullfilmview;
        }
        mControllerListener = new ControllerListener();
        mRendererListener = new RendererListener();
        // The receiver is registered only after the manager exists, because its onReceive reads
        // the manager's session cookie.
        registerReceiver();
        if (DEBUG) {
            Log.d("DLNABaseScene", "[onCreateScene] - ");
        }

        return fullfilmview;
    }

    @Override
    public void onEnterScene(Bundle state) {
        // Creates the footer, hidden by default, then a loading spinner anchored to the footer
        // container; without a container the spinner is created but never attached.
        super.onEnterScene(state);
        createFooterBar(1, defaultControlBarOn());

        ViewGroup root = mSceneControl.controlView();
        Activity activity = mSceneControl.activityReference();
        mLoadingControl = new LoadingControl(activity);
        ControlBarContainer footerContainer = getFooterContainer();
        if (footerContainer != null) {
            mLoadingControl.attach(root, footerContainer.getId());
        }
    }

    @Override
    public void onNewAdapter(Bundle arg) {
        // Order matters: loadData fills mFromGallery, the renderer id and subclass fields before
        // createAdapter uses them, and the service connects only after the adapter starts loading.
        super.onNewAdapter(arg);

        mDMCExtras = arg;
        if (mDMCExtras == null) {
            mDMCExtras = new Bundle();
        }

        loadData();

        mAdapter = createAdapter(mDMCExtras);
        mAdapter.addSceneDataChangeNotify(this);
        mAdapter.onLoadData();

        connectDLNAService();
        // Writes the values just loaded back at once, so a renderer id taken from the caller
        // intent is kept in preferences.
        saveData();

        // 10020 is posted with a 600 ms delay and is cancelled, with 10024 posted instead, by
        // onBindAdapter and by the error dialogs.
        onPostMessage(10020, null, 600);
    }

    /**
     * All three listeners are attached before connect so no early callback is missed. It is called
     * from both onNewAdapter and onStart.
     */
    protected void connectDLNAService() {
        if (mDLNAManager != null) {
            mDLNAManager.setDLNAServiceStatusListener(mDLNAServiceStatusListener);
            mDLNAManager.setControllerStatusListener(mControllerListener);
            mDLNAManager.setRendererStatusListener(mRendererListener);
            mDLNAManager.connect();
        }
    }

    protected void disconnectDLNAService() {
        if (mDLNAManager != null) {
            mDLNAManager.disconnect();
        }
    }

    /**
     * Overrides the base completion so binding waits for the renderer as well as the data;
     * requestSetAdapter decides when the base is finally told.
     */
    @Override
    public void onNotifyUpdateComplete() {
        mAdapterReady = true;
        Log.d("DLNABaseScene", "[onNotifyUpdateComplete] Adapter ready!!");
        requestSetAdapter();
    }

    /**
     * Called after data loads, after the renderer connects and as a delayed retry from
     * onItemInfoChanged; whichever of these arrives last, once all gates pass, triggers the real
     * binding.
     */
    private void requestSetAdapter() {
        if (mAdapterBinded) {
            Log.d("DLNABaseScene", "[requestSetAdapter] mAdapterBinded = true!!");
            return;
        }

        if (!mRendererReady) {
            Log.d("DLNABaseScene", "[requestSetAdapter] mRendererReady = false!!");
            return;
        }

        if (!mAdapterReady) {
            Log.d("DLNABaseScene", "[requestSetAdapter] mAdapterReady = false!!");
            return;
        }

        int index = getStartupIndex();
        // -1 means neither the caller intent nor the renderer has given an index yet;
        // onItemInfoChanged supplies one later and posts a retry.
        if (-1 == index) {
            Log.d2("DLNABaseScene", "[requestSetAdapter] index finding NG.");
            return;
        }
        Log.d("DLNABaseScene", "[requestSetAdapter] call super.onNotifyUpdateComplete();");
        super.onNotifyUpdateComplete();
    }

    @Override
    public void onBindAdapter() {
        // Set first so that a renderer connection arriving afterwards takes the doPlay path in
        // onRendererConnected instead of asking for another bind.
        mAdapterBinded = true;
        super.onBindAdapter();

        int selectedItemIndex = getStartupIndex();
        if (Constants.DEBUG) {
            Log.d("DLNABaseScene", "[onBindAdapter] Start Index: " + selectedItemIndex);
        }
        ((FullFilmView) mMainView).setMediaListIHT(mAdapter, selectedItemIndex);
        // When started from the gallery the scene pushes its own start item to the renderer;
        // otherwise it follows the renderer's current item through onItemInfoChanged.
        if (mFromGallery) {
            setDataSource(selectedItemIndex);
            playItemAt(selectedItemIndex);
        }

        // The stored repeat setting is applied to the renderer at every bind.
        if(mIsRepeated)
            mDLNAManager.setRepeat(1);
        else
            mDLNAManager.setRepeat(0);

        mSceneControl.invalidateOptionsMenu();
        invalidateControlBars();
        // Cancels the 600 ms message queued in onNewAdapter and posts 10024 in its place.
        onRemoveMessage(10020);
        onPostMessage(10024);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reconnects the service dropped by onStop; listeners are attached again before
        // connecting.
        connectDLNAService();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the controller as in the foreground and undoes what onPause switched off in the
        // tile decoder and preparator.
        HtcDLNAServiceManager.setDMCInTheForeground(mContext, 3000, true);

        if (null != mMainView) {
            TileDecoder tileDecoder = ((FullFilmView) mMainView).getTileDecoder();
            if (tileDecoder != null) {
                tileDecoder.setValid(true);
            }
            ((FullFilmView) mMainView).resumePreparator(true);
        }
    }

    @Override
    public void onPause() {
        // Frees texture and region decoder memory while paused and unzooms a zoomed image, so the
        // view comes back at normal scale.
        if (null != mMainView) {
            ((FullFilmView) mMainView).purgeTextureMapsForMemory(true);

            //purge the tile decoder of the main view
            TileDecoder tileDecoder = ((FullFilmView) mMainView).getTileDecoder();
            if (tileDecoder != null) {
                tileDecoder.setValid(false);
                tileDecoder.freeBitmapRegionDecoder();
            }

            ((FullFilmView) mMainView).purgeTileTextures();

            if (((FullFilmView) mMainView).isFullScreenAndZoomed()) {
                ((FullFilmView) mMainView).unzoomCenter();
            }
        }

        if (null != mMainView) {
            ((FullFilmView) mMainView).resumePreparator(false);
        }

        // The foreground flag is cleared before the base pause runs, mirroring onResume.
        HtcDLNAServiceManager.setDMCInTheForeground(mContext, 3000, false);

        super.onPause();
    }

    @Override
    public void onStop() {
        // Disconnects from the service and persists the renderer id and repeat flag; onStart
        // reconnects.
        disconnectDLNAService();
        saveData();
        super.onStop();
    }

    @Override
    public void onUnbindAdapter() {
        if (DEBUG) {
            Log.d("DLNABaseScene", "[onUnbindAdapter] +  ");
        }
        // Both the auto-hide and show-bars messages are dropped so neither fires against an
        // unbound view.
        onRemoveMessage(20028);
        onRemoveMessage(20040);
        saveData();

        if (mMainView != null) {
            ((FullFilmView) mMainView).setMediaListIHT(null);
        }

        disconnectDLNAService();
        super.onUnbindAdapter();
        if (DEBUG) {
            Log.d("DLNABaseScene", "[onUnbindAdapter] - ");
        }
    }

    @Override
    public void onLeaveScene() {
        if (DEBUG) {
            Log.d("DLNABaseScene", "[onLeaveScene] + ");
        }
        // Hides the spinner so it does not stay over the next scene.
        if (mLoadingControl != null) {
            mLoadingControl.setVisibility(View.GONE);
        }

        super.onLeaveScene();
        if (DEBUG) {
            Log.d("DLNABaseScene", "[onLeaveScene] - ");
        }
    }

    @Override
    public void onDestroyScene() {
        // Stops broadcast handling and clears the view's listeners so no callback reaches the
        // scene after the base destroys it.
        unregisterReceiver();
        ((FullFilmView) mMainView).setPanZoomListener(null);
        ((FullFilmView) mMainView).setOnScrollListener(null);
        ((FullFilmView) mMainView).setOnItemClickListener(null);

        super.onDestroyScene();
    }

    /**
     * A null return makes onCreateScene return null; otherwise FULL_FILM_FLAG is added before the
     * preparator reads it.
     */
    protected abstract Bundle getFullFilmViewExtras();

    /**
     * Called once per onNewAdapter with the non-null extras; the result becomes mAdapter.
     */
    protected abstract ADAPTER createAdapter(Bundle data);

    /**
     * Intent started with FLAG_ACTIVITY_CLEAR_TOP when leaving a scene that was not started from
     * the gallery; null starts nothing.
     */
    protected abstract Intent getBackIntent();

    /**
     * Placed in the status bar notification data by getNotificationInfo.
     */
    protected abstract String getLaunchAction();

    /**
     * Sends the item at the given zero-based view position to the renderer; called by doPlay, by
     * onBindAdapter and with 0 when playback completes.
     */
    protected abstract void playItemAt(int pos);

    /**
     * Called only in onBindAdapter, when started from the gallery, just before playItemAt with the
     * same index.
     */
    protected abstract void setDataSource(int pos);

    /**
     * Runs at the end of loadData with the same caller intent and preferences, after the base
     * fields are set.
     */
    protected abstract void onLoadData(Intent intent, SharedPreferences prefs, boolean fromGallery);

    /**
     * Runs inside saveData before apply, so subclass values are written together with the base
     * keys.
     */
    protected abstract void onSaveData(SharedPreferences.Editor editor);

    /**
     * Uses the caller's "itemIndex" extra, falling back to the last reported mPlayingIndex. For
     * example with no extra and a reported playing index of 2 it returns 2; before any report it
     * returns -1, as it does on any exception.
     */
    protected synchronized int getStartupIndex () {
        int i=-1;
        try {
            i = mSceneControl.activityIntent().getIntExtra("itemIndex", (int) mPlayingIndex);
        } catch (Exception e) {
        }
        return i;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //layout's controller buttons
        PlaybackFooterBar dmcFooter = (PlaybackFooterBar) mControlBarMgr.getFooterBar();
        if (dmcFooter != null) {
            if (Configuration.ORIENTATION_PORTRAIT == newConfig.orientation) {
                dmcFooter.changeFooterLayoutWeight(1);
            } else if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) {
                dmcFooter.changeFooterLayoutWeight(2);
            }
        }

        Log.d("DLNABaseScene", "[onConfigurationChanged]: ...");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Constants.DEBUG) {
            Log.d("DLNABaseScene", "[onActivityResult]: resultCode: " + resultCode + ", requestCode: " + requestCode);
        }
        // Request 5016 with RESULT_OK carries the picked renderer in the "DMR" extra; every other
        // result goes to the parent scene.
        if (Activity.RESULT_OK == resultCode && requestCode == 5016 && mDLNAManager != null) {
            String selectDMR = data.getStringExtra("DMR");
            resetRenderer(selectDMR);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A null id closes the scene, the current id is ignored, and a different id is applied with
     * fresh notification data. mRendererID itself changes only when onRendererConnected reports
     * the new renderer.
     */
    protected void resetRenderer(String newDMR) {
        if (Constants.DEBUG) {
            Log.d2("DLNABaseScene", "[resetRenderer][DLNAMediaOutput], newDMR = ", newDMR, ", mRendererID = ", mRendererID);
        }
        if (null == newDMR) {
            Log.e("DLNABaseScene", "[onActivityResult]: Selecr DMR is Null !");
            doClose();
        } else if (newDMR.equals(mRendererID)) {
            Log.d("DLNABaseScene", "[onActivityResult]: Select DMR is the same.");
        } else {
            Log.d("DLNABaseScene", "[onActivityResult]: Selecr DMR is different with previous.");
            mDLNAManager.setRenderer(newDMR, getNotificationInfo());
        }
    }

    @Override
    public void onDMRSelected(final String uniqueID, final String name,final int deviceType){
        // Selecting a device type that DLNAHelper does not accept closes the scene instead of
        // switching renderer.
        if (DLNAHelper.isSupportedDLNARenderer(deviceType)) {
            resetRenderer(uniqueID);
            if (Constants.DEBUG) {
                Log.d2("DLNABaseScene", "[DLNAMediaOutput]resetRenderer rendererID = ", uniqueID);
            }
        } else {
            doClose();
        }
    }

    protected void doSimulateScreenTouched(int position, boolean isFromOnPrepareOptionsMenu) {
        if (null == mSceneControl) {
            Log.e("DLNABaseScene", "[doSimulateScreenTouched]mSceneControl is null");
            return;
        }
        // The hide timer is cancelled first; if the bars are hidden now they are about to be shown
        // by the toggle, so a new 5 second auto-hide is armed.
        onRemoveMessage(20028);
        final boolean bControlBarShowing = isControlBarShowing();
        if (bControlBarShowing == false) { // control bar is not showing
            onPostMessage(20028, null, 5000);
        }

        mSceneControl.invalidateOptionsMenu();

        toggleControlBarsVisibility();
    }

    @Override
    protected boolean shouldHideControlViewWhileHidingControlBars() {
        // The control view stays while the spinner is visible, because the spinner is attached
        // inside it.
        return mLoadingControl == null || mLoadingControl.getVisibility() != View.VISIBLE;
    }

    private class OnItemClickListener implements FullFilmView.OnItemClickListener {
        @Override
        public void onItemClick(SView parent, int position) {
            doSimulateScreenTouched(position, false);
        }
    }

    /**
     * Hides the bars, drops any queued play request and stops following the renderer's index until
     * the scroll settles.
     */
    protected void onScrollStateScroll() {
        hideControlBars();
        onRemoveMessage(2228560);
        mSkipPlayIndexChanged = true;
    }

    /**
     * State 0 resumes index following and plays at once; 4 plays after the debounce; 1 cancels
     * play and suspends following; 2 also hides the bars; 3 plays at once but keeps following
     * suspended. Other states are ignored.
     */
    protected void onScrollStateChanged(int scrollState) {
        if(scrollState == 0){
            mSkipPlayIndexChanged = false;
            doPlay();
        } else if(scrollState == 4){
            requestPlay();
        } else if (scrollState == 1) {
            onRemoveMessage(2228560);
            mSkipPlayIndexChanged = true;
        } else if (scrollState == 2) {
            onScrollStateScroll();
        } else if (scrollState == 3) {
            doPlay();
            mSkipPlayIndexChanged = true;
        }
    }

    private class ViewScrollStateChangedListener implements FullFilmView.OnScrollListener {
        @Override
        public void onScrollStateChanged(FullFilmView view, int scrollState) {
            if (mMainView != null && mAdapter != null) {
                // The state is posted with no delay instead of handled here, so it is processed by
                // onMessage in order with the DLNA messages; it is dropped before the view and
                // adapter exist.
                onPostMessage(20303, Integer.valueOf(scrollState), 0);
            }
        }

        @Override
        public void onScroll(FullFilmView view, int centerItemIdx) {
        }
    }

    private class FullscreenZoomListener implements FullFilmView.IImagePanAndZoomListener {

        @Override
        public void onLeaveImageIRT(int position, int nextItem) {
        }

        @Override
        public void onEnterImageIRT(int position) {
            // The high-quality decode flag is reset only when the preparator is a
            // FullFilmViewPreparator.
            if (mFullFilmViewPreparator != null && mFullFilmViewPreparator instanceof FullFilmViewPreparator) {
                mFullFilmViewPreparator.resetStopHQDecodeSincePurge();
            }
            // Settling on an image sends it to the renderer after the debounce delay in
            // requestPlay.
            requestPlay();
        }

        @Override
        public void onZoomBeginIRT(boolean autoRecover) {
        }

        @Override
        public void onZoomEndIRT(boolean autoRecover) {
        }

        @Override
        public void onPanBeginIRT() {
        }

        @Override
        public void onPanEndIRT() {
        }

        @Override
        public void onAlignBeginIRT() {
        }

        @Override
        public void onAlignEndIRT() {
        }

        @Override
        public void onFlingBeginIRT() {
        }

        @Override
        public void onFlingEndIRT() {
        }

        @Override
        public void onImageBoundsUpdateIRT(int position, int left, int top, int right, int bottom, float scale) {
        }
    }

    @Override
    public void onBubblePopped() {
        // An open bubble keeps the control bars up by cancelling the auto-hide timer.
        onRemoveMessage(20028);
    }

    @Override
    public void onBubbleDismissed() {
        // Once the bubble closes, the bars hide again after 5 seconds.
        onPostMessage(20028, null, 5000);
    }

    @Override
    public String onUpdateActionBarSecondaryTitle() {
        String subTitle = null;
        // Shows the buffering message in state 5; otherwise a 1-based position and count, plus the
        // renderer name once known. Returns null if the adapter is missing.
        int state = mDLNAManager.getState();

        switch (state) {
        case 5:
            subTitle = mMsgBuffering;
            break;
        default:
            ADAPTER adapter = mAdapter;
            if (adapter == null) {
                Log.w("DLNABaseScene", "[getHeaderSubtitle] adapter is null");
                break;
            }
            // The int addition runs before string concatenation: selection 2 in a list of 10 gives
            // "3/10".
            subTitle = ((FullFilmView) mMainView).getSelectedItemPosition() + 1 + "/" + adapter.getCount();
            if (mRendererName != null)
                subTitle += " - " + String.format(mSceneControl.activityReference().getString(R.string.dmc_title_sub), mRendererName);
            break;
        }

        return subTitle;
    }

    @Override
    public boolean onEnableActionBarBackButton() {
        return true;
    }

    @Override
    public boolean onActionBackPressedOverride() {
        // The action bar back button leaves the same way as the hardware back key.
        gotoThumbnailSense();
        return true;
    }

    @Override
    public void onSendToForeground(Bundle options) {
        super.onSendToForeground(options);
        // Marks the controller as in the foreground and shows the bars after 300 ms via 20040,
        // which also arms the 5 second hide timer.
        HtcDLNAServiceManager.setDMCInTheForeground(mContext, 3000, true);
        onPostMessage(20040, null, 300);
    }

    @Override
    public void onSendToBackground(Bundle options) {
        // Hides the spinner and clears the foreground flag before the base scene goes to the
        // background.
        if (mLoadingControl != null) {
            mLoadingControl.setVisibility(View.GONE);
        }
        HtcDLNAServiceManager.setDMCInTheForeground(mContext, 3000, false);
        super.onSendToBackground(options);
    }

    @Override
    public boolean onPrepareAnimation(int state) {
        // Keeps the bars from hiding mid-animation and hides the spinner so it is not drawn during
        // the transition.
        onRemoveMessage(20028);

        if (mLoadingControl != null) mLoadingControl.setVisibility(View.GONE);
        return super.onPrepareAnimation(state);
    }

    /**
     * Listens for the middle layer's controller-destroyed broadcast; DLNABroadcastReceiver leaves
     * the scene when the destroyed session is this one.
     */
    final void registerReceiver() {
        mReceiver = new DLNABroadcastReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.htc.htcdlnamiddlelayer.action.dmc_destroy_notify");
        mSceneControl.activityReference().registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Safe to call twice, as gotoThumbnailSense and onDestroyScene both do, because mReceiver is
     * cleared after unregistering.
     */
    final void unregisterReceiver() {
        if (null != mReceiver) {
            mSceneControl.activityReference().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Opens the details screen for the renderer's current item, filling every missing field with
     * the same placeholder string. Numeric fields are used only when greater than zero, so a size
     * of 0 also shows the placeholder.
     */
    protected void LaunchDetails(DLNAContentItemDetails details) {
        if (details == null) {
            Log.e("DLNABaseScene", "[LaunchDetails] Item detail null...");
            return;
        }

        if (Constants.DEBUG) {
            Log.d("DLNABaseScene", "[LaunchDetails]: duration:" + Long.toString(details.getContentDuration()));
            Log.d("DLNABaseScene", "[LaunchDetails]: filename:" + details.getFileName());
            Log.d("DLNABaseScene", "[LaunchDetails]: nameDMS:" + details.getNameDMS());
            Log.d("DLNABaseScene", "[LaunchDetails]: trackname:" + details.getContentTitle());
            Log.d("DLNABaseScene", "[LaunchDetails]: artistname:" + details.getContentArtist());
            Log.d("DLNABaseScene", "[LaunchDetails]: albumname:" + details.getContentAlbum());
            Log.d("DLNABaseScene", "[LaunchDetails]: genre:" + details.getContentGenre());
            Log.d("DLNABaseScene", "[LaunchDetails]: composer:" + details.getContentComposer());
            Log.d("DLNABaseScene", "[LaunchDetails]: location:" + details.getContentPath());
            Log.d("DLNABaseScene", "[LaunchDetails]: " + details.getContentBitRate());
            Log.d("DLNABaseScene", "[LaunchDetails]: " + details.getContentDate());
            Log.d("DLNABaseScene", "[LaunchDetails]: " + details.getContentDiscNumber());
            Log.d("DLNABaseScene", "[LaunchDetails]: " + details.getContentFps());
            Log.d("DLNABaseScene", "[LaunchDetails]: " + details.getContentResolution());
            Log.d("DLNABaseScene", "[LaunchDetails]: " + details.getContentSize());
            Log.d("DLNABaseScene", "[LaunchDetails]: " + details.getContentStatus());
            Log.d("DLNABaseScene", "[LaunchDetails]: " + details.getContentTitle());
            Log.d("DLNABaseScene", "[LaunchDetails]: " + details.getContentTrackNumber());
            Log.d("DLNABaseScene", "[LaunchDetails]: " + details.getContentType());
            Log.d("DLNABaseScene", "[LaunchDetails]: " + details.getThumbnailPath());
        }
        DetailDlgParams maker = new DetailDlgParams();
        String szPath = details.getContentPath();

        // A missing path gets the same placeholder as the other absent fields.
        if (szPath == null)
            szPath = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";
        Intent rtt = maker.CreateExtraParam(
                "HdcDMC",
                "remote",
                szPath,
                "image",
                (details.getContentDate() != null) ? details.getContentDate() : "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a",
                (details.getContentSize() > 0) ? Long.toString(details.getContentSize()) : "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a",
                (details.getContentResolution() != null) ? details.getContentResolution() : "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a",
                (details.getContentType() != null) ? details.getContentType() : "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a",
                (details.getContentStatus() != null) ? details.getContentStatus() : "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a",
                "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a",
                "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a",
                (details.getContentDuration() > 0) ? Long.toString(details.getContentDuration()) : "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a",
                (details.getContentFps() > 0) ? Long.toString(details.getContentFps()) : "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a",
                (details.getContentBitRate() > 0) ? Long.toString(details.getContentBitRate()) : "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a",
                (details.getThumbnailPath() != null) ? details.getThumbnailPath() : "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a",
                (details.getFileName() != null) ? details.getFileName() : "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a",
                "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a");

        // The screen is opened full screen with FLAG_ACTIVITY_CLEAR_TOP; if no activity can handle
        // it the exception is only logged.
        if (rtt != null) {
            rtt.putExtra("fullscreen", true);
            rtt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                mSceneControl.activityReference().startActivity(rtt);
            } catch (Exception ex) {
                // Details for this item is not available
                Log.w("DLNABaseScene", "[LaunchDetails] exception: " + ex);
            }
        }
    }

    @Override
    public boolean supportDLNA() {
        return true;
    }

    /**
     * Reads the renderer and repeat settings from the caller intent or the preferences.
     */
    protected void loadData() {
        try {
            // The renderer id comes from the caller's "Render" extra when started from the
            // gallery, else from preferences; the repeat flag always comes from preferences. Any
            // exception leaves the current values unchanged.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mSceneControl.activityReference());
            Intent caller = mSceneControl.activityIntent();

            mFromGallery = caller.getBooleanExtra("from_gallery", false);
            if (mFromGallery)
                mRendererID = caller.getStringExtra("Render");
            else
                mRendererID = prefs.getString("Render", null);

            mIsRepeated = prefs.getBoolean("dmc_repeat", false);

            onLoadData(caller, prefs, mFromGallery);
        } catch (Exception e) {
        }
    }

    /**
     * Writes the renderer id and repeat flag under the same keys loadData reads, adds subclass
     * fields, then commits asynchronously with apply; exceptions are swallowed.
     */
    private void saveData() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mSceneControl.activityReference());
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("Render", mRendererID);
            editor.putBoolean("dmc_repeat", mIsRepeated);

            onSaveData(editor);

            editor.apply();
        } catch (Exception e) {
        }
    }
    /**
     * Ids 0 and 2 show a non-cancelable dialog whose OK button closes the scene, after swapping
     * the pending 10020 message for 10024. Any other id shows nothing and returns false.
     */
    protected boolean showDialog(int id, Bundle args) {
        boolean bShowMsgDlg = true;
        final Activity activity = mSceneControl.activityReference();
        final String strAppTitle = activity.getString(R.string.dmc_title_photo);
        if (0 == id) {
            onRemoveMessage(10020);
            onPostMessage(10024);
            HtcAlertDialogHelper.create(
                    false,
                    new HtcAlertDialog.Builder(activity).setTitle(strAppTitle)
                    .setMessage(activity.getString(R.string.dmr_gone))
                    .setPositiveButton(R.string.gallery_comm_dl_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    doClose();
                                }
                            }).setCancelable(false)).show();
        }  else if (2 == id) {
            onRemoveMessage(10020);
            onPostMessage(10024);
            HtcAlertDialogHelper.create(
                    false,
                    new HtcAlertDialog.Builder(activity).setTitle(strAppTitle)
                    .setMessage(activity.getString(R.string.dms_gone))
                    .setPositiveButton(R.string.gallery_comm_dl_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    doClose();
                                }
                            }).setCancelable(false)).show();
        } else {
            bShowMsgDlg = false;
        }
        return bShowMsgDlg;
    }

    private class RendererListener extends HtcDLNARendererStatusListener {
        @Override
        public void onConnected(String uniqueID, String name) {
            if (Constants.DEBUG) {
                Log.d("DLNABaseScene", "[onRenderConnected] uniqueID = " + uniqueID + ", name = " + name);
            }

            // The renderer's unique id travels as obj and is handled by onRendererConnected on the
            // message loop.
            onPostMessage(2228304, uniqueID, 0);
        }

        @Override
        public void onRendererRemoved(String uniqueID, int errorID,
                String errorReason) {
            Log.d("DLNABaseScene", "[onRendererRemoved]");
            // onMessage has no case for 2228320, so it is handled by the parent scene.
            onPostMessage(2228320);
        }
    }

    private class ControllerListener extends HtcDLNAControllerStatusListener {
        @Override
        public void onPlayStateChanged(int state) {
            // Every controller callback is forwarded as a message, so it is handled on the scene's
            // message loop rather than on the calling thread.
            onPostMessage(2228352, state, -1, null, 0);
        }

        @Override
        public void onControllerInfoupdated(HtcDLNAServiceManager.ControllerInfo ctlInfo) {
            onPostMessage(2228336, ctlInfo, 0);
        }

        @Override
        public void onError(String rendererID, int error, String reason) {
            onPostMessage(2228544, error, -1, reason, 0);
        }

        @Override
        public void onResponse(String rendererID, int errorID, String errorReason) {
            // A -309 response runs the idle-scroll path directly, which resumes index following
            // and calls doPlay.
            if (errorID == -309) {
                // retry playing the selected item
                onScrollStateChanged(0);
            }
        }

        @Override
        public void onItemDetailsUpdated(long itemID, DLNAContentItemDetails details) {
            if (Constants.DEBUG) {
                Log.d("DLNABaseScene", "[onItemDetailsUpdated]: index: " + itemID + ", details: " + details);
            }
            LaunchDetails(details);
        }

        @Override
        public void onPlaybackCompleted(int state) {
            Log.d("DLNABaseScene", "[onPlaybackCompleted]: state: " + state);
            // On completion the first item is sent and the mode drops to 1, so the next doPlay
            // does not restart the slideshow.
            playItemAt(0);
            mRunningMode = 1;
        }
    }

    private class DLNABroadcastReceiver extends BroadcastReceiver {
        String KEY_CONTROLLER = "controllerName";

        @Override
        public void onReceive(Context context, Intent intent) {
            String controller = intent.getStringExtra(KEY_CONTROLLER);
            String app = intent.getStringExtra("appName");
            // A missing cookie reads as -1, and only a cookie equal to the current session's makes
            // the scene leave.
            int cookie = intent.getIntExtra("cookie", -1);

            Log.e("DLNABaseScene", "[DLNABroadcastReceiver][onReceive][DLNAMediaOutput] controller = " + controller
                    + ", app = " + app + ", cookie = " + cookie);
            // leave only when the destroyed session is the current one
            if (cookie == mDLNAManager.getCurrentSessionCookie()) {
                gotoThumbnailSense();
            }
        }
    }

    DLNAHelper.GalleryDLNAServiceStatusListener mDLNAServiceStatusListener = new DLNAHelper.GalleryDLNAServiceStatusListener() {
        @Override
        public void onDLNAServiceConnected() {
            Log.d2("GalleryDLNAServiceStatusListener", "[GalleryDMCLog] onDLNAServiceConnected");
            // Connection is reported through a message, which reaches onDLNAServiceConnected in
            // onMessage.
            onPostMessage(2228240);
        }

        @Override
        public void onDLNAServiceDisconnected() {
            Log.d2("GalleryDLNAServiceStatusListener", "[GalleryDMCLog] onDLNAServiceDisconnected");
        }

        @Override
        public void onDLNAServiceConnectionError(int errorCode, String errorMessage) {
            Log.d2("GalleryDLNAServiceStatusListener", "[GalleryDMCLog] onDLNAServiceConnectionError");
            // On a connection error the manager is disconnected and 2228624 is posted, whose
            // handler completes the base update and closes the scene.
            if (mDLNAManager != null) {
                mDLNAManager.disconnect();
            }
            onPostMessage(2228624);
        }
    };

    @Override
    public boolean onBroadcastMediaConnected(Context context, Intent intent) {
        // These broadcast hooks return false in this scene and do no other work.
        return false;
    }

    @Override
    public boolean onBroadcastMediaDisconnected(Context context, Intent intent) {
        return false;
    }

    @Override
    public boolean onBroadcastReceive(Context context, Intent intent) {
        return false;
    }
}
