/*
 * Keeps a multi-item media pick list for a picker scene, split by collection in a
 * PickerItemRecorder. Taps, select/deselect-all menu items and a list of preselected URIs all
 * change that list. onEnterScene reads the pick limits and any restored record from the bundle.
 * onBindAdapter applies the preselected items, then stores the current collection's picks so that
 * cancel can restore them. The footer's confirm button (id 4) shows the pick count, and cancel (id
 * 5) rolls back. Back and cancel set the activity result, while subclasses supply the confirm
 * label and what confirm does.
 */
package com.htc.album.picker;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.ui.widget.FooterButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.sunny2.widget2d.interfaces.IItemLayoutBinder;
import com.htc.sunny2.widget2d.interfaces.IListViewLayoutBinder;

import java.util.ArrayList;

/**
 * Subclasses supply getConfirmText and onConfirm, and may call enableNoLimitForMaxPickCount, which
 * works only if called before onEnterScene.
 */
public abstract class PickerMultiItemBaseScene extends PickerItemBaseScene {

    /**
     * -1 means there is no cap: pickItem skips its limit check and onPrepareOptionsMenu leaves the
     * item total unclamped.
     */
    private int mMaxPickCount = -1;
    /**
     * When false, the confirm label shows "picked/max" instead of only the picked count.
     */
    private boolean mHideMaxCount = false;
    /**
     * Read only inside onEnterScene, so setting it later changes nothing.
     */
    private boolean mIsMaxPickCountNoLimit = false;

    /**
     * The confirm button stays disabled while the recorder holds fewer items than this; it is
     * never below 1.
     */
    private int mMinPickCount = 1;
    /**
     * A shared scratch object for view binding, so no object is allocated for each bound cell;
     * pickItem and setPreSelectedList create their own.
     */
    private PickerItemMedia mPickerItemMedia = new PickerItemMedia(); // reused while binding items
    /**
     * May be replaced in onEnterScene by a record passed in through the bundle.
     */
    private PickerItemRecorder mPickerItemRecorder = new PickerItemRecorder();
    /**
     * The current collection's picks as they stood at bind time; rollbackPickerItemRecord restores
     * the collection to this.
     */
    private ArrayList<PickerItemMedia> mInitPickerList = null;

    /**
     * Chooses which result back and cancel deliver, in prepareBackResultData.
     */
    private boolean mIsRequestCancelResult = false;

    @Override
    public void onEnterScene(Bundle data) {
        super.onEnterScene(data);

        if (data != null) {
            // Examples: a missing key with no-limit on gives cap -1 and a hidden hint. A missing
            // key without it gives cap 999, hint hidden unless the bundle says false. A value of 5
            // gives cap 5 and a label such as "2/5" unless the hint is hidden.
            int maxPickCount = data.getInt("max_pick", -1);
            if (maxPickCount == -1) {
                if (mIsMaxPickCountNoLimit) {
                    mMaxPickCount = maxPickCount;
                    mHideMaxCount = true;
                } else {
                    mMaxPickCount = 999;
                    mHideMaxCount = data.getBoolean("hide_max_pick_hint", true);
                }
            } else {
                mMaxPickCount = maxPickCount;
                mHideMaxCount = data.getBoolean("hide_max_pick_hint", false);
            }

            // A value of 0 or below, such as 0 or -3, is stored as 1.
            mMinPickCount = data.getInt("min_pick", 1);
            if (mMinPickCount <= 0) { // prevent from 0 and negative value
                mMinPickCount = 1;
            }
        } else {
            // With no bundle, the cap is 999 and hidden, and the minimum keeps its default of 1.
            mMaxPickCount = 999;
            mHideMaxCount = true;
        }

        createControlBar(2, 100);

        if (data != null) {
            // The record is removed after reading, so a later reuse of the bundle does not restore
            // it again.
            mPickerItemRecorder = (PickerItemRecorder) data.getParcelable("key_selected_media_parcel");
            data.remove("key_selected_media_parcel");

            mIsRequestCancelResult = data.getBoolean("key_request_cancel_result", false);
            data.remove("key_request_cancel_result");
        }

        // getParcelable returns null when the key is absent, so a fresh, empty record takes over.
        if (mPickerItemRecorder == null) {
            mPickerItemRecorder = new PickerItemRecorder();
        }
    }

    /**
     * Copies the record's picks for the adapter's collection into mInitPickerList; if the record
     * or adapter is null, the old snapshot stays.
     */
    private void updatePickerListFromRecord(PickerItemRecorder itemRecord) {
        if (itemRecord == null) {
            Log.d("PickerMultiItemBaseScene", "[updatePickerListFromRecord]: record is null");
            return;
        }

        MediaListAdapter adapter = mAdapter;
        if (adapter == null) {
            Log.d("PickerMultiItemBaseScene", "[updatePickerListFromRecord]: adapter is null");
            return;
        }

        mInitPickerList = itemRecord.getPickList(adapter.getCollection());
    }

    protected void enableNoLimitForMaxPickCount() {
        mIsMaxPickCountNoLimit = true;
    }

    @Override
    public void onBindAdapter() {
        super.onBindAdapter();

		// Preselection runs before the snapshot, so preselected items count as initial and survive
		// a cancel rollback.
		setPreSelectedList();
        updatePickerListFromRecord(mPickerItemRecorder);
        // Refreshes the footer so its count includes preselected and restored picks.
        invalidateControlBars();
    }

    @Override
    public boolean requestFooterBar() {
        return true;
    }

    @Override
    public GalleryFooterBar onCreateFooterBar(int footerBarId) {
        GalleryFooterBar footer = null;
        if (mSceneControl != null && mSceneControl.activityReference() != null) {
            // Returns null when there is no activity; onRefreshFooterBar guards against a null
            // footer.
            footer = GalleryFooterBar.makeFooter(mSceneControl.activityReference());
            footer.setDividerEnabled(true);
        } else {
            Log.d("PickerMultiItemBaseScene", "[PickerMultiItemBaseScene][onCreateFooterBar]: SceneControl or Activity null");
        }
        return footer;
    }

    @Override
    public void onRefreshFooterBar(GalleryFooterBar footer) {
        if (footer == null) {
            Log.d("PickerMultiItemBaseScene", "[PickerMultiItemBaseScene][onRefreshFooterBar]: footer is null");
            return;
        }

        if (mSceneControl == null || mSceneControl.activityReference() == null) {
            Log.d("PickerMultiItemBaseScene", "[PickerMultiItemBaseScene][onRefreshFooterBar]: SceneControl or Activity null");
            return;
        }

        footer.setDividerEnabled(true);

        // Builds the confirm and cancel buttons; the ids 4 and 5 found here match the cases in
        // onControlButtonClick.
        PickerUtil.composeCommitFooter(mSceneControl.activityReference(),
                getFooterBar(),
                R.string.va_next,
                R.string.gallery_comm_btn_cancel);

        FooterButton confirmBtn = (FooterButton) footer.findButton(4);
        if (confirmBtn == null) {
            Log.d("PickerMultiItemBaseScene", "[PickerMultiItemBaseScene][onRefreshFooterBar]: Confirm button is null");
            return;
        }
        // For example "Next (2/5)", or "Next (2)" when the max hint is hidden.
        confirmBtn.setTextString(getConfirmText() + " (" + getConfirmButtonTextCount() + ")");
        // Uses the whole recorder's size, so with a minimum of 2 and one item picked, the button
        // stays disabled.
        confirmBtn.setEnabled(mPickerItemRecorder.size() < mMinPickCount ? false : true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The footer is rebuilt for the new configuration.
        invalidateControlBars();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Drops picks whose media is gone from the current list; the control bars are redrawn only
        // if something was removed.
        final boolean changed = updatePickList();
        if (changed) {
            invalidateControlBars();
        }
    }

    @Override
    protected void onItemSelected(View view, int rank) {
        // Taps that arrive while the activity is missing or finishing are ignored, leaving the
        // record unchanged.
        if (mSceneControl == null
                || mSceneControl.activityReference() == null
                || true == mSceneControl.activityReference().isFinishing()) {
            Log.d("PickerMultiItemBaseScene", "[PickerMultiItemBaseScene][onItemSelected]: SceneControl/Activity is null or Activity isFinish");
            return;
        }

        pickItem(rank);
        invalidateControlBars();
    }

    @Override
    protected void onGridItem2DDataBindMedia(int rank, IItemLayoutBinder view, GalleryMedia image) {
        super.onGridItem2DDataBindMedia(rank, view, image);
        if (view == null) {
            return;
        }
        boolean isItemSelected = false;
        MediaListAdapter adapter = mAdapter;
        if (adapter != null) {
            GalleryMedia item = adapter.getItem(rank);
            if (item != null) {
                GalleryCollection collection = adapter.getCollection();
                if (collection != null) {
                    mPickerItemMedia.update(collection.getId(), item);
                    isItemSelected = mPickerItemRecorder.contains(collection, mPickerItemMedia);
                }
            }
        }
        view.setItemSelected(isItemSelected);
    }

    /**
     * Toggles one item: removes it if recorded, otherwise adds it unless the cap is reached, then
     * updates that cell's checkmark.
     */
    private void pickItem(int rank) {

        final MediaListAdapter adapter = mAdapter;
        if (adapter == null) {
            return;
        }

        GalleryMedia image = adapter.getItem(rank);
        if (image == null) {
            Log.d("PickerMultiItemBaseScene", "[HTCAlbum][PickerMultiItemBaseScene][pickItem]: image is null");
            return;
        }

        // Fake entries in the adapter can never be picked.
        if (image.isFake()) {
            Log.d("PickerMultiItemBaseScene", "[HTCAlbum][PickerMultiItemBaseScene][pickItem]: image is fake");
            return;
        }

        // check the current item is in record
        final GalleryCollection collection = adapter.getCollection();
        // A new object rather than the shared mPickerItemMedia, because this one is stored in the
        // recorder when added.
        PickerItemMedia cmpMedia = new PickerItemMedia(collection.getId(), image);

        boolean isRemoveItem = false;
        if (mPickerItemRecorder.contains(collection, cmpMedia)) {
            isRemoveItem = true;
        }

        // remove the item from the record, or add it if the max count allows
        if (isRemoveItem) {
            mPickerItemRecorder.remove(collection, cmpMedia);
        } else {
            // Only adding is capped; removing always works. With cap 3 and 3 picked, a tap on a
            // new item shows a toast and changes nothing.
            if (mMaxPickCount != -1) {
                int listSize = mPickerItemRecorder.size();
                if (mMaxPickCount == listSize) {
                    Toast.makeText(
                            mSceneControl.activityReference(),
                            com.htc.album.R.string.gallery_msg_max_pick_count,
                            Toast.LENGTH_SHORT).show();
                    Log.d("PickerMultiItemBaseScene", "[PickerMultiItemBaseScene][pickItem] Max pick reached : "+ listSize);
                    return;
                }
            }
            mPickerItemRecorder.add(collection, cmpMedia, true);
        }

        // The view shows the new state: selected after an add, cleared after a remove.
        mMainView.setPickerSelected(rank, !isRemoveItem);
    }

    /**
     * Matches each preselected Uri against every adapter item, so work grows with both list sizes;
     * a null adapter or list skips this entirely.
     */
    private void setPreSelectedList() {
		MediaListAdapter adapter = mAdapter;
		ArrayList<Uri> preSelectedList = getPreSelectedList();
        if (adapter == null || preSelectedList == null) {
            Log.d("PickerMultiItemBaseScene", "[PickerMultiItemBaseScene][setPreSelectedList]: dataProvider or mPreSelectedList is null");
            return;
        }

		GalleryMedia image = null;
		final int TOTAL_CNT = adapter.getCount();
		for (Uri pathItem : preSelectedList) {
			if (pathItem != null) {
				for (int index = 0; index < TOTAL_CNT; index++) {
					image = adapter.getItem(index);
					if (image != null) {
						if (pathItem.equals(image.getUri())
								&& !mPickerItemRecorder.contains(adapter.getCollection(),
										new PickerItemMedia(adapter.getCollection().getId(), image))) {
							// pickItem toggles the item, so it is only called when the record
							// does not hold it yet. It also respects the max count and skips fake
							// items.
							pickItem(index);
						}
					}
				}
			}
		}
    }

    /**
     * Maps picks to positions in the adapter's list through binarySearch; picks not found give a
     * negative result and are left out, and order follows the pick list.
     */
    protected final ArrayList<Integer> getPickIndexList(boolean isCurrentCollection) {

        ArrayList<Integer> indexList = new ArrayList<Integer>();

        // check adapter is not null
        MediaListAdapter adapter = mAdapter;
        if (adapter == null) {
            Log.d("PickerMultiItemBaseScene", "[getPickIndexList]: adapter is null");
            return indexList;
        }

        ImageManager.ImageListUber listUber = adapter.getImageListUber();
        if (listUber == null) {
            Log.d("PickerMultiItemBaseScene", "[getPickIndexList]: listUber is null");
            return indexList;
        }

        // check the pickerList
        ArrayList<PickerItemMedia> pickerList;
        if (isCurrentCollection) {
            GalleryCollection collection = adapter.getCollection();
            pickerList = mPickerItemRecorder.getPickList(collection);
        } else {
            pickerList = mPickerItemRecorder.getPickList();
        }

        for (PickerItemMedia itemMedia : pickerList) {
            Integer index = listUber.binarySearch(itemMedia);
            if (index > -1) {
                indexList.add(index);
            }
        }

        return indexList;
    }

    /**
     * Returns the current collection's picks, or all picks when the flag is false; with a null
     * adapter the first case gives an empty list.
     */
    protected final ArrayList<PickerItemMedia> getPickList(boolean isCurrentCollection) {
        ArrayList<PickerItemMedia> pickerList;
        if (isCurrentCollection) {
            MediaListAdapter adapter = mAdapter;
            if (adapter == null) {
                Log.d("PickerMultiItemBaseScene", "[getPickList]: adapter is null");
                pickerList = new ArrayList<PickerItemMedia>();
            } else {
                GalleryCollection collection = adapter.getCollection();
                pickerList = mPickerItemRecorder.getPickList(collection);
            }
        } else {
            pickerList = mPickerItemRecorder.getPickList();
        }
        return pickerList;
    }

    /**
     * Does not redraw control bars or rebind items; callers do that if the screen must reflect the
     * change.
     */
    protected void clearPickList(boolean isCurrentCollection) {
        if (isCurrentCollection) {
            MediaListAdapter adapter = mAdapter;
            if (adapter == null) {
                Log.d("PickerMultiItemBaseScene", "[clearPickList]: adapter is null");
            } else {
                GalleryCollection collection = adapter.getCollection();
                mPickerItemRecorder.clear(collection);
            }
        } else {
            mPickerItemRecorder.clear();
        }
    }

    protected int getMinPickCount() {
        return mMinPickCount;
    }

    protected abstract String getConfirmText();

    /**
     * Counts across the whole recorder, not only the current collection.
     */
    private String getConfirmButtonTextCount() {
        String countText = String.valueOf(mPickerItemRecorder.size());
        if (!mHideMaxCount) {
            countText += "/" + mMaxPickCount;
        }
        return countText;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The menu is rebuilt on each prepare, so stale select items never linger.
        menu.clear();

        MediaListAdapter adapter = mAdapter;
        if (null == adapter) {
            return false;
        }
        int totalCount = adapter.getCount();
        // The select-all total is clamped to the cap: 50 items with a cap of 10 gives 10.
        if (-1 != mMaxPickCount &&
                mMaxPickCount <= totalCount) {
            totalCount = mMaxPickCount;
        }
        int pickCount = mPickerItemRecorder.size();
        PickerItemHelper.prepareSelectMenuItem(menu, totalCount, pickCount);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) {
            Log.d("PickerMultiItemBaseScene", "[PickerMultiItemBaseScene][onOptionsItemSelected]: MenuItem is null");
            return false;
        }

        int id = item.getItemId();
        // Every item is reported as handled, even those passed to the superclass.
        if (id == CommonLocalMenuID.SELECT_ALL) {
            toggleSelectAll(true);
        } else if (id == CommonLocalMenuID.DESELECT_ALL) {
            toggleSelectAll(false);
        } else {
            super.onOptionsItemSelected(item);
        }
        return true;
    }

    protected void toggleSelectAll(boolean isSelectAll) {
        if (mAdapter == null || mPickerItemRecorder == null || mSceneControl == null) {
            Log.d("PickerMultiItemBaseScene", "[PickerMultiItemBaseScene][toggleSelectAll]: adapter:" + mAdapter
                    + " itemRecord:" + mPickerItemRecorder + " sceneControl:" + mSceneControl);
            return;
        }

        // The cap is passed along, so select-all respects it.
        PickerItemHelper.selectAllCmp(mAdapter, mSceneControl.activityReference(), mPickerItemRecorder, mMaxPickCount, isSelectAll);

        // Only list-layout main views get the mode and select-all flag; other views are refreshed
        // by the adapter below.
        if (mMainView instanceof IListViewLayoutBinder) {
            mMainView.setMode(getSceneIndicatorMode());
            mMainView.setPickerSelectAll(isSelectAll);
        }

        // Rebinding the items redraws every checkmark from the recorder.
        mAdapter.notifyDataSetChanged();
        invalidateControlBars();
    }

    @Override
    public void onControlButtonClick(ControlButton<?> controlButton) {
        if (controlButton == null) {
            Log.d("PickerMultiItemBaseScene", "[PickerMultiItemBaseScene][onControlButtonClick]: ControlButton is null");
            return;
        }

        switch (controlButton.getId()) {
            case 4:
                onConfirm();
                break;
            case 5:
                onCancel();
                break;
            default:
                break;
        }
    }

    protected abstract void onConfirm();

    /**
     * Restores the initial picks, sets the result, then finishes; any exception is logged and the
     * activity may stay open.
     */
    protected void onCancel() {
        if (mSceneControl == null || mSceneControl.activityReference() == null) {
            Log.d("PickerMultiItemBaseScene", "[PickerMultiItemBaseScene][onCancel]: mSceneControl or activity is null");
            return;
        }
        try {
            // Rollback runs first, so a record sent back with the result holds the initial picks,
            // not the discarded edits.
            rollbackPickerItemRecord();
            prepareBackResultData();
            mSceneControl.activityReference().finish();
        } catch (Exception e) {
            Log.w("PickerMultiItemBaseScene", "[PickerMultiItemBaseScene][onCancel] Exception: " + e);
        }
    }

    /**
     * Removes picks of the current collection that binarySearch no longer finds in the adapter's
     * list, and reports whether any were removed.
     */
    private boolean updatePickList() {
        boolean changed = false;
        MediaListAdapter adapter = mAdapter;
        if (adapter != null) {
            ImageManager.ImageListUber listUber = adapter.getImageListUber();
            if (listUber != null) {
                GalleryCollection collection = adapter.getCollection();
                ArrayList<PickerItemMedia> checkList = mPickerItemRecorder.getPickList(collection);
                for (PickerItemMedia itemMedia : checkList) {
                    Integer index = listUber.binarySearch(itemMedia);
                    if (index < 0) {
                        mPickerItemRecorder.remove(collection, itemMedia);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    @Override
    public boolean onActionBackPressedOverride() {
        prepareBackResultData();
        return super.onActionBackPressedOverride();
    }

    @Override
    public boolean onBackPressed() {
        prepareBackResultData();
        return super.onBackPressed();
    }

    /**
     * Sets the result for back and cancel; when the activity is missing or finishing, no result is
     * set here.
     */
    private void prepareBackResultData() {
        if (mSceneControl == null) {
            Log.d("PickerMultiItemBaseScene", "[addPickItemRecordToIntent]: SceneControl is null");
            return;
        }
        Activity activity = mSceneControl.activityReference();
        if (activity == null || true == activity.isFinishing()) {
            Log.d("PickerMultiItemBaseScene", "[addPickItemRecordToIntent]: activity is null or finishing");
            return;
        }
        if(true == mIsRequestCancelResult) {
            Intent intent = new Intent();
            // Sent under the same key onEnterScene reads, so a caller can reopen the picker with
            // this record.
            intent.putExtra("key_selected_media_parcel", mPickerItemRecorder);
            activity.setResult(5222, intent);
        } else {
            activity.setResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Only the current collection is restored; picks recorded for other collections are kept.
     */
    private void rollbackPickerItemRecord() {
        final MediaListAdapter adpater = mAdapter;
        if (adpater == null) {
            Log.d("PickerMultiItemBaseScene", "[removeItemRecord]: adapter is null");
            return;
        }

        if (mPickerItemRecorder == null) {
            Log.d("PickerMultiItemBaseScene", "[removeItemRecord]: mPickerItemRecorder is null");
            return;
        }
        GalleryCollection collection = adpater.getCollection();
        // clean and add init result
        mPickerItemRecorder.clear(collection);
        mPickerItemRecorder.addAll(collection, mInitPickerList, true);
    }

}
