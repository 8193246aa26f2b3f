package com.htc.sunny2.common;

import com.htc.album.AlbumUtility.Log;
import com.htc.sunny2.ObjectRecycler;
import com.htc.sunny2.Texture;

/**
 * One optional texture per content item, with the size fixed at construction. Every non-null entry
 * lies within [mMinValidIndex, mMaxValidIndex]. When the map is empty, min equals the array length
 * and max is -1, so loops from min to max run zero times.
 */
public class TextureMap
{
	
    //========================================================================
    // Members
    //========================================================================
    protected TextureInfo[] mTextures       = null;     // Texture array(List) for items in content data provider
    private int mValidItemsCount            = 0;        // How many items that got a valid texture 
	private int mMinValidIndex              = 0;        // Min valid index in mTextures
	private int mMaxValidIndex              = -1;       // Max valid index in mTextures
	
	private ObjectRecycler<TextureInfo> textureInfoRecycler = new ObjectRecycler<TextureInfo>("TextureMap.TextureInfo Recycler");

	//========================================================================
	// Constructors
	//========================================================================	

	/**
	 * Create a TextureMap instance, contentListItemsCount is the items count in its content data provider.
	 */
	public TextureMap(  int contentListItemsCount )
	{
		mTextures = new TextureInfo[contentListItemsCount];
		for (int i = 0; i < contentListItemsCount; i++)
		{
			mTextures[i] = null;
		}
		mMinValidIndex = contentListItemsCount;
		mMaxValidIndex = -1;
	}

	//========================================================================
	//  Public Methods
	//========================================================================	

	/**
	 * This is the min valid index. If there is no valid item (mValidItemsCount == 0), returns the item count of content list.
	 */
	public int getMinValidIndex()
	{
	    return mMinValidIndex;
	}
	
	/**
     * This is the max valid index. If there is no valid item (mValidItemsCount == 0), returns -1.
	 */
	public int getMaxValidIndex()
	{
	    return mMaxValidIndex;
	}
		
    /**
     * Instead of getMinValidIndex() or getMaxValidIndex ()or size(), getContentListItemsCount() returns the number of items in the content data provider.
     */
    public int getContentListItemsCount() 
    {
        return mTextures.length;
    }	
    
	/** Get the map's actual valid texture entries count */
	public int size() 
	{ 
	    return mValidItemsCount; 
    }
    
    /**
     * Find a valid index outside [min, max] within [mMinValidIndex, mMaxValidIndex]; return -1 if no such valid item is found.
     */
    public int findAValidIndexNotInRange(int min, int max)
    {
        // The lower side is searched first. Example: entries at 2, 5 and 9 with a range of [4, 6]
        // return 2. A min of 0 skips the first loop.
        for (int i = mMinValidIndex; (i < min) && (i < mTextures.length); i++)
        {
            if (null != mTextures[i])
            {
                return i;
            }
        }
        
        for (int i = max+1; (mMaxValidIndex >= 0) && (i <= mMaxValidIndex); i++)
        {
            if (null != mTextures[i])
            {
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * Caller should take the ownership of sunnyTexture. TextureMap class won't do any clean up and will set mTextures[index] = null
     */
    public Texture remove(int index)
    {
    	if (index < 0 || index >= mTextures.length)
        {
            return null;
        }

    	// Out-of-range indexes and empty slots return null.
    	TextureInfo ti = mTextures[index];
    	if( null == ti )
    	{
    	    return null;
    	}
        // Read before free(), which clears this reference.
        Texture tx = ti.sunnyTexture;
        ti.free();
        textureInfoRecycler.recycle(ti);
        mTextures[index] = null;                    
        mValidItemsCount--;
        
        // Bounds shrink only when a boundary entry goes. Example: with entries at 2, 5 and 9,
        // removing 2 walks min over 3 and 4 to 5. Removing the last entry walks min to the length
        // and max to -1, restoring the empty state.
        if (index == mMinValidIndex)
        {
            while ((mMinValidIndex < mTextures.length) && (null == mTextures[mMinValidIndex]))
            {
                mMinValidIndex++;
            }
        }
        if (index == mMaxValidIndex)
        {               
            while ((mMaxValidIndex >= 0) && (null == mTextures[mMaxValidIndex]))
            {
                mMaxValidIndex--;
            }
        }
        
    	return tx;
    }

    /**
     * Remove sunnyTexture for given identifier
     * @param identifier
     * @return Remove item's sunnyTexture, caller take the ownership of it. return null if remove fail.
     */
    public Texture remove(String identifier)
    {
        if (identifier == null)
        {
            return null;
       	}
        // Find out the index of object with the same identifier
        int removedIndex = -1;

        // An empty map gives an empty range here. Entries with a null identifier never match, and
        // only the first match is removed.
        for (int i = mMinValidIndex; i <= mMaxValidIndex; i++)
        {
            TextureInfo texture = mTextures[i];
            if ((texture != null) && (texture.identifier != null))
            {
                if (texture.identifier.equals(identifier))
                {
                    removedIndex = i;
                    break;
                }
            }
        }

        if (removedIndex != -1)
        {
        	Texture tx = remove(removedIndex);
        	return tx;
        }
        return null;
    }

    /**
     * Get sunnyTexture by index. Caller MUST NOT take the ownership of sunnyTexture and MUST NOT clean up the sunnyTexture either.
     * Use remove instead.
     */
	public Texture get(int index)
	{
	    if (index < 0 || index >= mTextures.length)
	    {
	        return null;
	    }
	    
	    TextureInfo ti = mTextures[index];
	    Texture tx = null;
	    if( null != ti )
	    {
	        if (ti.sunnyTexture == null)
	        {
	            Log.e("TextureMap", "get() - sunnyTexture should not be 0 !");
	        }
	        tx = ti.sunnyTexture;
	    }
	    return tx;
	}

	/**
	 * Put sunnyTexture, caller pass the ownership of sunnyTexture to TextureMap class.
	 * Before put new sunnyTexture, caller should remove old one by call remove or they will be a resource leak.
	 */
	public void put(int index, Texture sunnyTexture, String identifier)
	{

	    if ( (index < 0) || (index >= mTextures.length) )
	    {
	        return;
	    }
	    // an occupied entry or a null texture is rejected
	    if ( (mTextures[index] != null) || (null == sunnyTexture) )
	    {
	        Log.e("TextureMap", "put()");
	        return;
	    }
	    
        // The pool may return null, and then a new entry is made.
        TextureInfo curTextureEntry = textureInfoRecycler.obtain();
        if (curTextureEntry == null)
        {
            curTextureEntry = new TextureInfo();
        }
        curTextureEntry.set(sunnyTexture,identifier);
        
        mTextures[index] = curTextureEntry;

        mValidItemsCount++;
        // Bounds only widen here. The first put after empty sets both to index.
        if (index < mMinValidIndex)
        {
            mMinValidIndex = index;
        }
        if (index > mMaxValidIndex)
        {
            mMaxValidIndex = index;
        }
	}


	//========================================================================
	//  inner class definition
	//========================================================================
	
	protected class TextureInfo
	{
	    public Texture sunnyTexture = null;
		public String identifier    = null;

		public void set( Texture  tx, String id)
		{
			sunnyTexture = tx;
			identifier = id;
		}
		
		public void free()
		{
			// Clearing both references keeps a pooled entry from holding a texture the caller now
			// owns.
			sunnyTexture = null;
			identifier = null;
		}
	}
}
