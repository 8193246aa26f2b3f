/*
 * Extends the base indicator view with flags for local media kinds and draws a badge icon for
 * each. Callers set flags through the setters, which mark the view dirty only when a value
 * changes, then call invalidateIfDirty to repaint. The base onDraw calls drawGridViewIndicator,
 * drawCorruptIcon and onDrawPlayable in that order, and this class overrides all three, so its
 * flags decide which badge, centre icon and play mark appear. getIconBitmap adds icon types to the
 * base set, and drawIndicator resolves every type through this override.
 */
package com.htc.opensense2.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;

public class IndicatorImageLocal extends IndicatorImage {

    /**
     * Static and decoded lazily on first request, so every instance shares one copy of each icon;
     * nothing here ever clears them.
     */
    private static Bitmap mBmpGifPlayable = null;
    private static Bitmap mBmpBurstShot = null;
    private static Bitmap mBmpSlowMotion = null;
    private static Bitmap mBmpZoe = null;
    private static Bitmap mBmpPanoramaPlus = null;
    private static Bitmap mBmpDrm = null;
    private static Bitmap mBmpCorruptDrm = null;
    private static Bitmap mBmpBestBurstShot = null;
    private static Bitmap mBmp3DMacro = null;
    private static Bitmap mBmpRawJpgWithDng = null;
    private static Bitmap mBmpSurroundSound = null;

    /**
     * Per-item state, cleared by resetAllState and read only while drawing.
     */
    private boolean mIsGif = false;
    private boolean mIsGifPlayable = false;
    private boolean mIsBurstShot = false;
    private boolean mIsSlowMotion = false;
    private boolean mIsZoe = false;
    private boolean mIsPanoramaPlus = false;
    private boolean mIsDrm = false;
    private boolean mIsDrmStateSuccess = false;
    private boolean mIsBestBurstShot = false;
    private boolean mIs3DMacro = false;
    private boolean mIsSelfie = false;
    private boolean mIsSelfieCover = false;
    private boolean mIsRawJpgWithDng = false;
    private boolean mIsSemiVideo = false;
    private boolean mIsSurroundSound = false;

    public IndicatorImageLocal(Context context) {
        super(context);
    }

    /**
     * Handles types 7 to 15, 17 and 19 and sends every other type to the base, which knows 0, 2 to
     * 6 and 18. A type neither switch knows, such as 16, returns null from the base after a
     * warning, and drawIndicator then logs and draws nothing.
     */
    @Override
    protected Bitmap getIconBitmap(int iconType) {
        Bitmap tempBmp = null;
        switch (iconType) {
            case 7: { //GIF
                if (mBmpGifPlayable == null) {
                    mBmpGifPlayable = BitmapFactory.decodeResource(mRes, R.drawable.icon_indicator_gif_mode_l);
                }
                tempBmp = mBmpGifPlayable;
            }
                break;
            case 8: { //Burst shot detail
                if (mBmpBurstShot == null) {
                    mBmpBurstShot = BitmapFactory.decodeResource(mRes, R.drawable.icon_indicator_burst_shot_l);
                }
                tempBmp = mBmpBurstShot;
            }
                break;
            case 9: { //Slow motion
                if (mBmpSlowMotion == null) {
                    mBmpSlowMotion = BitmapFactory.decodeResource(mRes, R.drawable.icon_indicator_slow_motion_l);
                }
                tempBmp = mBmpSlowMotion;
            }
                break;
            case 10: { //Zoe image
                if (mBmpZoe == null) {
                    mBmpZoe = BitmapFactory.decodeResource(mRes, R.drawable.icon_indicator_zoe_l);
                }
                tempBmp = mBmpZoe;
            }
                break;
            case 11: { //Panorama plus
                if (mBmpPanoramaPlus == null) {
                    mBmpPanoramaPlus = BitmapFactory.decodeResource(mRes, R.drawable.icon_indicator_panorama_plus_l);
                }
                tempBmp = mBmpPanoramaPlus;
            }
                break;
            case 12: { //DRM icon
                if (mBmpDrm == null) {
                    mBmpDrm = BitmapFactory.decodeResource(mRes, R.drawable.icon_indicator_drm_l);
                }
                tempBmp = mBmpDrm;
            }
                break;
            case 13: { //DRM corrupt
                if (mBmpCorruptDrm == null) {
                    mBmpCorruptDrm = BitmapFactory.decodeResource(mRes, R.drawable.icon_default_drm_light);
                }
                tempBmp = mBmpCorruptDrm;
            }
                break;
            case 14: { // Best burst shot
                if (mBmpBestBurstShot == null) {
                    mBmpBestBurstShot = BitmapFactory.decodeResource(mRes, R.drawable.icon_indicator_set_as_cover_l);
                }
                tempBmp = mBmpBestBurstShot;
            }
                break;
            case 15: { // 3D Macro
                if (mBmp3DMacro == null) {
                    mBmp3DMacro = BitmapFactory.decodeResource(mRes, R.drawable.icon_indicator_3d_macro_l);
                }
                tempBmp = mBmp3DMacro;
            }
                break;
            case 17: { // Raw jpg with dng
                if (mBmpRawJpgWithDng == null) {
                    mBmpRawJpgWithDng = BitmapFactory.decodeResource(mRes, R.drawable.icon_indicator_raw_l);
                }
                tempBmp = mBmpRawJpgWithDng;
            }
                break;
            case 19: { // Surround sound
                if (mBmpSurroundSound == null) {
                    mBmpSurroundSound = BitmapFactory.decodeResource(mRes, R.drawable.icon_indicator_surround_sound_l);
                }
                tempBmp = mBmpSurroundSound;
            }
                break;
            // Falling through to the base lets one drawIndicator call use either numbering.
            default:
                tempBmp = super.getIconBitmap(iconType);
                break;
        }

        return tempBmp;
    }

    /**
     * Local flags are cleared first; the base call then clears its own flags, the default image
     * and the mode, and sets the dirty mark.
     */
    @Override
    public void resetAllState() {
        mIsGif = false;
        mIsGifPlayable = false;
        mIsBurstShot = false;
        mIsSlowMotion = false;
        mIsZoe = false;
        mIsPanoramaPlus = false;
        mIsDrm = false;
        mIsDrmStateSuccess = false;
        mIsBestBurstShot = false;
        mIs3DMacro = false;
        mIsSelfie = false;
        mIsSelfieCover = false;
        mIsRawJpgWithDng = false;
        mIsSemiVideo = false;
        mIsSurroundSound = false;
        super.resetAllState();
    }

    /**
     * Unlike the base, this draws icon type 6 at the bottom left instead of a centred play icon,
     * and it does not check token expiry.
     */
    @Override
    protected void onDrawPlayable(Canvas canvas,int width, int height) {

        // A corrupt item shows its centre icon instead, and in the three picker modes a video with
        // no other badge already gets the same bottom-left mark from the base
        // drawGridViewIndicator.
        if (true == mIsCorrupt //Set as background
                || mViewMode == INDICATOR_MODE.DELETE_PICKER
                || mViewMode == INDICATOR_MODE.MULTI_PICKER
                || mViewMode == INDICATOR_MODE.SINGLE_PICKER) {
            return;
        }

        // Zoe, slow motion, semi video and surround sound already get their own bottom-left badge
        // from drawGridViewIndicator, and a failed DRM item gets a centre icon, so drawing here
        // would stack a second icon in that corner.
        if (false == mIsVideo
                || true == mIsZoe
                || true == mIsSlowMotion
                || (true == mIsDrm && !mIsDrmStateSuccess)
                || true == mIsSemiVideo
                || mIsSurroundSound) {
            return;
        }

        drawIndicator(canvas, width, height, 6, INDICATOR_LOCATION.BOTTOM_LEFT);
    }

    /**
     * The chain gives at most one bottom-left badge, and the first true flag wins. For example, an
     * item marked both burst and Zoe gets only icon 8. The base method runs only when none of
     * these flags is set.
     */
    @Override
    protected void drawGridViewIndicator(Canvas canvas, int width, int height) {

        if (canvas == null) {
            return;
        }

        if (true == mIsBurstShot || true == mIsSelfie) {
            // In the burst delete picker, only the cover item (best burst shot or selfie cover)
            // gets icon 14, and the other burst or selfie items get no badge.
            if (mViewMode == INDICATOR_MODE.BURST_DELETE_PICKER) {
                if (true == mIsBestBurstShot
                        || true == mIsSelfieCover) {
                    //cover is burstshot or selfie
                    drawIndicator(canvas, width, height, 14,
                            INDICATOR_LOCATION.BOTTOM_LEFT);
                }
            } else { //show burst or selfie icon
                drawIndicator(canvas, width, height, 8,
                        INDICATOR_LOCATION.BOTTOM_LEFT);
            }
        } else if (true == mIsZoe) {
            drawIndicator(canvas, width, height, 10,
                    INDICATOR_LOCATION.BOTTOM_LEFT);
        } else if (true == mIsPanoramaPlus) {
            drawIndicator(canvas, width, height, 11,
                    INDICATOR_LOCATION.BOTTOM_LEFT);
        } else if (true == mIsSlowMotion) {
            drawIndicator(canvas, width, height, 9, INDICATOR_LOCATION.BOTTOM_LEFT);
        } else if (true == mIsGif
                && true == mIsGifPlayable) {
            drawIndicator(canvas, width, height, 7, INDICATOR_LOCATION.BOTTOM_LEFT);
        } else if (true == mIs3DMacro) {
            drawIndicator(canvas, width, height, 15,
                    INDICATOR_LOCATION.BOTTOM_LEFT);
        } else if (true == mIsRawJpgWithDng) {
            drawIndicator(canvas, width, height, 17,
                    INDICATOR_LOCATION.BOTTOM_LEFT);
        } else if (true == mIsSemiVideo) {
            drawIndicator(canvas, width, height, 18,
                    INDICATOR_LOCATION.BOTTOM_LEFT);
        } else if (mIsSurroundSound) {
            drawIndicator(canvas, width, height, 19,
                    INDICATOR_LOCATION.BOTTOM_LEFT);
            Log.d("IndicatorImageLocal", "[HtcAlbum][drawGridViewIndicator()][mIsSurroundSound] : " + mIsSurroundSound);
        } else {
            super.drawGridViewIndicator(canvas, width, height);
        }

        // Drawn at the top left, apart from the chain above, so a DRM badge can sit with any
        // bottom-left badge. It shows only for DRM that succeeded; a failed DRM item is handled in
        // drawCorruptIcon.
        if (true == mIsDrm
                && true == mIsDrmStateSuccess) {
            drawIndicator(canvas, width, height, 12, INDICATOR_LOCATION.TOP_LEFT);
        }
    }

    @Override
    protected void drawCorruptIcon(Canvas canvas) {

        // A failed DRM item gets icon 13 whether or not it is marked corrupt, and this test comes
        // first, so it wins over the Zoe case.
        if (true == mIsDrm && !mIsDrmStateSuccess) {
            drawIndicator(canvas, getWidth(), getHeight(), 13,
                    INDICATOR_LOCATION.CENTER);
        } else if (true == mIsZoe && true == mIsCorrupt) {
            drawIndicator(canvas, getWidth(), getHeight(), 4,
                    INDICATOR_LOCATION.CENTER);
        } else {
            // Otherwise the base draws an icon for a corrupt item or an expired token, and nothing
            // when neither is set.
            super.drawCorruptIcon(canvas);
        }
    }

    /**
     * Each setter follows the same rule: it marks the view dirty only when the value changes, and
     * nothing repaints until invalidateIfDirty runs.
     */
    public void setIsGif(boolean value) {
        if (mIsGif != value) {
            mIsDirty = true;
        }
        mIsGif = value;
    }

    public void setIsGifPlayable(boolean value) {
        if (mIsGifPlayable != value) {
            mIsDirty = true;
        }
        mIsGifPlayable = value;
    }

    public void setIsBurstShot(boolean value) {
        if (mIsBurstShot != value) {
            mIsDirty = true;
        }
        mIsBurstShot = value;
    }

    public void setIsZoe(boolean value) {
        if (mIsZoe != value) {
            mIsDirty = true;
        }
        mIsZoe = value;
    }

    public void setIsPanoramaPlus(boolean value) {
        if (mIsPanoramaPlus != value) {
            mIsDirty = true;
        }
        mIsPanoramaPlus = value;
    }

    public void setIsSlowMotion(boolean value) {
        if (mIsSlowMotion != value) {
            mIsDirty = true;
        }
        mIsSlowMotion = value;
    }

    public void setIsDrm(boolean value) {
        if (mIsDrm != value) {
            mIsDirty = true;
        }
        mIsDrm = value;
    }

    /**
     * Read only together with mIsDrm: with DRM set, true gives the top-left badge and false gives
     * the centre icon 13 and suppresses the play mark.
     */
    public void setIsDrmStateSuccess(boolean value) {
        if (mIsDrmStateSuccess != value) {
            mIsDirty = true;
        }
        mIsDrmStateSuccess = value;
    }

    public void setIsBestBurstShot(boolean value) {
        if (mIsBestBurstShot != value) {
            mIsDirty = true;
        }
        mIsBestBurstShot = value;
    }

    public void setIs3DMacro(boolean value) {
        if (mIs3DMacro != value) {
            mIsDirty = true;
        }
        mIs3DMacro = value;
    }

    public void setIsSelfie(boolean value) {
        if (mIsSelfie != value) {
            mIsDirty = true;
        }
        mIsSelfie = value;
    }

    /**
     * The parameter isSelfie sets mIsSelfieCover, not mIsSelfie; it matters only in the burst
     * delete picker for an item with the burst or selfie flag.
     */
    public void setIsSelfieCover(boolean isSelfie) {
        if (mIsSelfieCover != isSelfie) {
            mIsDirty = true;
        }
        mIsSelfieCover = isSelfie;
    }

    public void setIsRawJpgWithDng(boolean value) {
        if (mIsRawJpgWithDng != value) {
            mIsDirty = true;
        }
        mIsRawJpgWithDng = value;
    }

    public void setIsSemiVideo(boolean value) {
        if (mIsSemiVideo != value) {
            mIsDirty = true;
        }
        mIsSemiVideo = value;
    }

    public void setIsSurroundSound(boolean isSurroundSound) {
        if (mIsSurroundSound != isSurroundSound) {
            mIsDirty = true;
        }
        mIsSurroundSound = isSurroundSound;
        // Logs on every call, even when the value does not change.
        Log.d("IndicatorImageLocal", "[HtcAlbum][setIsSurroundSound(boolean isSurroundSound)]:" + isSurroundSound);
    }
}
