/*
 * Watches the external image and video content URIs and forwards each change notice to a callback.
 * The static helper builds one observer, registers it for both URIs, and returns it. Pass that
 * same object to the unregister helper to remove both registrations.
 */
package com.htc.album.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

public class MediaObserver extends ContentObserver {

    public interface IContentObserverCallback {
        public void onChange(boolean selfChange);
    }
    /**
     * May be null, in which case change notices arrive but are ignored.
     */
    IContentObserverCallback mCallback = null;

    public MediaObserver(Handler handler, IContentObserverCallback callback) {
        super(handler);
        mCallback = callback;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        if (mCallback != null) {
           mCallback.onChange(selfChange); 
        }
    }

    public final static MediaObserver registerContentObserverHelper(Context context, Handler handler, IContentObserverCallback callback) {
        MediaObserver observer = new MediaObserver(handler, callback);
        ContentResolver resolver = context.getContentResolver();
        // Passing true reports changes to any descendant URI, such as a single media row, not just
        // this exact URI.
        resolver.registerContentObserver(MediaProviderHelper.EXTERNAL_IMAGE_CONTENT_URI, true, observer);
        resolver.registerContentObserver(MediaProviderHelper.EXTERNAL_VIDEO_CONTENT_URI, true, observer);
        return observer;
    }

    public final static void unregisterContentObserverHelper(Context context, ContentObserver observer) {
        ContentResolver resolver = context.getContentResolver();
        resolver.unregisterContentObserver(observer);
    }

}
