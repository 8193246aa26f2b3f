/*
 * Runs delete and remove operations for one gallery collection, from confirmation dialogs through
 * a background task to listener callbacks. deleteSingleMedia builds a message bundle and asks the
 * host fragment, as an IFragmentDialog, to show a dialog id. The host then calls
 * onCreateFragmentDialog, which builds the matching dialog fragment and wires it to a listener
 * whose confirm path calls doDelete. doDelete starts a DeleteTask, which shows the progress
 * dialog, picks a deletion strategy from the collection type in the background, then commits
 * changes and reports to the DeleteCallbackListener. mDeleteTask allows one running task at a
 * time, and release must be called when the host goes away so the task is cancelled and the
 * dialogs and references are dropped.
 */
package com.htc.album.helper;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.BurstShotCollection;
import com.htc.album.TabPluginDevice.HighlightCollection;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.TabPluginDevice.RawMediaCollection;
import com.htc.album.TabPluginDevice.SelfieCollection;
import com.htc.album.TabPluginDevice.ZoeCollection;
import com.htc.album.TabPluginDevice.shoebox.MediaWeightHandler;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.collection.IFragmentCollectionManager;
import com.htc.album.modules.util.pp.PPManager;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.sunny2.frameworks.base.interfaces.IFragmentDialog;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;
import com.htc.sunny2.frameworks.utils.WindowHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class DeleteManager {
    /**
     * Dialog ids shared with the host fragment: it passes them to showFragmentDialog and
     * dismissFragmentDialog, and they come back into onCreateFragmentDialog,
     * onDismissFragmentDialog and doDelete.
     */
    private static final int     DLG_ID_DELETE_ALL  		= 0x00120001;
    private static final int     DLG_ID_DELETE_SINGLE 	= 0x00120003;
    private static final int     DLG_ID_DELETE_PROGRESS  = 0x00120000;

    /**
     * Works out to 0x00120002, distinct from the three dialog ids, so doDelete can tell a direct
     * deleteMedias call, which has no confirmation dialog, apart from the dialog-driven actions.
     */
    private static final int     ACTION_DELETE_ONLY 			= DLG_ID_DELETE_PROGRESS + 2;

    private static final String TAG = "DeleteManager";
    
    /**
     * Host fragment that is also expected to implement IFragmentDialog so dialogs can be shown;
     * release sets it to null, after which the public entry points that test it return early.
     */
    private Fragment   							mFragment   		= null;
    private GalleryCollection                   mCollection         = null;
    private MediaListAdapter                    mAdapter            = null;
    private DeleteTask                          mDeleteTask         = null;
    private DeleteCallbackListener              mDeleteCallback     = null;
    /**
     * Set when the collection supports removal; switches dialog and progress texts to remove
     * wording, while DeleteTask picks the actual strategy separately from the collection type.
     */
    private boolean                             mDoRemove			= false;
    /**
     * Set for tag collections; every text choice tests it before mDoRemove, so tag wording wins
     * when both flags are set.
     */
    private boolean								mDoRemoveTag		= false;
    
    /**
     * Created only when the fragment already has an activity at construction; while it is null,
     * the login check stays false and cloud wording is never chosen.
     */
    private PPManager							mPPMgr				= null;
    /**
     * Handed to every collection load and delete call; the constructor takes it from the adapter
     * when one is given, otherwise from a fragment implementing IFragmentCollectionManager,
     * otherwise it stays null.
     */
    private CollectionManager<? extends AlbumCollection>	mCollectionManager	= null;

    /**
     * Captures the collaborators and derives the two wording flags and the PPManager once, so
     * later changes to the collection's remove or tag state are not seen by this instance.
     */
    public DeleteManager(Fragment fragment, GalleryCollection collection,
                         MediaListAdapter adapter, DeleteCallbackListener callback) {
        mFragment = fragment;
        // The adapter's collection manager takes precedence; the fragment is consulted only when
        // no adapter is passed.
        if(adapter != null) {
            mCollectionManager	= adapter.getCollectionManager();
        }else if(fragment instanceof IFragmentCollectionManager) {
            IFragmentCollectionManager manager	= (IFragmentCollectionManager) fragment;
            mCollectionManager	= manager.getCollectionManager();
        }
        mCollection    	= collection;
        mAdapter        = adapter;
        mDeleteCallback = callback;
        
        if (mCollection != null && mCollection.supportRemove()) {
        	mDoRemove = true;
        }
        if (mCollection != null && mCollection.isTag()) {
        	mDoRemoveTag = true;
        }
        
        mPPMgr = null;
        if(mFragment != null) {
	        Activity activity	= mFragment.getActivity();
	        if(activity != null) {
	        	mPPMgr = new PPManager(activity);
	        }
        }
    }

    /**
     * Called back by the host for a dialog id; returns true only when it has built and shown one
     * of the three dialogs, and false for unknown ids or a missing or finishing activity, so the
     * host can handle other ids itself.
     */
    public boolean onCreateFragmentDialog(int id, Bundle arguments) {
        boolean result	= false;

        if(mFragment == null)					    return result;
        Activity activity	= mFragment.getActivity();
        if(activity == null || activity.isFinishing())            return result;

        // The login state is read each time a dialog is built, and it only affects wording on the
        // plain delete branches.
        boolean isPPLogin = false;
        if(mPPMgr != null) {
        	isPPLogin = mPPMgr.isLogin();
        }
        
        switch(id) {
            case DLG_ID_DELETE_PROGRESS:		//1179648
                String progressMsg	= "";
                // The progress text follows the same order as the confirmations: tag, then
                // removable, then plain delete.
                if (mDoRemoveTag) {
                	progressMsg	= activity.getText(R.string.gallery_removing_tag_loading_text).toString();
                } else {
                    progressMsg = mDoRemove ? activity.getText(R.string.removing).toString()
                            : activity.getText(R.string.deleting).toString();
                }
                // Cancelling this dialog cancels the running task through progressDialogListener,
                // and dismissing it clears mDeleteProgress.
                mDeleteProgress = new HtcDialogManager.DLG_PROGRESS_LOAD(new progressDialogListener(), progressMsg);
                mDeleteProgress.show(mFragment.getFragmentManager(), "DIALOG_DELETE_PROGRESS");
                result						= true;
            break;
            case DLG_ID_DELETE_ALL:				//1179649
                String title = null;
                String msg = null;
                String confirm = null;
                // Tag and removable collections get the same remove-all texts; a plain delete with
                // the cloud account logged in uses a message without the album name.
                if(mDoRemoveTag) {
                    title = String.format(activity.getResources().getString(R.string.remove_all));
                    // Uses mCollection's display name, so this dialog relies on the manager having
                    // been built with a collection.
                    msg = String.format(activity.getResources().getString(R.string.confirm_remove_all_message), mCollection.getDisplayName());
                    confirm = String.format(activity.getResources().getString(R.string.gallery_comm_va_remove));
                } else if (mDoRemove){
                    title = String.format(activity.getResources().getString(R.string.remove_all));
                    msg = String.format(activity.getResources().getString(R.string.confirm_remove_all_message), mCollection.getDisplayName());
                    confirm = String.format(activity.getResources().getString(R.string.gallery_comm_va_remove));
                } else {
                    if(true == isPPLogin) {
                    	title = String.format(activity.getResources().getString(R.string.gallery_cloud_delete_title));
                    	msg = String.format(activity.getResources().getString(R.string.gallery_cloud_delete_message));
                    	confirm = String.format(activity.getResources().getString(R.string.gallery_comm_dl_ok));
                    } else {
                    	title = String.format(activity.getResources().getString(R.string.gallery_comm_menu_delete_all));
                        msg = String.format(activity.getResources().getString(R.string.confirm_delete_all_message),
                                               mCollection.getDisplayName());
                        confirm = String.format(activity.getResources().getString(R.string.menu_delete));
                    }
                }
                // The arguments are stored in the dialog, but confirming goes through
                // DeleteAllListener, which starts the task with no position list, so the whole
                // collection is treated as selected.
                mDeleteAll = new DLG_DELETE_ALL(arguments, new DeleteAllListener(), title, msg, confirm);
                mDeleteAll.show(mFragment.getFragmentManager(), "DIALOG_DELETE_ALL");
                result = true;
 
           break;
           case DLG_ID_DELETE_SINGLE:	//1179651
              String text = null;
              // Only the title is chosen here; the body text is the "key_message" entry that
              // deleteSingleMedia put into the arguments.
              if (mDoRemoveTag) {
                  text = String.format(activity.getResources().getString(R.string.gallery_confirm_remove_tag_album_title));
              }else if (mDoRemove) {
                  text = String.format(activity.getResources().getString(R.string.gallery_comm_va_remove));
              } else {
                  if(true == isPPLogin) {
                	  text = String.format(activity.getResources().getString(R.string.gallery_cloud_delete_title));
                  } else {
                	  text = String.format(activity.getResources().getString(R.string.menu_delete));
                  }
              }
              DeleteSingleListener deleteSingleListener = new DeleteSingleListener();
              // The listener keeps the same bundle, so the "key_data" position list reaches
              // DeleteTask when the user confirms.
              deleteSingleListener.setInfo(arguments);
              mDeleteSingle = new DLG_DELETE_SINGLE(arguments, deleteSingleListener, text);
              mDeleteSingle.show(mFragment.getFragmentManager(), "DIALOG_DELETE_SINGLE");
              result		= true;
            break;
        }

        return result;
    }

    /**
     * Returns true when the id belongs to this manager and its dialog was handled, and false for
     * foreign ids or when the host is gone or finishing.
     */
    public boolean onDismissFragmentDialog(int id) {
        boolean result	= true;

        // Inverting result makes this early exit return false.
        if(mFragment == null || true == mFragment.getActivity().isFinishing()) return !result;

        switch(id) {
            case DLG_ID_DELETE_PROGRESS:
                onDismissDeleteProgressDialog();
                break;
            case DLG_ID_DELETE_ALL:
                onDismissDeleteAllDialog();
                break;
            case DLG_ID_DELETE_SINGLE:
                onDismissDeleteSingleDialog();
                break;
            default:
                result	= false;
        }

        return result;
    }

    /**
     * Dismisses whichever of the three dialogs exist; each helper is a no-op when its field is
     * null.
     */
    public void onDismissAllFragmentDialog() {
        if(mFragment == null || true == mFragment.getActivity().isFinishing()) return;

        onDismissDeleteProgressDialog();
        onDismissDeleteAllDialog();
        onDismissDeleteSingleDialog();
    }

    /**
     * Fires the single dialog's cancel path without a button press, so the DeleteCallbackListener
     * still receives onDeleteCancel.
     */
    public void onCancelDeleteSingle() {
        if (mDeleteSingle != null) {
        	mDeleteSingle.onDeleteCancel();
        }
    }

    /**
     * The field is left set here; progressDialogListener.onDismiss clears it when the dialog
     * reports the dismissal.
     */
    private void onDismissDeleteProgressDialog() {
        if(mDeleteProgress != null) {
            mDeleteProgress.dismiss();
        }
    }

    private void onDismissDeleteSingleDialog() {
        if(mDeleteSingle != null) {
            mDeleteSingle.dismiss();
            mDeleteSingle = null;
        }
    }

    private void onDismissDeleteAllDialog() {
        if(mDeleteAll != null) {
            mDeleteAll.dismiss();
            mDeleteAll = null;
        }
    }

    /**
     * Only prepares and shows the confirmation; nothing is deleted until the user confirms, at
     * which point pos is used as an index into the collection's image list by DeleteTask.
     */
    public void deleteSingleMedia(int pos, GalleryMedia media, GalleryCollection host) {
        // delete single item
        GalleryMedia image		= media;
        if(image != null) {
            String dispName	= image.getDisplayName();
            // For a Zoe video or a Zoe cover the file name is replaced by its group name, so the
            // message names the whole group instead of one file.
            if (media.isZoe() && media.isVideo()) {
                dispName = FileOperationHelper.getGroupNameForNewZoeOrRawFormat(dispName);
            } else if(true == media.isZoeCover()) {
                dispName = FileOperationHelper.getGroupName(dispName);
            }
            
            boolean isPPLogin = false;
            if(mPPMgr != null) {
            	isPPLogin = mPPMgr.isLogin();
            }
            String confirmMessage = "";
            // RAW shots get a dedicated message without a name argument, picked only when the host
            // is neither a tag nor a removable collection.
            boolean isRawJpgWithDng = image.isRawShot();
            // Any exception while resolving or formatting the text is logged and leaves
            // confirmMessage empty, so the dialog still opens, just with a blank message.
            try {
                // Wording is chosen from the host argument rather than mCollection, in the order
                // tag, removable, RAW, plain, with the cloud variants only on the last two.
                if (host.isTag()) {
                    confirmMessage = String.format(mFragment.getActivity().getResources().getString(
                            R.string.gallery_confirm_remove_tag_album_message), host.getDisplayName());
                } else if (host.supportRemove()) {
                    confirmMessage = String.format(mFragment.getActivity().getResources().getString(
                            R.string.gallery_confirm_remove_virtual_album_message), dispName, host
                            .getDisplayName());
                } else if (isRawJpgWithDng) {
                	if(true == isPPLogin) {
                		confirmMessage = String.format(mFragment.getActivity().getResources().getString(R.string.gallery_cloud_delete_raw_message));
                	} else {
                		confirmMessage = String.format(mFragment.getActivity().getResources().getString(R.string.gallery_delete_raw_message));
                	}
                } else {
                	if(true == isPPLogin) {
                		confirmMessage = String.format(mFragment.getActivity().getResources().getString(R.string.gallery_cloud_delete_message));
                	} else {
                		confirmMessage = String.format(mFragment.getActivity().getResources().getString(R.string.confirm_delete_message), dispName);
                	}
                }
            } catch (Exception e) {
                Log.e(TAG, "[deleteSingleMedia] String.format was failed : " + e.getMessage());
            }
            Bundle data 						= new Bundle();
            data.putString("key_message", confirmMessage);
            // A one-element list lets a single delete take the same indexed path through
            // DeleteTask as a multi-selection.
            ArrayList<Integer> deleteList = new ArrayList<Integer>(1);
            deleteList.add(pos);
            data.putIntegerArrayList("key_data", deleteList);
            if (mFragment != null) {
                // Dismissing first replaces an already visible single-delete dialog instead of
                // stacking a second one.
                if(mFragment != null && mFragment instanceof IFragmentDialog) {
                    ((IFragmentDialog) mFragment).dismissFragmentDialog(DLG_ID_DELETE_SINGLE);
                    ((IFragmentDialog) mFragment).showFragmentDialog(DLG_ID_DELETE_SINGLE, data);
                }
            }
        }
    }

    /**
     * Skips confirmation and starts the task at once; a null list reaches DeleteTask as no
     * position list, which every strategy treats as the whole collection.
     */
    public void deleteMedias(ArrayList<Integer> deleteImagesIndex) {
        Bundle data = new Bundle();
        data.putIntegerArrayList("key_data", deleteImagesIndex);
        doDelete(ACTION_DELETE_ONLY, data);
    }

    /**
     * Requires a fragment with an activity and a collection; while a task is still running the
     * call is silently ignored, so only one deletion runs at a time.
     */
    public void doDelete(int action, Bundle bundle) {
        if (mFragment == null || mFragment.getActivity() == null || mCollection == null) return;
        if ((mDeleteTask != null && mDeleteTask.isRunning())) {
            return;
        }

        DeleteTask task = null;

        switch (action) {
            case DLG_ID_DELETE_ALL:
            case ACTION_DELETE_ONLY:
            case DLG_ID_DELETE_SINGLE:
                // All three accepted actions build the same task; what gets deleted depends only
                // on the bundle, where a null bundle or missing "key_data" means every item.
                task = new DeleteTask(mFragment, mCollection, mAdapter, bundle, mDeleteCallback);
                break;
            default:
                break;
        }

        if (task != null) {
            // The parameters are ignored by doInBackground.
            task.execute(0, 0, 0);
        }
        // Stored even when null, so an unknown action also drops the reference to a previous
        // finished task.
        mDeleteTask = task;
    }

    /**
     * cancel(true) interrupts the worker thread; the loops in DeleteTask test isCancelled between
     * items, so items already handed to the collection stay deleted and onCancelled runs instead
     * of onPostExecute.
     */
    public void cancelDeleteMedias() {
        if (mDeleteTask != null && mDeleteTask.isRunning()) {
            mDeleteTask.cancel(true);
        }
        mDeleteTask = null;
    }

    /**
     * True from execute until AsyncTask marks the task finished, which happens after onPostExecute
     * or onCancelled has run.
     */
    public boolean isDeleting() {
        return (mDeleteTask != null && mDeleteTask.isRunning());
    }

    /**
     * Call when the host is being torn down: cancels the task, dismisses each dialog unless its
     * activity is finishing, and clears the dialog fields in finally blocks, so a detached dialog
     * whose getActivity returns null only produces a logged exception.
     */
    public void release() {
        Log.d(TAG, "[release] Do release now...");
        cancelDeleteMedias();
        //progress dialog
        if (mDeleteProgress != null) {
            try {
                if(!mDeleteProgress.getActivity().isFinishing()){
                    mDeleteProgress.dismiss();
                }
            } catch(Exception e) {
                Log.w(TAG, "[DeleteManager][release]: can't dismiss dialog."+e);
            } finally {
                mDeleteProgress = null;
            }
        }
        //delete all dialog
        if (mDeleteAll != null) {
            try {
                if(!mDeleteAll.getActivity().isFinishing()){                
                    mDeleteAll.dismiss();
                }
            } catch(Exception e) {
                Log.w(TAG, "[DeleteManager][release]: can't dismiss dialog."+e);
            } finally {  
                mDeleteAll = null;
            }
        }
        //delete single dialog
        if (mDeleteSingle != null) {
            try {
                if(!mDeleteSingle.getActivity().isFinishing()){
                    mDeleteSingle.dismiss();
                }
            } catch(Exception e) {
                Log.w(TAG, "[DeleteManager][release]: can't dismiss dialog."+e);
            } finally {  
            	mDeleteSingle = null;
            }
        }
        // After this, doDelete, the dialog callbacks and checkDeleteContinuousShot return early,
        // and a running task no longer reaches the listener through this manager.
        mFragment   = null;
        mDeleteCallback   = null;
    }
    
    /**
     * For burst or selfie collections, decides whether deleting the selected positions keeps the
     * group consistent: true when everything goes or when the best shot survives with two or more
     * images left; when exactly one remains the container's checkExpand decides; otherwise
     * checkSetBestShot decides for the first surviving image. Example: 5 images with the best at 2
     * and selection [2,3] leaves 3, deletes the best, so image 0 is tested as the new best.
     */
    public boolean checkDeleteContinuousShot(ArrayList<Integer> selectedImageList) {
    	boolean result = false;
    	if ((selectedImageList == null) || mCollection == null || mFragment == null ||
    			mFragment == null || mFragment.getActivity() == null) {
    		result = false;
    	} else {
    		if (false == (("com.htc.HTCAlbum.BURST_SHOTS".equals(mCollection.getType()))
                    || ("com.htc.HTCAlbum.SELFIE".equals(mCollection.getType())))) {
    			Log.w(TAG, "[DeleteManager][checkDeleteContinuousShot] collection is not a continuous shot collection.");
    			result = false;
    		} else {
    			// Loads the collection's data synchronously on the calling thread instead of
    			// reading a cached list.
    			ImageManager.IImageList listUber = mCollection.doLoadData(mFragment.getActivity(),mCollectionManager,null);
        		if (listUber == null) {
        			result = false;
        		} else {
        			int imageListCount = listUber.getCount();
        			int remainCount = imageListCount - selectedImageList.size();
        			// Selecting as many or more positions than the group holds means the whole
        			// group goes, which needs no best-shot handling.
        			if (remainCount <= 0) {
        				result = true;
        			} else {
        				GalleryMedia image = listUber.getMediaAt(0);
                        if (image == null) {
                        	Log.w(TAG, "[DeleteManager][checkDeleteContinuousShot]image is null.");
                        	result = false;
                        } else {
                        	// For these two collection types the first media's container is
                        	// expected to be a BurstPhotoImageList, which tracks the best-shot
                        	// index.
                        	ImageManager.BurstPhotoImageList imageListObject = (ImageManager.BurstPhotoImageList) image.getContainer();
                        	if (imageListObject == null) {
                        		Log.w(TAG, "[DeleteManager][checkDeleteContinuousShot]ImageList is null.");
                        		result = false;
                        	} else {
                        		int oldBestPos		= imageListObject.getBestShotIndex();
                        		if (oldBestPos == -1) {
                                    Log.w(TAG, "[DeleteManager][checkDeleteBurstShot]Can't find best shot.");
                                    result = false;
                                } else {
                                    // Autoboxing selects contains(Object), so this compares the
                                    // best index by value against the selected positions.
                                    boolean isDeletingBest = selectedImageList.contains(oldBestPos);
                                    if(!isDeletingBest && remainCount > 1) {
                                    	result = true;
                                    } else if (remainCount == 1) {
                                    	result = imageListObject.checkExpand();
                                    } else {
                                        int newBestPos = getNewBurstBestPosition(listUber, selectedImageList);
                                        GalleryMedia imageNewBest = listUber.getMediaAt(newBestPos);
                                        if (imageNewBest == null) {
                                        	 Log.w(TAG, "[DeleteManager][checkDeleteContinuousShot]imageNewBest is null.");
                                        	 result = false;
                                        } else {
                                        	result =  imageListObject.checkSetBestShot(imageNewBest,false);
                                        }
                                    }
                                }
                        	}
                        }
        			}
        		}
    		}
    	}
    	return result;
    }
    
    /**
     * Returns the smallest position not in the delete list, e.g. 4 images with [0,2] selected
     * gives remaining [1,3] and returns 1; callers only ask when at least one image survives,
     * since get(0) on an empty remainder would throw.
     */
    private int getNewBurstBestPosition(ImageManager.IImageList images, ArrayList<Integer> deleteImages) {
        int newBestPos = -1;
        if (images == null || deleteImages == null) {
            return newBestPos;
        }
        
        int imageCount = images.getCount();
        // Refers to the caller's list rather than a copy; removeAll below only reads it.
        ArrayList<Integer> deleteSort = deleteImages;
        
        ArrayList<Integer> restImages = getAllPositionList(imageCount);
    	// Removal is by Integer value, so duplicate selected positions are handled and
    	// out-of-range positions simply match nothing.
    	restImages.removeAll(deleteSort);
    	
    	newBestPos = restImages.get(0);
        return newBestPos;
    }
    
    private ArrayList<Integer> getAllPositionList(int length) {
    	ArrayList<Integer> all = new ArrayList<Integer>();
        for(int i = 0; i < length; i++) {
        	all.add(i);
        }
        return all;
    }
    
    /**
     * Forwards to the collection so the host can apply pending collection changes outside a delete
     * task.
     */
    public void checkCommitChange() { 
        if (mCollection != null) {
            mCollection.checkCommitChange();
        }
    }

    /**
     * References to the dialogs currently shown, null when none; release and the dismiss helpers
     * clear them, and progressDialogListener clears the progress one.
     */
    HtcDialogManager.DLG_PROGRESS_LOAD  mDeleteProgress	= null;
    DLG_DELETE_ALL       mDeleteAll     	= null;
    DLG_DELETE_SINGLE    mDeleteSingle		= null;

    /**
     * Two-button confirmation for deleting one item, whose body text is the "key_message" entry of
     * the info bundle; the no-argument constructor exists because the framework re-creates
     * fragments through it, leaving info, listener and title unset.
     */
    public static class DLG_DELETE_SINGLE extends HtcDialogFragment {
        private String mTitle               		= null;
        Bundle mInfo 								= null;
        private HtcDialogManager.IDialogListener mCallback  = null;

        public DLG_DELETE_SINGLE(){
        }

        public DLG_DELETE_SINGLE(Bundle info, HtcDialogManager.IDialogListener dialogListener, String title){
            mInfo        	    = info;
            mCallback       	= dialogListener;
            mTitle          	= title;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Activity activity = getActivity();
            final Dialog	result;
            // With no usable activity the fragment is told not to show a dialog, and null is
            // returned so nothing appears.
            if(activity == null || true == activity.isFinishing()) {
                Log.w("HtcDialogFragment", "[DeleteManager][onCreateDialog] activity is null or finishing");
                setShowsDialog(false);
                result	    = null;
                return result;
            }
            HtcAlertDialog.Builder builder 	= new HtcAlertDialog.Builder(activity).setTitle(mTitle)
                                                    .setMessage(mInfo.getString("key_message"))
                                                    .setPositiveButton(R.string.gallery_comm_dl_ok,
                                                                new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                                    // Confirming hands off to the listener, which for
                                                                    // this manager is DeleteSingleListener starting the
                                                                    // delete task.
                                                                    if(mCallback != null) mCallback.onConfirm();
                                                                }
                                                            })
                                                    .setNegativeButton(R.string.gallery_comm_btn_cancel,
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                                        // Reports cancellation before closing, so the
                                                                        // DeleteCallbackListener hears onDeleteCancel.
                                                                        if(mCallback != null) mCallback.onCancel();
                                                                        dialog.dismiss();
                                                                    }
                                                            });
            result		                    = HtcAlertDialogHelper.create(false, builder);
            return result;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
        }

        /**
         * Back-key or outside-touch cancellation reports to the listener just like the cancel
         * button.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            if(mCallback != null) mCallback.onCancel();
            super.onCancel(dialog);
        }

        /**
         * Reports cancellation to the listener without closing the dialog; closing is left to the
         * dismiss helpers.
         */
        public void onDeleteCancel() {
            if(mCallback != null) {
            	mCallback.onCancel();
            }
        }
    }

    /**
     * Confirmation for deleting or removing everything in the collection, with title, message and
     * positive label all supplied by the caller.
     */
    public static class DLG_DELETE_ALL extends HtcDialogFragment {
        private String mTitle               		= null;
        private String mMessage             		= null;
        private String mPositiveButtonName  		= null;
        private Bundle   mInfo						= null;
        private HtcDialogManager.IDialogListener mCallback  = null;

        public DLG_DELETE_ALL(){
        }
        public DLG_DELETE_ALL(Bundle info, HtcDialogManager.IDialogListener dialogListener,
                              String title, String message, String positive){
            mInfo        				= info;
            mCallback       			= dialogListener;
            mTitle          			= title;
            mMessage        			= message;
            mPositiveButtonName 		= positive;
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Unlike the single-delete dialog, this one builds without first checking whether the
            // activity is usable.
            HtcAlertDialog.Builder builder 	= new HtcAlertDialog.Builder(getActivity()).setTitle(mTitle)
                                                    .setMessage(mMessage)
                                                    .setPositiveButton(mPositiveButtonName,
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                                        if(mCallback != null) mCallback.onConfirm();
                                                                    }
                                                               })
                                                   .setNegativeButton(R.string.gallery_comm_btn_cancel,
                                                               new DialogInterface.OnClickListener() {
                                                                   public void onClick(DialogInterface dialog, int whichButton) {
                                                                       if(mCallback != null)  mCallback.onCancel();
                                                                   }
                                                               });
            Dialog	result		            = HtcAlertDialogHelper.create(false, builder);
            return  result;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if(mCallback != null)  mCallback.onCancel();
            super.onCancel(dialog);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
        }
    }

    /**
     * Bridges the single-delete dialog to this manager: confirm starts the task with the stored
     * bundle, cancel reports onDeleteCancel to the DeleteCallbackListener.
     */
    private class DeleteSingleListener implements HtcDialogManager.IDialogListener {
        private Bundle mInfo	= null;

        /**
         * Must be called before the dialog is confirmed; without it the task gets a null bundle
         * and treats the whole collection as selected.
         */
        public void setInfo(Bundle info) {
            mInfo			= info;
        }

        @Override
        public void onConfirm() {
        	doDelete(DLG_ID_DELETE_SINGLE, mInfo);
        }

        @Override
        public void onCancel() {
            if(mDeleteCallback != null) {
            	mDeleteCallback.onDeleteCancel();
            }
        }

        @Override
        public void onDismiss() {
        }
    }

    /**
     * Bridges the delete-all dialog: confirm passes no bundle so every item is processed, and
     * cancel reports onDismissDeleteAll.
     */
    private class DeleteAllListener implements HtcDialogManager.IDialogListener {
        @Override
        public void onConfirm() {
            doDelete(DLG_ID_DELETE_ALL, null);
        }

        @Override
        public void onCancel() {
            if(mDeleteCallback != null) mDeleteCallback.onDismissDeleteAll();
        }

        @Override
        public void onDismiss() {
        }

    }

    /**
     * Ties the progress dialog to the running task: cancelling it aborts the deletion, and its
     * dismissal clears mDeleteProgress.
     */
    public class progressDialogListener implements HtcDialogManager.IDialogListener2 {
        @Override
        public void onCancel() {
            cancelDeleteMedias();
        }

        @Override
        public void onDismiss() {
            mDeleteProgress = null;
        }

        @Override
        public boolean onBackPressed() {
            return false;
        }
    }

    /**
     * One deletion run that copies its fragment, activity, collection, adapter, positions and
     * callback at construction, while still reading mCollectionManager from the enclosing manager.
     * Ordinary media are handed to the collection in batches of 25, group members in batches of
     * 10.
     */
    private class DeleteTask extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Number of items gathered before one onBulkDeleteIBT call in deleteMedias.
         */
        private final int INT_BULK_DELETE_COUNT = 25;
        /**
         * Smaller batch size used for members of burst, selfie and similar groups in
         * deleteMediaGroup.
         */
        private final int INT_BULK_BURST_IMAGE_DELETE_COUNT = 10;

        private Fragment			       		mFragment    	= null;
        private Activity                 		mActivity       = null;
        private GalleryCollection               mCollection     = null;
        private MediaListAdapter                mAdapter           = null;
        /**
         * Positions into the collection's image list; null means every position from 0 up to the
         * list's count.
         */
        private ArrayList<Integer>              mDeleteIndexList = null;
        private DeleteCallbackListener          mCallback       = null;
        /**
         * Read from "key_is_delete_folder"; doInBackground keeps it only for regular folder
         * collections.
         */
        private boolean                         mIsDeleteFolder = false;

        /**
         * Expects a non-null fragment, which doDelete ensures; the activity is captured now
         * because the fragment may lose it later.
         */
        public DeleteTask (Fragment fragment, GalleryCollection collection, MediaListAdapter adapter, Bundle bundle, DeleteCallbackListener callback) {
            mFragment 		= fragment;
            mActivity 		= mFragment.getActivity();
            mCollection     = collection;
            mAdapter           = adapter;
            if (bundle != null) {
                mDeleteIndexList = bundle.getIntegerArrayList("key_data");
                mIsDeleteFolder = bundle.getBoolean("key_is_delete_folder", false);
            }
            mCallback       = callback;
        }

        public boolean isRunning() {
            return (getStatus() == Status.RUNNING);
        }

        public boolean isBurstFolder(String imagepath) {
        	boolean result = false;
        	if (imagepath == null) {
        		return result;
        	}
        	String matchString = ".*/DCIM/[0-9]+BURST/.*";
        	if (imagepath.matches(matchString)) {
        		result = true;
        	}
        	return result;
        }
        
        /**
         * Removes the parent folder of imagePath only when it is an existing directory with zero
         * entries and the collection's bucket is not a storage root. Media-provider rows for the
         * folder are deleted first, then the directory itself; the result is the directory
         * delete's outcome, or whether any row was removed if the folder is already gone.
         */
        public boolean deleteEmptyFolder(ContentResolver cr, String imagePath) {
            boolean result = false;
            if (imagePath == null) {
                return result;
            }
            
            // The storage-root check uses the collection's id as the bucket, not the folder
            // derived from imagePath.
            String mBucketID = mCollection.getId();
            
            if(mActivity == null) {
                Log.w(TAG, "[deleteEmptyFolder] activity is null");
                return result;
            }
            
            if(DeviceStorageManager.isStorageRootBucketID(mActivity, mBucketID)) {
                Log.w(TAG, "[DeleteManager][deleteEmptyFolder] storage mount point can not be deleted.");
                return result;
            }
            File f = new File(imagePath);
            File folder = f.getParentFile();
            if (folder == null) {
                return result;
            }
            String folderPath = folder.getPath();
            String[] folderSubFiles = folder.list();
            
            // list() returns null for a non-directory or on an I/O error, so those cases also keep
            // the folder.
            if ((!folder.isDirectory()) || folderSubFiles == null || 
            		(folderSubFiles != null && folderSubFiles.length != 0)) {
                Log.d(TAG, "[DeleteTask][deleteEmptyFolder] folder["+folderPath+"] size is not zero, can not be deleted");
                return result;
            }
            
            result = false;
            String mPath = folderPath;
            String mPathSlash = folderPath + '/';
            // The folder may be stored with or without a trailing slash, so both spellings are
            // matched.
            String where = "_data in (?, ?)";
            String[] selectionArgs = new String[] { mPath, mPathSlash };
            
            Cursor c = null;
            try {
                Uri uri =  MediaProviderHelper.EXTERNAL_NATIVE_FILE_CONTENT_URI;
                c = cr.query(uri, null, where, selectionArgs, null);
                if (c != null) {
                    // Each matching row is deleted by its _id, reusing a one-element argument
                    // array.
                    selectionArgs = new String[1];
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        int columnIndex = c.getColumnIndex("_id");
                        where = "_id in (?)";
                        selectionArgs[0] = c.getString(columnIndex);

                        int n = cr.delete(uri, where, selectionArgs);
                        if(n > 0) result = true;
                        c.moveToNext();
                    }
                }
                
                // The file-system result overwrites the row-deletion result, so a leftover
                // directory that cannot be removed reports failure.
                if (folder.exists()) {
                    result = folder.delete();
                }
               
            } catch(SQLiteException ex) {
                Log.w(TAG, "[DeleteTask][deleteEmptyFolder] delete folder failed");
                Log.w(TAG, "[DeleteTask][deleteEmptyFolder] " + ex);
            } finally {
                if(c != null) c.close();
            }
            
           if(!result) {
                Log.w(TAG, "[DeleteTask][deleteEmptyFolder] Delete folder["+folderPath+"] failed");
                return result;
            }
           Log.d(TAG, "[DeleteTask][deleteEmptyFolder] folder["+folderPath+"] has been deleted");
           return result;
        }

        /**
         * Runs on the main thread before the work: asks the host to show the progress dialog,
         * which comes back through onCreateFragmentDialog, keeps the screen on and reports
         * onDeleteStart.
         */
        @Override
        protected void onPreExecute() {
            if(mFragment != null && mFragment instanceof IFragmentDialog) {
                ((IFragmentDialog) mFragment).showFragmentDialog(DLG_ID_DELETE_PROGRESS, null);
            }
            WindowHelper.keepScreenOn(mActivity, true);
            if (mCallback != null) {
                mCallback.onDeleteStart();
            }
        }

        /**
         * Picks one strategy from the collection: burst, Zoe and selfie groups go through
         * deleteMediaGroup, highlights through removeHighlgihtMedias, virtual or tag albums
         * through removeVirtualAlbum, everything else through deleteMedias. The returned value is
         * always 1 and is not read afterwards.
         */
        @Override
        protected Integer doInBackground(Integer... arg0) {
            Integer result = 1;
            if (mCollection == null) {
                Log.d(TAG, "[DeleteTask][doInBK]: mCollection is null");
                return result;
            }

            boolean isLocalFolder = false;
            boolean isBurstCollection = false;
            boolean isSelfieCollecion = false;
            boolean isZoeCollection = false;
            
            String collectionType = mCollection.getType();
            if("collection_regular_bucket".equals(collectionType)) {
                isLocalFolder = true;
            } else if(true == "com.htc.HTCAlbum.BURST_SHOTS".equals(collectionType)) {
                isBurstCollection = true;
            } else if(true == "com.htc.HTCAlbum.SELFIE".equals(collectionType)) {
                isSelfieCollecion = true; 
            } else if(true == "com.htc.HTCAlbum.ZOE".equals(collectionType)) {
            	isZoeCollection = true;
            }
            // Folder removal is honoured only for regular folder collections; for any other type
            // the bundle flag is discarded.
            mIsDeleteFolder = isLocalFolder ? mIsDeleteFolder : false;
            Log.d(TAG, "[DeleteTask][doInBK] origin count "+mCollection.getPhotoCount());

            if (true == isBurstCollection ||  true == isZoeCollection ||  true == isSelfieCollecion){
                // delete media group
                deleteMediaGroup(mActivity, mCollection, mAdapter, mDeleteIndexList);
            } else if(mCollection instanceof HighlightCollection){
                removeHighlgihtMedias(mActivity, mCollection, mDeleteIndexList);
            } else if (mCollection.isVirtual() || mCollection.isTag()) {
                removeVirtualAlbum(mActivity, mCollection, mDeleteIndexList);
            } else {
                //delete file case
                deleteMedias(mActivity, mCollection, mDeleteIndexList);
            }
            
            // The adapter is reloaded on this background thread, and only when the listener asks
            // for it.
            if (mCallback != null && mCallback.requestReloadAdapter()) {
                if (mAdapter != null) {
                    mAdapter.reloadData();
                }
                Log.d(TAG, "[DeleteTask][doInBK] result count " +mCollection.getPhotoCount());
            } else {
                Log.d(TAG, "[DeleteTask][doInBK] Skip reload adapter");
            }
            // Media observers and the camera preview data are refreshed after every run, whether
            // or not a reload happened.
            MediaProviderHelper.notifyChange(mActivity);
            FastCameraImagePreviewHelper.instance().updateLastestInformation(mActivity);
           
            return result;
        }

        /**
         * Commits changes through the adapter when there is one, otherwise through the collection,
         * then reports onDeleteEnd, restores the screen timeout and closes the progress dialog,
         * and finally drops fragment and activity references.
         */
        @Override
        protected void onPostExecute(Integer result) {
            if (mAdapter != null) {
                mAdapter.checkCommitChange();
            } else if(mCollection != null) {
                mCollection.checkCommitChange();
            }
            if (mCallback != null) {
                mCallback.onDeleteEnd();
            }
            WindowHelper.keepScreenOn(mActivity, false);
            if(mFragment != null && mFragment instanceof IFragmentDialog) {
                ((IFragmentDialog) mFragment).dismissFragmentDialog(DLG_ID_DELETE_PROGRESS);
                mFragment	= null;
            }
            mActivity 		= null;
        }

        /**
         * Runs on the main thread after a cancelled doInBackground returns; changes are still
         * committed because items handed over before cancellation remain deleted, and here the
         * progress dialog closes before onDeleteCancel is reported.
         */
        @Override
        protected void onCancelled() {
            Log.d(TAG, "[DeleteTask][onCancelled] cancelled+");
            super.onCancelled();
            if (mAdapter != null) {
                mAdapter.checkCommitChange();
            } else if(mCollection != null) {
                mCollection.checkCommitChange();
            }
            if(mFragment != null && mFragment instanceof IFragmentDialog) {
                ((IFragmentDialog) mFragment).dismissFragmentDialog(DLG_ID_DELETE_PROGRESS);
                mFragment	= null;
            }
            if (mCallback != null) {
                mCallback.onDeleteCancel();
            }
            WindowHelper.keepScreenOn(mActivity, false);
            mActivity 		= null;
            Log.d(TAG, "[DeleteTask][onCancelled] cancelled-");
        }

        /**
         * Resolves the selected positions to media and hands them to the collection in one bulk
         * call with no content resolver; it has no cancellation checks, and a null position list
         * passes a null media list through.
         */
        private void removeVirtualAlbum(Activity act, GalleryCollection parent, ArrayList<Integer> mRemoveObject) {
            Log.d(TAG, "[DeleteTask][removeVirtualAlbum] +++");
            if (parent == null) {
                return;
            }

            ArrayList<GalleryMedia> mediaList = null;
            if (mRemoveObject != null) {
                int count = mRemoveObject.size();
                // An empty selection returns without calling the collection at all.
                if (count <= 0) {
                    return;
                }
                ImageManager.IImageList imageList = parent.getImageList();
                if (imageList == null) {
                    return;
                }
                mediaList = new ArrayList<GalleryMedia>(count);
                for (Integer pos : mRemoveObject) {
                    GalleryMedia media = imageList.getMediaAt(pos);
                    if (media != null) {
                        mediaList.add(media);
                    }
                }
            }
            
            parent.onBulkDeleteIBT(null, mCollectionManager, mediaList);
        }

        /**
         * Deletes files in a folder-like collection. Positions are sorted ascending in place, null
         * or cloud items are skipped, DRM items are deleted one by one, group covers are deferred
         * to the loop below, and the rest are flushed in batches.
         */
        private void deleteMedias(Activity act, GalleryCollection parent, ArrayList<Integer> mDeleteObject) {
            Log.d(TAG, "[DeleteTask][deleteMedias] +++");
            if (act == null || act.isFinishing() || parent == null) {
                return;
            }

            boolean isCancelled = false;
            ImageManager.IImageList imageList = parent.getImageList();
            if ((imageList == null)) {
                // Loads and commits the list when the collection has none cached yet.
                imageList = parent.doLoadData(act, mCollectionManager, null);
                parent.checkCommitChange();
            }
            if (imageList == null) {
                Log.w(TAG, "[DeleteTask][deleteMedias] imageList is null");
                return;
            }
            
            int totalCount = imageList.getCount();
            if (totalCount <= 0) {
                return;
            }
            int mDeleteCount = (mDeleteObject != null) ? mDeleteObject.size() : totalCount;
            if (mDeleteObject != null) {
                // Sorting changes the caller's list, which is the one taken from the bundle.
                Collections.sort(mDeleteObject);
            }

            // The first item's path is captured before anything is deleted, for the folder
            // clean-up at the end.
            GalleryMedia firstImage = imageList.getMediaAt(0);
            if (firstImage == null) {
                Log.w(TAG, "[DeleteTask][deleteMedias] firstImage is null");
                return;
            }
            String imagePath = firstImage.getDataPath();
            
            ArrayList<GalleryMedia> mediaForBulkDelete = new ArrayList<GalleryMedia>();
            ArrayList<GalleryMedia> mediaForMediaGroupDelete = new ArrayList<GalleryMedia>();
            ContentResolver cr = act.getContentResolver();
            int count = 0;
            for(int i = 0; i < mDeleteCount; i++) {
                // On cancellation the unflushed batch is discarded, so those items survive while
                // earlier flushed or DRM items remain deleted.
                if (isCancelled()) {
                    Log.d(TAG, "[DeleteTask][deleteMedias] delete cancelled");
                    isCancelled = true;
                    mediaForBulkDelete.clear();
                    break;
                }
                int pos = i;
                if(mDeleteObject != null) {
                    pos = mDeleteObject.get(i);
                }
                GalleryMedia image = imageList.getMediaAt(pos);
                if (image != null && !image.isCloud()) {
                    if (image.isMediaGroup()) {
                        //media group -> delete as a group later
                        mediaForMediaGroupDelete.add(image);
                    } else {
                        if(image.isDrm()) {
                            //if image is drm then use other method to delete
                            parent.onDeleteIBT(cr, mCollectionManager, image);
                        } else {
                            mediaForBulkDelete.add(image);
                        }
                    }
                    // count includes only non-null local items, both batched and handled
                    // otherwise.
                    count++;
                    int mod = (count % INT_BULK_DELETE_COUNT);
                    // Flushes every 25 counted items and when count reaches the selection size.
                    // Example: 60 local items flush at 25, 50 and 60; if 2 of them are cloud
                    // items, count stops at 58 and the last 8 are flushed after the loop.
                    if ((count > 0) && ((mod == 0)||(count == mDeleteCount))) {
                        // do delete now.
                       parent.onBulkDeleteIBT(cr, mCollectionManager, mediaForBulkDelete);
                       mediaForBulkDelete.clear();
                    }
                } else {
                    Log.w(TAG, "[DeleteTask][deleteMedias] image is null at position " + pos);
                }
            }

            if(mediaForBulkDelete.size() > 0) {
                parent.onBulkDeleteIBT(cr, mCollectionManager, mediaForBulkDelete);
                mediaForBulkDelete.clear();
            }

            // Each deferred group is deleted whole through a temporary collection of its kind,
            // passing no positions; if that returns false, including for an unrecognised group,
            // only the cover is deleted from the outer collection.
            for(GalleryMedia image : mediaForMediaGroupDelete) {
                if (isCancelled()) {
                    Log.d(TAG, "[DeleteTask][deleteMedias] delete cancelled");
                    isCancelled = true;
                    mediaForMediaGroupDelete.clear();
                    break;
                }
                GalleryCollection parentCollection = null;
                if(true == image.isBurstPhoto()) {
                    parentCollection = new BurstShotCollection(act, image.getBucketId(), image.getDataPath());
                } else if(true == image.isSelfie()) {
                    parentCollection = new SelfieCollection(act, image.getDataPath());
                } else if(true == image.isZoeCover()) {
                    parentCollection = new ZoeCollection(act, image.getDataPath());
                } else if(true == image.isRawShot()) {
                    parentCollection = new RawMediaCollection(act, image);
                } else {
                    Log.w(TAG, "[DeleteTask][deleteMedias] not media group!");
                }
                if(false == deleteMediaGroup(act, parentCollection, null, null)) {
                    parent.onDeleteIBT(cr, mCollectionManager, image);
                }
                // The temporary collection is released after each group so its resources are
                // freed.
                if (parentCollection != null) {
                    parentCollection.release();
                }
            }

            // Folder removal is attempted only when mIsDeleteFolder survived the regular-folder
            // check in doInBackground.
            if ((!isCancelled || imagePath != null) && mIsDeleteFolder) {
                // Try to delete the folder if it is empty now.
                deleteEmptyFolder(cr, imagePath);
            }
            Log.d(TAG, "[DeleteTask][deleteMedias] ---");
        }

        /**
         * Deletes the selected members of a group collection, or all members when no positions are
         * given. The cover or RAW item is held back until the others are gone so a surviving image
         * can first be made the best shot; file members go one at a time, the rest in batches of
         * 10. Returns false on missing input and true otherwise, even after cancellation.
         */
        private boolean deleteMediaGroup(Activity act, GalleryCollection parent,
                                         MediaListAdapter adapter, ArrayList<Integer> mDeleteObject) {
            if (act == null || act.isFinishing() || parent == null) {
                return false;
            }
            boolean result = false;

            final String collectionType = parent.getType();
            boolean isBurstPhoto = "com.htc.HTCAlbum.BURST_SHOTS".equals(collectionType);
            boolean isSelfie = "com.htc.HTCAlbum.SELFIE".equals(collectionType);
            if(Constants.DEBUG) {
                Log.d(TAG, "[DeleteTask][deleteMediaGroup] +++, isBurstShot " + isBurstPhoto + " isSelfie " + isSelfie);
            }

            ImageManager.IImageList imageList = parent.getImageList();
            if ((imageList == null)) {
                // As in deleteMedias, an uncached list is loaded and committed before use.
                imageList = parent.doLoadData(act,mCollectionManager,null);
                parent.checkCommitChange();
            }
            if (imageList == null) {
                Log.w(TAG, "[DeleteTask][deleteMediaGroup] imageList is null");
                return false;
            }
            boolean isCancelled = false;
            ContentResolver cr          = act.getContentResolver();
            int imageListCount = imageList.getCount();
            if (imageListCount <= 0) {
                return false;
            }
            GalleryMedia deletebestImage = null;
            int mDeleteCount = (mDeleteObject != null) ? mDeleteObject.size() : imageListCount;
            if (mDeleteObject != null) {
                // Sorting changes the caller's list in place.
                Collections.sort(mDeleteObject);
            }
            
            int setNewBestPos = -1;
            
            // A replacement best position is computed only when some images survive, and only for
            // burst or selfie groups; with no position list the counts are equal, so no
            // replacement is computed.
            if(imageListCount != mDeleteCount) {
            	if (isBurstPhoto || isSelfie) {
            		setNewBestPos = getNewBurstBestPosition(imageList, mDeleteObject);
            	} else {
            		Log.w(TAG, "[deleteMediaGroup] Not ContinuousShot. imageListSize "
                            + imageListCount + ", deleteSize "
                            + mDeleteCount);
            	}
            }
            
            GalleryMedia firstImage = imageList.getMediaAt(0);
            if (firstImage == null) {
                Log.w(TAG, "[DeleteTask][deleteMediaGroup] firstImage is null");
                return false;
            }
            String imagePath = firstImage.getDataPath();
            
            int count = 0;
            GalleryMedia image = null;
            ArrayList<GalleryMedia> mediaForBulkDelete = new ArrayList<GalleryMedia>();
            for(int i = 0; i < mDeleteCount; i++) {
                if (isCancelled()) {
                    if(Constants.DEBUG) Log.d(TAG, "[DeleteTask][deleteMediaGroup] delete cancelled");
                    isCancelled = true;
                    deletebestImage = null;
                    mediaForBulkDelete.clear();
                    break;
                }
                
                int pos = i;
                if(mDeleteObject != null) {
                    pos = mDeleteObject.get(i);
                }

                image = imageList.getMediaAt(pos);
                if (image != null && !image.isCloud()) {
                    // A cover or RAW item is remembered rather than deleted here; if several are
                    // selected, the last one seen is the one deleted after the loop.
                    if (image.isContinuousPhotoCover()) {
                        deletebestImage = image;
                    } else if (image.isRawShot()) {
                        deletebestImage = image;
                    } else {
                        if(pos != setNewBestPos) {
                        	if(image.isFile()) {
                                parent.onDeleteIBT(cr, mCollectionManager, image);
                            } else {
                                mediaForBulkDelete.add(image);
                            }
                        }
                    }
                    count++;
                    int mod = (count % INT_BULK_BURST_IMAGE_DELETE_COUNT);
                    // Batches flush every 10 counted items and at the selection size; anything
                    // left from skipped items is flushed just after the loop.
                    if ((count > 0) && ((mod == 0)||(count == mDeleteCount))) {
                        // do delete now.
                        parent.onBulkDeleteIBT(cr, mCollectionManager, mediaForBulkDelete);
                        mediaForBulkDelete.clear();
                    }
                } else {
                    Log.w(TAG, "[DeleteTask][deleteMediaGroup] ContinuousShot is null at position " + pos);
                }
            }
            
            if (mediaForBulkDelete.size() > 0) {
                parent.onBulkDeleteIBT(cr, mCollectionManager, mediaForBulkDelete);
                mediaForBulkDelete.clear();
            }
            
            // When the cover is deleted and an image survives, that image becomes the new best
            // shot and, for burst collections, the next cover id when it differs; when the cover
            // stays, a burst collection records its current cover as the next cover.
            if(deletebestImage != null) {
            	if (setNewBestPos > -1) {
            		 long newCoverId = setNewBurstBestImage(imageList,deletebestImage, setNewBestPos);
            		 if(parent instanceof BurstShotCollection) {
            		     if(deletebestImage.Id() != newCoverId) {
 		                    ((BurstShotCollection)parent).setNextCoverId(newCoverId);
 		                }
                     }
            	}
            	parent.onDeleteIBT(cr, mCollectionManager, deletebestImage);
            } else {
                if(parent instanceof BurstShotCollection) {
                    GalleryMedia cover = ((BurstShotCollection)parent).getCoverImage();
                    if(cover != null) {
                        ((BurstShotCollection)parent).setNextCoverId(cover.Id());
                    }
                }
           }

           try {
                // Compares the list's count with the number of items processed; a difference of
                // exactly one means a single image survives, so the group is reloaded and its
                // remaining image's container is expanded.
                if (imageList.getCount() - count == 1) {
                    if (isBurstPhoto || isSelfie) {
                        ImageManager.IImageList newImageList = parent.doLoadData(act,mCollectionManager,null);
                        if (newImageList != null) {
                            if(newImageList.getCount() != 1) {
                                Log.d(TAG, "[DeleteTask][deleteMediaGroup]: ERROR: should only one image");
                            }
                            GalleryMedia newBestImage = newImageList.getMediaAt(0);
                            if (newBestImage != null) {
                                ImageManager.BurstPhotoImageList newImageListObject = (ImageManager.BurstPhotoImageList) newBestImage.getContainer();
                                if (newImageListObject != null) {
                                    newImageListObject.expand();
                                }
                            } else {
                                Log.d(TAG, "[DeleteTask][deleteMediaGroup]: newBestImage is null");
                            }
                        }
                    } else {
                        Log.e(TAG, "[deleteMediaGroup] Not BurstShot. ImageListCount "
                                + imageList.getCount() + ", countDeleted "
                                + count);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "[DeleteTask][deleteMediaGroup] expand burst fail: " + e.getMessage(), e);
                // An expansion failure is logged and marked as cancelled, but the method still
                // reports true.
                isCancelled = true;
            }
            result = true;

            // The leftover folder is removed only when the first image's path lies in a
            // DCIM/<digits>BURST folder.
            if ((!isCancelled || imagePath != null) && isBurstFolder(imagePath)) {
                // Try to delete the burst folder if it is empty now.
                deleteEmptyFolder(cr, imagePath);
            }
            if (Constants.DEBUG) {
                Log.d(TAG, "[DeleteTask][deleteMediaGroup] ---");
            }
            return result;
        }

        /**
         * Uses the old cover's container to mark the image at newBestPos as best and returns that
         * image's id, or -1 when the list, the old cover, its container or the new image is
         * missing.
         */
        private long setNewBurstBestImage(ImageManager.IImageList parent, GalleryMedia oldImage, int newBestPos) {
            long newCoverId = -1;
            if (parent == null || oldImage == null) {
                return newCoverId;
            }
            ImageManager.BurstPhotoImageList imageListObject = (ImageManager.BurstPhotoImageList) oldImage.getContainer();
            GalleryMedia newBestImage = parent.getMediaAt(newBestPos);
            if (imageListObject == null || newBestImage == null) {
                return newCoverId;
            }
            imageListObject.setBestShot(newBestImage, false);
            newCoverId = newBestImage.Id();
            
            return newCoverId;
        }

        /**
         * Removes highlight items one at a time without batching, first recording each item with
         * MediaWeightHandler; a null position list processes every item, and cancellation stops at
         * the next position.
         */
        private void removeHighlgihtMedias(Activity act, GalleryCollection parent, ArrayList<Integer> removeObject) {
            if(Constants.DEBUG) Log.d(TAG, "[DeleteTask][removeFavoriteMedias] +++");
            if(act == null || parent == null) return;

            ImageManager.IImageList imageList = parent.getImageList();
            if((imageList == null)) {
                imageList = parent.doLoadData(act, mCollectionManager, null);
                parent.checkCommitChange();
            }

            if(imageList == null) {
                Log.d(TAG, "[DeleteTask][removeFavoriteMedias]: imageList is null");
                return;
            }

            ContentResolver cr = act.getContentResolver();
            int removeCount = (removeObject != null) ? removeObject.size() : imageList.getCount();

            for(int i = 0; i < removeCount; i++) {
                if (isCancelled()) {
                    if(Constants.DEBUG) Log.d(TAG, "[DeleteTask][removeFavoriteMedias] delete cancelled");
                    break;
                }
                int pos = i;
                if(removeObject != null) {
                    pos = removeObject.get(i);
                }

                GalleryMedia image = imageList.getMediaAt(pos);
                if(image != null) {
                	MediaWeightHandler.pushAction((int)image.Id(), 8, image.isVideo(), 0, image.isCorrupted());
                }
                parent.onDeleteIBT(cr, mCollectionManager, image);
            }
            if(Constants.DEBUG) Log.d(TAG, "[DeleteTask][removeFavoriteMedias] ---");
        }
    }

    /**
     * Host callbacks in run order: onDeleteStart on the main thread, requestReloadAdapter on the
     * worker thread, then onDeleteEnd or onDeleteCancel on the main thread; onDeleteCancel also
     * fires when the single dialog is cancelled, and onDismissDeleteAll when the delete-all dialog
     * is cancelled.
     */
    public static interface DeleteCallbackListener {
        /**
         * Called from doInBackground; returning true makes the task reload the adapter on the
         * worker thread.
         */
        public boolean requestReloadAdapter();
        public void onDismissDeleteAll();
        public void onDeleteCancel();
        public void onDeleteEnd();
        public void onDeleteStart();
    }
}
