package com.htc.album.modules.ui.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.widget2d.interfaces.IStickyMenuCallback;

public class StickyMenuBar extends ViewGroup implements IStickyMenuCallback {

    private static final String TAG = "StickyMenuBar";

    /**
     * Monitor menu bar status if follow finger or auto scroll.
     */
    private boolean mScrollPixelByGesture = true;
    /**
     * Monitor Change Category completion.
     */
    private boolean mLevelChanged = false;

    /**
     * MenuBar master switch.
     */
    private boolean mIsMenuEnable = true;
    /**
     * Current request flag.
     */
    private int mRequestFlag = 4;

    /**
     * Final states: UP means hidden and DOWN means shown, after an animation or an immediate
     * change.
     */
    private final int SCROLL_ACTION_UP = 1001;
    private final int SCROLL_ACTION_DOWN = 1002;
    /**
     * Partial states while the bar follows the finger through setTranslationY.
     */
    private final int SCROLL_ACTION_PIXEL_UP = 1003;
    private final int SCROLL_ACTION_PIXEL_DOWN = 1004;
    /**
     * Default scroll action, applied when the focus menu changes.
     */
    private int SCROLL_ACTION_DEFAULT = SCROLL_ACTION_DOWN;
    private int mScrollAction = SCROLL_ACTION_DEFAULT;
    private int mOldScrollState = 0;

    private int mStickyMenuBarHeight = 0;
    private int mMenuHeight = 0;
    private int mMenuWidth = 0;
    private int mMenuItemCount = 0;
    private ColorThemeIcon mMenu1 = null;
    private ColorThemeIcon mMenu2 = null;
    private ColorThemeIcon mMenu3 = null;
    private ColorThemeIcon mMenu4 = null;

    private int ID_MENU_1 = R.id.sticky_menu_1;
    private int ID_MENU_2 = R.id.sticky_menu_2;
    private int ID_MENU_3 = R.id.sticky_menu_3;
    private int ID_MENU_4 = R.id.sticky_menu_4;

    private float mTouchDownY = 0f;
    /**
     * event.getY() previous.
     */
    private float mPreviousTouchY = 0f;
    /**
     * event.getY() latest.
     */
    private float mLastTouchY = 0f;
    /**
     * Whether the finger is up.
     */
    private boolean mFingerUp = true;
    /**
     * true for pinch_down event. false for pinch_up event.
     */
    private boolean mPinchLock = false;
    /**
     * events for previous pinch: pinch_up/down, -1 first time.
     */
    private int mPinchEventPrev = -1;

    // default is false; for g2Test pinch mode and UI only mode
    private boolean mSkipScroll = false;

    /**
     * Shared by the bar animation and the list's smooth scroll so both take the same time.
     */
    private long ANIM_DURATION = 200;

    // 7: no level selected
    private int mLevel = 7;
    private IStickyMenuSelector mMenuSelectorListener = null;

    public StickyMenuBar(Context context) {
        super(context);
        mStickyMenuBarHeight = context.getResources().getDimensionPixelOffset(
                R.dimen.gallery_sticky_bar_height);
        mMenuWidth = mMenuHeight = mStickyMenuBarHeight;

        if (!CustFeatureItem.isDisableFeedView()) {
            mMenu1 = new ColorThemeIcon(context);
            mMenu1.setIconResId(R.drawable.icon_btn_feed_light);
            mMenu1.setOnClickListener(mMenuClickListener);
            mMenu1.setId(ID_MENU_1);
            mMenu1.setContentDescription(context.getResources().getString(
                    R.string.gallery_timeline_feed));
            addView(mMenu1, new LayoutParams(mMenuWidth, mMenuHeight));
            mMenuItemCount++;
        }

        mMenu2 = new ColorThemeIcon(context);
        mMenu2.setIconResId(R.drawable.icon_btn_grid_light);
        mMenu2.setOnClickListener(mMenuClickListener);
        mMenu2.setId(ID_MENU_2);
        mMenu2.setContentDescription(context.getResources().getString(
                R.string.gallery_timeline_grid));
        addView(mMenu2, new LayoutParams(mMenuWidth, mMenuHeight));
        mMenuItemCount++;

        mMenu3 = new ColorThemeIcon(context);
        mMenu3.setIconResId(R.drawable.icon_btn_event_light);
        mMenu3.setOnClickListener(mMenuClickListener);
        mMenu3.setId(ID_MENU_3);
        mMenu3.setContentDescription(context.getResources().getString(R.string.timeline_events));
        addView(mMenu3, new LayoutParams(mMenuWidth, mMenuHeight));
        mMenuItemCount++;

        mMenu4 = new ColorThemeIcon(context);
        mMenu4.setIconResId(R.drawable.icon_btn_calendar_light);
        mMenu4.setOnClickListener(mMenuClickListener);
        mMenu4.setId(ID_MENU_4);
        mMenu4.setContentDescription(context.getResources().getString(R.string.timeline_year));
        addView(mMenu4, new LayoutParams(mMenuWidth, mMenuHeight));
        mMenuItemCount++;

        setBackgroundResource(R.drawable.section_divider_top);
        setOnClickListener(mMenuClickListener);
        setId(R.id.sticky_menu_bar);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is ignored. The bar always uses its dimension-resource height and takes
        // the offered width.
        int height = mStickyMenuBarHeight;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Positions are recomputed only when the bar's bounds change.
        if (changed) {
            int ox, oy, ofstX = 0, ofstY = 0;
            int ww = r - l, wh = b - t, itemSpace;
            oy = (wh - mMenuHeight) / 2;
            ofstY = oy + mMenuHeight;
            // Equal gaps before, between and after the icons. For example, a 1080 px bar with four
            // 144 px icons gives (1080 - 576) / 5 = 100 px gaps, leaving 4 px at the right.
            itemSpace = (ww - (mMenuWidth * mMenuItemCount)) / (mMenuItemCount + 1);
            ofstX = itemSpace;

            // mMenu1 is null when the feed view is disabled. mMenuItemCount is then 3, and the
            // other icons spread over the same width.
            if (mMenu1 != null) {
                ox = ofstX;
                ofstX = ox + mMenuWidth;
                mMenu1.layout(ox, oy, ofstX, ofstY);
                ofstX += itemSpace;
            }

            ox = ofstX;
            ofstX = ox + mMenuWidth;
            mMenu2.layout(ox, oy, ofstX, ofstY);
            ofstX += itemSpace;

            ox = ofstX;
            ofstX = ox + mMenuWidth;
            mMenu3.layout(ox, oy, ofstX, ofstY);
            ofstX += itemSpace;

            ox = ofstX;
            ofstX = ox + mMenuWidth;
            mMenu4.layout(ox, oy, ofstX, ofstY);
        }
    }

    private View.OnClickListener mMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 7 means no level. Only the four icons change it, so clicks on the bar itself or an
            // unknown view notify nobody.
            int level = 7;
            int id = v.getId();
            if (id == ID_MENU_1) { // go to feed
                level = 10;
            } else if (id == ID_MENU_2) { // to grid view
                level = 11;
            } else if (id == ID_MENU_3) { // to events
                level = 0;
            } else if (id == ID_MENU_4) { // goto year
                level = 3;
            } else if (id == R.id.sticky_menu_bar) {
                // consume the click event for go to upper layer,
                // do nothing here
            } else {
                Log.w2(TAG, "[onClick] unknown view id: ", id, ", ", v);
            }

            if (7 != level) {
                // Set even when no selector listener is registered.
                mLevelChanged = true;
                if(mMenuSelectorListener != null) {
                    mMenuSelectorListener.onMenuSelectedLevel(level);
                }
            }
        }
    };

    public static interface IStickyMenuSelector {
        public void onMenuSelectedLevel(int level);
    }

    public void setMenuClickListener(IStickyMenuSelector listener) {
        mMenuSelectorListener = listener;
    }

    /**
     * 
     * @return menu height, mStickyMenuBarHeight when enabled, otherwise 0
     */
    @Override
    public int getMenuHeight() {
        int headerOffset = 0;
        if (mIsMenuEnable) {
            headerOffset = mStickyMenuBarHeight;
        }

        return headerOffset;
    }

    @Override
    public void setStickyUiFeature(int feature, boolean anim, Animation.AnimationListener callback) {
        // Bit 2 turns an enabled bar off and bit 1 turns a disabled bar on; otherwise the switch
        // keeps its state. When the next state is off, action stays SCROLL_ACTION_UP and the bar
        // is hidden whatever the other bits are.
        boolean isNextEnable = mIsMenuEnable;
        if (mIsMenuEnable) {
            /* Switch flag - ON status */
            if ((feature & 2) != 0) {
                isNextEnable = false;
            }
        } else {
            /* Switch flag - OFF status */
            if ((feature & 1) != 0) {
                isNextEnable = true;
            }
        }

        // calculate the action base on mIsMenuEnable: is OFF ?
        int action = SCROLL_ACTION_UP;
        // calculate the action base on feature flag: update mRequestFlag
        // for Scroll
        if (isNextEnable) {
            // Bits 8, 4 and 0x10 are checked in that order, so the first one set wins and becomes
            // the only bit in mRequestFlag.
            if ((feature & 8) != 0) {
                // the same action in force mode
                if (mScrollPixelByGesture) {
                    action = SCROLL_ACTION_DOWN;
                }
                mRequestFlag = 8;
            } else if ((feature & 4) != 0) {
                action = SCROLL_ACTION_DOWN;
                // from flag 8 to flag 4 in scrolling
                // "pixel by pixel" action need move the sticky menu bar
                if (!mScrollPixelByGesture && (mRequestFlag & 8) != 0) {
                    action = SCROLL_ACTION_UP;
                }
                mRequestFlag = 4;
            } else if ((feature & 0x10) != 0) {
                // from default mode to pinch mode
                action = SCROLL_ACTION_DOWN;
                mRequestFlag = 16;
            } else { // unknown request flag: only update the enable flag
                // Nothing is dispatched, so the bar keeps its current position and visibility.
                mIsMenuEnable = isNextEnable;
                return;
            }
        }

        if (Constants.DEBUG) {
            Log.d2(TAG, "[setStickyUiFeature] g2Test enable: ", isNextEnable, ", request flag: ",
                    mRequestFlag);
        }

        // Enable it first, otherwise the dispatch below would be ignored.
        mIsMenuEnable = true;
        // If action equals mScrollAction nothing happens, and the external callback is never
        // called.
        dispatchDefaultAction(action, anim, callback);

        // Setup enable flag at last step.
        mIsMenuEnable = isNextEnable;
    }

    @Override
    public void setFocusMenu(int level) {
        // Selecting a level always restores flag 4 and finger tracking, even when the level is
        // unchanged.
        mRequestFlag = 4;
        mLevelChanged = false;
        mScrollPixelByGesture = true;

        if (mLevel != level) {
            mLevel = level;
            if (null != mMenu1) {
                mMenu1.setSelected(10 == mLevel);
            }
            mMenu2.setSelected(11 == mLevel);
            mMenu3.setSelected(0 == mLevel);
            mMenu4.setSelected(3 == mLevel);

            // Only a real level change shows the bar again with animation; SCROLL_ACTION_DEFAULT
            // is DOWN.
            dispatchDefaultAction(SCROLL_ACTION_DEFAULT, true, null);
        }
    }

    @Override
    public void onStickyTouchEvent(MotionEvent event) {
        // For not enable case: treat as finger up
        if (!mIsMenuEnable) {
            // A disabled bar still clears the finger and pinch state, so no stale values remain
            // when it is enabled again.
            onUpdateSkipScrollState(true, MotionEvent.ACTION_UP);
            return;
        }
        // For g2Test case: treat as finger up
        if ((mRequestFlag & 0x10) != 0) {
            onUpdateSkipScrollState(true, MotionEvent.ACTION_UP);
            return;
        }

        int action = event.getActionMasked();

        if (mLevelChanged) {
            // ignore touch events right after a level on the menu is clicked
            // until the next ACTION_DOWN
            onUpdateSkipScrollState(true, MotionEvent.ACTION_UP);
            // mSkipScroll stays set meanwhile, and onStickyScroll returns early until
            // mLevelChanged is cleared here or in setFocusMenu.
            if (MotionEvent.ACTION_DOWN != action) {
                return;
            }
            mLevelChanged = false;
        }

        // Sampled before the switch, so a move is compared with the previous event of any kind.
        // ACTION_DOWN then sets all three values equal so the first move starts from a clean
        // reference.
        mPreviousTouchY = mLastTouchY;
        mLastTouchY = event.getY();

        Log.d2(TAG, "[onStickyTouchEvent] Masked: " + action + ", old: ", mTouchDownY,
                ", previous: ", mPreviousTouchY, ", new: ", mLastTouchY, ", scroll action: ",
                mScrollAction + ", scroll " + ((mPreviousTouchY == mLastTouchY) ? "idle"
                        : (mPreviousTouchY > mLastTouchY) ? "up" : "down"));

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                mTouchDownY = mPreviousTouchY = mLastTouchY;
                onUpdateSkipScrollState(false, action);
                break;
            case MotionEvent.ACTION_UP:
                onUpdateSkipScrollState(true, MotionEvent.ACTION_UP);
                break;
            case MotionEvent.ACTION_MOVE:
                // Only moves that go the way the bar already went (up while hidden, down while
                // shown) reset the drag origin. After a reversal it stays fixed at the turn for
                // the fling threshold in onStickyScroll.
                if (mPreviousTouchY > mLastTouchY) {
                    if (SCROLL_ACTION_UP == mScrollAction) {
                        mTouchDownY = mLastTouchY;
                    }
                } else if (mPreviousTouchY < mLastTouchY) {
                    if (SCROLL_ACTION_DOWN == mScrollAction) {
                        mTouchDownY = mLastTouchY;
                    }
                }
                break;
            default:
                // Cancel, ACTION_POINTER_UP and any other action end the gesture like ACTION_UP.
                onUpdateSkipScrollState(true, MotionEvent.ACTION_UP);
                break;
        }
    }

    @Override
    public void onStickyScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For level changed case: don't scroll the UX
        if (mLevelChanged) {
            return;
        }

        // For g2Test case: don't scroll the UX
        if (!mIsMenuEnable) {
            return;
        }

        // Extract UI ONLY TOP case
        boolean isFlagUIOnlyTop = ((mRequestFlag & 8) != 0) ? true
                : false;

        // For skip scroll check: don't care the scroll case (except UI ONLY case)
        // so following case should pass the skip scroll check:
        if ((mSkipScroll && !isFlagUIOnlyTop) || ((mRequestFlag & 0x10) != 0)) {
            return;
        }

        // sanity check for child view
        if (view == null) {
            return;
        }

        View firstView = view.getChildAt(0);
        if (firstView == null) {
            return;
        }
        int firstChildTop = firstView.getTop();
        // With no visible items the index is -1, which getChildAt answers with null, so the method
        // returns.
        View lastView = view.getChildAt(visibleItemCount - 1);
        if (lastView == null) {
            return;
        }

        // Pre-scroll-state checkup for UI top and bottom and assert log
        final boolean isInTopArea = (firstVisibleItem == 0 && firstChildTop <= 0 && (mStickyMenuBarHeight
                + firstChildTop) >= 0);
        // Both flags are computed from mScrollPixelByGesture before it is overwritten just below.
        // Moving that assignment above this point would make isScrollIn and isScrollOut always
        // false.
        final boolean isScrollIn = isInTopArea ? (mScrollPixelByGesture ? false : true) : false;
        // Marks the step that leaves the top area while the bar still followed the finger, so the
        // bar is snapped to a full hide or show instead of staying half translated.
        final boolean isScrollOut = isInTopArea ? false : ((mScrollPixelByGesture) ? true : false);

        // Assign pixel by pixel scroll state
        mScrollPixelByGesture = isInTopArea ? true : false;
        Log.d2(TAG, "[onStickyScroll] In(" + isScrollIn + ")/ Out(" + isScrollOut + "), scroll action: ",
                mScrollAction + ", scroll "
                        + (mPreviousTouchY == mLastTouchY ? "idle"
                                : (mPreviousTouchY > mLastTouchY ? "up" : "down")),
                ", gesture scroll: " + mScrollPixelByGesture);

        if (firstVisibleItem == 0 && visibleItemCount == totalItemCount) {
            // entire list is visible

            if ((lastView.getBottom() < view.getBottom() + mStickyMenuBarHeight
                    + firstView.getTop())) {
                dispatchDefaultAction(SCROLL_ACTION_DOWN, true, null);
                mTouchDownY = mLastTouchY;
                return;
            }
            // not scrolled pixel by pixel
            if (!mScrollPixelByGesture) {
                // With the whole list visible and no finger tracking, scrolling down shows the
                // bar. Scrolling up, or an idle step left in PIXEL_UP, moves it fully off by
                // translation without animation.
                if (mPreviousTouchY < mLastTouchY) {// scrolling down
                    dispatchDefaultAction(SCROLL_ACTION_DOWN, true, null);
                    mTouchDownY = mLastTouchY;
                } else if ((mPreviousTouchY > mLastTouchY) || SCROLL_ACTION_PIXEL_UP == mScrollAction) {
                    /*
                     * hide the menu bar by adjusting its position manually.
                     */
                    doTranslationY(SCROLL_ACTION_UP, -mStickyMenuBarHeight);
                }
                return;
            }
        }

        // Action is UI top only
        if ((mRequestFlag & 8) != 0) {
            // In UI-top-only mode the bar tracks the first row inside the top area and is hidden
            // without animation once the list leaves it.
            if (mScrollPixelByGesture) {
                if (firstChildTop == 0) {
                    dispatchDefaultAction(SCROLL_ACTION_DOWN, false, null);
                    mTouchDownY = mLastTouchY;
                } else {
                    if (mPreviousTouchY > mLastTouchY) {// scrolling up
                        // Translating by the first row's top moves the bar exactly as far as the
                        // content has moved.
                        doTranslationY(SCROLL_ACTION_UP, firstChildTop);
                    } else if (mPreviousTouchY < mLastTouchY) {// scrolling down
                        doTranslationY(SCROLL_ACTION_DOWN, firstChildTop);
                    }
                }
            } else {
                dispatchDefaultAction(SCROLL_ACTION_UP, false, null);
                mTouchDownY = mLastTouchY;
            }
        } else {
            if (mPreviousTouchY > mLastTouchY) {// scrolling up
                if (isScrollOut) {
                    dispatchDefaultAction(SCROLL_ACTION_UP, false, null);
                    mTouchDownY = mLastTouchY;
                } else {
                    if (mScrollPixelByGesture) {
                        // scrolling: adjust drawer position by pixel
                        doTranslationY(SCROLL_ACTION_UP, firstChildTop);
                    } else {
                        // Fling: apply default animation to hide the drawer
                        if ((mTouchDownY - mLastTouchY) > 10F) {
                            // mTouchDownY follows the finger while it moves the way the bar
                            // already went, so the 10 px is counted from the last turn, not from
                            // the first touch.
                            dispatchDefaultAction(SCROLL_ACTION_UP, true, null);
                            mTouchDownY = mLastTouchY;
                        }
                    }

                }
            } else if (mPreviousTouchY < mLastTouchY) {// scrolling down
                if (isScrollOut) {
                    dispatchDefaultAction(SCROLL_ACTION_DOWN, true, null);
                    mTouchDownY = mLastTouchY;
                } else {
                    if (mScrollPixelByGesture) {
                        // scrolling: adjust drawer position by pixel
                        doTranslationY(SCROLL_ACTION_DOWN, firstChildTop);
                    } else {
                        // Fling: apply default animation to show the drawer
                        if ((mLastTouchY - mTouchDownY) > 10F) {
                            dispatchDefaultAction(SCROLL_ACTION_DOWN, true, null);
                            mTouchDownY = mLastTouchY;
                        }
                    }
                }
            } else {
                // Scroll state 0 is AbsListView's idle state. Once the list stops with the finger
                // up, a half-translated bar is snapped: the list scrolls by the remaining distance
                // while the bar animates from where it is.
                if (mOldScrollState == 0 && mFingerUp) {
                    if (SCROLL_ACTION_PIXEL_UP == mScrollAction) { // force to hide
                        // For example, a 60 px bar and a first-child top of -20 give a 40 px list
                        // scroll and a bar animation from -20 to -60.
                        int distance = firstChildTop + mStickyMenuBarHeight;
                        doSmoothScroll(view, SCROLL_ACTION_UP, distance, firstChildTop,
                                -mStickyMenuBarHeight);
                    } else if (SCROLL_ACTION_PIXEL_DOWN == mScrollAction) { // force to show
                        // A negative top scrolls the list back. For example, -20 scrolls 20 px
                        // toward the top while the bar animates from -20 to 0.
                        int distance = firstChildTop;
                        doSmoothScroll(view, SCROLL_ACTION_DOWN, distance, firstChildTop, 0);
                    } else {
                        if (firstVisibleItem == 0 && firstChildTop == 0) {
                            dispatchDefaultAction(SCROLL_ACTION_DOWN, true, null);
                            mTouchDownY = mLastTouchY;
                        }
                    }
                } else {
                    // While the list still moves or the finger is down, a step with no movement
                    // takes its direction from the drag origin.
                    if (mTouchDownY > mLastTouchY) {// scrolling up
                        if (isScrollOut) {
                            dispatchDefaultAction(SCROLL_ACTION_UP, false, null);
                            mTouchDownY = mLastTouchY;
                        } else {
                            if (mScrollPixelByGesture) {
                                // scrolling: adjust drawer position by pixel
                                doTranslationY(SCROLL_ACTION_UP, firstChildTop);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStickyScrollStateChanged(AbsListView view, int scrollState) {
        // Kept for the idle check in onStickyScroll.
        mOldScrollState = scrollState;
    }

    /**
     * Control menu bar follow finger. Add position control to avoid surprise
     * issue:<br />
     * Do following check: <br />
     * (1) the menu bar is enabled <br />
     * (2) the action differs from the current one
     * @param scrollAction action
     * @param translationY trans y.
     */

    private void doTranslationY(int scrollAction, float translationY) {
        if (!mIsMenuEnable) {
            return;
        }

        // PIXEL_UP and PIXEL_DOWN never equal the requested UP or DOWN, so this only skips when
        // the bar has already finished a full hide or show in that direction.
        if (mScrollAction == scrollAction) {
            return;
        }

        // Recording a pixel state lets a later dispatchAction in either direction run, because its
        // same-action guard will not match.
        if (SCROLL_ACTION_UP == scrollAction) {
            mScrollAction = SCROLL_ACTION_PIXEL_UP;
        } else if (SCROLL_ACTION_DOWN == scrollAction) {
            mScrollAction = SCROLL_ACTION_PIXEL_DOWN;
        }

        // For UI hide case
        if (View.VISIBLE != getVisibility()) {
            setVisibility(View.VISIBLE);
        }

        // Drawer: adjust the position
        setTranslationY(translationY);
    }

    private void doSmoothScroll(AbsListView view, int scrollAction, int distance, float fromYDelta,
            float toYDelta) {
        if (!mIsMenuEnable) {
            return;
        }

        if (mScrollAction == scrollAction) {
            return;
        }

        // The animation deltas are measured from the layout position, so leftover manual
        // translation is cleared first to keep the two from adding.
        if (0f != getTranslationY()) {
            setTranslationY(0f);
        }

        // scroll to the position
        view.smoothScrollBy(distance, (int) ANIM_DURATION);
        // play animation for show or hide
        dispatchAction(scrollAction, true, null, fromYDelta, toYDelta);
        // update status.
        mScrollAction = scrollAction;
    }

    private void dispatchDefaultAction(final int action, final boolean anim,
            Animation.AnimationListener external) {
        if (SCROLL_ACTION_UP == action) {
            dispatchAction(SCROLL_ACTION_UP, anim, external, 0, -mStickyMenuBarHeight);
        } else if (SCROLL_ACTION_DOWN == action) {
            dispatchAction(SCROLL_ACTION_DOWN, anim, external, -mStickyMenuBarHeight, 0);
        }
    }

    private void dispatchAction(final int action, final boolean anim,
            Animation.AnimationListener external, float fromYDelta, float toYDelta) {
        if (!mIsMenuEnable) {
            return;
        }

        if (mScrollAction == action) {
            return;
        }

        // Stored before the animation so setAnimEndVisibility can tell whether this action is
        // still the latest when it ends.
        mScrollAction = action;

        if (anim) {
            doScrollWithAnimation(action, external, fromYDelta, toYDelta);
        } else {
            setAnimEndVisibility(action);
        }
    }

    private void setAnimEndVisibility(final int action) {
        // Only the latest action may settle the final state. dispatchAction stores mScrollAction
        // before the animation starts, so when a newer action replaces it, the end callback of the
        // older animation no longer matches and is ignored.
        if (mScrollAction == action) {
            // The hidden state is INVISIBLE with zero translation. A TranslateAnimation does not
            // keep its end offset by default, so without this the bar would jump back into view
            // when the hide animation ends.
            int visibility = (SCROLL_ACTION_UP == action) ? View.INVISIBLE : View.VISIBLE;
            if (0f != getTranslationY()) {
                setTranslationY(0f);
            }
            if (getVisibility() != visibility) {
                setVisibility(visibility);
            }
            if (Constants.DEBUG) {
                Log.d2(TAG, "[setAnimEndVisibility] Action: ", action);
            }
        }
    }

    private void doScrollWithAnimation(int action,
            Animation.AnimationListener external, float fromYDelta, float toYDelta) {
        TranslateAnimation animation = newScrollAnimation(action, external, fromYDelta, toYDelta);
        if (null != animation) {
            // For UI hide case
            if (View.VISIBLE != getVisibility()) {
                setVisibility(View.VISIBLE);
            }

            if (0f != getTranslationY()) {
                setTranslationY(0f);
            }

            // clear any previous animation
            clearAnimation();

            startAnimation(animation);

            if (Constants.DEBUG) {
                Log.d(TAG, "[doScrollWithAnimation] Action: " + action);
            }
        }
    }

    private TranslateAnimation newScrollAnimation(final int action,
            Animation.AnimationListener external, float fromYDelta, float toYDelta) {
        TranslateAnimation animation = null;
        if (SCROLL_ACTION_UP == action || SCROLL_ACTION_DOWN == action) {
            animation = new TranslateAnimation(0f, 0f, fromYDelta, toYDelta);
        } else {
            Log.w(TAG, "[newScrollAnimation] unknown action: " + action);
        }

        if (null != animation) {
            animation.setStartTime(0);
            animation.setDuration(ANIM_DURATION);
            animation.setAnimationListener(new ScrollAnimationListener(action, external));
        }

        return animation;
    }

    private class ScrollAnimationListener implements Animation.AnimationListener {
        private int mActioin = SCROLL_ACTION_DEFAULT;
        private Animation.AnimationListener mExternalAnimationCallback = null;

        public ScrollAnimationListener(int action, final Animation.AnimationListener external) {
            mActioin = action;
            mExternalAnimationCallback = external;
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            // The bar's own end state is settled before the external callback runs, so the
            // callback sees the final visibility.
            setAnimEndVisibility(mActioin);
            if (null != mExternalAnimationCallback) {
                mExternalAnimationCallback.onAnimationEnd(arg0);
            }
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
            if (null != mExternalAnimationCallback) {
                mExternalAnimationCallback.onAnimationRepeat(arg0);
            }
        }

        @Override
        public void onAnimationStart(Animation arg0) {
            if (null != mExternalAnimationCallback) {
                mExternalAnimationCallback.onAnimationStart(arg0);
            }
        }
    }

    @Override
    public void onPinchLock() {
        if (Constants.DEBUG) {
            Log.d(TAG, "[HTCAlbum][StickyMenuBar][onPinchLock]:... g2Test ");
        }
        // On a disabled bar this does not enable it. Bit 1 is not set, so the bar is hidden
        // instead.
        setStickyUiFeature(16, true, null);
    }

    @Override
    public void onPinchUnlock() {
        if (Constants.DEBUG) {
            Log.d(TAG, "[HTCAlbum][StickyMenuBar][onPinchUnlock]:... g2Test ");
        }
        setStickyUiFeature(4, true, null);
    }

    /**
     * Updates the skip scroll flag used by onStickyScroll() so the menu bar's
     * logic data stays in sync with its visual output in pinch mode.<br />
     * (1) Members: [input] finger up state and the last touch event; [output]
     * mSkipScroll for onStickyScroll() API <br />
     * (2) Condition to skip sticky scroll: finger up or pinch lock. <br />
     * (3) Finger down is set by ACTION_DOWN and ACTION_POINTER_DOWN; pinch lock
     * is set by ACTION_POINTER_DOWN and cleared by any other event. <br />
     * @param bFingerUp finger up.
     * @param event the masked touch action.
     */
    private void onUpdateSkipScrollState(boolean bFingerUp, int event) {
        if (mFingerUp != bFingerUp) {
            mFingerUp = bFingerUp;
            if (Constants.DEBUG) {
                Log.d(TAG, "[HTCAlbum][StickyMenuBar][onUpdateSkipScrollState]: fingerDown: "
                        + !mFingerUp);
            }
        }

        // Pinch lock changes only when the masked action differs from the previous one.
        // ACTION_POINTER_DOWN sets it; any other action clears it, including the ACTION_UP sent as
        // finger up.
        if (mPinchEventPrev != event) {
            // Current (pinch) event is NOT same as previous (pinch) event
            if (MotionEvent.ACTION_POINTER_DOWN == event) {
                mPinchLock = true;
            } else {
                mPinchLock = false;
            }
            if (Constants.DEBUG) {
                Log.d(TAG, "[HTCAlbum][StickyMenuBar][onUpdateSkipScrollState]: pinchLock: "
                        + mPinchLock);
            }
            mPinchEventPrev = event;
        }

        // onStickyScroll ignores scrolling while this is set, except in UI-top-only mode.
        if (mFingerUp || mPinchLock) {
            mSkipScroll = true;
        } else {
            mSkipScroll = false;
        }
    }
}
