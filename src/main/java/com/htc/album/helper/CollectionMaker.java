/*
 * Builds the AlbumCollection subclass that backs an album screen from one of several inputs: a
 * launching Intent, a saved GalleryCollection, a media library Collection, or values kept in
 * default shared preferences. Most entry points end in the five-argument makeCollection, which
 * picks the subclass from the source type and the type string. The Intent path maps each action
 * either to a call of that method or to a direct constructor. createCollection ties these together
 * for an Activity and prefers saved state over the Intent. When nothing usable is found, the
 * fallback is the smart collection of type collection_all_photos.
 */
package com.htc.album.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.BurstShotCollection;
import com.htc.album.TabPluginDevice.HighlightCollection;
import com.htc.album.TabPluginDevice.RecentCollection;
import com.htc.album.TabPluginDevice.SelfieCollection;
import com.htc.album.TabPluginDevice.ZoeCollection;
import com.htc.album.TabPluginDevice.location.LocationsCollection;
import com.htc.album.TabPluginDevice.tags.TagsCollection;
import com.htc.album.TabPluginDevice.timeline.TimelineCollection;
import com.htc.album.addons.SingleCollection;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.mediamanager.Collection;

import java.util.StringTokenizer;

public class CollectionMaker {
    /**
     * A null context or intent is logged and yields null. Otherwise the do/while(false) block acts
     * as a first-match dispatch: each recognised action sets result and breaks, so the order of
     * the checks decides the winner. Any unmatched action falls through to the all-photos
     * collection.
     */
    public static AlbumCollection makeCollectionByIntent(Context context, Intent intent) {
        AlbumCollection result = null;
        if(context == null || intent == null) {
            Log.w2("CollectionMaker", "context:", context, ", caller:", intent);
        } else {
            do {
                String action = intent.getAction();
                boolean isFromLocation = intent.getBooleanExtra("from_location", false);
                // Checked first, so a VIEW intent that also carries from_location still becomes a
                // single-item collection.
                if(Intent.ACTION_VIEW.equals(action) || "com.htc.album.action.VIEW_WEB_PHOTO".equals(action)) {
                    result = new SingleCollection(context, intent.getData(), intent.getType());
                    break;
                }
                if("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action) || "com.htc.album.action.VIEW_THUMBNAILS_FROM_CAMERA".equals(action)) {
                    result = makeCollection(context, 1, "COLLECTION_TIMELINE_MEDIAS", "COLLECTION_TIMELINE_MEDIAS", "COLLECTION_TIMELINE_MEDIAS");
                    break;
                }
                if("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE".equals(action)) {
                    // Although source 1 is passed, makeCollection tests the RECENT type before the
                    // source type, so this yields a RecentCollection rather than a timeline.
                    result = makeCollection(context, 1, "com.htc.HTCAlbum.RECENT", "com.htc.HTCAlbum.RECENT", "com.htc.HTCAlbum.RECENT");
                    break;
                }
                // The from_location extra alone is enough here, but only for actions not already
                // matched above.
                if("com.htc.album.action.LAUNCH_LOCATION_PHOTO".equals(action) || "com.htc.album.action.LAUNCH_LOCATION_TIER".equals(action) || isFromLocation) {
                    result = new LocationsCollection(context, intent);
                    break;
                }
                if("com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA".equals(action) || "com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA_BYPASS_PIN_CODE".equals(action)) {
                    Bundle extras = intent.getExtras();
                    String bucketId = extras.getString("key_bucket_id");
                    String lastPath = extras.getString("camera_last_file_path", null);
                    // The camera's last file path is passed through the preview helper before it
                    // becomes the cover.
                    lastPath =  FastCameraImagePreviewHelper.instance().getCoverImageFilePath(lastPath);
                    
                    // The cast holds because makeCollection, given source 0 and the BURST_SHOTS
                    // type, reaches the BurstShotCollection branch before any generic one.
                    BurstShotCollection bc =
						(BurstShotCollection)makeAlbumCollection(context, "com.htc.HTCAlbum.BURST_SHOTS", bucketId, "");
                    bc.setCoverPath(lastPath);
                    result = bc;
                    break;
                }
                
                if("com.htc.album.action.VIEW_SELFIE_FROM_CAMERA".equals(action)
                		|| "com.htc.album.action.VIEW_SELFIE_FROM_CAMERA_BYPASS_PIN_CODE".equals(action)) {
                	Bundle extras = intent.getExtras();
                	String bucketId = extras.getString("key_bucket_id");
                	String lastPath = extras.getString("camera_last_file_path", null);
                	
                	// Likewise, source 0 with the SELFIE type reaches the SelfieCollection branch.
                	// Unlike burst shots, the camera path is used as the cover unchanged.
                	SelfieCollection selfieC =
                		(SelfieCollection) makeAlbumCollection(context, "com.htc.HTCAlbum.SELFIE", bucketId, "");
                	selfieC.setCoverPath(lastPath);
                	result = selfieC;
                	break;
                }
                
				if ("com.htc.album.action.VIEW_FOLDER".equals(action)
						|| "com.htc.album.action.VIEW_FOLDER_IN_THUMBNAIL"
								.equals(action)
						|| "com.htc.album.ACTION_PICK_NF_MULTIPLE_ITEM"
								.equals(action)
						|| "com.htc.album.ACTION_PICK_NF_SINGLE_ITEM"
								.equals(action)) {

					int collectionSource = 0;
					String collectionType = null;
					String collectionId = null;
					String collectionName = null;

					// Folder details come from one of three places, in this order: a collection
					// bundle extra, else the separate collection extras when folder_type is
					// absent, else the whitespace-separated folder_type string.
					String folderInfo = intent.getStringExtra("folder_type");

					Bundle extras = intent.getExtras();
					Bundle collectionBundle = null;
					if (extras != null) {
						collectionBundle = extras
								.getParcelable("key_bundle_collection");
					}
					if (collectionBundle != null) {

						Log.w2("CollectionMaker",
								"[makeCollectionByIntent] action:", action,
								" use collection bundle");

						collectionSource = collectionBundle
								.getInt("bkey_collection_source_type");
						collectionType = collectionBundle
								.getString("bkey_collection_type");
						collectionId = collectionBundle
								.getString("bkey_collection_id");
						collectionName = collectionBundle
								.getString("bkey_collection_name");

					} else if (folderInfo == null) {
						Log.w2("CollectionMaker",
								"[makeCollectionByIntent] action:",
								action, " null folderInfo");

						collectionSource = intent.getIntExtra(
								"collection_source", 0);
						collectionType = intent
								.getStringExtra("collection_type");
						collectionId = intent
								.getStringExtra("collection_id");
						// These extras carry no name, so the collection is built with a null name.
						collectionName = null;

					} else {
						Log.w2("CollectionMaker",
								"[makeCollectionByIntent] action:",
								action, ", folderInfo = ", folderInfo);

						// Tokens are split on whitespace: the first is the type, the second the
						// id, and the rest are rejoined with single spaces as the name. For
						// example, "collection_timeline_a 42 My Trip" gives source 1, id "42" and
						// name "My Trip". A type not starting with collection_timeline gives
						// source 0.
						StringTokenizer st = new StringTokenizer(
								folderInfo);

						collectionType = st.hasMoreTokens() ? st.nextToken() : null;
						if (collectionType != null) {
							if (collectionType
									.startsWith("collection_timeline")) {

								collectionSource = 1;

							} else {
								collectionSource = 0;
							}
						}
						if (st.hasMoreTokens()) {
							collectionId = st.nextToken();
						}

						StringBuilder buf = new StringBuilder();
						if (st.hasMoreTokens()) {
							buf.append(st.nextToken());
						}
						while (st.hasMoreTokens()) {
							buf.append(' ');
							buf.append(st.nextToken());
						}
						// With fewer than three tokens the name is an empty string, not null.
						collectionName = buf.toString();
					}

					Log.w2("CollectionMaker",
							"[makeCollectionByIntent] action:", action,
							", collectionType = ", collectionType,
							", collectionId = ", collectionId);

					// Both type and id are required; if either is missing, the folder request
					// falls back to all photos.
					if (collectionType != null && collectionId != null) {
						result = CollectionMaker.makeCollection(context,
								collectionSource, collectionType, collectionId,
								collectionName);
					} else {
						result = CollectionMaker.makeSmartCollection(context,
								"collection_all_photos");
					}
					break;
				}                
                if("com.htc.album.action.DLNA_BROWSE_LOCAL".equals(action)) {
                    result = makeSavedCollection(context);
                    if (null != result) {
                        result.setSupportedMediaTypes(1023);
                    }
                    break;
                }

                if("com.htc.album.action.LAUNCH_LOCAL_PHOTO_DMC".equals(action)||  
                        "com.htc.album.action.LAUNCH_LOCAL_BURSTSHOT_PHOTO_DMC".equals(action)){
                    result = makeSavedCollection(context);
                    break;
                }
                Log.w("CollectionMaker", "[CollectionMaker][makeCollectionByIntent] action = "+action);
                result = makeSmartCollection(context, "collection_all_photos");
            } while(false);
        }
        
        return result;
    }
    
    /**
     * The type string doubles as id and name, with source 0.
     */
    public static AlbumCollection makeSmartCollection(Context context, String type) {
        return makeCollection(context, 0, type, type, type);
    }
    
    /**
     * A wrapped library Collection takes priority. Without one, the collection is rebuilt from the
     * stored source type, type, id and display name. A null argument yields null.
     */
    public static AlbumCollection makeCollection(Context context, GalleryCollection galleryCollection) {
    	AlbumCollection result = null;
    	
    	if (null == galleryCollection) {
    		//null galleryCollection
    		//the result is null
    	} else {
	        Collection data = galleryCollection.getData();
	        if(data != null) {
	            result = makeCollection(context, data);
	        } else {
	            //make collection by type, id, name
	            result = makeCollection(context, galleryCollection.getSourceType(), galleryCollection.getType(), galleryCollection.getId(), galleryCollection.getDisplayName());
	        }
    	}
    	
    	return result;
    }
    
    public static AlbumCollection makeCollection(Context context, Collection collection) {
    	AlbumCollection result = null;
    	
    	if (null == collection) {
    		//null collection
    		//the result is null
    	} else {
    		String type = collection.getCollectionType();
	        
	        // Source type 1 is tested before the highlight type, so a highlight entry from source
	        // 1 still becomes a TimelineCollection. Likewise, source 5 wins over the location type
	        // names.
	        if(1 == collection.getSourceType()) {
	            result = new TimelineCollection(context, collection);
	        } else if ("collection_highlight".equals(type)) {
	            result = new HighlightCollection(context, collection);
	        } else if (5 == collection.getSourceType()) {
	            result = new TagsCollection(context, collection);
	        } else if("collection_location_city".equals(type) || "collection_location_place".equals(type) || "collection_location_map".equals(type)) {
	            result = new LocationsCollection(context, collection);
	        } else {
	            result = new AlbumCollection(context, collection);
	        }
    	}
        
        return result;
    }

    public static AlbumCollection makeAlbumCollection(Context context, String type, String id, String name) {
        return makeCollection(context, 0, type, id, name);
    }
    
    /**
     * Branch order matters here. The RECENT type wins over every source type, sources 1 and 5 win
     * over all the type names that follow, and source 3 selects locations whatever the type.
     * Anything unmatched becomes a plain AlbumCollection. Burst shots keep only the id, while the
     * recent, highlight, selfie, zoe and single branches use neither id nor name.
     */
    public static AlbumCollection makeCollection(Context context, int sourceType, String type, String id, String name) {
        AlbumCollection result = null;
        if("com.htc.HTCAlbum.RECENT".equals(type)) {
            result = new RecentCollection(context);
        } else if(1 == sourceType) {
            result = new TimelineCollection(context, type, id, name);
        } else if(5 == sourceType) {
            result = new TagsCollection(context, sourceType, type, id, name);
        } else if ("collection_highlight".equals(type)) {
            result = new HighlightCollection(context);
        } else if ("com.htc.HTCAlbum.BURST_SHOTS".equals(type)) {
            result = new BurstShotCollection(context, id, "");
        } else if ("com.htc.HTCAlbum.SELFIE".equals(type)) {
        	result = new SelfieCollection(context, "");
        } else if ("com.htc.HTCAlbum.ZOE".equals(type)) {
        	result = new ZoeCollection(context, "");
        } else if(3 == sourceType
                || "collection_location_city".equals(type)
                || "collection_location_place".equals(type)
                || "collection_location_map".equals(type)) {
            result = new LocationsCollection(context, sourceType, type, id, name);
       } else if ("com.htc.HTCAlbum.SINGLE".equals(type)) {
            result = new SingleCollection(context, null, null);
        } else {
            result = new AlbumCollection(context, sourceType, type, id, name);
        }
        return result;
    }

    
    /**
     * Saved instance state is tried first, then the Intent's collection_info extra. Only when both
     * are absent is the collection built from the Intent action. In every path, only the
     * application context is passed to the built collection.
     */
    public static GalleryCollection createCollection(Activity context, Bundle savedInstanceState) {
        Context appContext = context.getApplicationContext();
        Intent caller = context.getIntent();
        GalleryCollection collectionSaver = null;
        if (savedInstanceState != null) {
            collectionSaver = (GalleryCollection)((Bundle)savedInstanceState).getParcelable("collection_info");
        }
        if(null == collectionSaver) {
            collectionSaver = caller.getParcelableExtra("collection_info");
        }
        GalleryCollection result = null;
        if(collectionSaver == null){
            result = makeCollectionByIntent(appContext, caller);
        } else {
            result = makeCollection(appContext, collectionSaver);
            // result is never null here, since makeCollection constructs a collection for any
            // non-null saver.
            result.clone(collectionSaver);
        }
        return result;
    }
    
    /**
     * Rebuilds the collection from default shared preferences, defaulting to source 0 and empty
     * strings for missing keys, then calls loadFromPerference on it.
     */
    public static AlbumCollection makeSavedCollection(Context context) {
    	AlbumCollection result = null;
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    	int collectionSource = sp.getInt("collection_source", 0);
    	String collectionType = sp.getString("folder_type", "");
    	String collectionId = sp.getString("key_bucket_id", "");
    	String collectionName = sp.getString("key_folder_name", "");
    	
    	result = makeCollection(context, collectionSource, collectionType, collectionId, collectionName);
    	result.loadFromPerference();

    	return result;
    }
}
