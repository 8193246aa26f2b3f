/*
 * Feeds an expandable list that browses media servers and their directories from a flat list of
 * DLNAExpandableItemInfo entries, which the base adapter maps to group and child positions.
 * getItemViewType splits rows by level so that recycled views keep the indentation they were
 * inflated with. getGroupView draws server or container rows, and getChildView draws folder, album
 * or no-content rows. Server icons come from an ImageProvider that the constructor sets up with a
 * memory budget from CacheManager, with a built-in icon used when no bitmap comes back.
 */
package com.htc.album.TabPluginDLNA;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemColorIcon;
import com.htc.lib1.cc.widget.MoreExpandableBaseAdapter;
import com.htc.lib1.cc.widget.MoreExpandableItemInfo;
import com.htc.opensense2.album.cache.CacheManager;

import java.util.LinkedList;

public class ListViewAdapterExpandBrowser extends MoreExpandableBaseAdapter
{
	private String LOG_TAG = "ExpandListView";


	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Loads server icon bitmaps by group position and image path for getGroupView; the constructor
	 * initializes it before any row is drawn.
	 */
	protected ImageProvider mImageProvider = null;

	public ListViewAdapterExpandBrowser (Context context, LinkedList<DLNAExpandableItemInfo> list)
	{
		super(context, list);
        this.mContext = context;
        this.mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mImageProvider = new ImageProvider();

        mImageProvider.Initialize(mContext, true, CacheManager.getMaxListViewMemBuffer(mContext));
	}

	@Override
	public int getItemViewType(int position) {
		Object item=getItem(position);
		if(item instanceof DLNAExpandableItemInfo )
		{
		   if( ((DLNAExpandableItemInfo)item).getLevel() > 0 )
			   return 1;
		}
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}


	@Override
	public LinkedList<? extends MoreExpandableItemInfo> getChildren(int groupIndex,
			MoreExpandableItemInfo groupItem)
	{
		LinkedList<DLNAExpandableItemInfo> children = new LinkedList<DLNAExpandableItemInfo>();

		return children;
	}



	@Override
	public View getChildView (int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		View view;
		if (convertView == null)
		{
			view = mInflater.inflate(R.layout.common_gallery_dlna_expand_listitem, parent, false);
			((HtcListItem) view).setLeftIndent(true);
		}
		else
		{
			view = convertView;
		}

		// Child items live in the same flat item list as groups, so the group and child pair is
		// turned into a flat index first.
		int cpos = MoreExpandableItemInfo.getPosition(groupPosition, childPosition);
		DLNAExpandableItemInfo dlnaExpandInfo = (DLNAExpandableItemInfo)getItem(cpos);
		// bind the data with the holder
		HtcListItem2LineText item = (HtcListItem2LineText) view.findViewById(R.id.list_item_text);
		HtcListItemColorIcon colorIcon = (HtcListItemColorIcon) view.findViewById(R.id.list_item_thumbnail);
		item.setSecondaryTextVisibility(View.GONE);
		if(dlnaExpandInfo != null)
		{
			if(dlnaExpandInfo.GetName() != null)
			{
				item.setPrimaryText(dlnaExpandInfo.GetName());
			}
			colorIcon.setVisibility(View.VISIBLE);

			// File type "0" gets the folder icon; "2" and "4" replace the name with a fixed browse
			// label and the album icon; "UNKNOWN" shows a no-content label and hides the icon.
			// Other types leave the icon as it is on the view.
			if("0".equals(dlnaExpandInfo.GetFileType()))
			{
				colorIcon.setColorIconImageResource(R.drawable.icon_launcher_folder);
			}
			else if( "2".equals(dlnaExpandInfo.GetFileType()) || "4".equals(dlnaExpandInfo.GetFileType()))
			{
				item.setPrimaryText(R.string.dlna_media_browse_list_text_1);
				colorIcon.setColorIconImageResource(R.drawable.icon_launcher_albums);
			}
			else if ("UNKNOWN".equals(dlnaExpandInfo.GetFileType()))
			{
				item.setPrimaryText(R.string.dlna_no_content);
				colorIcon.setVisibility(View.GONE);
			}
		}

		return view;
	}

	@Override
	public View getGroupView(int groupPostion, boolean isExpanded, View convertView, ViewGroup parent)
	{
		View view;
		DLNAExpandableItemInfo MediaServerInfo = (DLNAExpandableItemInfo)getItem(groupPostion);

		if (convertView == null)
		{
			view = mInflater.inflate(R.layout.common_gallery_dlna_expand_listitem, parent, false);
			if( (MediaServerInfo != null) && (MediaServerInfo.getLevel() > 0) )
			{
				((HtcListItem) view).setLeftIndent(true);
			}
			else
			{
				((HtcListItem) view).setLeftIndent(false);
			}
		}
		else
		{
			view = convertView;
		}

		HtcListItem2LineText item = (HtcListItem2LineText) view.findViewById(R.id.list_item_text);
		HtcListItemColorIcon colorIcon = (HtcListItemColorIcon) view.findViewById(R.id.list_item_thumbnail);
		item.setSecondaryTextVisibility(View.GONE);


		// A recycled view may have had its icon hidden, so visibility is restored before either
		// branch sets an image.
		colorIcon.setVisibility(View.VISIBLE);

		if(MediaServerInfo != null)
		{

			// An item with both a parent ID and a container name is drawn as a directory; any
			// other item is drawn as a server with its own name and icon.
			if( (MediaServerInfo.GetParentID() != null) && (MediaServerInfo.GetContainerName() !=null))
			{
				item.setPrimaryText(MediaServerInfo.GetContainerName());
				colorIcon.setColorIconImageResource(R.drawable.icon_launcher_folder);
			}
			else
			{
				item.setPrimaryText(MediaServerInfo.GetName());

				Bitmap bmp = null;
				String imgPath = null;

				// A bitmap is requested only when GetImg is null and an image path exists; in
				// every other case bmp stays null and the running-services icon is shown.
				if(MediaServerInfo.GetImg() == null) {
					imgPath = ((DLNAExpandableItemInfo)MediaServerInfo).GetImgPath();
					if(imgPath != null){
						bmp = mImageProvider.getImageBitmap(mContext, groupPostion, imgPath);
					}
					else {
						Log.w2(LOG_TAG,"Name:", MediaServerInfo.GetName(), ", imgPath:", imgPath, ", groupPosition:", groupPostion);
					}
				} else {
					Log.w2(LOG_TAG,"Name:", MediaServerInfo.GetName(), ", item.GetImg:null");
				}

				if(bmp != null)
				{
					colorIcon.setColorIconImageBitmap(bmp);
				}
				else
				{
					colorIcon.setColorIconImageResource(R.drawable.icon_launcher_running_services);
				}

			}


		}

		return view;
	}

}
