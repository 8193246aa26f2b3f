/*
 * Presents an activity where the user picks tag names for a media item or collection: either one
 * tag confirmed through a dialog, or several tags gathered as chips in a recipient block and
 * committed with a footer save button. A TagAdapter loads the existing tag collections, and once
 * its load is complete a PrepareDataTask fetches the tags the source already has, puts them on the
 * block when asked, and rebuilds the suggestion rows drawn by an ArrayAdapter under the search
 * field. Typing filters those rows after a 300 ms debounce, while the block's callbacks keep the
 * shared name lists (on block, shown, hidden, new, removed) in step with each other. On confirm
 * the chosen, added and removed tags are written into the launching intent and handed to a
 * VirtualAlbumOperationManager, whose callbacks drive a progress dialog, a toast, a reload
 * broadcast and the finishing of the activity.
 */
package com.htc.album.TabPluginDevice.tags;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.album.AlbumMain.MainActivityBase;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustHtcListViewStyle;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.AdapterLocalFolder;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.helper.HtcAlertDialogHelper;
import com.htc.album.helper.HtcDialogFragment;
import com.htc.album.helper.HtcDialogManager;
import com.htc.album.helper.IMEHelper;
import com.htc.album.helper.LocalBroadcastHelper;
import com.htc.album.helper.UserProfilingLog;
import com.htc.album.helper.VirtualAlbumOperationManager;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.IControlBarHost;
import com.htc.album.modules.ui.OverlapLayoutManager;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.ui.widget.FooterButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.album.picker.PickerUtil;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcAutoCompleteTextView;
import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.lib1.cc.widget.HtcImageButton;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemColorIcon;
import com.htc.lib1.cc.widget.HtcListItemTileImage;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.cc.widget.IDividerController;
import com.htc.lib1.cc.widget.recipientblock.ComposeRecipientArea;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;
import com.htc.lib1.cc.widget.recipientblock.RecipientBlock;
import com.htc.lib1.mediamanager.CloudTagCollectionInfo;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class AddTagsActivity extends MainActivityBase implements IControlBarHost {

    /**
     * Intent extra keys read in onCreate. KEY_CHOOSE_SINGLE_TAG defaults to true there, which
     * selects the single-tag confirm flow and leaves the footer bar off; the other boolean keys
     * default to false.
     */
    public static String KEY_CHOOSE_SINGLE_TAG = "key_choose_single_tag";
    public static String KEY_SHOW_ORIGINAL_TAG = "key_show_original_tag";
    public static String KEY_QUERY_ORIGINAL_TAG = "key_query_original_tag";
    public static String KEY_ORIGINAL_TAG_SOURCE_MEDIA = "key_original_tag_source_tag";
    public static String KEY_ORIGINAL_TAG_SOURCE_COLLECTION = "key_original_tag_source_collection";
    /**
     * Used both as the log tag and as the fragment tag under which the tag operation progress
     * dialog is shown.
     */
    private static final String TAG = "AddTagsActivity";

    /**
     * Source whose current tags are queried; when both a collection and a media object arrive,
     * PrepareDataTask reads only the collection's display name and ignores the media.
     */
    private GalleryCollection mOriginalCollection;
    private MediaObject mOriginalMedia;

    /**
     * mShowFooterBar is set to the opposite of mSingleChoose in onCreate, so the footer with save
     * and cancel exists only in multi-select mode.
     */
    private boolean mSingleChoose = true;
    private boolean mShowFooterBar = false;
    private boolean mShowOriginalTag = false;
    private boolean mQueryOriginalTag = false;

    /**
     * Kept so onPause can dismiss them; the RemoveDialog instance is reused across chip taps until
     * onPause clears it.
     */
    private ConfirmDialog mConfirmDialog = null;
    private RemoveDialog mRemoveDialog = null;
    private SearchTextWatcher mSearchTextWatcher = null;

    private ComposeRecipientArea mRecipientArea = null;
    private HtcAutoCompleteTextView mSearchStr = null;
    /**
     * Chip last tapped on the block; the RemoveDialog confirm handler removes exactly this
     * receiver, so it is stored before the dialog is shown.
     */
    private ReceiverList mCurrentEditRecipient = null;
    private InputMethodManager mInputManager = null;
    private HtcListView mListView = null;

    /**
     * Suggestions hidden by the current search filter; updateHideTagNameForFilter moves names
     * between this list and mShowTagName, so together they hold the unfiltered suggestion set.
     */
    private ArrayList<String> mHideTagName = new ArrayList<String>();
    /**
     * Backing list of the suggestion rows. It starts as every adapter tag minus the original tags,
     * and names leave it when they land on the block and return when a non-new chip is removed.
     */
    private ArrayList<String> mShowTagName = new ArrayList<String>();
    /**
     * Names currently on the recipient block in the order they were added, maintained only by the
     * recipient callbacks below.
     */
    private ArrayList<String> mTagOnBlock = new ArrayList<String>();
    /**
     * Tags the source already has; PrepareDataTask replaces this list from its background thread,
     * and it stays empty when the original-tag query is off.
     */
    private ArrayList<String> mOriginalTag = new ArrayList<String>();
    /**
     * Original tags put on the block, filled at most once; checkDisableSaveButton compares the
     * block against this snapshot to tell whether anything changed.
     */
    private ArrayList<String> mOriginalTagOnBlock = new ArrayList<String>();
    /**
     * Names typed by the user through the extra row, which have no adapter item yet. Removing such
     * a chip only drops it from here and does not turn it into a suggestion.
     */
    private ArrayList<String> mNewAddedTagName = new ArrayList<String>();
    /**
     * Rebuilt on each confirm by prepareAddTagCollection from the block contents.
     */
    private ArrayList<String> mAddedTagName = new ArrayList<String>();
    /**
     * Original tags whose chips were removed; re-adding the same name takes it out again, so only
     * tags still missing at confirm are reported.
     */
    private ArrayList<String> mRemovedTagName = new ArrayList<String>();

    /**
     * mAdapter loads the tag collections; mArrayAdapter only draws names from mShowTagName and the
     * search text.
     */
    private TagAdapter mAdapter = null;
    private ArrayAdapter mArrayAdapter = null;
    private LayoutInflater mInflater = null;

    private HtcProgressDialog mProgressDialog = null;

    /**
     * Taken from the TagAdapter so the operation manager and PrepareDataTask's media tag query
     * work on the same collections.
     */
    private CollectionManager<? extends AlbumCollection> mCollectionManager = null;
    private VirtualAlbumOperationManager mTagAlbumOperationManager = null;
    /**
     * Only one instance is held at a time; showTagOperationProgressDialog dismisses any previous
     * one before creating a new one.
     */
    private DialogFragment mTagOperationProgressDialog = null;

    /**
     * Debounce delay for search filtering: each keystroke cancels the pending filter message and
     * posts a new one this many milliseconds later.
     */
    private final int DELAY_REFRESH_LIST_VIEW = 300;//ms
    /**
     * Non-null only in multi-select mode, so every footer-related call below is guarded by a null
     * check on it.
     */
    private OverlapLayoutManager mOverlapLayoutMgr = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_gallery_add_tag_view);

        initStatusBar();

        Context context = getApplicationContext();

        mListView = (HtcListView) findViewById(R.id.mainView);
        CustHtcListViewStyle.setStyle(this, mListView, true);
        // All view setup and the data load below run only when the layout provides the list view;
        // without it the activity shows no content and nothing loads.
        if (mListView != null) {
            mListView.setOnScrollListener(mOnScrollListener);
            mListView.setOnItemClickListener(mOnClickListener);

            // The recipient block becomes the list header at the addHeaderView call below, which
            // is why list click positions are shifted by one before use.
            RecipientBlock recipientBlock = new RecipientBlock(this);
            recipientBlock.setup(this, null, true, true);

            mRecipientArea = recipientBlock.getComposeRecipientArea();
            if (mRecipientArea != null) {
                mRecipientArea.setShowAllPreviewLinesNum(3);
                mRecipientArea.setComposeRecipientCallBack(mRecipientCallBack);
            }

            mSearchStr = recipientBlock.getInputTextView();
            if (mSearchStr != null) {
                mSearchStr.setHighlightColor(getColorForTextSelection());
                if (mSearchTextWatcher == null) {
                    mSearchTextWatcher = new SearchTextWatcher();
                }
                mSearchStr.addTextChangedListener(mSearchTextWatcher);

                // Clears the hint on the first press and returns false, so the text view still
                // processes the touch for focus and cursor placement.
                mSearchStr.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                            HtcAutoCompleteTextView textView = (HtcAutoCompleteTextView) v;
                            if (textView != null) {
                                if(textView.getHint() != null) {
                                    textView.setHint(null);
                                }
                            }
                        }
                        return false;
                    }
                });

                mSearchStr.setOnEditorActionListener(mEditorActionListener);
                mSearchStr.setHint(R.string.gallery_add_tags_hint);
                // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from switching to the full-screen
                // extract editor, so the suggestion list stays visible while typing.
                mSearchStr.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            }

            HtcImageButton pickerBtn = recipientBlock.getPickerButton();
            if (pickerBtn != null) {
                // The picker button is hidden; tags come only from the suggestion rows or from
                // typed text.
                pickerBtn.setVisibility(View.GONE);
            }
            mInflater = LayoutInflater.from(this);

            Intent intent = getIntent();
            if (intent != null) {
                // Every extra falls back to a default when absent, so a bare launch intent gives
                // single-choose mode with no original tags queried or shown.
                mQueryOriginalTag = intent.getBooleanExtra(KEY_QUERY_ORIGINAL_TAG, false);
                mOriginalCollection = (GalleryCollection) intent.getParcelableExtra(KEY_ORIGINAL_TAG_SOURCE_COLLECTION);
                mOriginalMedia = (MediaObject) intent.getParcelableExtra(KEY_ORIGINAL_TAG_SOURCE_MEDIA);
                mSingleChoose = intent.getBooleanExtra(KEY_CHOOSE_SINGLE_TAG, true);
                mShowOriginalTag = intent.getBooleanExtra(KEY_SHOW_ORIGINAL_TAG, false);
                mShowFooterBar = !mSingleChoose;
            }

            Bundle bundle = new Bundle();
            // Loader parameters passed through to the TagAdapter as given, together with the fixed
            // constructor numbers on the next line.
            bundle.putInt("key_integer_cloudtag_filter", 2);
            bundle.putBoolean("disable_load_cache", true);

            // The TagAdapter posts its load progress messages to mHandler, where processMessage
            // shows or dismisses the waiting dialog.
            mAdapter = new TagAdapter(this, mHandler, 31, 1023, bundle);
            mCollectionManager = mAdapter.getCollectionManager();
            // Created here; startAddTagOperation builds a new one if onDestroy has already cleared
            // it.
            mTagAlbumOperationManager = new VirtualAlbumOperationManager(this, mCollectionManager);

            // The list handed to ArrayAdapter is mShowTagName itself. getCount, getPosition and
            // getView are overridden so the trimmed search text can appear as one extra row at
            // index mShowTagName.size().
            mArrayAdapter = new ArrayAdapter<String>(context, R.layout.common_gallery_htc_list_item_image_2text_chkbox, mShowTagName) {

                @Override
                public int getCount() {
                    // Without a non-blank search text the row count is just the number of
                    // suggestions; the extra row only exists while text is typed.
                    int size = 0;
                    if (mShowTagName != null) {
                        Editable editable = mSearchStr.getText();
                        if (editable == null) {
                            size = mShowTagName.size();
                            return size;
                        }

                        String text = editable.toString();
                        if (text == null || text.trim().length() == 0) {
                            size = mShowTagName.size();
                            return size;
                        }

                        // Membership is tested with the trimmed editor text.
                        if (mTagOnBlock.contains(text.trim())) {
                            size = mShowTagName.size();
                        } else if (mShowTagName.contains(text.trim())) {
                            size = mShowTagName.size();
                        } else {
                            // Typed text is neither on the block nor among the suggestions, so one
                            // extra row offers it as a new tag. Example: suggestions [beach,
                            // city], block [park], text " sun " gives 3 rows; text "park" gives 2.
                            // The checks are case-sensitive, so "Beach" still adds a row.
                            size = mShowTagName.size() + 1;
                        }
                    }
                    return size;
                }

                @Override
                public int getPosition(String item) {
                    // Maps a tag name to an adapter index for the editor action. With the extra
                    // row present it returns the count itself, which is at least
                    // mShowTagName.size() and so selects the typed-text path in onListItemClick.
                    // Without the extra row it returns the name's index or -1; for example text
                    // already on the block gives -1, which onListItemClick ignores.
                    int count = getCount();

                    if (count == 0) {
                        count = -1;
                    } else if (mShowTagName == null) {
                        count = -1;
                    } else {
                        int showCount = mShowTagName.size();
                        if (count  == showCount) {
                            count = mShowTagName.indexOf(item);
                        } else if (count == (showCount + 1)) {
                            // new item
                        } else {
                            count = -1;
                        }
                    }
                    return count;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    if (mShowTagName != null) {

                        if (convertView == null) {
                            // Image, icon and checkbox are hidden only when a row view is first
                            // inflated; recycled views keep those settings, so only the text needs
                            // updating per position.
                            convertView = mInflater.inflate(R.layout.common_gallery_htc_list_item_image_2text_chkbox, parent, false);
                            HtcListItemTileImage image = (HtcListItemTileImage) convertView.findViewById(R.id.image1);
                            image.setVisibility(View.GONE);
                            HtcListItemColorIcon icon = (HtcListItemColorIcon) convertView.findViewById(R.id.image2);
                            icon.setVisibility(View.GONE);
                            HtcCheckBox checkBox = (HtcCheckBox) convertView.findViewById(R.id.chkbox1);
                            checkBox.setVisibility(View.GONE);
                        }

                        HtcListItem2LineText text = (HtcListItem2LineText) convertView.findViewById(R.id.text1);
                        if (text != null) {
                            text.getSecondaryTextView().setVisibility(View.GONE);

                            // Index past the suggestions is the extra row, which shows the trimmed
                            // search text as the candidate new tag.
                            if (position >= mShowTagName.size()) {
                                Editable editable = mSearchStr.getText();

                                if (editable != null && editable.toString() != null) {
                                    text.setPrimaryText(editable.toString().trim());
                                }
                            } else if (position >= 0) {
                                String displayName = mShowTagName.get(position);
                                if (displayName != null) {
                                    Editable editable = mSearchStr.getText();
                                    if (editable == null) {
                                        text.setPrimaryText(displayName);
                                    } else {
                                        if (editable.toString() != null && !editable.toString().trim().isEmpty()) {
                                            // With a filter typed, the suggestion is drawn with
                                            // the first case-insensitive match of the filter
                                            // highlighted.
                                            CharSequence markedString = getMarkedString(displayName, editable.toString().trim());
                                            text.setPrimaryText(markedString);
                                        } else {
                                            text.setPrimaryText(displayName);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    return convertView;
                }
            };

            // The header is added before setAdapter, which places the recipient block at list
            // position 0 and the suggestions from position 1.
            mListView.addHeaderView(recipientBlock);
            mListView.setAdapter(mArrayAdapter);
            mListView.setDividerController(new IDividerController() {
                @Override
                public int getDividerType(int position) {
                    return (position ==0) ? 0 : 1;
                }
            });

            if(mShowFooterBar) {
                // Footer creation only in multi-select mode; the save button starts disabled and
                // onRefreshFooterBar later enables it once the block differs from the original
                // tags.
                mOverlapLayoutMgr = new OverlapLayoutManager(getApplicationContext(), mUiHandler, this);
                ViewGroup viewRoot = (ViewGroup)findViewById(R.id.mainview_root);
                mOverlapLayoutMgr.attach(viewRoot);
                mOverlapLayoutMgr.createControlBar(2, 20);
                FooterButton btnConfirm = (FooterButton) mOverlapLayoutMgr.getFooterBar().findButton(4);
                if (btnConfirm != null) {
                    btnConfirm.setEnabled(false);
                }
            }

            Window window = getWindow();
            if (window != null) {
                // ADJUST_RESIZE shrinks the window above the soft keyboard so the suggestions
                // remain reachable while typing.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }

            // Loading waits for the essential permissions; when they are granted later,
            // onEssentialPermissionGranted starts the same load.
            if(isAllEssentialPermissionGranted()) {
                loadAdapertData();
            } else {
                requestEssentialPermission();
            }
            UserProfilingLog.logUserAccessCount(UserProfilingLog.PROFILE.ADD_TAG, "count");
        }
    }

    /**
     * Starts the TagAdapter load; results come back through its onNotifyUpdateComplete and
     * notifyDataSetChanged overrides rather than a return value.
     */
    private void loadAdapertData(){
        if(mAdapter != null) {
            mAdapter.onLoadData();
        }
    }

    @Override
    protected void onEssentialPermissionGranted() {
        loadAdapertData();
    }

    /**
     * Records the originals in mOriginalTagOnBlock and adds them to the block as one batch, whose
     * add callback is where mTagOnBlock and the suggestion list are updated.
     */
    private void updateOriginalTagsOnBlock(ArrayList<String> originalTags) {
        if (mOriginalTagOnBlock != null) {
            mOriginalTagOnBlock.addAll(originalTags);
        }

        int size = originalTags.size();
        ArrayList<ReceiverList> list = new ArrayList<ReceiverList>();
        for (int i = 0; i < size; i++) {
            String name = originalTags.get(i);
            // Each chip is built from the current time and the tag name; the remaining arguments
            // are fixed values.
            ReceiverList newReceiver = new ReceiverList(System.currentTimeMillis(), name, null, 1, 0);
            list.add(newReceiver);
        }
        addMultipleRecipientEvent(list);
    }

    @Override
    protected void onPause() {

        // Dismissal errors of the waiting dialog are ignored, and all dialog references are
        // cleared so a later resume creates fresh dialogs instead of reusing dismissed ones.
        try {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        } catch (Exception ex) {
        }
        mProgressDialog = null;

        if (mConfirmDialog != null) {
            mConfirmDialog.dismiss();
            mConfirmDialog = null;
        }

        if (mRemoveDialog != null) {
            mRemoveDialog.dismiss();
            mRemoveDialog = null;
        }

        // The operation manager is paused and the tag progress dialog dismissed before the base
        // class pauses.
        if (mTagAlbumOperationManager != null) {
            mTagAlbumOperationManager.onPause();
        }
        dismissTagOperationProgressDialog();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the adapter load, detaches the footer overlay and destroys the operation manager;
        // startAddTagOperation rebuilds the manager if it is needed again.
        if(mAdapter != null) {
            mAdapter.onUnloadData();
        }

        if (mOverlapLayoutMgr != null) {
            mOverlapLayoutMgr.detach();
        }

        if (mTagAlbumOperationManager != null) {
            mTagAlbumOperationManager.onDestroy();
            mTagAlbumOperationManager = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The footer is given the new configuration and all control bars are invalidated so they
        // are laid out again for it.
        super.onConfigurationChanged(newConfig);
        if (mOverlapLayoutMgr != null) {
            GalleryFooterBar footer = mOverlapLayoutMgr.getFooterBar();
            if (footer != null) {
                footer.onConfigurationChange(newConfig);
            }
            mOverlapLayoutMgr.invalidateControlBars();
        }
    }

    /**
     * Handles every message of mHandler. It returns false only when the activity is finishing, so
     * the message falls through to the default handler; unknown ids while running still return
     * true.
     */
    private boolean processMessage(final Message msg) {
        boolean bRet;
        if (this != null && !isFinishing()) {

            bRet = true;
            switch (msg.what) {
                case MSG_SHOW_WAITING_DIALOG:
                    // The waiting dialog is built once and reused; cancelling it with back
                    // finishes the whole activity, and touching outside does not cancel it.
                    if (null == mProgressDialog) {
                        mProgressDialog = new HtcProgressDialog(this);
                        mProgressDialog.setMessage(getString(R.string.gallery_wait_msg));
                        mProgressDialog.setCancelable(true);
                        mProgressDialog.setCanceledOnTouchOutside(false);
                        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                finish();
                            }
                        });
                    }
                    mProgressDialog.show();
                    break;
                // Load completion and load cancellation both dismiss the waiting dialog but keep
                // the instance for the next show.
                case MSG_UPDATE_COMPLETE:
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    break;
                case MSG_DATA_LOADCANCELED:
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    break;
                case MSG_PROCESS_TAG_START:
                    showTagOperationProgressDialog();
                    break;
                case MSG_PROCESS_TAG_CANCELED:
                case MSG_PROCESS_TAG_FAIL:
                // Every end of a tag operation, including failure and cancel, dismisses the
                // progress dialog, broadcasts a reload and finishes. The toast appears only on
                // success when arg1, the operation type, equals 10005, with arg2 carrying the
                // affected count.
                case MSG_PROCESS_TAG_DONE:
                    dismissTagOperationProgressDialog();
                    if (MSG_PROCESS_TAG_DONE == msg.what) {
                        //show toast
                        if (10005 == msg.arg1) {
                            int count = msg.arg2;
                            showAddTagToast(this, count);
                        }
                    }
                    notifyReload(this);
                    finish();
                    break;
                default:
                    break;
            } //ends-switch
        } //ends-if
        else {
            bRet = false;
        }
        return bRet;
    } //processMessage

    /**
     * Returns the mNewAddedTagName field itself; it holds typed names that have no adapter item
     * yet.
     */
    private ArrayList<String> prepareNewTagCollectionName() {
        Log.i(TAG, "[prepareNewTagCollectionName] mNewAddedTagName: " + mNewAddedTagName);
        return mNewAddedTagName;
    }

    /**
     * Added tags are the block minus new names minus original tags, each removal taking one
     * occurrence. Example: block [x, y, z], new [z], original [x] gives [y]. It returns null when
     * mTagOnBlock is null or nothing remains to add.
     */
    private ArrayList<AlbumCollection> prepareAddTagCollection() {
        ArrayList<AlbumCollection> result = null;
        if (mTagOnBlock != null) {
            mAddedTagName = (ArrayList<String>) mTagOnBlock.clone();

            if (mNewAddedTagName != null) {
                int newCount = mNewAddedTagName.size();

                for (int i = 0; i < newCount; i++) {
                    mAddedTagName.remove(mNewAddedTagName.get(i));
                }
            }

            if (mOriginalTag != null) {
                int oriCount = mOriginalTag.size();

                for (int i=0; i < oriCount; i++) {
                    mAddedTagName.remove(mOriginalTag.get(i));
                }
            }

            int addSize = mAddedTagName.size();
            if (addSize > 0) {
                result = new ArrayList<AlbumCollection>();
                int i, j;
                // Each name is matched to the first adapter item with an equal display name; a
                // name with no matching item is left out of the result.
                int count = mAdapter.getCount();
                for (i = 0; i < addSize; i++) {
                    String addName = mAddedTagName.get(i);
                    for (j=0; j< count; j++) {
                        AlbumCollection acItem = mAdapter.getItem(j);
                        if (acItem != null) {
                            if (acItem.getDisplayName().equals(addName)) {
                                result.add(acItem);
                                break;
                            }
                        }
                    }
                }
            }
            Log.i(TAG, "[prepareAddTagCollection] mAddedTagName: " + mAddedTagName);
        }
        return result;
    }

    /**
     * Maps the removed original tags to adapter items by exact display name, first match each, and
     * returns null when none were removed.
     */
    private ArrayList<AlbumCollection> prepareRemoveTagCollection() {
        ArrayList<AlbumCollection> result = null;
        int removeSize = mRemovedTagName.size();
        if (removeSize > 0) {
            result = new ArrayList<AlbumCollection>();
            int i, j;
            int count = mAdapter.getCount();
            for (i = 0; i < removeSize; i++) {
                String removeTag = mRemovedTagName.get(i);
                for (j=0; j< count; j++) {
                    AlbumCollection acItem = mAdapter.getItem(j);
                    if (acItem != null) {
                        if (acItem.getDisplayName().equals(removeTag)) {
                            result.add(acItem);
                            break;
                        }
                    }
                }
            }
        }
        Log.i(TAG, "[prepareRemoveTagCollection] mRemovedTagName: " + mRemovedTagName);
        return result;
    }

    private void addSingleRecipientEvent(ReceiverList receiver) {
        if (mRecipientArea != null) {
            mRecipientArea.addSingleRecipientByReceiverList(receiver, false);
        }
    }

    private void addMultipleRecipientEvent(ArrayList<ReceiverList> receivers) {
        if (mRecipientArea != null) {
            mRecipientArea.addMultipleRecipientsByReceiverLists(receivers, false);
        }
    }

    /**
     * position is an index into the adapter rows, not the list. A value of at least
     * mShowTagName.size() means the typed-text row, and a negative value does nothing in either
     * mode.
     */
    private void onListItemClick(AdapterView l, View v, int position, long id) {
        if (mSingleChoose) {
            String tagName = null;
            int showTagSize = mShowTagName.size();
            if (position >= showTagSize) {
                Editable editable = mSearchStr.getText();
                if (editable != null) {
                    tagName = editable.toString().trim();
                    // The typed name is recorded as new before the dialog opens, so it is already
                    // in mNewAddedTagName when the confirm handler runs.
                    mNewAddedTagName.add(tagName);
                }
            } else if (position >= 0) {
                tagName = mShowTagName.get(position);
            }
            if (tagName != null) {
                mConfirmDialog = new ConfirmDialog();
                mConfirmDialog.setName(tagName);
                mConfirmDialog.setListener(new IDialogListener() {
                    @Override
                    public void onConfirm(String name) {
                        // Confirming in single-choose mode sends only this one name, under the
                        // rename key, to the tag operation.
                        sendResultsBack(name);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                mConfirmDialog.show(getFragmentManager(),"CONFIRM_DIALOG");
            }
        } else {
            int showTagSize = mShowTagName.size();
            if (position >= showTagSize) {
                Editable editable = mSearchStr.getText();
                if (editable != null) {
                    String currentString = editable.toString().trim();
                    mNewAddedTagName.add(currentString);
                    // Clearing the text also fires the text watcher, which restores all hidden
                    // suggestions after the debounce delay.
                    mSearchStr.setText("");

                    // Adding the chip triggers afterAddSingleReceiver, which puts the name on
                    // mTagOnBlock and drops it from the suggestions.
                    ReceiverList newReceiver = new ReceiverList(System.currentTimeMillis(), currentString, null, 1, position);
                    addSingleRecipientEvent(newReceiver);
                }
            } else if (position >= 0) {
                ReceiverList newReceiver = new ReceiverList(System.currentTimeMillis(), mShowTagName.get(position), null, 1, position);
                mSearchStr.setText("");
                addSingleRecipientEvent(newReceiver);
            }
        }
    }

    /**
     * A null result is the multi-select confirm and sends new, added and removed tag lists; a
     * non-null result is the single-choose name. The extras are written into the launching intent
     * itself, so its whole extras bundle, launch extras included, reaches the operation.
     */
    private void sendResultsBack(String result) {
        Intent data = getIntent();

        if (result == null) {
            data.putExtra("key_selected_tags_new", prepareNewTagCollectionName());
            data.putExtra("key_selected_tags_add", prepareAddTagCollection());
            data.putExtra("key_selected_tags_remove", prepareRemoveTagCollection());
        } else {
            data.putExtra("key_selected_tag_rename", result);
        }

        // The operation type comes from the launching intent's "fileop_type" extra and is 0 when
        // absent.
        int processType = data.getIntExtra("fileop_type", 0);
        startAddTagOperation(processType, data.getExtras());
    }

    /**
     * Highlights the first case-insensitive occurrence of filter in text. Example: text "Beach
     * Trip", filter "trip" finds index 6, so the span covers 6 to 10. It returns null for null
     * text and the plain string when there is no match.
     */
    private CharSequence getMarkedString(String text, String filter) {
        SpannableString ss = null;

        if (text == null) {
            return ss;
        }

        ss = new SpannableString(text);

        if (filter != null) {

            String MarkFilter = filter.toLowerCase();
            int sLength = MarkFilter.length();
            int sIndex = text.toLowerCase().indexOf(MarkFilter, 0);
            if (sIndex > -1) {
                ss.setSpan(new BackgroundColorSpan(getColorForTextSelection()), sIndex, sIndex + sLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return ss;
    }

    /**
     * Debounces filtering: any pending MSG_DO_SEARCH is removed first, so only the last change
     * within the delay reaches updateHideTagNameForFilter. A null key means no filter.
     */
    private void doLocalSearch(String key, long delayTime) {
        mUiHandler.removeMessages(MSG_DO_SEARCH);
        Message msg = mUiHandler.obtainMessage(MSG_DO_SEARCH);
        msg.obj = key;
        if (delayTime > 0) {
            mUiHandler.sendMessageDelayed(msg, delayTime);
        } else {
            mUiHandler.sendMessage(msg);
        }
    }

    @Override
    public void onBubblePopped() {
    }

    @Override
    public void onBubbleDismissed() {
    }

    /**
     * Ignored in single-choose mode. Button id 4 commits the block through onConfirm and id 5
     * cancels; other ids are ignored.
     */
    @Override
    public void onControlButtonClick(ControlButton<?> button) {
        if (!mShowFooterBar) {
            return;
        }

        switch(button.getId())
        {
            case 4:
                onConfirm();
                break;
            case 5:
                onCancel();
                break;
        }
    }

    private void onConfirm() {
        sendResultsBack(null);
    }

    /**
     * Cancel finishes with RESULT_CANCELED and starts no tag operation.
     */
    private void onCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean requestFooterBar() {
        return mShowFooterBar;
    }

    @Override
    public GalleryFooterBar onCreateFooterBar(int footerType) {
        return GalleryFooterBar.makeFooter(this);
    }

    /**
     * Rebuilds the save and cancel footer and enables save only when checkDisableSaveButton finds
     * a difference between the block and the original tags.
     */
    @Override
    public void onRefreshFooterBar(GalleryFooterBar footer) {
        if(!mShowFooterBar) {
            return;
        }

        PickerUtil.composeCommitFooter(this, footer, R.string.crop_save_text, R.string.gallery_comm_btn_cancel);

        FooterButton btnConfirm = (FooterButton)footer.findButton(4);
        if (btnConfirm != null) {
            boolean disableFooterBar = checkDisableSaveButton();
            btnConfirm.setEnabled(!disableFooterBar);
        }
    }

    /**
     * Returns true, disabling save, when the block holds the same names as the original snapshot
     * regardless of order. Example: block [a, b] vs original [b, a] gives true; block [a, a] vs
     * original [a, b] gives false because the second remove of "a" fails. Null entries on the
     * block are skipped, and two empty lists give true.
     */
    private boolean checkDisableSaveButton() {

        boolean result = false;

        if (mTagOnBlock == null || mOriginalTagOnBlock == null) {
            return false;
        }

        // Both lists are cloned so the matching removals below never change the fields themselves.
        ArrayList<String> thisArray = (ArrayList<String>) mTagOnBlock.clone();
        ArrayList<String> serviceArray = (ArrayList<String>) mOriginalTagOnBlock.clone();
        int thisTagSize = thisArray.size();
        int serviceTagSize = serviceArray.size();

        if (thisTagSize == serviceTagSize) {
            boolean success = false;
            for (int i=0; i < thisTagSize; i++) {
                String check = thisArray.get(i);
                if(check != null) {
                    success = serviceArray.remove(check.toString());
                    if (success == false) {
                        return result;
                    }
                }
            }

            result = true;
        }

        return result;
    }

    @Override
    public boolean onDefaultFooterBarOn() {
        return mShowFooterBar;
    }

    @Override
    public boolean onEnableActionBarBackButton() {
        return true;
    }

    /**
     * The action bar back arrow is treated as cancel, finishing with RESULT_CANCELED.
     */
    @Override
    public void onActionBarBackPressed() {
        super.onActionBarBackPressed();
        onCancel();
    }

    @Override
    public String onUpdateActionBarTitle() {
        return getApplicationContext().getResources().getString(R.string.gallery_drawer_tags);
    }

    /**
     * Tag collection loader that feeds this activity: it reports load begin and cancel to mHandler
     * and starts a PrepareDataTask once the data is complete.
     */
    private class TagAdapter extends AdapterTagBase {

        public TagAdapter(Activity activity, Handler handler, int serviceType, int mediaTypes,
                          Bundle param) {
            super(activity, handler, serviceType, mediaTypes, param, null);
        }

        @Override
        public void onLoadDataCancelled() {
            // The cancel message is posted before the base class handles cancellation, so the
            // waiting dialog is dismissed even if the load stops.
            mHandler.sendEmptyMessage(MSG_DATA_LOADCANCELED);
            super.onLoadDataCancelled();
        }

        @Override
        protected void onLoadDataBegin() {
            super.onLoadDataBegin();
            // Delay showing wait dialog for 500ms to prevent showing wait dialog for light
            // loading process.
            mHandler.sendEmptyMessageDelayed(MSG_SHOW_WAITING_DIALOG, 500);
        }

        /**
         * Reports a finished load only when mAdapter is an AdapterLocalFolder that is not
         * partially loading and whose last load state is LATEST; in every other case it returns
         * false and no PrepareDataTask starts.
         */
        private boolean checkAdapterForDBLoadComplete() {
            boolean result = false;
            if (mAdapter != null) {
                SceneAdapter.RETRIEVER_MODE loadState = SceneAdapter.RETRIEVER_MODE.UNKNOWN;
                if (mAdapter instanceof AdapterLocalFolder) {
                    AdapterLocalFolder adapterLocalFolder = (AdapterLocalFolder) mAdapter;
                    if(true == adapterLocalFolder.isPartialLoading()) {
                        loadState = SceneAdapter.RETRIEVER_MODE.UNKNOWN;
                    } else {
                        loadState = adapterLocalFolder.getLastLoadState();
                    }
                }
                if(SceneAdapter.RETRIEVER_MODE.LATEST == loadState) {
                    result = true;
                }
            }
            return result;
        }

        @Override
        public void onNotifyUpdateComplete() {
            super.onNotifyUpdateComplete();
            // Each qualifying update starts a fresh PrepareDataTask, so more than one can run over
            // the activity's lifetime.
            if(checkAdapterForDBLoadComplete()) {
                PrepareDataTask mPrepareTask = new PrepareDataTask();
                mPrepareTask.setParameter(mQueryOriginalTag, mOriginalMedia, mOriginalCollection);
                mPrepareTask.execute(new Bundle[] {});
            }
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            if(checkAdapterForDBLoadComplete()) {
                PrepareDataTask mPrepareTask = new PrepareDataTask();
                mPrepareTask.setParameter(mQueryOriginalTag, mOriginalMedia, mOriginalCollection);
                mPrepareTask.execute(new Bundle[] {});
            }
        }
    }

    private class PrepareDataTask extends AsyncTask<Bundle, Void, Integer> {

        /**
         * These fields shadow the activity's fields of the same name and are filled by
         * setParameter before execute.
         */
        boolean mQueryOriginalTag = false;
        MediaObject mMediaObject;
        GalleryCollection mCollection;

        public PrepareDataTask() {

        }

        public void setParameter(boolean queryOriginalTag, MediaObject mo, GalleryCollection collection) {
            mMediaObject = mo;
            mCollection = collection;
            mQueryOriginalTag = queryOriginalTag;
        }

        @Override
        protected Integer doInBackground(Bundle... params) {
            // Runs off the UI thread and writes the activity's mOriginalTag directly;
            // onPostExecute, on the UI thread, is where that list is read.
            if (!isCancelled()) {
                if (mQueryOriginalTag) {
                    // A collection source takes precedence: its own display name becomes the
                    // single original tag, and the media object is queried only when no collection
                    // was passed.
                    if (mCollection != null) {
                        mOriginalTag = getCollectionTagString(mCollection);
                    } else if (mMediaObject != null) {
                        mOriginalTag = getMediasTagString(mMediaObject, null);
                    }
                }

                Log.i(TAG, "mOriginalTag: " + mOriginalTag);
            }
            return null;
        }

        private ArrayList<CloudTagCollectionInfo> getMediaTags(MediaObject mo, Bundle extras) {
            return mCollectionManager.getMediaTags(mo, extras);
        }

        /**
         * Keeps only names of tags whose cloud tag type is 4 from the collection manager's tags
         * for the media object.
         */
        private ArrayList<String> getMediasTagString(MediaObject mo, Bundle extras) {
            ArrayList<CloudTagCollectionInfo> mediaTags = getMediaTags(mo, extras);
            ArrayList<String> currentTag = new ArrayList<String>();
            int size = mediaTags.size();
            int i;
            for (i=0; i < size; i++) {
                CloudTagCollectionInfo info = mediaTags.get(i);
                if (info.getCloudTagType() == 4) {
                    currentTag.add(info.getCloudTagName());
                }
            }
            return currentTag;
        }

        private ArrayList<String>getCollectionTagString(GalleryCollection collection) {
            ArrayList<String> currentTag = new ArrayList<String>();
            currentTag.add(collection.getDisplayName());
            return currentTag;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The originals are placed on the block only on the first completed load, because
            // later runs find mOriginalTagOnBlock already filled.
            if (mShowOriginalTag && mOriginalTagOnBlock.isEmpty()) {
                updateOriginalTagsOnBlock(mOriginalTag);
            }

            // Rebuilds the suggestions after the block update, so originals are excluded again
            // even though the list is cleared first.
            prepareShowTagName();

            // first use enter add tag dialog, popup ime
            if (mShowTagName.size() == 0 && mSearchStr != null) {
                mSearchStr.setHint(null);
                mSearchStr.requestFocus();
                IMEHelper.toggleIME(true, AddTagsActivity.this, mSearchStr);
            }
            mArrayAdapter.notifyDataSetChanged();
            // The still-pending delayed waiting-dialog message is removed, so loads finishing
            // within 500 ms never show the dialog; any dialog already shown is then dismissed.
            mHandler.removeMessages(MSG_SHOW_WAITING_DIALOG);
            mHandler.sendEmptyMessage(MSG_UPDATE_COMPLETE);
        }
    }

    /**
     * Fills the suggestions with every adapter item's display name, then removes one occurrence of
     * each original tag. Example: items [a, b, c] with originals [b] give [a, c]. Nothing changes
     * when mAdapter is null.
     */
    private void prepareShowTagName() {
        if (mAdapter != null) {
            mShowTagName.clear();
            int count = mAdapter.getCount();
            int i = 0;

            for (i = 0; i < count; i++) {
                AlbumCollection acItem = mAdapter.getItem(i);
                if (acItem != null) {
                    mShowTagName.add(acItem.getDisplayName());
                }
            }

            if (mOriginalTag != null) {
                int oriCount = mOriginalTag.size();

                for (i=0; i < oriCount; i++) {
                    String original = mOriginalTag.get(i);

                    if (original != null) {
                        if (mShowTagName.contains(original)) {
                            mShowTagName.remove(original);
                        }
                    }
                }
            }
            Log.i(TAG, "[prepareShowTagName] mShowTagName: " + mShowTagName);
        }
    }

    /**
     * First moves hidden names matching the filter back to the shown list, then hides shown names
     * that do not match; matching is case-insensitive substring. Example: shown [cat, dog], filter
     * "do" leaves shown [dog], hidden [cat]; then filter "c" gives shown [cat], hidden [dog]. A
     * null or empty filter returns every hidden name.
     */
    private void updateHideTagNameForFilter(String filter) {
        if (mShowTagName == null || mHideTagName == null) {
            return;
        }
        ArrayList<String> removeArray = new ArrayList<String>();

        if (filter != null && !filter.isEmpty()) {
            int hideCount = mHideTagName.size();
            int i = 0;
            for (i = 0; i < hideCount; i++) {
                String hide = mHideTagName.get(i);
                if (hide.toLowerCase().contains(filter.toLowerCase())) {
                    removeArray.add(hide);
                    mShowTagName.add(hide);
                }
            }
            // removeAll drops every equal entry, so duplicate names move together.
            mHideTagName.removeAll(removeArray);

            removeArray.clear();

            int showCount = mShowTagName.size();

            for (i = 0; i < showCount; i++) {
                String show = mShowTagName.get(i);
                if (!show.toLowerCase().contains(filter.toLowerCase())) {
                    mHideTagName.add(show);
                    removeArray.add(show);
                }
            }
            mShowTagName.removeAll(removeArray);
        } else {
            int count = mHideTagName.size();
            int i = 0;
            for (i=0; i < count; i++) {
                String hide = mHideTagName.get(i);
                removeArray.add(hide);
                mShowTagName.add(hide);
            }
            mHideTagName.removeAll(removeArray);
        }
        // Shown names are sorted after every filter change, which is why suggestion order is
        // alphabetical rather than adapter order.
        Collections.sort(mShowTagName);
        mArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a new operation manager if onDestroy cleared it, then runs the operation with
     * AddTagOperationListener receiving begin and end callbacks.
     */
    private void startAddTagOperation(int processType, Bundle bundle) {
        if (mTagAlbumOperationManager == null) {
            mTagAlbumOperationManager = new VirtualAlbumOperationManager(this, mAdapter.getCollectionManager());
        }
        mTagAlbumOperationManager.doOperation(processType, null, new AddTagOperationListener(), bundle);
    }

    public class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Whitespace-only text counts as empty and clears the filter, restoring all
            // suggestions after the debounce.
            if (s != null) {
                String text = s.toString().trim();
                if (text != null && !text.isEmpty()) {
                    doLocalSearch(text, DELAY_REFRESH_LIST_VIEW);
                } else {
                    doLocalSearch(null, DELAY_REFRESH_LIST_VIEW);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Hides the keyboard as soon as the user drags or flings the list, so the rows are not
            // covered while scrolling.
            if (scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING) {
                if (mInputManager == null) {
                    mInputManager = (InputMethodManager) AddTagsActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                }
                mInputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    };

    private ComposeRecipientArea.ComposeRecipientCallBack mRecipientCallBack = new ComposeRecipientArea.ComposeRecipientCallBack() {

        @Override
        public void onReceiverButtonClick(ComposeRecipientArea composeRecipientArea,
                                          ReceiverList receiver) {
            // The tapped receiver is stored before the dialog opens, because the dialog's confirm
            // callback removes whatever this field holds.
            mCurrentEditRecipient = receiver;
            if (mRemoveDialog == null) {
                mRemoveDialog = new RemoveDialog();
            }
            // The isAdded check keeps a second tap from showing the same fragment again while it
            // is still open.
            if (!mRemoveDialog.isAdded()) {
                mRemoveDialog.setName(receiver.name);
                mRemoveDialog.setListener(new IDialogListener() {
                    @Override
                    public void onConfirm(String name) {
                        // The block then calls afterRemoveSingleReceiver, which updates the name
                        // lists.
                        mRecipientArea.removeSingleRecipientByReceiverList(mCurrentEditRecipient, false);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                mRemoveDialog.show(getFragmentManager(),"REMOVE_DIALOG");
            }
        }

        @Override
        public void afterAddSingleReceiver(ComposeRecipientArea composeRecipientArea,
                                           ReceiverList receiver, boolean plusFrequency) {
            // A name added to the block leaves the suggestions and, if it is an original tag, is
            // no longer counted as removed; the footer is refreshed so the save state follows.
            mTagOnBlock.add(receiver.name);
            if (mOriginalTag != null) {
                if (mOriginalTag.contains(receiver.name)) {
                    mRemovedTagName.remove(receiver.name);
                }
            }
            if (mShowTagName != null) {
                mShowTagName.remove(receiver.name);
            }
            mArrayAdapter.notifyDataSetChanged();

            if(mOverlapLayoutMgr != null) {
                mOverlapLayoutMgr.invalidateControlBars();
            }
        }

        @Override
        public void afterAddMultipleReceivers(ComposeRecipientArea composeRecipientArea,
                                              ArrayList<ReceiverList> receivers, boolean plusFrequency) {
            // Same bookkeeping as a single add, done for each receiver of the batch before one
            // list refresh and one footer refresh.
            int size = receivers.size();
            for (int i = 0; i < size; i++) {
                ReceiverList receiver = receivers.get(i);
                mTagOnBlock.add(receiver.name);
                if (mOriginalTag != null) {
                    if (mOriginalTag.contains(receiver.name)) {
                        mRemovedTagName.remove(receiver.name);
                    }
                }
                if (mShowTagName != null) {
                    mShowTagName.remove(receiver.name);
                }
            }
            mArrayAdapter.notifyDataSetChanged();

            if(mOverlapLayoutMgr != null) {
                mOverlapLayoutMgr.invalidateControlBars();
            }
        }

        @Override
        public void afterRemoveSingleReceiver(ComposeRecipientArea composeRecipientArea,
                                              ReceiverList receiver, boolean minusFrequency) {
            // A removed chip that was a typed new name simply disappears. Otherwise the name
            // returns to the suggestions, and if it is an original tag it is recorded as removed.
            // Example: original [trip] on the block, removing "trip" gives mRemovedTagName [trip]
            // and "trip" back in the sorted suggestions.
            mTagOnBlock.remove(receiver.name);
            boolean newAdd = mNewAddedTagName.remove(receiver.name);
            if (newAdd == false) {

                if (mOriginalTag != null) {
                    if (mOriginalTag.contains(receiver.name)) {
                        mRemovedTagName.add(receiver.name);
                    }
                }
                mShowTagName.add(receiver.name);
            }
            Collections.sort(mShowTagName);
            mArrayAdapter.notifyDataSetChanged();

            if(mOverlapLayoutMgr != null) {
                mOverlapLayoutMgr.invalidateControlBars();
            }
        }
    };

    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView l, View v, int position, long id) {
            // the recipient block is the list header, so shift past it
            int adapterPostion = position - 1;
            AddTagsActivity.this.onListItemClick(l, v, adapterPostion, id);
        }
    };

    private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            boolean bIsFromActionButton = false;
            // Only the Done action is handled; it acts like tapping the row that matches the typed
            // text and returns true so the action is consumed.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (mArrayAdapter != null) {
                    bIsFromActionButton = true;
                    if (v != null && v.getText() != null) {
                        String text = v.getText().toString();
                        if (text != null && !text.isEmpty()) {
                            // getPosition already yields an adapter index, so no header shift is
                            // applied; a -1 result makes onListItemClick do nothing.
                            int position = mArrayAdapter.getPosition(text.trim());
                            onListItemClick(null, null, position, 0);
                        }
                    }
                }
            }

            return bIsFromActionButton;
        }
    };

    /**
     * Asks before a chip is removed; OK passes the stored name to the listener and Close calls its
     * onCancel. Name and listener must be set through the setters before show.
     */
    public static class RemoveDialog extends HtcDialogFragment {

        private String mName = null;
        private IDialogListener mListener = null;

        public void setName(String name) {
            mName = name;
        }

        public void setListener(IDialogListener listener) {
            mListener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            HtcAlertDialog dialog = HtcAlertDialogHelper.create(false, new HtcAlertDialog.Builder(getActivity())
                                                                .setTitle(R.string.gallery_confirm_remove_tag_album_title)
                                                                .setMessage(getString(R.string.gallery_remove_tag_message,mName))
                                                                .setCancelable(true)
                                                                .setPositiveButton(R.string.gallery_comm_dl_ok, new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        if (mListener != null) {
                                                                            mListener.onConfirm(mName);
                                                                        }
                                                                    }
                                                                })
                                                                .setNegativeButton(R.string.gallery_comm_dl_close, new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        if (mListener != null) {
                                                                            mListener.onCancel();
                                                                        }
                                                                    }
                                                                }));
            return dialog;
        }
    }

    /**
     * Single-choose confirmation for the chosen tag name; OK passes the stored name to the
     * listener, which starts the tag operation, and Close calls onCancel.
     */
    public static class ConfirmDialog extends HtcDialogFragment {

        private String mName = null;
        private IDialogListener mListener = null;

        public void setName(String name) {
            mName = name;
        }

        public void setListener(IDialogListener listener) {
            mListener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            HtcAlertDialog dialog = HtcAlertDialogHelper.create(false, new HtcAlertDialog.Builder(getActivity())
                                                                .setTitle(R.string.gallery_rename_tag_title)
                                                                .setMessage(getString(R.string.gallery_rename_tag_message,mName))
                                                                .setCancelable(true)
                                                                .setPositiveButton(R.string.gallery_comm_dl_ok, new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        if (mListener != null) {
                                                                            mListener.onConfirm(mName);
                                                                        }
                                                                    }
                                                                })
                                                                .setNegativeButton(R.string.gallery_comm_dl_close, new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        if (mListener != null) {
                                                                            mListener.onCancel();
                                                                        }
                                                                    }
                                                                }));
            return dialog;
        }
    }

    /**
     * Callback shared by both dialogs: onConfirm receives the name the dialog was given, onCancel
     * the close button.
     */
    private interface IDialogListener {
        public void onConfirm(String name);

        public void onCancel();
    }

    /**
     * Only posted to mUiHandler, so its value cannot collide with the ids handled by mHandler.
     */
    private final int MSG_DO_SEARCH = 1;

    /**
     * Runs the debounced search filter on the thread that created the activity, carrying the
     * filter string in msg.obj.
     */
    private Handler mUiHandler = new Handler() {
                                 @Override
                                 public void handleMessage(Message msg) {
                                     switch (msg.what) {
                                         case MSG_DO_SEARCH:
                                             String searchStr = (String) msg.obj;
                                             updateHideTagNameForFilter(searchStr);
                                             break;
                                         default:
                                             break;
                                     }
                                 }
                             };

    /**
     * Receives adapter load and tag operation messages; anything processMessage declines, which
     * happens only while finishing, goes to the base Handler.
     */
    private Handler mHandler = new Handler() {
                                 @Override
                                 public void handleMessage(Message msg) {
                                     if(!processMessage(msg)) {
                                         super.handleMessage(msg);
                                     }
                                 }
                             };

    /**
     * Load-progress ids use the 10001 range and tag operation ids the 30001 range; all are handled
     * in processMessage.
     */
    private static final int MSG_SHOW_WAITING_DIALOG = 10001;
    private static final int MSG_UPDATE_COMPLETE = 10002;
    private static final int MSG_DATA_LOADCANCELED = 10003;
    private static final int MSG_PROCESS_TAG_START = 30001;
    private static final int MSG_PROCESS_TAG_CANCELED = 30002;
    private static final int MSG_PROCESS_TAG_FAIL = 30003;
    private static final int MSG_PROCESS_TAG_DONE = 30004;

    /**
     * Builds a message carrying both int arguments and obj; a delay of zero or less sends it at
     * once.
     */
    private void onPostMessage(int nMessageID, int arg1, int arg2, Object obj, int delayMillis) {
        if (mHandler != null) {
            Message msg = Message.obtain(mHandler, nMessageID, arg1, arg2, obj);
            if (delayMillis > 0)
                mHandler.sendMessageDelayed(msg, delayMillis);
            else
                mHandler.sendMessage(msg);
        }
    }

    /**
     * Listener for the tag operation progress dialog; every callback is empty and back is not
     * consumed.
     */
    public class progressDialogListener implements HtcDialogManager.IDialogListener2 {
        @Override
        public void onCancel() {

        }

        @Override
        public void onDismiss() {

        }

        @Override
        public boolean onBackPressed() {
            return false;
        }
    }

    /**
     * Chooses the single or multiple toast text from count: only a count above 1 uses the multiple
     * text, so 0 and 1 both show the single text.
     */
    private void showAddTagToast(Activity activity, int count) {
        if (activity == null) {
            Log.w(TAG, "[showAddTagToast]can't show dialog due to activity is null");
            return;
        }
        String text = activity.getString(R.string.gallery_add_tags_toast_single);

        if (count > 1) {
            text = activity.getString(R.string.gallery_add_tags_toast_multiple);
        }
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    private void showTagOperationProgressDialog() {
        try {
            // Any dialog already showing is dismissed first, so each start shows one fresh
            // progress dialog; an IllegalStateException after state saving is only logged.
            dismissTagOperationProgressDialog();
            if (mTagOperationProgressDialog == null) {
                mTagOperationProgressDialog = new HtcDialogManager.DLG_PROGRESS_LOAD(
                    new progressDialogListener(), getString(R.string.please_wait_while_updating));
            }
            mTagOperationProgressDialog.show(getFragmentManager(), TAG);
        } catch (IllegalStateException e) {
            Log.w(TAG, "[showTagOperationProgressDialog]Trying to change fragment status after onSaveInstance " + e);
        }
    }

    /**
     * The reference is cleared even when dismissal throws, so the next show always creates a new
     * dialog.
     */
    private void dismissTagOperationProgressDialog() {
        if (mTagOperationProgressDialog != null) {
            try {
                mTagOperationProgressDialog.dismiss();
            } catch (IllegalStateException e) {
                Log.w(TAG, "[dismissTagOperationProgressDialog]Trying to change fragment status after onSaveInstance " + e);
            }
            mTagOperationProgressDialog = null;
        }
    }

    private final void notifyReload(final Context context) {
        if(context != null) {
            Bundle bundle = new Bundle(1);
            // The reload broadcast carries this activity's hash code as its sender id.
            bundle.putInt("key_local_broadcast_sender_id", context.hashCode());
            LocalBroadcastHelper.notifyReload(context, bundle);
        }
    }

    private class AddTagOperationListener implements VirtualAlbumOperationManager.IOperationCallback {

        @Override
        public void onOperationBegin(int type) {
            // Removing before sending keeps at most one start message queued.
            mHandler.removeMessages(MSG_PROCESS_TAG_START);
            mHandler.sendEmptyMessage(MSG_PROCESS_TAG_START);
        }

        /**
         * Result 1 posts done with the operation type and count, 2 posts fail, 3 posts cancel. Any
         * other result is only logged, so the progress dialog stays up and the activity does not
         * finish.
         */
        @Override
        public void onOperationEnd(int type, int result, int count) {
            mHandler.removeMessages(MSG_PROCESS_TAG_START);
            switch (result) {
                case 1:
                    Log.d(TAG, "[AddTagOperationListener][onOperationEnd] result ok : type = " + type);
                    onPostMessage(MSG_PROCESS_TAG_DONE, type, count, null, 0);
                    break;
                case 2:
                    Log.d(TAG, "[AddTagOperationListener][onOperationEnd] result fail : type = " + type);
                    mHandler.sendEmptyMessage(MSG_PROCESS_TAG_FAIL);
                    break;
                case 3:
                    Log.d(TAG, "[AddTagOperationListener][onOperationEnd] cancel : type = " + type);
                    mHandler.sendEmptyMessage(MSG_PROCESS_TAG_CANCELED);
                    break;
                default:
                    Log.w(TAG, "[AddTagOperationListener][onOperationEnd]unknown result " + result);
                    break;
            }
        }
    }

    @Override
    protected boolean requestMeasureStatusBarHeight() {
        return false;
    }

    @Override
    protected boolean requestMeasureActionBarHeight() {
        return false;
    }
}
