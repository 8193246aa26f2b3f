package com.htc.album.ObjectWriter;

import java.util.ArrayList;
import java.util.List;

public abstract class SimpleObjectFormatter implements ObjectFormatter{

	static final char FEED_IN_HEADER ='[';
	static final char FEED_OUT_HEADER  =']';

	/**
	 * Pack and cap total data with the format like:
	 * - 2[ab]1[b]1[c]1[d]...
	 * @param list: the data 
	 * @return : packed data
	 */
	protected String capAllHeader(List<String> list) {
		// Each entry is prefixed with its length, so text containing brackets round-trips; e.g.
		// ab, null, c pack to 2[ab]0[]1[c], and the null comes back as an empty string.
		StringBuffer sb = new StringBuffer(512);
		for (String intro : list) {
			if (intro != null) {
				sb.append(intro.length())
				.append(FEED_IN_HEADER)
				.append(intro)
				.append(FEED_OUT_HEADER);
			} else {
				sb.append(0)
				.append(FEED_IN_HEADER)
				.append(FEED_OUT_HEADER);
			}
		}
		return sb.toString();
	}

	/**
	 * Allocate the total packed-data with the format like:
	 * - 2[ab]1[b]1[c]...
	 * @param all 
	 * @return
	 * @throws Exception
	 */
	protected ArrayList<String> removeAllHeader(String all) throws Exception {
		ArrayList<String> header = null;
		if( all != null ) {
			header = new ArrayList<String>();
			int start = 0;
			do {
				String intro = null;
				int pos = all.indexOf(FEED_IN_HEADER, start);
				if(pos==-1) break;
				// A non-numeric length throws NumberFormatException, a length past the end throws
				// from charAt, and trailing text without '[' is ignored.
				int size = Integer.parseInt( all.substring(start, pos) );
				start = pos+1;
				pos = start + size;
				if (all.charAt(pos)!=FEED_OUT_HEADER) throw new Exception();
				intro = all.substring(start, pos);
				header.add( intro );
				start = pos+1; // for the next intro	
			} while( true );
		}
		return header;
	}
}
