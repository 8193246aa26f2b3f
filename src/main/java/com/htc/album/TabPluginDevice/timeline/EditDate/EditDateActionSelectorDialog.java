/*
 * Shows a titled alert dialog with a two-row list where the user chooses between editing an event
 * date and editing a photo date, and reports the choice through IEditDateActionSelectorCallback.
 * onCreateDialog builds the list through getMainView. Its adapter supplies the two rows, inflated
 * ahead of time, and its click listener maps the clicked row's view id to a dialog event, reports
 * it and dismisses. The collection and bundle given to the constructor are passed back unchanged
 * with every report. A recognised row reports true with 5224 or 5225, while a cancel or an unknown
 * row reports false with 5223.
 */
package com.htc.album.TabPluginDevice.timeline.EditDate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.helper.HtcAlertDialogHelper;
import com.htc.album.helper.HtcDialogFragment;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem1LineCenteredText;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.cc.widget.IDividerController;

import java.util.ArrayList;

public class EditDateActionSelectorDialog extends HtcDialogFragment {
    /**
     * Set only by the three-argument constructor; with the no-argument constructor it stays null,
     * so a row click just dismisses and a cancel reports nothing.
     */
    IEditDateActionSelectorCallback mCallback = null;
    Bundle mBundle = null;
    GalleryCollection mGalleryCollection = null;
    /**
     * Kept so the divider controller can read the adapter's item count; it is null until
     * onCreateDialog runs.
     */
    HtcListView mMainView = null;

    public interface IEditDateActionSelectorCallback {
        /**
         * isOK is true only for a recognised row; dialogEvent is 5224 or 5225 from the click
         * listener, or 5223 from a cancel or an unknown row.
         */
        public void onSelectResult(boolean isOK, int dialogEvent, Activity activity, GalleryCollection galleryCollection, Bundle bundle);
    }

    public EditDateActionSelectorDialog() {
    }

    public EditDateActionSelectorDialog(IEditDateActionSelectorCallback callback, GalleryCollection collection, Bundle bundle){
        mCallback = callback;
        mBundle = bundle;
        mGalleryCollection = collection;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        mMainView = getMainView(activity);
        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(activity);
        builder.setView(mMainView);
        builder.setTitle(R.string.gallery_edit_date);
        HtcAlertDialog dialog = HtcAlertDialogHelper.create(false, builder);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCallback != null) {
            // A cancel reports false with 5223, the same event an unrecognised row click sends.
            mCallback.onSelectResult(false, 5223, getActivity(), mGalleryCollection, mBundle);
        }
        Log.d2("EditDateActionSelectorDialog", "[EditDateFlow] EditDateActionSelectorDialog onCancel");
    }

    private HtcListView getMainView(Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        HtcListView listView = (HtcListView) inflater.inflate(R.layout.common_gallery_picker_storage_selector_listview, null);
        listView.setAdapter(new EditDateSelectorAdapter(activity));
        listView.setOnItemClickListener(new EditDateClickListener());
        listView.setOverScrollMode(HtcListView.OVER_SCROLL_NEVER);
        listView.enableAnimation(1, false);
        // The divider controller hides the divider under the last row; the rule is in
        // mDividerControllerListener.
        listView.setDividerController(mDividerControllerListener);
        return listView;
    }

    /**
     * Serves two rows inflated once in the constructor; getView hands back those same views and
     * ignores convertView, which holds up only because the list has exactly two fixed items.
     */
    private class EditDateSelectorAdapter extends BaseAdapter {
        ArrayList<HtcListItem> mListItems = null;
        EditDateClickListener mEditDateClickListener = new EditDateClickListener();

        public EditDateSelectorAdapter(Activity activity) {
            LayoutInflater inflate = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            HtcListItem editEvent = (HtcListItem) inflate.inflate(R.layout.specific_gallery_editdate_selector, null);
            HtcListItem1LineCenteredText editEventText = (HtcListItem1LineCenteredText)  editEvent.findViewById(R.id.htc_list_item_one_line_centered_text);
            editEventText.setText(R.string.gallery_edit_event_date);
            // This view id is what EditDateClickListener checks, so it must match the id tested
            // there or the click falls to the cancel branch.
            editEvent.setId(R.id.edit_event_date);

            HtcListItem editPhoto = (HtcListItem) inflate.inflate(R.layout.specific_gallery_editdate_selector, null);
            HtcListItem1LineCenteredText editPhotoText = (HtcListItem1LineCenteredText)  editPhoto.findViewById(R.id.htc_list_item_one_line_centered_text);
            editPhotoText.setText(R.string.gallery_edit_photo_date);
            editPhoto.setId(R.id.edit_photo_date);

            mListItems = new ArrayList<HtcListItem>(2);
            mListItems.add(editEvent);
            mListItems.add(editPhoto);
        }

        @Override
        public int getCount() {
            return mListItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mListItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id, since the rows never change.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mListItems.get(position);
        }
    }

    private class EditDateClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // With no callback there is nothing to report to, so the dialog simply closes.
            if (mCallback == null) {
                Log.w2("EditDateActionSelectorDialog", "[EditDateFlow][EditDateClickListener] callback is null.");
                dismiss();
                return ;
            }

            // The choice is read from the row's view id, not its position: the event row maps to
            // 5224 and the photo row to 5225.
            int viewID = view.getId();
            if (viewID== R.id.edit_event_date) {
                mCallback.onSelectResult(true, 5224, getActivity(), mGalleryCollection, mBundle);
            } else if (viewID == R.id.edit_photo_date) {
                mCallback.onSelectResult(true, 5225, getActivity(), mGalleryCollection, mBundle);
            } else {
                mCallback.onSelectResult(false, 5223, getActivity(), mGalleryCollection, mBundle);
            }

            // Clearing the callback before dismiss means a later onCancel on this instance finds
            // it null and cannot send a second result.
            mCallback = null;
            dismiss();
        }
    }

    protected IDividerController mDividerControllerListener = new IDividerController() {
        public int getDividerType(int position) {
            final int DIVIDER_TO_SHOW = 1;
            final int DIVIDER_TO_HIDE = 0;

            HtcListView listView = mMainView;
            ListAdapter adapter = (listView == null ? null : listView.getAdapter());
            int itemCount = (adapter == null ? 0 : adapter.getCount());
            // Example: with 2 items, position 0 gets a divider and position 1, the last, does not.
            // Before the view or adapter exists, itemCount is 0 and every position hides its
            // divider.
            if (itemCount > 0 && position != (itemCount-1)) {
                return DIVIDER_TO_SHOW;
            }

            return DIVIDER_TO_HIDE;
        }
    };
}
