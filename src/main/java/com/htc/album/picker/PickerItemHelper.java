/*
 * Static helpers for a media picker screen. They build the overflow "select all" and "deselect
 * all" items, enabled from the current pick count. They fill or clear a selection, either as
 * adapter positions in a plain list or as media stored per collection in a PickerItemRecorder,
 * capped by a capacity. They also rewrite an intent's data uri through MediaProviderHelper, add
 * read-uri grant flags for a single data uri or an EXTRA_STREAM list, and wrap picked media as
 * VirtualGalleryMedia. Both selection methods change the container passed in and return it, and
 * create a new one when given null.
 */
package com.htc.album.picker;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.album.helper.VirtualGalleryMedia;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;

import java.util.ArrayList;

public class PickerItemHelper {
	private static final String TAG = "PickerItemHelper";

	/**
	 * Adds both items to group 1 and keeps them in the overflow menu. Returns true only when the
	 * menu exists, even if an add returns null.
	 */
	public static boolean prepareSelectMenuItem(Menu menu, int maximum, int nowPicked) {
		boolean result = false;
		if (menu != null) {
			MenuItem tmpBtn = menu.add(1, CommonLocalMenuID.SELECT_ALL, 0,
					R.string.gallery_comm_select_all);
			if (tmpBtn != null) {
				tmpBtn.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				// With maximum 10: at 10 picked "select all" is disabled; at 0 picked "deselect
				// all" is disabled.
				if (nowPicked >= maximum) {
					tmpBtn.setEnabled(false);
				}
			}
			tmpBtn = menu.add(1, CommonLocalMenuID.DESELECT_ALL, 0,
				R.string.gallery_comm_deselect_all);
			if (tmpBtn != null) {
				tmpBtn.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				if (nowPicked <= 0) {
					tmpBtn.setEnabled(false);
				}
			}
			result = true;
		} else {
			Log.d(TAG, "[PickerItemHelper][prepareSelectMenuItem]: menu is null");
		}
		return result;
	}

	/**
	 * Selects (or clears) adapter positions in pickerList.
	 * A picker_Max_Capacity of -1 means no limit beyond the adapter's item count.
	 */
	public static ArrayList<Integer> selectAll(BaseAdapter adapter, ArrayList<Integer> pickerList, int picker_Max_Capacity, boolean selectAll) {
		// Positions already in the list are never added twice and count toward the cap. New
		// positions are appended in ascending order after the existing ones, so the list is not
		// sorted overall.
		if (pickerList == null) {
			Log.d(TAG, "[PickerItemHelper][selectAll]: pickList is null");
			pickerList = new ArrayList<Integer>();
		}
		do {
			if (adapter == null) {
				Log.d(TAG, "[PickerItemHelper][selectAll]: adapter is null");
				break;
			}
			int itemCnt = adapter.getCount();
			int hasSelectCnt = pickerList.size();
			int pickerMaxCapacity = picker_Max_Capacity;
			// Worked cap: capacity -1 with 20 items gives 20, capacity 5 gives 5, capacity 30
			// gives 20.
			if(picker_Max_Capacity==-1 || pickerMaxCapacity > itemCnt) pickerMaxCapacity = itemCnt;
			if (selectAll) {
				// Example: list [3, 7], cap 5, 20 items: the loop adds 0, 1, 2 and stops at size
				// 5, giving [3, 7, 0, 1, 2]. contains(i) boxes i, so it matches by value, not by
				// index.
				for (int i = 0; (i < itemCnt) && (hasSelectCnt < pickerMaxCapacity); i++) {
					boolean condition = pickerList.contains(i);
					if (!condition) {
						pickerList.add(i);
						hasSelectCnt ++;
					}
				}
			} else {
				pickerList.clear();
			}
		} while (false);
		return pickerList;
	}

	/**
	 * Same capacity rule as selectAll, but the recorder counts picks across all collections. A
	 * full select adds this collection's media to the visible map, while deselect clears only this
	 * collection.
	 */
	public static PickerItemRecorder selectAllCmp(MediaListAdapter adapter, Context context, PickerItemRecorder pickerItemRecorder, int picker_Max_Capacity, boolean selectAll) {
		if (pickerItemRecorder == null) {
			Log.d(TAG, "[PickerItemHelper][selectAllCmp]: pickerItemRecorder is null");
			pickerItemRecorder = new PickerItemRecorder();
		}
		do {
			if (adapter == null) {
				Log.d(TAG, "[PickerItemHelper][selectAllCmp]: adapter is null");
				break;
			}
			if (context == null) {
				Log.d(TAG, "[PickerItemHelper][selectAllCmp]: context is null");
				break;
			}
			GalleryCollection gCol = adapter.getCollection();
			int itemCnt = adapter.getCount();
			int hasSelectCnt = pickerItemRecorder.size();
			// Picks held in other collections, for example 8 in total with 3 here gives 5;
			// together with this collection's items that is the largest total reachable.
			int onPageSelectCnt = hasSelectCnt - pickerItemRecorder.size(gCol);

			// items of this collection plus items already picked in other collections
			int maxImageCnt = itemCnt + onPageSelectCnt;
			int pickerMaxCapacity = picker_Max_Capacity;
			if(picker_Max_Capacity==-1 || pickerMaxCapacity > maxImageCnt) pickerMaxCapacity = maxImageCnt;
			if (selectAll) {
				for (int i = 0; (i < itemCnt) && (hasSelectCnt < pickerMaxCapacity); i++) {
					GalleryMedia gm = adapter.getItem(i);
					// Each adapter item is wrapped with this collection's id so the recorder can
					// file and compare it.
					PickerItemMedia picker_Media = new PickerItemMedia(gCol.getId(), gm);
					boolean condition = pickerItemRecorder.contains(gCol, picker_Media);
					if (!condition) {
						pickerItemRecorder.add(gCol, picker_Media, true);
						hasSelectCnt++;
					}
				}
				// The toast appears only when a finite capacity is below the reachable total. For
				// example, capacity 10, 20 items and 5 picks elsewhere give 25 > 10, so it shows.
				if(picker_Max_Capacity==-1 || maxImageCnt <= picker_Max_Capacity) break;
				Toast.makeText(context, R.string.gallery_msg_max_pick_count, Toast.LENGTH_SHORT).show();
			} else {
				pickerItemRecorder.clear(gCol);
			}
		} while (false);
		return pickerItemRecorder;
	}

	/**
	 * Converts the intent's data uri to a media provider uri, keeping its type.
	 */
	public static void convertToNativeUri(Intent intent) {
		if (intent == null) {
			Log.w(TAG, "[convertToNativeUri]can't get intent");
			return;
		}
		Uri oUri = intent.getData();
		if (oUri == null) {
			return;
		}
		String type = intent.getType();
		Uri nativeUri = MediaProviderHelper.convertToMPUri(oUri, type);

		// Type is passed again because Intent.setData alone clears the type.
		intent.setDataAndType(nativeUri, type);
		// Reference comparison: logs only when the converter returned a different Uri object.
		if (Constants.DEBUG && oUri != nativeUri) {
			Log.d(TAG, "[convertToNativeUri]" + oUri + "->" + nativeUri);
		}
	}

	public static void grantSingleReadUriPermission(Intent intent) {
		if (intent != null && intent.getData() != null) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
	}

	/**
	 * Stream uris in an extra are not covered by the grant flag on their own, so they are copied
	 * into ClipData, whose items the flag does cover.
	 */
	public static void grantMultiReadUriPermission(Intent intent, String callerMimeType) {
		if (intent != null) {
			ArrayList<Uri> uris = intent
				.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

			if (uris == null || uris.size() == 0) {
				return;
			}

			String mimeType = "*/*";
			if (intent.getType() != null) {
				mimeType = intent.getType();
			} else if (callerMimeType != null) {
				mimeType = callerMimeType;
			}

			ClipData clipData = null;
			for (int i = 0, count = uris.size(); i < count; i++) {
				final Uri uri = uris.get(i);
				if (uri != null) {
					// The first non-null uri creates the ClipData and later ones are appended. If
					// every uri is null, no ClipData is set and no flag is added.
					if (clipData == null) {
						clipData = new ClipData(null, 
								new String[] { mimeType }, 
								new ClipData.Item(uri));
					} else {
						clipData.addItem(new ClipData.Item(uri));
					}
				}
			}

			if (clipData != null) {
				intent.setClipData(clipData);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		}
	}

	/**
	 * Null entries are skipped. A null list yields an empty list, never null.
	 */
	public static ArrayList<VirtualGalleryMedia> parseVirtualGalleryMedia(ArrayList<PickerItemMedia> pickList) {
		ArrayList<VirtualGalleryMedia> vgmList = new ArrayList<VirtualGalleryMedia>();
		if (pickList != null) {
			for (int i = 0, count = pickList.size(); i < count; i++) {
				GalleryMedia gm = pickList.get(i);
				if (gm == null) {
					continue;
				}
				VirtualGalleryMedia vgm = new VirtualGalleryMedia(gm);
				vgmList.add(vgm);
			}
		}
		return vgmList;
	}
}
