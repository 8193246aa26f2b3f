/*
 * Shows footer buttons in a horizontally scrolling CrabWalkView rather than in a fixed row. Each
 * button made by onNewButton has its id appended to the inner adapter, which maps list positions
 * to button ids. For each position the adapter inflates a light, dark or colorful button view and
 * hands it to the FooterButton looked up in the parent's mButtons by calling switchButton. Taps
 * are caught by the container and passed to that button's mViewClickListener. removeButton and
 * clear keep the adapter's id list in step with the parent's buttons.
 */
package com.htc.album.modules.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.lib1.cc.widget.AbsCrabWalkView;
import com.htc.lib1.cc.widget.CrabWalkView;
import com.htc.lib1.cc.widget.HtcAdapterView2;
import com.htc.lib1.cc.widget.HtcFooterButton;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.util.ArrayList;

public class SlidingFooterBar extends GalleryFooterBar<FooterButton> {

    private ButtonIdAdapter mButtonIdAdapter = null;

    protected SlidingFooterBar(Context context, int mode) {
        super(context, mode);

        CrabWalkView slideViewContainer = new CrabWalkView(context);

        slideViewContainer.setId(R.id.gallery_sliding_footer_container);
        slideViewContainer.setSelector(new ColorDrawable(context.getResources().getColor(R.color.gallery_translucent_background)));
        slideViewContainer.setVerticalScrollBarEnabled(false);
        slideViewContainer.setHorizontalScrollBarEnabled(false);

        // When a child view goes to the scrap heap, its tag is cleared. If the tag held a
        // FooterButton, that button gets switchButton(null), so it stops pointing at a view the
        // container may reuse for another position.
        slideViewContainer.setRecyclerListener(new AbsCrabWalkView.RecyclerListener() {

            public void onMovedToScrapHeap(View v) {

                if(null != v) {

                    Object data = v.getTag();
                    v.setTag(null);

                    if(null != data && data instanceof FooterButton) {

                        FooterButton footerButton = (FooterButton) data;
                        footerButton.switchButton(null);

                    }

                }

            }

        });

        slideViewContainer.setOnItemClickListener(new HtcAdapterView2.OnItemClickListener() {

            public void onItemClick(HtcAdapterView2<?> parent, View view, int position, long id) {

                if(null != mButtons) {

                    // Child views are made non-clickable in getView, so the container gets every
                    // tap and must skip disabled children itself here.
                    if(false == view.isEnabled()) {

                        if (Constants.DEBUG) {
                            Log.d2("SlidingFooterBar", "[onItemClick] position: ", position,
                                    ", id: ", id, ", child is disabled");
                        }

                    } else {

                        // The id is the button id that getItemId stored for this position, not the
                        // position, so it is the key into mButtons. A position out of range yields
                        // id 0.
                        final FooterButton button = mButtons.get((int) id);

                        if(null == button) {

                            Log.w2("SlidingFooterBar", "[onItemClick] position: ", position,
                                    ", id: ", id, ", no available footer button");

                        } else {

                            if(null == button.mViewClickListener) {

                                Log.w2("SlidingFooterBar", "[onItemClick] position: ", position,
                                        ", id: ", id, ", no click listener");

                            } else {
                                button.mViewClickListener.onClick(view);
                            }

                        }

                    }

                }

            }

        });

        // The container is added to the parent's mRootView before its adapter is assigned.
        mRootView.addView(slideViewContainer);

        mButtonIdAdapter = new ButtonIdAdapter(context);

        slideViewContainer.setAdapter(mButtonIdAdapter);

        setDisplayMode(2);

    }

    /**
     * Creates the FooterButton with no view and appends btnId to the adapter, which refreshes the
     * list; the view is attached later when getView runs for that position. The null check skips
     * the adapter while it is not yet assigned.
     */
    @Override
    public FooterButton onNewButton(Context ctx, int groupId, int btnId, int iconId, int stringId) {

        FooterButton button = null;
        button = new FooterButton(null, groupId, btnId, 3);

        if(null != mButtonIdAdapter) {
            mButtonIdAdapter.addButton(btnId);
        }

        return button;

    }

    /**
     * The parent drops the button first; then the adapter drops the first matching id and
     * refreshes, so the row shrinks by one slot.
     */
    @Override
    public void removeButton(int btnId) {

        super.removeButton(btnId);

        if(null != mButtonIdAdapter) {
            mButtonIdAdapter.removeButton(btnId);
        }

    }

    @Override
    public void enableThumbMode(boolean enable) {
        // do nothing
    }

    /**
     * Returns the largest int, so no caller-side limit is reached. Buttons beyond five get a fixed
     * width and the container scrolls.
     */
    @Override
    public int getMaxButtonCount() {
        return Integer.MAX_VALUE;
    }

    /**
     * Holds button ids in insertion order; a list position maps to the id at that index, and the
     * id is the key into mButtons.
     */
    private class ButtonIdAdapter extends BaseAdapter {

        /**
         * Duplicates are allowed on add, and removal takes out only the first match.
         */
        private ArrayList<Integer> mButtonIds = new ArrayList<Integer>();

        /**
         * Indexed by button count: entry i is the portrait screen width divided by i, truncated.
         * For a width of 1080 the table is [0, 1080, 540, 360, 270, 216].
         */
        private int[] mEvenlySpacedButtonWidth = null;
        private int mFixedButtonWidth = 0;
        private int BUTTON_TYPE_LIGHT = 0;
        private int BUTTON_TYPE_DARK = 1;
        private int BUTTON_TYPE_COLOR_FUL = 2; // for special case

        public ButtonIdAdapter(Context ctx) {

            // Six slots, so indices 1 to 5 are valid; getView reads this table only when the count
            // is five or fewer.
            int maxButtonCount = 5 + 1;
            int buttonWdith = 0;
            int screenDisplayWidth = LayoutConstants.getScreenDisplayWidthPort(ctx);

            mEvenlySpacedButtonWidth = new int[maxButtonCount];
            mEvenlySpacedButtonWidth[0] = 0;

            for(int i = 1; i < maxButtonCount; i++) {
                buttonWdith = screenDisplayWidth / i;
                mEvenlySpacedButtonWidth[i] = buttonWdith;
            }

            // Width used when there are more than five buttons or the device is in landscape.
            mFixedButtonWidth = ctx.getResources().getDimensionPixelOffset(R.dimen.gallery_sliding_footer_button_width);

        }

        @Override
        public int getCount() {

            int count = 0;

            if(null != mButtonIds) {
                count = mButtonIds.size();
            }

            return count;

        }

        /**
         * Returns the Integer id at the position, or null when the position is out of range; the
         * exception is only logged.
         */
        @Override
        public Object getItem(int position) {

            Object obj = null;

            try {
                obj = mButtonIds.get(position);
            } catch(Exception e) {

                if (Constants.DEBUG) {
                    Log.d2("ButtonIdAdapter", "[getItem] pos: ", position,
                            ", exception: ", e);
                }

            }

            return obj;

        }

        @Override
        public long getItemId(int position) {

            int id = 0;

            if(null != mButtonIds) {

                if(mButtonIds.size() > position) {

                    Integer btnId = mButtonIds.get(position);
                    id = btnId;

                }

            }

            return id;

        }

        /**
         * Width is recomputed on each call from the current count and orientation, so reused views
         * also pick up a new width after buttons are added or removed. Height follows the parent's
         * current height, which is 0 if the parent has not been laid out.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Context ctx = parent.getContext();

            int buttonWidth = 0;
            int buttonHeight = parent.getHeight();
            int buttonCount = getCount();

            // Example: three buttons in portrait on a 1080-pixel screen get 360 each. Six buttons,
            // or any count in landscape, get the fixed dimension and may overflow into scrolling.
            if(buttonCount > 5 || ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // use alternative dimension
                buttonWidth = mFixedButtonWidth;
            } else {
                // use screen full width
                buttonWidth = mEvenlySpacedButtonWidth[buttonCount];
            }

            // A new view is inflated by its view type; a reused view only has its size updated.
            if(null == convertView) {

                LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int buttonType = getItemViewType(position);

                if(buttonType == BUTTON_TYPE_LIGHT) {
                    // Inflated with no parent, so layout params are set explicitly below.
                    convertView = inflater.inflate(R.layout.common_gallery_htc_footer_button, null);

                } else if(buttonType == BUTTON_TYPE_COLOR_FUL) {
                    convertView = inflater.inflate(R.layout.common_gallery_htc_footer_button_color_ful, null);

                } else {
                    convertView = inflater.inflate(R.layout.common_gallery_htc_footer_button_dark, null);
                }

                convertView.setLayoutParams(new AbsCrabWalkView.LayoutParams(buttonWidth, buttonHeight));

            } else {

                convertView.getLayoutParams().width = buttonWidth;
                convertView.getLayoutParams().height = buttonHeight;

            }

            if(null != mButtonIds) {

                Integer btnId = null;

                if(mButtonIds.size() > position) {
                    btnId = mButtonIds.get(position);
                }

                if(null != btnId) {

                    // The cast requires each button layout's root to be an HtcFooterButton; any
                    // other root throws ClassCastException.
                    final FooterButton button = mButtons.get(btnId.intValue());

                    if(null != button) {
                        button.switchButton((HtcFooterButton) convertView);

                    } else {

                        if (Constants.DEBUG) {
                            Log.d2("SlidingFooterBar", "[getView] no available button, pos: ", position,
                                    "btnId: ", btnId);
                        }

                    }

                } else {

                    if (Constants.DEBUG) {
                        Log.d("SlidingFooterBar", "[getView] no available btnId, pos: " + position);
                    }

                }

            }

            /* clicks are handled by the container, not by the child view */
            if(convertView.isClickable()){
                convertView.setClickable(false);
            }
            if(convertView.isFocusable()){
                convertView.setFocusable(false);
            }

            return convertView;

        }

        /**
         * Picks one of three view types per position. Button id 28 gets the colorful layout.
         * Otherwise background style 0 or 9 gets light and any other style gets dark. An
         * out-of-range position is treated as id 0, so only the style decides.
         */
        @Override
        public int getItemViewType(int position) {

            super.getItemViewType(position);

            int buttonType = 0;

            Integer btnId = 0;
            if(null != mButtonIds) {

                if(mButtonIds.size() > position) {

                    btnId = mButtonIds.get(position);

                    if(null == btnId) {
                        btnId = 0;
                    }

                }

            }

            // btnId is never null here because it defaults to 0, so unboxing for the comparison
            // cannot throw.
            if(28 == btnId) {

                // return color-ful button for special case
                buttonType = BUTTON_TYPE_COLOR_FUL;

            } else if(0 == mBackgroundStyleMode || 9 == mBackgroundStyleMode) {

                // return light button
                buttonType = BUTTON_TYPE_LIGHT;

            } else {

                // return dark button
                buttonType = BUTTON_TYPE_DARK;

            }

            return buttonType;

        }

        /**
         * Must stay equal to the number of distinct values getItemViewType returns (0 to 2), since
         * an adapter's view types must be below this count.
         */
        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * Appends without checking for duplicates and refreshes the list.
         */
        public void addButton(int btnId) {

            if(null != mButtonIds) {
                mButtonIds.add(btnId);
                notifyDataSetChanged();
            }

        }

        public void removeButton(int btnId) {

            if(null != mButtonIds) {

                if(mButtonIds.size() > 0) {

                    // The int is boxed, so this finds the value, while remove below takes the int
                    // index; for ids [4, 7, 9], removing 7 finds index 1 and leaves [4, 9].
                    int idIndex = mButtonIds.indexOf(btnId);

                    if(idIndex >= 0 && idIndex < mButtonIds.size()) {
                        mButtonIds.remove(idIndex);
                        notifyDataSetChanged();
                    }

                }

            }

        }

        /**
         * Notifies only when something was actually removed.
         */
        public void clearButton() {

            if(null != mButtonIds) {

                if(mButtonIds.size() > 0) {
                    mButtonIds.clear();
                    notifyDataSetChanged();
                }

            }

        }

    }

    /**
     * The parent's buttons are cleared first, then the adapter is emptied so no position still
     * maps to a removed button.
     */
    @Override
    public void clear() {
        super.clear();

        if(null != mButtonIdAdapter) {
            mButtonIdAdapter.clearButton();
        }

    }

}
