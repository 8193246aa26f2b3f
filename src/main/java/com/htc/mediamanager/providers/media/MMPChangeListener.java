/*
 * Watches MediaStore images, videos, files and objects for changes and turns each change into a
 * scan request through MMPUtils.requestScan. The constructor starts a background HandlerThread,
 * asks for a full scan and registers one observer on four URIs. The observer maps each changed URI
 * to a code and posts a delayed message to mNotifyHandler. handleMessage then turns that code into
 * a scan category or a row id. Checking for pending messages merges bursts of changes to one
 * collection into a single scan.
 */
package com.htc.mediamanager.providers.media;

import android.content.Context;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;

import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;

import java.util.ArrayList;

public class MMPChangeListener {
	private static final String TAG = "MMPChangeListener";

	private static final Uri MMP_URI					= MMPUtils.MMP_MEDIA_URI;	
	private static final Uri MMP_FILES_URI 				= MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
	private static final Uri MMP_IMAGE_URI 				= MediaManagerStore.Images.EXTERNAL_CONTENT_URI;
	private static final Uri MMP_VIDEO_URI 				= MediaManagerStore.Video.EXTERNAL_CONTENT_URI;
	
	// Shared Uri
	private static final ArrayList<Integer> URI_ALWAYS_NOTIFY = new ArrayList<Integer>();
	static {
		// Codes 2, 4 and 6 are the single-row file, image and video URIs, which onChange posts on
		// every change instead of merging them.
		URI_ALWAYS_NOTIFY.add(2);
		URI_ALWAYS_NOTIFY.add(6);
		URI_ALWAYS_NOTIFY.add(4);
	}    
    
	// Uri matcher
	private static final UriMatcher URI_MATCHER 		= new UriMatcher(UriMatcher.NO_MATCH);
    
	// Additional Listener Uri
    private static final ArrayList<String> OnChangeUris = new ArrayList<String>();

	static{
		// MediaStore
		URI_MATCHER.addURI("media", MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString().replace("content://media/", ""), 3);
		URI_MATCHER.addURI("media", MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString().replace("content://media/", "")+"/#", 4);
		URI_MATCHER.addURI("media", MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString().replace("content://media/", ""), 5);
		URI_MATCHER.addURI("media", MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString().replace("content://media/", "")+"/#", 6);
		URI_MATCHER.addURI("media", MediaStore.Files.getContentUri("external").toString().replace("content://media/", ""), 1);
		URI_MATCHER.addURI("media", MediaStore.Files.getContentUri("external").toString().replace("content://media/", "")+"/#", 2);
		URI_MATCHER.addURI("media", "external/object", 7);
		URI_MATCHER.addURI("media", "external/object/#", 8);
		
	}
	
	// Change Listener
	private final ContentObserver mObserver;
	
	// Handler thread for scan requestors
	HandlerThread mHandlerThread;
	Handler mNotifyHandler;	

	Context mContext;
	/**
	 * The largest path segment count among the observed URIs, 3 for external/images/media; only
	 * unmatched URIs shorter than this get their own code.
	 */
	int mMaxUriSegments;
	
	/*
	 * Helper function: Convert record id to MMP_uri
	 */	
	public static final Uri getImageIdUri(long id){
		return Uri.parse(MMP_IMAGE_URI.toString() + "/" + id);		
	}
	public static final Uri getVideoIdUri(long id){
		return Uri.parse(MMP_VIDEO_URI.toString() + "/" + id);		
	}
	
	
	public MMPChangeListener(Context context){
		mContext =context;
		
		// Start handler thread for requestor
		mHandlerThread = new HandlerThread("MMPListener", Process.THREAD_PRIORITY_BACKGROUND);
  		mHandlerThread.start();
  		mNotifyHandler = new Handler(mHandlerThread.getLooper()){					  		
  			@Override
  			public void handleMessage(Message msg) {
  				String category = null;
  				Long id = null;
				// ids from 9 on are additional listener uris
				if(msg.what >= 9){
					category = "files";
  				} else {
					Uri uri = (Uri) msg.obj;
					
					// Collection codes request one category, row codes pass only the parsed id,
					// and unmatched URIs fall back to files.
					switch(msg.what){
					case 1:
						category = "files";
						notify(MMP_IMAGE_URI);
						notify(MMP_VIDEO_URI);
						break;
					case 2:
						id = MMPUtils.parseId(uri);
						break;
					case 3:
						category = "images";
						notify(MMPUtils.convertURI_MPtoMMP(uri));
						break;
					case 4:
						id = MMPUtils.parseId(uri);
						notify(MMPUtils.convertURI_MPtoMMP(uri));
						break;
					case 5:
						category = "videos";
						notify(MMPUtils.convertURI_MPtoMMP(uri));
						break;
					case 6:
						id = MMPUtils.parseId(uri);
						notify(MMPUtils.convertURI_MPtoMMP(uri));
						break;
					case 7:
						category = "files";
						notify(MMP_IMAGE_URI);
						notify(MMP_VIDEO_URI);
						break;
					case 8:
						id = MMPUtils.parseId(uri);
						break;		
					case UriMatcher.NO_MATCH:
						LOG.W(TAG, "[MMP_WARNING] Unknown URI: "+ uri.toString());
						category = "files";
						break;
					default:
						// should not go here
						LOG.W(TAG, "[handleMessage] Should not go here");
					}
  				}

  				// In the default case both category and id stay null, the same arguments as the
  				// constructor's first scan.
  				MMPUtils.requestScan(mContext, category, id);
  			}
  			
  			// Change notification is disabled
  			private void notify(Uri uri){
  			}  			
  		};  		
  		Uri[] notifyString = {
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Files.getContentUri("external"),
				Uri.parse("content://media/external/object"),
				};
  		
  		// First scan to check all MMP database
		MMPUtils.requestScan(context, null, null);		
		
		// Notify when change
  		mObserver = new MyObserver(new Handler(mHandlerThread.getLooper()));    	
        mMaxUriSegments = 0;
        for(Uri uri : notifyString){
        	// Descendants are included, so changes to single rows under each URI also reach
        	// onChange.
        	context.getContentResolver().registerContentObserver(uri, true, mObserver);
        	if(uri.getPathSegments()!=null){
        		int size = uri.getPathSegments().size();
            	if(size > mMaxUriSegments)
            		mMaxUriSegments = size;
        	}
        }    
		LOG.D(TAG, "Add Change Listener");
	}
	
	

    class MyObserver extends ContentObserver {

		public MyObserver(Handler handler) {
			super(handler);
		}

		@Override
		synchronized public void onChange(boolean selfChange, Uri uri) {	
			if(uri == null)
				return;
			
			int id = URI_MATCHER.match(uri);
			
			// Add unknown URIs into a list and assign unique id by list index
			if(id == UriMatcher.NO_MATCH){
				// An unmatched URI with, say, two path segments is kept in OnChangeUris and gets
				// code index + 9, so the first becomes 9 and repeats reuse it. Longer URIs keep
				// NO_MATCH.
				if(uri.getPathSegments()==null || uri.getPathSegments().size()<mMaxUriSegments){
					String key = uri.toString();
					int index = OnChangeUris.indexOf(key);
					if(index == -1){
						OnChangeUris.add(key);
						index = OnChangeUris.indexOf(key);
					}
					if(index != -1){
						id = index + 9;
					}
				}
			}
			
			// Row codes are posted after 600 ms every time; since that message is then pending,
			// the 2000 ms post below is skipped for them.
			if(URI_ALWAYS_NOTIFY.contains(id))
				mNotifyHandler.sendMessageDelayed(mNotifyHandler.obtainMessage(id, uri), 600L);
			
			// Other codes post one 2000 ms message and drop later changes while it waits, so a
			// burst becomes one scan; NO_MATCH is posted on every change.
			if(id == UriMatcher.NO_MATCH || !mNotifyHandler.hasMessages(id))
				mNotifyHandler.sendMessageDelayed(mNotifyHandler.obtainMessage(id, uri), 2000L);				
		}
    }  
}
