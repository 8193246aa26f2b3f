/*
 * Runs the date-edit flow as a short-lived activity. Static launch helpers build an intent that
 * carries the collection and an edit type. onCreate turns that intent into an EditDateManager task
 * through checkCaller and passes it to launchDatePicker. The manager reports back through the
 * HostNotifier implementation, which shows a toast only while the activity is resumed, copies the
 * result bundle into the result intent and finishes. onStop sends a canceled result through the
 * same notifier and finishes, and onDestroy releases the manager. launchWithSinglePicker instead
 * opens the single-item picker with the edit-date operation.
 */
package com.htc.album.TabPluginDevice.timeline.EditDate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.htc.album.AlbumMain.ActivityConfigurationBase;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.picker.PickerConstants;
import com.htc.opensense2.album.util.GalleryMedia;

import java.util.ArrayList;

public class EditDateActivity extends ActivityConfigurationBase {
    /**
     * True only between onResume and onPause; onToast checks it so that no toast is shown while
     * the activity is not in the foreground.
     */
    private boolean mIsResumed = false;
    private EditDateManager mEditDateManager = null;
    /**
     * Created with the instance, not in onCreate, so onStop can report a result even when onCreate
     * finished early without creating a manager.
     */
    private EditDateManager.HostNotifier mNotifier = new EditDateMgrCallback();

    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is added, so this call comes
        // before super.onCreate and the status bar setup.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        initStatusBar();
        Intent intent = getIntent();
        EditDateManager.EditEventDateTask updateTask = EditDateActivity.checkCaller(intent);
        // An invalid intent ends the activity at once; mEditDateManager then stays null, and
        // onDestroy checks for that.
        if (updateTask == null) {
            finish();
            Log.w2("EditDateActivity", "[EditDateFlow][checkCallerIntent] fail");
        } else {
            mEditDateManager = new EditDateManager(this, mNotifier);
            mEditDateManager.launchDatePicker(updateTask);
            Log.d2("EditDateActivity", "[EditDateFlow][PickerDateActivity][onCreate]");
        }
    }

    protected void onResume() {
        super.onResume();
        mIsResumed = true;
    }

    protected void onPause() {
        mIsResumed = false;
        super.onPause();
    }

    /**
     * Returns null for a missing intent, a missing collection, an unknown type or an empty photo
     * list. Otherwise it returns a task whose last constructor argument is null.
     */
    private static EditDateManager.EditEventDateTask checkCaller(Intent intent) {
        EditDateManager.EditEventDateTask updateTask = null;
        if (intent == null) {
            Log.w2("EditDateActivity", "[EditDateFlow][checkCallerIntent] isNull(intent) = ", (intent==null));
        } else {
            GalleryCollection gCollection = intent.getParcelableExtra("collection_info");
            // A missing type defaults to 5223, which no case handles, so the result is null and
            // onCreate finishes.
            int editDateType = intent.getIntExtra("key_int_edit_date_type", 5223);
            if (gCollection == null) {
                Log.w2("EditDateActivity", "[EditDateFlow][checkCallerIntent] isNull(gCollection) = ", (gCollection==null));
            } else {
                switch (editDateType) {
                    case 5224:
                        updateTask = new EditDateManager.EditEventDateTask(gCollection, null);
                        break;
                    case 5225:
                        ArrayList<GalleryMedia> galleryMedias =
                                intent.getParcelableArrayListExtra("key_parcelable_arraylist_gallery_media");
                        if (galleryMedias == null || galleryMedias.size() <= 0) {
                            Log.w2("EditDateActivity", "[EditDateFlow][checkCallerIntent] galleryMediaList = ",
                                   (galleryMedias == null)?null:galleryMedias.size());
                        } else {
                            // The photo task is returned through the EditEventDateTask variable,
                            // so EditPhotoDateTask must be a subtype of it.
                            updateTask = new EditDateManager.EditPhotoDateTask(gCollection, galleryMedias, null);
                        }
                        break;
                    default:
                        Log.w2("EditDateActivity", "[EditDateFlow][checkCallerIntent] Unknow type editDateType = ", editDateType);
                        break;
                }
            }
        }
        return updateTask;
    }

    protected void onStop() {
        super.onStop();
        Log.d2("EditDateActivity", "[EditDateFlow][PickerDateActivity][onStop]");
        if (mNotifier != null) {
            // Leaving the foreground reports RESULT_CANCELED through the same path as a manager
            // result, and that path also calls finish.
            mNotifier.sendResultBack(Activity.RESULT_CANCELED, null);
        }
        finish();
    }

    protected void onDestroy() {
        if (mEditDateManager != null) {
            // Skipped when checkCaller rejected the intent and no manager was created.
            mEditDateManager.release();
        }
        super.onDestroy();
        Log.d2("EditDateActivity", "[EditDateFlow][PickerDateActivity][onDestroy]");
    }

    /**
     * Only resultCode picks the toast; bundle is not read. RESULT_OK shows the success message, 5
     * shows the unable-to-apply message, 3 and 4 both ask for a future date, and any other code
     * shows nothing.
     */
    private void onToast(int resultCode, Bundle bundle) {
        if (!mIsResumed) {
            Log.d2("EditDateActivity", "[EditDateFlow][PickerDateActivity][onToast] mIsResumed = ", mIsResumed, ", ignore.");
            return ;
        }

        switch (resultCode) {
            case Activity.RESULT_OK:
                Toast.makeText(this, R.string.gallery_edit_date_successfully, Toast.LENGTH_SHORT).show();
                break;
            case 5:
                Toast.makeText(this, R.string.gallery_unable_to_apply_selected_date, Toast.LENGTH_SHORT).show();
                break;
            case 3:
            case 4:
                Toast.makeText(this, R.string.gallery_select_a_future_date, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    public boolean enableStatusBarTranslucent() {
        return true;
    }

    public boolean enableMultiLayerWindowBackground() {
        return false;
    }

    /**
     * Starts the event-date flow (type 5224) for a whole collection; the caller receives the
     * result under requestCode. A null argument is only logged.
     */
    public static void launch(Activity activity, GalleryCollection gCollection, int requestCode) {
        if (activity == null || gCollection == null) {
            Log.d2("EditDateActivity", "[EditDateFlow][PickerDateActivity][launch] isNull(activity) = ",  (activity==null),
                    ", isNull(gCollection) = ", (gCollection==null));
        } else {
            Intent intent = new Intent();
            intent.setAction("com.htc.album.action.EditDate");
            intent.putExtra("key_int_edit_date_type", 5224);
            intent.putExtra("collection_info", gCollection);
            activity.startActivityForResult(intent, requestCode);

            Log.d2("EditDateActivity", "[EditDateFlow][PickerDateActivity][launch] collection = ", gCollection.getDisplayName());
        }
    }

    /**
     * Callers' settings are copied into the bundle first, so the collection, DRM and operation
     * keys written afterwards override any caller key with the same name. An exception from
     * startActivityForResult, for example when no activity handles the action, is caught and
     * logged rather than thrown.
     */
    public static void launchWithSinglePicker(Activity activity, int requestCode, GalleryCollection collection, Bundle bundleSetting) {
        if (activity == null || collection == null) {
            Log.d2("EditDateActivity", "[PickerDateActivity][launchWithSinglePicker] isNull(activity) = ", (activity==null),
                    ", isNull(gCollection) = ", (collection==null));
        } else {
            Intent intent = new Intent();
            intent.putExtra("from_gallery", true);
            intent.putExtra("key_int_supported_service_types", 31);
            intent.putExtra("key_boolean_picker_include_cloud_video", true);
            intent.setType("*/*");

            Bundle bundle = new Bundle();
            if (bundleSetting != null) {
                bundle.putAll(bundleSetting);
            }
            bundle.putParcelable("collection_info", collection);
            bundle.putBoolean("show_drm_all", true);
            bundle.putInt("key_picker_operation_type",
                          PickerConstants.PICKER_OPERATION_EDIT_DATE);
            intent.putExtras(bundle);

            intent.setAction("com.htc.album.ACTION_PICK_NF_SINGLE_ITEM");
            try {
                activity.startActivityForResult(intent, requestCode);
            } catch (Exception e) {
                Log.w("EditDateActivity", "[EditDateFlow][PickerDateActivity][launchWithSinglePicker] exception: " + e);
            }
            Log.d2("EditDateActivity", "[EditDateFlow][PickerDateActivity][launchWithSinglePicker]");
        }
    }

    /**
     * Wraps one media item in a one-element list for the photo-date flow. A null argument or a
     * fake item is logged and nothing is launched.
     */
    public static void launch(Activity activity, GalleryCollection gCollection,
                              GalleryMedia galleryMedia, boolean isForwardResult, int requestCode) {
        if (activity == null || gCollection == null || galleryMedia == null || galleryMedia.isFake()) {
            Log.d2("EditDateActivity", "[EditDateFlow][PickerDateActivity][launch] isNull(activity) = ", (activity==null),
                    ", isNull(gCollection) = ", (gCollection==null), " ,isFake(galleryMedia) = ", (galleryMedia==null)?null:galleryMedia.isFake());
        } else {
            ArrayList<GalleryMedia> galleryMediaList = new ArrayList<GalleryMedia>(1);
            galleryMediaList.add(galleryMedia);
            // The single item is forwarded unchanged with isForwardResult and requestCode.
            launch(activity, gCollection, galleryMediaList, isForwardResult, requestCode);
            Log.d2("EditDateActivity", "[EditDateFlow][PickerDateActivity][launch] single galleryMedia = ",
                    galleryMedia.getDataPath());
        }
    }

    private static void launch(Activity activity, GalleryCollection gCollection,
                               ArrayList<GalleryMedia> galleryMediaList, boolean isForwardResult, int requestCode) {
        // The list must be non-empty, because checkCaller on the receiving side rejects an empty
        // media list for type 5225.
        if (activity == null || gCollection == null || galleryMediaList == null || galleryMediaList.size() == 0) {
            Log.d2("EditDateActivity", "[EditDateFlow][PickerDateActivity][launch] isNull(activity) = ", (activity==null),
                    ", isNull(gCollection) = ", (gCollection==null), ", isNull(galleryMediaList) = ",
                    (galleryMediaList==null)?null:galleryMediaList.size());
        } else {
            Intent intent = new Intent();
            intent.setAction("com.htc.album.action.EditDate");
            intent.putExtra("key_int_edit_date_type", 5225);
            intent.putExtra("collection_info", gCollection);
            intent.putParcelableArrayListExtra("key_parcelable_arraylist_gallery_media", galleryMediaList);
            // With forwarding, the new activity's result goes to whoever started the calling
            // activity. Android rejects that flag combined with a request for a result, so plain
            // startActivity is used and requestCode is ignored.
            if (isForwardResult) {
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                activity.startActivity(intent);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }

            Log.d2("EditDateActivity", "[EditDateFlow][PickerDateActivity][launch] arraylist galleryMedia = ",
                    (galleryMediaList.size()), ", isForwardResult = ", isForwardResult);
        }
    }

    // for EditDateManager.HostNotifier
    private class EditDateMgrCallback implements EditDateManager.HostNotifier {
        @Override
        public void sendResultBack(int resultCode, Bundle bundle) {
            // The toast is shown before finish so that it can still see mIsResumed as true while
            // the activity is in front.
            EditDateActivity.this.onToast(resultCode, bundle);

            Intent newIntent = new Intent();
            if (bundle != null) {
                // The manager's bundle, when there is one, reaches the caller as extras of the
                // result intent.
                newIntent.putExtras(bundle);
            }
            EditDateActivity.this.setResult(resultCode, newIntent);
            EditDateActivity.this.finish();

            Log.d2("EditDateActivity", "[EditDateFlow][PickerEditDateActivity] setResult resultCode = ", resultCode);
        }
    }

}
