/*
 * Wraps an Android DrmManagerClient bound to one media file, given as a content Uri, a file path
 * or both. It answers questions about that file: whether it is DRM content, its original and
 * delivery MIME types, its rights status, its constraint values and its size. It also sends rights
 * acquisition and consumption requests to the DRM plugin. Each constructor creates the client
 * first and then stores the file reference, and every query checks both before touching the
 * client, otherwise logging and returning a default such as null, false, 0 or -1. MIME type
 * lookups are memoized in a static map shared by all instances until releaseCache clears it.
 */
package com.htc.album.drm;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.drm.DrmInfo;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.opensense2.album.util.DateTimeManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public class DrmManagerHelper {
    static final String TAG = "DrmManagerHelper";

    // Token passed as data in requests to the DRM plugin; replace with the real value.
    public static final byte[] ALLOW_COMBINE_DELIVERY = {
            0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    /**
     * Created in initialization and set back to null in deInitialization; isDrmClientInitialized
     * only reports whether this is non-null, so every method that reaches the client gates on it.
     */
    private DrmManagerClient    mDrmClient  = null;
    /**
     * When both this and mDrmFilePath are set, this Uri wins in every client call; the path alone
     * still feeds logs, the media store lookup in isDrmFile and the file length fallback in
     * getDrmFileSize.
     */
    private Uri                 mDrmFileUri = null;
    private String              mDrmFilePath= null;	
    private Context             mContext    = null;
    /**
     * Shared by every helper instance and only emptied by releaseCache, so a file looked up once
     * keeps its cached MIME types across helpers created later for the same Uri or path.
     */
    private static HashMap<String, DrmCache> mCache = new HashMap<String, DrmCache>();

    /**
     * A helper class of DRM.
     * This class will be provide a simple interface for quickly communication with DRM manager.
     */	
    public DrmManagerHelper(Context CurrentContext) {
        // The context must be stored before initialization runs, because initialization returns
        // false without creating a client when it is null, and no later call creates one.
        mContext = CurrentContext;   	
        initialization();
    }
    public DrmManagerHelper(Context CurrentContext,String filePath) {
        // Delegating first guarantees the client exists before the file reference is stored; a
        // null path here leaves nothing assigned, so every query fails its gate and returns its
        // default.
        this(CurrentContext); 
        assignDrmFilePath(null, filePath);
    }
    public DrmManagerHelper(Context CurrentContext,Uri fileUri, String filePath) {
        this(CurrentContext); 
        // Either argument may be null; the helper counts as unassigned only when both are.
        assignDrmFilePath(fileUri, filePath);
    }
    /**
     * Releases resources.
     * This method releases all internal resources immediately.
     * Please called when you no longer use an instance of current helper.
     */
    public void release() {
        // After this the client and the file reference are both null, and since initialization is
        // only called from the constructor, every later query on this instance just logs and
        // returns its default.
        deInitialization();
    }

    private boolean initialization() {
        boolean result = false;

        if (null == mContext) { return result; }

        // The guard keeps an existing client from being replaced without release.
        if (!isDrmClientInitialized()) {
            mDrmClient = new DrmManagerClient(mContext);
            // Starts with no listeners, so no callbacks reach the app until setOnEventListener or
            // setOnErrorListener installs one; the info listener has no setter in this class and
            // stays null.
            mDrmClient.setOnErrorListener(null);
            mDrmClient.setOnEventListener(null);
            mDrmClient.setOnInfoListener(null);
        }

        result = isDrmClientInitialized();
        if (!result) {
            Log.e(TAG, "initial DRM manager failed.");
        }

        return result;
    }   
    @SuppressLint("NewApi")
	private void deInitialization() {
        if (isDrmFileAssigned()) {
            mDrmFileUri = null;
            mDrmFilePath = null;
        }
        
        if (isDrmClientInitialized()) {
        	// The native client is released before the field is nulled, and the null makes every
        	// later gate fail instead of touching a released client.
        	mDrmClient.release();
        	mDrmClient = null;
        }
    }
    private boolean assignDrmFilePath(Uri uriFilePath, String strFilePath) {
        boolean result = false;

        mDrmFileUri = uriFilePath;
        mDrmFilePath = strFilePath;

        result = isDrmFileAssigned();

        return result;
    }     
    public boolean isDrmClientInitialized() {
        boolean result = false;

        if (null != mDrmClient) {
            result = true;
        }

        return result;
    }    
    private boolean isDrmFileAssigned() {
        boolean result = false;

        // Either reference alone is enough; for example a Uri with a null path counts as assigned.
        if (null != mDrmFileUri || null != mDrmFilePath) {
            result = true;
        }

        return result;
    }
    /**
     * Returns the plugin's "DeliveryType" metadata value, which getDrmNType and getDrmStatus
     * compare with ForwardLock, CombineDelivery and SeparateDelivery. The cache is read first and
     * only a non-null value is stored, so a file whose metadata lacks the key is asked for again
     * on every call.
     */
    private String acquireDrmMimeType() {
        String strMimeType = null;
        if (isDrmClientInitialized() && isDrmFileAssigned()) {
            DrmCache cache  = getCache();
            
            if (cache.mDrmType != null) {
                strMimeType = cache.mDrmType;
            }
            else
            {
            ContentValues extraMetaData = null;
            if (null != mDrmFileUri) {
                // Uri before path, matching every other client call in this class.
                extraMetaData = mDrmClient.getMetadata(mDrmFileUri);
            }
            else if (null != mDrmFilePath) {
                extraMetaData = mDrmClient.getMetadata(mDrmFilePath);
            }   
            if (null != extraMetaData) {
                // DRM content extracted metadata is a content values. 
                // Now, we only extract the "DeliveryType" item for usage.
                if (extraMetaData.get("DeliveryType") != null) {
                   strMimeType = extraMetaData.get("DeliveryType").toString();
                   cache.mDrmType = strMimeType;
                }
                else
                {
                   Log.d(TAG, "acquireMetadata get DeliveryType==null " + mDrmFilePath);
                }
            }
            else
            {
                Log.d(TAG, "acquireMetadata ContentValues == null " + mDrmFilePath);
            }
	        }
        }
        if(strMimeType == null)
        {
            Log.d(TAG, "mDrmFilePath : " + mDrmFilePath + ", acquire DRM mimeType is failed.");  
        }
        return strMimeType;
    }        
    /**
     * Tests only the forward-lock DRM MIME type "application/x-android-drm-fl", so false means
     * this type is not handled for the file or the helper is not ready.
     */
    public boolean isCanHandleDrmFilePath() {
        boolean result = false;

        if (isDrmClientInitialized() && isDrmFileAssigned()) {	
            if (null != mDrmFileUri) {
                result = mDrmClient.canHandle(mDrmFileUri, "application/x-android-drm-fl");
            }
            else if (null != mDrmFilePath) {
                result = mDrmClient.canHandle(mDrmFilePath, "application/x-android-drm-fl");
            }
        }

        return result;
    }   
    /**
     * Asks the client for the MIME type of the content inside the DRM wrapper and caches it per
     * file. A null answer is stored too, which leaves the entry null, so the next call asks the
     * client again.
     */
    public String acquireOriginalMimeType() {
        String strOriMimeType = null;

        if (isDrmClientInitialized() && isDrmFileAssigned()) {
        	DrmCache cache = getCache();
        	
        	if (cache.mMimeType != null)
        	    strOriMimeType = cache.mMimeType;
        	else {
        		if (null != mDrmFileUri) {
                    strOriMimeType = mDrmClient.getOriginalMimeType(mDrmFileUri);
                }
                else if (null != mDrmFilePath) {
                    strOriMimeType = mDrmClient.getOriginalMimeType(mDrmFilePath);
                }
        		// Stored even when null, which is the same as not caching it.
        		cache.mMimeType = strOriMimeType;
        	}
			Log.e(TAG, "mDrmFilePath : " + mDrmFilePath + ", original mimeType : " + strOriMimeType);	
        }
        else {
			Log.e(TAG, "mDrmFilePath : " + mDrmFilePath + ", acquire original mimetype is failed.");
		}

        return strOriMimeType;
    }     
    /**
     * Picks the action from the original MIME type, DISPLAY for image and PLAY otherwise, with
     * audio yielding null at once, then reads one named value from that action's constraints.
     * "Start" and "End" go through Long.parseLong and DateTimeManager.getDateTimeString, "Count"
     * comes back as an Integer and "Interval" as a Long; any other key or a missing value yields
     * null. For example, key "Count" with a stored Count of 3 returns Integer 3.
     */
    private Object acquireConstaintObject(String strKey) {
        Object objResult = null;

        if (isDrmClientInitialized() && isDrmFileAssigned()) {
		    // PLAY also covers a null MIME type, where none of the prefix tests run.
		    int t_nAction = DrmStore.Action.PLAY;		// default
            String strMimeType = acquireOriginalMimeType();
            if (null != strMimeType) {
                if (strMimeType.startsWith("video")) {
                    t_nAction = DrmStore.Action.PLAY;
                }
        
                if (strMimeType.startsWith("image")) {
                    t_nAction = DrmStore.Action.DISPLAY;
                }
                
                if (strMimeType.startsWith("audio")) {
                    Log.e(TAG, "mDrmFilePath : " + mDrmFilePath + ", is this a AUDIO!!??");	
					return objResult;
                }
            }
        
            Log.e(TAG, "mDrmFilePath : " + mDrmFilePath + ", action type : " + t_nAction);	
            ContentValues constraintValues = getConstraints(t_nAction);

            if (null != constraintValues) {
                // assign the object, and prepare to return
                if (strKey.equals("Start")) {
                    String strDT = constraintValues.getAsString("Start");
					// A missing or blank value leaves the result null instead of reaching
					// Long.parseLong.
					if (null != strDT && !strDT.trim().isEmpty()){
						objResult      = DateTimeManager.getDateTimeString(mContext, Long.parseLong(strDT));
					}
                    Log.d(TAG, "start = " + objResult);
                }
                if (strKey.equals("End")) {
                    String strDT = constraintValues.getAsString("End");
					if (null != strDT && !strDT.trim().isEmpty()){
						objResult      = DateTimeManager.getDateTimeString(mContext, Long.parseLong(strDT));
					}
					Log.d(TAG, "end = " + objResult);
                }
                if (strKey.equals("Count")) {
                    Integer strCount = constraintValues.getAsInteger("Count");
                    if (null != strCount) {
                        objResult = strCount;
                    }
                    Log.d(TAG, "count = " + objResult);
                }
                if (strKey.equals("Interval")) {
                    Long strIntverval = constraintValues.getAsLong("Interval");
                    if (null != strIntverval) {
                        objResult = strIntverval;
                    }
                    Log.d(TAG, "interval = " + objResult);
                }
            }

            if(objResult == null)
            {
                Log.e(TAG, "mDrmFilePath : " + mDrmFilePath + ", key : " + strKey + ", acquire constraint string is failed.");
            }
        }
        else {
			Log.e(TAG, "mDrmFilePath : " + mDrmFilePath + ", acquire constaint string is failed.");
        }

        return objResult;
    }
    /**
     * Only PLAY and DISPLAY reach the client; any other action, or a helper without a client or
     * file, returns null. acquireConstaintObject reads the returned values by key.
     */
    public ContentValues getConstraints(int Action) {
        ContentValues constraintValues = null;
        if (isDrmClientInitialized() && isDrmFileAssigned()) {
        	switch(Action){
			case DrmStore.Action.PLAY:
			case DrmStore.Action.DISPLAY:
				if (null != mDrmFileUri) {
                	constraintValues = mDrmClient.getConstraints(mDrmFileUri, Action);
            	}
            	else if (null != mDrmFilePath) {
                	constraintValues = mDrmClient.getConstraints(mDrmFilePath, Action);
            	}
				break;
			default:
				break;
        	}
        }
        else {
			Log.d(TAG, "initial DRM manager failed.");
			Log.d(TAG, "mDrmFilePath : " + mDrmFilePath + ", check whether an DRM file or no is failed.");
			Log.d(TAG, "this should not happen, something was wrong.");
		}

        return constraintValues;
    }       
    /**
     * Returns the client's rights status for PLAY when the original type is video and for DISPLAY
     * when it is image. It returns -1 when the helper is not ready, when the type is null, or when
     * it is neither video nor image, audio included.
     */
    private int checkRightsStatus() {
        int ret = -1;

        if (isDrmClientInitialized() && isDrmFileAssigned()) {
            String strMimeType = acquireOriginalMimeType();
            if (null != strMimeType) {
                if (strMimeType.startsWith("video")) {
                    if (null != mDrmFileUri) {
                        ret = mDrmClient.checkRightsStatus(mDrmFileUri, DrmStore.Action.PLAY);
                    }
                    else if (null != mDrmFilePath) {
                        ret = mDrmClient.checkRightsStatus(mDrmFilePath, DrmStore.Action.PLAY);
                    }
                }
        
                if (strMimeType.startsWith("image")) {
                    if (null != mDrmFileUri) {
                        ret = mDrmClient.checkRightsStatus(mDrmFileUri, DrmStore.Action.DISPLAY);
                    }
                    else if (null != mDrmFilePath) {
                        ret = mDrmClient.checkRightsStatus(mDrmFilePath, DrmStore.Action.DISPLAY);
                    }
                }
                if (strMimeType.startsWith("audio")) {
                    if (null != mDrmFileUri) {
                        ret = mDrmClient.checkRightsStatus(mDrmFileUri, DrmStore.Action.PLAY);
                    }
                    else if (null != mDrmFilePath) {
                        ret = mDrmClient.checkRightsStatus(mDrmFilePath, DrmStore.Action.PLAY);
                    }
                    ret = -1;
                }
            }
            
            // RightsStatus constants are non-negative, so -1 can only mean one of the failures
            // above.
            if(ret == -1)
            {
                Log.e(TAG, "mDrmFilePath : " + mDrmFilePath + ", mimeType : " + strMimeType + ", check rights status is failed.");
            }

        }
        else {
			Log.d(TAG, "mDrmFilePath : " + mDrmFilePath + ", check rights status is failed.");
		}

        return ret;
    }  	
    /**
     * Returns the client's status code, or 0 when not ready; every caller in this class ignores
     * it.
     */
    private int processDrmInfo(DrmInfo drmInfo) {
        int result = 0;

        if (isDrmClientInitialized() && isDrmFileAssigned()) {
            result = mDrmClient.processDrmInfo(drmInfo);
        }
        else {
			Log.d(TAG, "mDrmFilePath : " + mDrmFilePath + ", process drm info failed.");
		}

        return result;
    }	
    /**
     * Builds a rights acquisition progress request in the OMA DRM message type and sets "Last" to
     * true with no "Offset" or "Size", unlike acquireDrmContentByOffset.
     */
    public void acquireDrmContent() {
        if (isDrmClientInitialized() && isDrmFileAssigned()) {
            DrmInfo request = null;

            request = new DrmInfo(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_PROGRESS_INFO, ALLOW_COMBINE_DELIVERY, "application/vnd.oma.drm.message");
            if (null != mDrmFileUri) {
                request.put("URI", mDrmFileUri);
                // With a Uri set, the path is still sent under "Path", even when null, beside the
                // Uri under "URI" and "ReqisterPlaybackPath".
                request.put("Path", mDrmFilePath);
                request.put("ReqisterPlaybackPath", mDrmFileUri); 
            }
            else if (null != mDrmFilePath) {
                request.put("Path", mDrmFilePath);
                request.put("ReqisterPlaybackPath", mDrmFilePath);
            }

            request.put("Last", true);
            processDrmInfo(request);
        }
        else {
			Log.d(TAG, "initial DRM manager failed.");
			Log.d(TAG, "this should not happen, something was wrong.");
			Log.d(TAG, "mDrmFilePath : " + mDrmFilePath + ", check whether an DRM file or no is failed.");
		}
    }
    /**
     * Sends the same request as acquireDrmContent, adding the byte range as decimal strings under
     * "Offset" and "Size" and the caller's flag under "Last". For example, offset 4096, length
     * 1024 and is_tail false put "4096", "1024" and false.
     */
    public void acquireDrmContentByOffset(long offset, long retrieve_length, boolean is_tail) {
        if (isDrmClientInitialized() && isDrmFileAssigned()) {
            DrmInfo request = null;

            request = new DrmInfo(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_PROGRESS_INFO, ALLOW_COMBINE_DELIVERY, "application/vnd.oma.drm.message");
            if (null != mDrmFileUri) {
                request.put("URI", mDrmFileUri);
                request.put("Path", mDrmFilePath);
                request.put("ReqisterPlaybackPath", mDrmFileUri);
            }
            else if (null != mDrmFilePath) {
                request.put("Path", mDrmFilePath);
                request.put("ReqisterPlaybackPath", mDrmFilePath);
            }

            request.put("Offset", String.valueOf(offset));
            request.put("Size", String.valueOf(retrieve_length));
            request.put("Last", is_tail);
            processDrmInfo(request);
        }
        else {
            Log.d(TAG, "initial DRM manager failed.");
            Log.d(TAG, "this should not happen, something was wrong.");
            Log.d(TAG, "mDrmFilePath : " + mDrmFilePath + ", check whether an DRM file or no is failed.");
        }
    }
    /**
     * Decides differently per reference. With a Uri it defers to isCanHandleDrmFilePath. With only
     * a path it reads the media store's is_drm column for the row whose _data equals the path, in
     * the external video or image table chosen by the original MIME type, and a value of 1 or more
     * means DRM.
     */
    public boolean isDrmFile() {
        boolean bIsDrm = false;
        if (null != mContext && isDrmClientInitialized() && isDrmFileAssigned()) {
            if (null != mDrmFileUri) {
                bIsDrm = isCanHandleDrmFilePath();
            }
            else if (null != mDrmFilePath) {
                String strMimeType = acquireOriginalMimeType();
                String strDrmColumnName = "";
                // Binding the path as a selection argument to "_data=?" means characters in it are
                // never read as SQL.
                String[] selectionArgs = {mDrmFilePath};

                Cursor c = null;
                try {
                    if (null != strMimeType) {
                        if (strMimeType.startsWith("video")) {
                            strDrmColumnName = "is_drm";
                            String[] projection = new String[]{strDrmColumnName};
                            StringBuilder where = new StringBuilder().append("_data").append("=?");

                            c = mContext.getContentResolver().
                                    query(MediaProviderHelper.EXTERNAL_VIDEO_CONTENT_URI,
                                          projection,
                                          where.toString(),
                                          selectionArgs,
                                          null);
                        }

                        if (strMimeType.startsWith("image")) {
                            strDrmColumnName = "is_drm";
                            String[] projection = new String[]{strDrmColumnName};
                            StringBuilder where = new StringBuilder().append("_data").append("=?");

                            c = mContext.getContentResolver().
                                    query(MediaProviderHelper.EXTERNAL_IMAGE_CONTENT_URI,
                                          projection,
                                          where.toString(),
                                          selectionArgs,
                                          null);
                        }

                        if (strMimeType.startsWith("audio")) {
                            Log.d(TAG, "mDrmFilePath : " + mDrmFilePath + ", is this a AUDIO!!??");
                            // Audio returns false here, before any query or fallback; the finally
                            // block still runs but has no cursor to close.
                            return bIsDrm;
                        }
                    }

                    // c is still null when the MIME type is null or neither video nor image, so
                    // those cases, like a table with no matching row, fall back to
                    // isCanHandleDrmFilePath.
                    if (null != c && c.getCount() > 0) {
                        c.moveToFirst();
                        int nIndex = c.getColumnIndex(strDrmColumnName);
                        if (nIndex >= 0) {
                            long nIsDrm = c.getLong(nIndex);
                            if (nIsDrm >= 1) {
                                bIsDrm = true;
                            }
                        }
                    }
                    else {
                        bIsDrm = isCanHandleDrmFilePath();
                    }
                }
                catch (Exception e) {
                    // A failed query is logged and the result stays false unless it was already
                    // set; the cursor is still closed in finally.
                    Log.d(TAG, "[isDrmFile] e = " + e);
                }
                finally {
                    if (null != c) {
                        c.close();
                    }
                }
            }
        }
        else {
            Log.d(TAG, "initial DRM manager failed.");
            Log.d(TAG, "mDrmFilePath : " + mDrmFilePath + ", check whether an DRM file or no is failed.");
            Log.d(TAG, "this should not happen, something was wrong.");
        }

        return bIsDrm;
    }    	
    /**
     * Prefers the Uri, opening it read-only and taking the descriptor's stat size. If the Uri
     * cannot be opened or the size is 0 or less, including the -1 getStatSize gives for an unknown
     * size, the path's File.length is used instead, which is 0 for a missing file. Returns 0 when
     * the helper is not ready.
     */
    public long getDrmFileSize() {
        long totalSize = 0;

        if (null == mContext || !isDrmClientInitialized() || !isDrmFileAssigned()) {
            Log.d(TAG, "[getDrmFileSize] initial DRM manager failed.");
            Log.d(TAG, "mDrmFilePath : " + mDrmFilePath + ", check whether an DRM file or no is failed.");          
            return totalSize;
        }

        if (null != mDrmFileUri) {
          AssetFileDescriptor fd = null;
          try {
            fd = mContext.getContentResolver().openAssetFileDescriptor(mDrmFileUri, "r");
            ParcelFileDescriptor pfd = fd.getParcelFileDescriptor();
            totalSize = pfd.getStatSize();
          } catch (FileNotFoundException ex) {
            totalSize = 0;
            Log.w(TAG, "[getDrmFileSize]" + " fail to open " + mDrmFileUri);
          } finally {
            if (fd != null) {
              try {
                // A close failure is ignored because the size has already been read.
                fd.close();
              } catch (IOException e) {
              }
            }
          }
        }

        if (0 >= totalSize && null != mDrmFilePath) {
          File tmpfile = new File(mDrmFilePath);
          totalSize = tmpfile.length();
        }

        return totalSize;
    }
    
    /**
     * Turns the delivery type into a code, ignoring case: ForwardLock gives 1, CombineDelivery 2
     * and SeparateDelivery 3. Anything else gives -1, including a null type, because
     * equalsIgnoreCase returns false for null.
     */
    public int getDrmNType() {
        int ntype = -1;     // error
        if (isDrmClientInitialized() && isDrmFileAssigned()) {
            final String MIMETYPE_FORWARDLOCK = "ForwardLock";
            final String MIMETYPE_COMBINEDELIVERY = "CombineDelivery";
            final String MIMETYPE_SEPARATEDELIVERY = "SeparateDelivery";
            
            String strMimeType = acquireDrmMimeType();

            if (MIMETYPE_FORWARDLOCK.equalsIgnoreCase(strMimeType)) {
                ntype = 1;
            }
            else if (MIMETYPE_COMBINEDELIVERY.equalsIgnoreCase(strMimeType)) {
                ntype = 2;
            }
            else if (MIMETYPE_SEPARATEDELIVERY.equalsIgnoreCase(strMimeType)) {
                ntype = 3;
            }
            else {
                // error type
                // no describe or return null.
                ntype = -1;
            }
        }
        else {
            Log.e(TAG, "initial DRM manager failed.");
            Log.e(TAG, "is the file path correct? : drmFilePath : " + mDrmFilePath);
            Log.e(TAG, "this should not happen, something was wrong.");
        }

        return ntype;
    }
    
	/**
	 * Asks the plugin to consume rights for one use by sending a rights acquisition info request
	 * with the action as a decimal string under "Action". Only PLAY and DISPLAY are sent; other
	 * actions are logged and dropped.
	 */
	public void consumeRights(int doKnowAction) {
        if (isDrmClientInitialized() && isDrmFileAssigned()) {
			if (doKnowAction == DrmStore.Action.PLAY || doKnowAction == DrmStore.Action.DISPLAY) {
            	DrmInfo consumeRights = new DrmInfo(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, ALLOW_COMBINE_DELIVERY, "application/vnd.oma.drm.message");
            	if (null != mDrmFileUri) {
                	consumeRights.put("URI", mDrmFileUri);
                	consumeRights.put("Path", mDrmFilePath);
                	consumeRights.put("ReqisterPlaybackPath", mDrmFileUri); 
            	}
            	else if (null != mDrmFilePath) {
                	consumeRights.put("Path", mDrmFilePath);
                	consumeRights.put("ReqisterPlaybackPath", mDrmFilePath);
            	}
            	consumeRights.put("Action", String.valueOf(doKnowAction));
            	processDrmInfo(consumeRights);
			} else {
				Log.e(TAG, "is the action correct? : doKnowAction : " + doKnowAction);
			}
        } else {
            Log.e(TAG, "initial DRM manager failed.");
            Log.e(TAG, "is the file path correct? : drmFilePath : " + mDrmFilePath);
            Log.e(TAG, "this should not happen, something was wrong.");
        }
    }
	/**
	 * A null or blank key returns null without consulting the client; otherwise the key goes to
	 * acquireConstaintObject, so only Start, End, Count and Interval can produce a value.
	 */
	public Object getConstraintMessage(String strConstraintInfo) {
        Object objResult = null;
        if (isDrmClientInitialized() && isDrmFileAssigned()) {
            if (null != strConstraintInfo && !strConstraintInfo.trim().isEmpty()) {
                objResult = acquireConstaintObject(strConstraintInfo);
            }
        }
        else {
            Log.e(TAG, "initial DRM manager failed.");
            Log.e(TAG, "is the file pathe correct? : drmFilePath : " + mDrmFilePath);
            Log.e(TAG, "this should not happen, something was wrong.");
        }

        return objResult;
    }
	/**
	 * Maps the file's state to a code. It returns -1 when the helper is not ready, on any
	 * exception, or when the delivery type is some other non-null value. ForwardLock gives 0
	 * whatever its rights. CombineDelivery gives 0 for valid rights, 2 for expired, -2 for not
	 * acquired, and 3 for any other status, including the -1 checkRightsStatus returns on failure.
	 */
	public int getDrmStatus() {
        int nSoure = DrmStore.RightsStatus.RIGHTS_VALID;
        int nTarget = -1;	// Error
		if (isDrmClientInitialized() && isDrmFileAssigned()) {

			nTarget = 0;	        
			try {
				String strDRMMimeType = acquireDrmMimeType();
				if (null != strDRMMimeType) {
					if (strDRMMimeType.equalsIgnoreCase("ForwardLock") || strDRMMimeType.equalsIgnoreCase("CombineDelivery")) {
						Log.d(TAG, "it's a Forward Lock/Combine Delivery/Separate Delivery : drmFilePath : " + mDrmFilePath);

						// Rights are checked for ForwardLock too, but only the CombineDelivery
						// branch uses the result.
						nSoure = checkRightsStatus();

						// ForwardLock
						if (strDRMMimeType.equalsIgnoreCase("ForwardLock")) {
							Log.d(TAG, "DRM file rights is validate : drmFilePath : " + mDrmFilePath);
							nTarget = 0;
						}
						// CombineDelivery
						else if (strDRMMimeType.equalsIgnoreCase("CombineDelivery")) {
							if (nSoure == DrmStore.RightsStatus.RIGHTS_EXPIRED) {
								Log.d(TAG, "DRM file rights expired : drmFilePath : " + mDrmFilePath);
								nTarget = 2;	// drm file rights expired
							}
							else if (nSoure == DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED) {
								Log.d(TAG, "DRM file has no rights : drmFilePath : " + mDrmFilePath);
								nTarget = -2;	// drm file rights are missing
							}
							else if (nSoure == DrmStore.RightsStatus.RIGHTS_VALID) {
								Log.d(TAG, "DRM file rights is validate : drmFilePath : " + mDrmFilePath);
								nTarget = 0;	// no error
							}
							else {
								Log.d(TAG, "check file rights is error : drmFilePath : " + mDrmFilePath);
								nTarget = 3;
							}
						}
					}
					// SeparateDelivery or otherwise
					else {
						Log.d(TAG, "it's a Separate Delivery or otherwise : drmFilePath : " + mDrmFilePath);
						nTarget = -1;
					}
				}
			} catch (Exception e) {
				Log.w(TAG, "exception=" + e);
				nTarget = -1;
			}
		} else {
			Log.e(TAG, "initial DRM manager failed.");
			Log.e(TAG, "is the file pathe correct? : drmFilePath : " + mDrmFilePath);
			Log.e(TAG, "this should not happen, something was wrong.");
		}
		return nTarget;
	}
	/**
	 * Replaces the null listener set at initialization; before a client exists or after release
	 * this only logs.
	 */
	public void setOnEventListener(DrmManagerClient.OnEventListener onEventListener) {
		if (!isDrmClientInitialized()) {
			Log.e(TAG, "initial DRM manager failed.");
			Log.e(TAG, "this should not happen, something was wrong.");
		} else {
			mDrmClient.setOnEventListener(onEventListener);
		}
	}
	/**
	 * Replaces the null error listener set at initialization; before a client exists or after
	 * release this only logs.
	 */
	public void setOnErrorListener(DrmManagerClient.OnErrorListener onErrorListener) {
		if (!isDrmClientInitialized()) {
			Log.e(TAG, "initial DRM manager failed.");
			Log.e(TAG, "this should not happen, something was wrong.");
		} else {
			mDrmClient.setOnErrorListener(onErrorListener);
		}
	}
    private DrmCache getCache() {
    	DrmCache item;
    	// The key is the Uri string when a Uri is set, else the path, so one file reached once by
    	// Uri and once by path alone gets two separate entries.
    	String name = mDrmFileUri != null ? mDrmFileUri.toString() : mDrmFilePath;
    	item = mCache.get(name);
    	
    	if (item == null)
    	{
    		// An empty entry is stored on first access, so values cached later through it are seen
    		// by every helper that uses the same key.
    		item = new DrmCache();
    		mCache.put(name, item);
    	}
    	return item;
    }
    /**
     * Nulls each entry's fields before emptying the map; the next lookup for any file then creates
     * a fresh entry and asks the client again.
     */
    public static void releaseCache() {
    	for(DrmCache item : mCache.values())
    	{
    		item.release();
    	}
    	mCache.clear();
    }
    /**
     * Holds one file's two lookups, the original MIME type and the delivery type, where null means
     * not yet known.
     */
    private static class DrmCache{
        private String mMimeType 	= null;
        private String mDrmType		= null;
        private DrmCache() {
        }
        private void release() {
        	mMimeType = null;
        	mDrmType = null;
        }
    }
    
    /**
     * Registers the file path of a DRM video with a new DrmManagerClient.
     * 
     * @param context
     * @param filePath
     *            of DRM video
     * @return an instance of DrmManagerClient, or null if an argument is null
     */
    public static DrmManagerClient registerInfoForDrmVideo(Context context,
            String filePath) {
        // Each call creates a new client that the caller owns and must release; a null context or
        // path returns null without creating one.
        DrmManagerClient drmClient = null;

        if (context == null || filePath == null) {
            Log.e(TAG,
                    "[DrmManagerHelper][registerInfoForDrmVideo] Context or File path is null.");
            return drmClient;
        }

        // Register the video file.
        drmClient = new DrmManagerClient(context);

        final int INTERNAL_ACTION_TYPE_REGISTRATION_INFO = 1;
        DrmInfo request = null;
        request = new DrmInfo(INTERNAL_ACTION_TYPE_REGISTRATION_INFO,
                ALLOW_COMBINE_DELIVERY, "application/vnd.oma.drm.message");

        // Unlike the instance requests, this one carries only the path under
        // "ReqisterPlaybackPath", and the client's status code is ignored.
        request.put("ReqisterPlaybackPath", filePath);
        drmClient.processDrmInfo(request);

        return drmClient;
    }    
}
