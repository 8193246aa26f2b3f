/*
 * Selfie variant of the burst-shot collection: it uses its own cover-path key and builds its image
 * list from ImageManager's selfie query, with the current cover path added to the query bundle.
 * The parcel constructor and CREATOR let it travel in bundles such as the one built by
 * getBundleForNextFragment.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.htc.album.modules.collection.CollectionManager;
import com.htc.opensense2.album.util.ImageManager;

public class SelfieCollection extends BurstShotCollection{

    public SelfieCollection(Context context, String selfiePath) {
        // Passes the same identifier string twice to the parent constructor, together with the
        // path.
        super(context, "com.htc.HTCAlbum.SELFIE", "com.htc.HTCAlbum.SELFIE", selfiePath);
    }

    @Override
    protected String getCoverPathKey() {
        return "key_Selfie_CoverFilePath";
    }

	@Override
	protected ImageManager.IImageList makeList(final Context context, final CollectionManager<? extends AlbumCollection> manager, Bundle data) {
		// A null bundle is replaced so the cover path can always be added; a bundle supplied by
		// the caller is changed in place.
		if(data == null) {
			data = new Bundle();
		}
		data.putString("key_Selfie_CoverFilePath", mCoverPath);
		return ImageManager.instance().selfieImages(context, mSortOrder, data);
	}
	
	public static final Parcelable.Creator<SelfieCollection> CREATOR = new Parcelable.Creator<SelfieCollection>() {
        @Override
        public SelfieCollection createFromParcel(Parcel in) {
            return new SelfieCollection(in);
        }
        @Override
        public SelfieCollection[] newArray(int size) {
            return new SelfieCollection[size];
        }
    };
    
    /**
     * State is restored only by the parent's readFromParcel.
     */
    protected SelfieCollection(Parcel in) {
        super.readFromParcel(in);
    }


}
