/*
 * Works out an integer of flag bits for a media file and writes it into the ContentValues row. It
 * also adds a taken time and a location when it finds them and the row lacks them. getHtcType
 * reads the path, mime type and media type from the row and passes images to parseImage and videos
 * to parseVideo. parseVideo reads several tags through HtcZoeExtractor and turns the location
 * string into degrees with convertRationalLatLonToDouble and convertGeoTagToDouble. The row is
 * changed in place, so the caller's own ContentValues object receives the new columns.
 */
package com.htc.mediamanager.providers.media;

import android.content.ContentValues;
import android.provider.MediaStore.Images;

import com.htc.lib0.customization.HtcWrapCustomizationManager;
import com.htc.lib0.customization.HtcWrapCustomizationReader;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.media.zoe.HtcZoeExtractor;
import com.htc.lib1.media.zoe.IHtcData;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.utils.jpgTagParser;
import com.htc.mediamanager.utils.mp4TagParser;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class HtcFormatDetector {

    private static final String TAG = "MMP_HtcFormatDetector";
	
    /**
     * Returns 0 when the file is missing, when media_type is neither 1 nor 3, or when parseImage
     * throws, because the exception is only logged.
     */
    static int getHtcType(ContentValues values) {
    	
    	String path = values.getAsString("_data");
        String mime = values.getAsString("mime_type");
        int media_type = values.getAsInteger("media_type");
        int nHTCType = 0;
        
        if(path == null)
        	LOG.D(TAG, "path is null?");
        
        File file = new File(path);
        if(!file.exists()) {
        	
        	LOG.D(TAG, "File not exist: " + path);
        	nHTCType = 0;
        	
        } else {        
	        try {
	        	
	        	// 1: image, 3: video
	        	if (media_type == 1) {
	        		nHTCType = parseImage(path, mime, values);
	        	} else if(media_type == 3) {
	        		nHTCType = parseVideo(path, mime, values);		        		
	        	}
	
	        } catch (Exception e) {
	            LOG.E(TAG, "Detect Format Fail" + e);
	        }
	        
	        LOG.D(TAG, "[ParseMeta] -  " + path + " : " + nHTCType);
        }
    	return nHTCType;
    }
	
    static int parseVideo(String path, String mime, ContentValues values) {
    	int nHTCType = 0;
    	
    	// Goes on when any one test holds: an .mp4 or .mpeg4 extension, or a video/mp4 or
    	// video/3gpp mime type; returning here writes no htc_type.
    	if(!path.endsWith(".mp4") && !path.endsWith(".mpeg4") && !"video/mp4".equals(mime) && !"video/3gpp".equals(mime)) {
    		LOG.D(TAG, "Not MP4, Skip - " + path);
    		return nHTCType;
    	}
    	    	
    	try {
    		HtcZoeExtractor extractor = new HtcZoeExtractor();
			extractor.setDataSource(path);
 
			// video data types
			IHtcData zoeVideoData = extractor.extractHtcDataInformation("ZJPG");
			
			// Bits are combined with OR; for example, data with a count of 1 plus a positive
			// slow-motion value gives 0x1 | 0x10 | 0x4 = 0x15.
			if (zoeVideoData != null) {
				nHTCType |= 0x1;
				
				// video framecount
				if (zoeVideoData.getCounts() == 1) {
					nHTCType |= 0x10;
				}
			}
			
    	    //HTC ZoE Metadata - Misc
			long mTakenTime = -1;
			// The time tag is read only when DATE_TAKEN is missing, or when the debug flag makes
			// it read anyway for logging. A non-numeric value throws into the outer catch, so
			// htc_type is then not stored.
			if (!values.containsKey(Images.ImageColumns.DATE_TAKEN) || HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
	    	    String timeValue = extractor.extractHtcMetadataAsString("HMTT");
				if(timeValue != null)
					mTakenTime = Long.parseLong(timeValue);		
			}
    	    
    	    if (values.containsKey(Images.ImageColumns.DATE_TAKEN)) {
    	    	LOG.D(TAG, "MP4 File already has taken date: " + path + ":" + mTakenTime);
    	    } else {
	    	    // Only a positive time is stored, so the default -1 leaves DATE_TAKEN absent.
	    	    if(mTakenTime > 0) {
	    	    	values.put(Images.ImageColumns.DATE_TAKEN, mTakenTime);
	    	    	LOG.D(TAG, "Add Taken - " + path + " : " + String.valueOf(mTakenTime));    	    	
	    	    }
    	    }
    	    
    	    try {   	    	
    	    	double [] Latlong = new double [2];
    		    String strLoc = extractor.extractHtcMetadataAsString("KLOC");
    	    	// Coordinates are written only when they parse as valid and the row has neither
    	    	// latitude nor longitude. Exceptions in this block are swallowed so they cannot
    	    	// stop the flag checks below.
    	    	if((strLoc != null) && convertRationalLatLonToDouble(strLoc, Latlong)) {
    	    		
    	    		if(values.containsKey(Images.ImageColumns.LATITUDE) || values.containsKey(Images.ImageColumns.LONGITUDE)) {
    	    			LOG.D(TAG, "MP4 File already has LATITUDE / LONGITUDE : " + path + ":" + Latlong[0] +":" + Latlong[1]);    	    			
    	    		}  else {
        	    		values.put(Images.ImageColumns.LATITUDE, Latlong[0]);
        	    		values.put(Images.ImageColumns.LONGITUDE, Latlong[1]);   	    		
        	    		LOG.D(TAG, "Add Loaction - " + path + " : " + Latlong[0] +":" + Latlong[1]);
    	    		}
    	    	}    	    	
    		} catch (Exception e) {
    		}
    	    
        	//trim and slow motion
        	int nSLMT = 0;
        	//check the video support google format or not
    	    if(isSupportGoogleFormat())
    			nSLMT = mp4TagParser.parseMp4FileTag(path);
    	    else
        	    nSLMT = extractor.extractHtcMetadataAsInt("SLMT");
    	    
    		// The slow-motion value comes from mp4TagParser when the customization flag is on, and
    		// from the SLMT tag otherwise.
    		if (nSLMT > 0) {
    			nHTCType |= 0x4;
    		}
    		
    		// Camera ID
    		int nCamID = extractor.extractHtcMetadataAsInt("CamD");
    		if(nCamID == 1)
    			nHTCType |= 0x2000;
    		
    		// check if it's semi-video
    		boolean bSemi = extractor.isSemiVideo();
    		if(bSemi)
    		{
    			nHTCType |= 0x200000;
    		}
    		
    		// check if it's for new postcard
    		boolean bHtss = mp4TagParser.hasHtssTag(path);
    		if(bHtss)
    		{
    			nHTCType |= 0x400000;
    		} 
    		// Put only after every tag has been read; an earlier exception leaves the row without
    		// htc_type, but the bits set so far are still returned.
    		values.put("htc_type", nHTCType);
			
    	} catch (IllegalArgumentException e) {
			
		    //skip if we can't open as zoe file
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        return nHTCType;
    }
    
    static int parseImage(String path, String mime, ContentValues values) {
        int nHTCType = jpgTagParser.parseJpgFileTag(path);
        values.put("htc_type", nHTCType);
        
        return nHTCType;
    }   
    
    // ZoE rational location string to lat/long doubles
	private static boolean convertRationalLatLonToDouble(String rationalString, double[] latLong) {
		
		// Parses sign, latitude, sign, longitude. For "+37.7749-122.4194" the split gives "",
		// "37.7749" and "122.4194", the sign map holds + at 0 and - at 8, and the result is
		// 37.7749 and -122.4194. Returns true only for magnitudes under 90 and 180, though latLong
		// is filled either way.
		boolean isValid = false;
		
		if (latLong.length != 2 || rationalString == null || rationalString.length() < 2) {
			LOG.E(TAG, "[convertRationalLatLonToDouble] unknown argument");
			isValid = false;
		} else {
			
			Pattern pat = Pattern.compile("[+-]");
			// A leading sign makes element 0 empty, so the two numbers sit at indexes 1 and 2.
			String[] result = pat.split(rationalString);
			if( result.length < 3)
			{ 
				LOG.E(TAG, "[convertRationalLatLonToDouble] unknown argument, result length:" + result.length);
				isValid = false;
			}
			else
			{
				String separator[] = {"+", "-"};
				
				// The TreeMap orders signs by position, so the first entry signs the latitude and
				// the second the longitude.
				SortedMap<Integer, String> sSignMap = new TreeMap<Integer, String>();
				for(int j = 0; j < separator.length; j++) {
					int from_indx = 0;
					int indx = 0;
					while ( (indx = rationalString.indexOf(separator[j], from_indx)) != -1) {
						from_indx = indx + 1;
						sSignMap.put(indx, rationalString.substring(indx, indx + 1));
					}
				}	
		
				// The string must start with a sign and hold at least two signs.
				if(sSignMap.size() < 2 || sSignMap.firstKey() != 0) {
					LOG.E(TAG, "[convert RationalLatLonToDouble] unknown argument, sSignMap.size(): " + sSignMap.size() + ", sSignMap.firstKey(): " + sSignMap.firstKey());
					isValid = false;
				} else {
					String[] sSignArray = new String[sSignMap.size()];
					int i = 0;
					for(Iterator<Integer> it = sSignMap.keySet().iterator(); it.hasNext(); ) {
						sSignArray[i++] = sSignMap.get(it.next());
					}
								
			        double lat = convertGeoTagToDouble(result[1]);
			        double lone = convertGeoTagToDouble(result[2]);
			        
			        if(lat < 90 && lone < 180) {
			        	isValid = true;
			        }
			        
					//LAT can be -90 ~ +90, LONG can be -180 ~ +180
					if(sSignArray[0].equals("-")) lat = -lat;
					if(sSignArray[1].equals("-")) lone = -lone;
				
					latLong[0] = lat;
					latLong[1] = lone;						
				}	
			}
        }
		
		return isValid;
	}
	
	//parse whole location string into value
	private static double convertGeoTagToDouble(String strTag) {
		
		double dbVal = 0.0;
		// The digit count before the point picks the form: under 4 is degrees, 4 or 5 is degrees
		// and minutes, 6 or more adds seconds.
		String [] tmp = strTag.split("\\.");

		//Convert to Lat/Long decimal form
		if(tmp[0].length() < 4) {
			dbVal = Double.parseDouble(strTag.trim());
		} else if (tmp[0].length() >= 4 && (tmp[0].length() < 6)) {
			// For "3746.5": 3746.5 % 100 = 46.5 minutes, or 0.775, plus 37 degrees gives 37.775.
			double fdec = (Double.parseDouble(strTag.trim()) % 100.0)/ 60.0;
			dbVal = (int)(Double.parseDouble(strTag.trim()) / 100.0) + fdec;
				
		} else { 			
			// For "374630.0": minutes 3746 % 100 = 46 (about 0.7667) plus seconds 30 / 3600 (about
			// 0.0083) plus 37 degrees gives about 37.775.
			double fdec = ((int)(Double.parseDouble(tmp[0].trim()) / 100.0)  % 100.0)/60.0;
			double fs = (Double.parseDouble(strTag.trim()) % 100.0) / 3600.0;
			dbVal = (int)(Double.parseDouble(strTag.trim()) / 10000.0) + fdec +fs;			
		}
		
		return dbVal;	
	}
	
    /**
     * Defaults to false when no reader is returned or the key is absent; a new customization
     * manager is created on every call.
     */
    public static boolean isSupportGoogleFormat() {
    	boolean ret = false;
    	
    	HtcWrapCustomizationReader reader = getCustomizationReader();
    	if (reader != null) {
    		ret = reader.readBoolean("trim_n_slow_support_google_format", false);
    	}
    	
    	LOG.D(TAG, "isSupportGoogleFormat(): " + ret);
    	return ret;
    }
     
    private static HtcWrapCustomizationReader getCustomizationReader() {
		HtcWrapCustomizationManager manager = createCustomizationManager();       
		return manager.getCustomizationReader("Trim_n_Slow", 1, true);        
     }
      
     private static HtcWrapCustomizationManager createCustomizationManager() {
		return new HtcWrapCustomizationManager();        
     } 
}
