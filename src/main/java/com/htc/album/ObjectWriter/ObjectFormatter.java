package com.htc.album.ObjectWriter;

/**
 * The interface <code>ObjectFormatter</code>
 * <p>
 * Converts an object to and from a formatted string for the file cache.
 */
public interface ObjectFormatter {

	/** Convert this object to formated string. */
	public String toFormatedString();
	
	/**
	 * Update data with the formated string.
	 * <P>Doing safe parsing, if update failed, means the file cache content is wrong. Need to report exceptions.
	 * @param bIsVersionChange: If the formatted string was from an older version source.
	 * @param intCurrentVer: Current version source for the data.
	 * @param intSourceVer : The version where the data from
	 * @param contain : the formatted string
	 * @throws Exception
	 * */
	public void readFrom(boolean bIsVersionChange, int intCurrentVer, int intSourceVer, String contain) throws Exception;
}
