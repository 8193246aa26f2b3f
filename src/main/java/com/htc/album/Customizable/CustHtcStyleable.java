/*
 * Reads list selector drawables, grid spacing and action bar size from the app's styles through
 * obtainStyledAttributes. Each reader returns a fallback when the context is null (null or 0) or
 * when the style can't be found (null or the caller's default), and it recycles the TypedArray
 * after reading its one value.
 */
package com.htc.album.Customizable;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;

public class CustHtcStyleable {
    /**
     * Uses the HtcListView style; the grid variant below repeats the same steps with the
     * HtcGridView style.
     */
    public static Drawable getDrawableListViewSelectorLight(Context ctx) {
        return getDrawableListViewSelector(ctx, R.style.HtcListView);
    }

    private static Drawable getDrawableListViewSelector(Context ctx, int style) {

        if (ctx == null)
            return null;

        TypedArray a = null;
        Drawable drSelector = null;

        try{
            // A missing style resource is logged and leaves the array null, so the method returns
            // null.
            a = ctx.obtainStyledAttributes(style, R.styleable.gallery_HtcListSelector);
        }catch (Resources.NotFoundException e) {
            Log.w("CustHtcStyleable", "[HTCAlbum][CustHtcStyleable][getDrawableListViewSelector] Can't get HtcListView listSelector");
        }

        if(a != null){
            drSelector = a.getDrawable(R.styleable.gallery_HtcListSelector_android_listSelector);
            a.recycle();
        }

        return drSelector;
    }

    public static Drawable getDrawableGridViewSelector(Context ctx) {
        if (ctx == null)
            return null;

        TypedArray a = null;
        Drawable drSelector = null;

        try{
            a = ctx.obtainStyledAttributes(R.style.HtcGridView, R.styleable.gallery_HtcListSelector);
        }catch (Resources.NotFoundException e) {
            Log.w("CustHtcStyleable", "[HTCAlbum][CustHtcStyleable][getDrawableGridViewSelector] Can't get HtcGridView listSelector");
        }

        if(a != null){
            drSelector = a.getDrawable(R.styleable.gallery_HtcListSelector_android_listSelector);
            a.recycle();
        }
        return drSelector;
    }

    public static int getIntegerGridViewSpacing(Context ctx, int nSpacing){

        // A null context returns 0 here, not the caller's nSpacing.
        if (ctx == null)
            return 0;

        TypedArray a = null;
        int nRet = nSpacing;

        int[] array = new int[] {android.R.attr.spacing};
        try{
            a = ctx.obtainStyledAttributes(R.style.HtcGridView, array);
        }catch (Resources.NotFoundException e) {
            Log.w("CustHtcStyleable", "[HTCAlbum][CustHtcStyleable][getIntegerGridViewSpacing] Can't get HTCGridView style");
        }

        if(a != null){
            // The attribute array holds only android.R.attr.spacing, so index 0 is that attribute;
            // if the style doesn't set it, nSpacing comes back.
            nRet = a.getDimensionPixelOffset(0, nSpacing);
            a.recycle();
        }
        return nRet;
    }

    public static int getIntegerActionBarSize(Context ctx, int nActionBarSize){

        if (ctx == null)
            return 0;

        TypedArray a = null;
        int nRet = nActionBarSize;

        try{
            // Reads from the context's current theme rather than from a fixed style resource,
            // unlike the other readers.
            a = ctx.obtainStyledAttributes(R.styleable.gallery_ActionBar);
        }catch (Resources.NotFoundException e) {
            Log.w("CustHtcStyleable", "[HTCAlbum][CustHtcStyleable][getIntegerActionBarSize] Can't get gallery_ActionBar style");
        }

        if(a != null){
            nRet = a.getDimensionPixelOffset(R.styleable.gallery_ActionBar_android_actionBarSize, nActionBarSize);
            a.recycle();
        }
        return nRet;
    }
}
