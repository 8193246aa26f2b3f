/*
 * For every observer that registers, also registers it without descendants on each ancestor of its
 * URI, so a notifyChange on any ancestor reaches it; the observer's own registration keeps the
 * flag it asked for.
 */
package com.htc.album.host;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

/**
 * Android's rule that Robolectric lacks: an observer also hears a change notified on any ancestor of its URI
 * (ContentResolver.registerContentObserver), e.g. the media manager's notifyChange(content://mediamanager/media)
 * reaches the app's observers of content://mediamanager/media/external/images/media.
 */
@Implements(ContentResolver.class)
public class ShadowAncestorNotify extends ShadowContentResolver {
    @Implementation
    @Override
    protected void registerContentObserver(Uri uri, boolean notifyForDescendants, ContentObserver observer) {
        super.registerContentObserver(uri, notifyForDescendants, observer);
        List<String> segments = uri.getPathSegments();
        Uri.Builder ancestor = uri.buildUpon().path("");
        for (int i = 0; i < segments.size(); i++) {
            super.registerContentObserver(ancestor.build(), false, observer);
            ancestor.appendPath(segments.get(i));
        }
    }
}
