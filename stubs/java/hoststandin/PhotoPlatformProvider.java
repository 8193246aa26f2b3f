// Stand-in for the photo platform app's provider (authority PhotoPlatformContract.AUTHORITY): PPHelper.isPPLogin
// calls "getUserState" and reads "userState"; 3 is the state the code knows as not signed in. No one signs in here.
package hoststandin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Answers only getUserState and ignores arg and extras; any other call method throws, and the
 * query, type, insert, delete and update methods return null or zero.
 */
public class PhotoPlatformProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"getUserState".equals(method)) throw new IllegalArgumentException("unknown method " + method);
        Bundle state = new Bundle();
        state.putInt("userState", 3);
        return state;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
