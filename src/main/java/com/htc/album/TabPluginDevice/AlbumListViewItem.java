/*
 * A single album cell. A click posts message 5020 with the cell's position to the scene. A long
 * press, or a tap on the menu button, stores that position on the scene's list view and then opens
 * the context menu. The button and the long-press handler are set up only for non-picker requests.
 * bindMedia accepts only CoverMedia: it sets the title with the photo count in brackets, the
 * content description and a label type derived from the source type, then hands the media to the
 * superclass.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.modules.collection.CoverMedia;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.lib1.cc.widget.HtcImageButton;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ListItemUtil;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.widget2d.listview.ListViewBase;

public class AlbumListViewItem extends ListViewItem implements View.OnClickListener, View.OnLongClickListener
	{

		/**
		 * Sends a menu-button tap down the same path as a long press.
		 */
		public class ContextMenuClickListener implements android.view.View.OnClickListener
		{

			@Override
			public void onClick(View view)
			{
				launchContextMenu();
			}

		}


		public AlbumListViewItem(Context context, boolean isPickerRequest)
		{
			super(context);
			setFocusable(true);
			setContentDescription(context.getString(R.string.gallery_accessibility_description_button));
			setOnClickListener(this);
			// For picker requests mContextMenuImage stays null, so onLayout never places a menu
			// button and long presses are not handled.
			if (!isPickerRequest)
			{
				initialContextMenu(context);
			}
		}

		public void setSunnySceneReference(ISunnyScene scene)
		{
			mScene = scene;
		}


		private void initialContextMenu(Context context)
		{
			setOnLongClickListener(this);
			Drawable originMenuDrawable = context.getResources().getDrawable(R.drawable.icon_btn_more_dark);
			// If the drawable is null, the button size stays 0 by 0.
			if (originMenuDrawable != null)
			{
				mMenuWidth = originMenuDrawable.getMinimumWidth();
				mMenuHeight = originMenuDrawable.getMinimumHeight();
			}
			final ViewGroup.LayoutParams contextMenuImageParam = new ViewGroup.LayoutParams(mMenuWidth, mMenuHeight);

			mContextMenuImage = new HtcImageButton(context);
			mContextMenuImage.setOnClickListener(new ContextMenuClickListener());
			mContextMenuImage.setIconDrawable(originMenuDrawable);
			mContextMenuImage.setContentDescription(context.getString(R.string.gallery_accessibility_description_menu));
			mContextMenuImage.setFocusable(false);
			addView(mContextMenuImage, contextMenuImageParam);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom)
		{
			super.onLayout(changed, left, top, right, bottom);

			// Layout context menu button
			if (changed)
			{
				final int h = bottom - top;
				final int w = right - left;

				if (mContextMenuImage != null)
				{
					final Rect contextMenuRect = ListItemUtil.getContextMenuRect(getContext(), w, h, mMenuWidth, mMenuHeight);
					if (contextMenuRect != null)
					{
						mContextMenuImage.layout(contextMenuRect.left, contextMenuRect.top, contextMenuRect.right, contextMenuRect.bottom);
					}
				}
			}
		}

		@Override
		public boolean onLongClick(View v)
		{
			// Returning true consumes the long press.
			return launchContextMenu();
		}

		private boolean launchContextMenu()
		{
			if (mScene != null)
			{
				if (Constants.DEBUG)
					Log.d2("AlbumListViewItem", "[AlbumListViewItem][launchContextMenu] : ", mPosition);
				final Object listView = mScene.getMainView();
				if (listView instanceof ListViewBase)
				{
					((ListViewBase) listView).setContextMenuPosition(mPosition);
				}
				// The menu is shown only while the cell is attached to a parent.
				if(this.getParent()!=null)
				{
					showContextMenu();
				}

			}

			// This returns true even when there is no scene and nothing happened.
			return true;
		}

		@Override
		public void onClick(View v)
		{
			if (Constants.DEBUG)
				Log.d2("AlbumListViewItem", "[AlbumListViewItem][onClick] : ", mPosition);
			if (mScene != null)
			{
				// The cell position is sent as the first argument and 0 as the second.
				mScene.onPostMessage(5020, mPosition, 0);
			}
		}

		private String getSecondaryText(CoverMedia cover)
		{
			String text = null;
			if (cover != null && cover.getCollection() != null)
			{
				// For example, a photo count of 12 gives "(12)"; without a cover or collection the
				// result is null.
				text = "(" + cover.getCollection().getPhotoCount() + ")";
			}
			return text;
		}

		@Override
		public void bindMedia(Context context, int position, GalleryMedia media, GalleryBitmapDrawable drawable)
		{
			// Media that is not a CoverMedia is ignored entirely, and the superclass binding is
			// skipped as well.
			if (media instanceof CoverMedia)
			{
				final CoverMedia cover = (CoverMedia) media;
				if (mUpperLayout != null && cover.getCollection() != null)
				{
					final String displayName;
					displayName = cover.getCollection().getDisplayName();
					mUpperLayout.setText(displayName, getSecondaryText(cover));
					setContentDescription(displayName);
					final int sourceType = cover.getCollection().getSourceType();
					// Source types 2 and 4 map to type 1. Type 5 maps to 2 only for the
					// "collection_cloudtag_service" collection type and to 0 otherwise. Every
					// other source type maps to 0.
					if (2 == sourceType || 4 == sourceType)
					{
						mUpperLayout.setType(1);
					}
					else if (5 == sourceType)
					{
						if ("collection_cloudtag_service".equals(cover.getCollection().getType()))
							mUpperLayout.setType(2);
						else
							mUpperLayout.setType(0);
					}
					else
					{
						mUpperLayout.setType(0);
					}
				}
				// The superclass binding runs even when the text could not be set.
				super.bindMedia(context, position, media, drawable);
			}
		}

		private int mMenuWidth = 0;
		private int mMenuHeight = 0;

		private HtcImageButton mContextMenuImage = null;

		private ISunnyScene mScene = null;
	}
