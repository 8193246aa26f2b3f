package com.htc.mediamanager.search;

import android.util.Log;

import java.util.ArrayList;

public class SearchRule {

	private String mSystemDateFormat = null;
	
	public SearchRule(String systemDateFormat) {
		mSystemDateFormat = systemDateFormat;
	}
	
	/**
	 * An empty string counts as numeric here because the loop never runs; parseInt then turns it
	 * into -1.
	 */
	private boolean isNumeric(String str) {
		boolean result = false;
		
		if(str != null) {
			result = true;
			char[] chars = str.toCharArray();
			for (char c : chars) {
				if (false == Character.isDigit(c)) {
					result = false;
					break;
				}
			}
		}
		
		return result;
	}
	private boolean isVaildYear(int year) {
		if((year < 1900) || (year > 4000)) return false;
	    
		return true;
	}
	
	private boolean isVaildMonth(int month) {
		if((month < 1) || (month > 12)) return false;	    
	    return true;
	}
	
	private boolean isVaildDay(int day) {
		if((day < 1) || (day > 31))	 return false;
	   
	    return true;
	}
	
	/**
	 * Decides the order by the first 'M' against the first 'd'. A missing letter gives index -1,
	 * so a format without 'd' reads as day-first. A null format, or one with neither letter, reads
	 * as month-first.
	 */
	private boolean isSystemMonthLeftToDay() {
		// Uses pattern letters M representing the Month,  d representing the Day of Month, and y representing the Year
		// For example : MM/dd/yyyy   ,    dd/MM/yy   ,     yyyy/M/d 
		if(mSystemDateFormat != null) {
			int indexM = mSystemDateFormat.indexOf("M");
			int indexD = mSystemDateFormat.indexOf("d");
			if(indexM > indexD) {
				return false;
			} else {
				return true;
			}
		} else {
			Log.d("SearchTask:SearchRule", "isSystemMonthLeftToDay(), mSystemDateFormat is null");
			return true;
		}
	}
		
	/**
	 * This function is used to parse int value.
	 * It will return -1 if it is not a int value. Otherwise, return parsed int value
	 */
	private int parseInt(String str) {
		int result = -1;
		
		// A digit string too long for an int makes Integer.parseInt throw, so it also yields -1,
		// as null does.
		if(true == isNumeric(str)) {
			try{
				result = Integer.parseInt(str);
			}catch (Exception e)	{
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * This function will check if key is a possible date format. 
	 * If yes, return possible date format
	 */
	private SearchDate getPossibleSearchDataFormat(String key) {
		SearchDate result = null;
		
		// A double slash would leave an empty part. split also drops trailing empty parts, so "3/"
		// gives one part and is rejected.
		if((key != null) && (false == key.contains("//"))) {
			String[] split_strs = key.split("/");
			if(split_strs != null && split_strs.length >=2 && split_strs.length <= 3) {
				int year = 0;
				int month = 0;
				int day = 0;		
				String first_str = split_strs[0];
				String second_str = split_strs[1];
				String third_str = null;
				if(split_strs.length == 3) {
					third_str = split_strs[2];
				}
				int first_value = parseInt(first_str);
				int second_value = parseInt(second_str);
				int third_value = parseInt(third_str);
				
				// A third part that does not parse falls through both branches and yields null.
				if((third_str != null) && (third_value > 0)) {
					if((first_value > 0) && (second_value > 0)) {
						// Year first, e.g. "2014/3/5" gives year 2014, month 3, day 5.
						if(first_str.length() == 4 && second_str.length() <= 2 && third_str.length() <= 2)  {
							year = first_value;
							month = second_value;
							day = third_value;
							if(isVaildYear(year) && isVaildMonth(month) && isVaildDay(day)) {
								result = new SearchDate(first_value, second_value, third_value);
							}
						}else if(first_str.length() <= 2 && second_str.length() <= 2 && third_str.length() == 4) {
							year = third_value;
							if(isSystemMonthLeftToDay()) {
								month = first_value;
								day = second_value;
							} else {
								month = second_value;
								day = first_value;
							}
							if(isVaildYear(year) && isVaildMonth(month) && isVaildDay(day)) {
								result = new SearchDate(year, month, day);
							}
						}
					}
				}else if(third_str == null){
					if((first_value > 0) && (second_value > 0)) {
						if(first_str.length() == 4 && second_str.length() <= 2)  {
							year = first_value;
							month = second_value;	
							
							if(isVaildYear(year)) {
								result = new SearchDate(first_value, second_value, 0);
							}
						}else if(first_str.length() <= 2 && second_str.length() == 4) {
							year = second_value;
							
							if(isVaildYear(year)) {
								result = new SearchDate(second_value, first_value, 0);
							}
						} else if(first_str.length() <= 2 && second_str.length() <= 2) {
							if(isSystemMonthLeftToDay()) {
								month = first_value;
								day = second_value;
							} else {
								month = second_value;
								day = first_value;
							}
							
							if(isVaildMonth(month)) {
								result = new SearchDate(0, month, day);
							}
						}
					}
				}
			}
			
			if(result != null) {
				result.setSystemDateFormat(mSystemDateFormat);
			}
		}
		
		return result;
	}
	
	/**
	 * This function will return all possible search key words from the user search key words
	 * The word will be return in an array list, please note:
	 * It will use space as a possible division to divide whole search key words into several part.
	 */
	public ArrayList<String> getPossibleSearchStrs(String key) {
		ArrayList<String> allSearchKeyWords = new ArrayList<String>();
		// Splitting on single spaces keeps empty tokens: "a  b" gives "a", "" and "b". A key with
		// no space is kept whole and untrimmed. A null key throws.
		if(key.contains(" ")) {
			key = key.trim();
			String[] splitStrs = key.split(" ");
			if(splitStrs != null) {
				for(int i = 0; i != splitStrs.length; i++) {
					allSearchKeyWords.add(splitStrs[i]);
				}
			}
		} else {
			allSearchKeyWords.add(key);
		}
		
		return allSearchKeyWords;
	}	
		
	/**
	 * This function will return all possible search date object 
	 */
	public ArrayList<SearchDate> getSearchDateList(ArrayList<String> allSearchKeyWords) {
		ArrayList<SearchDate> possibleDateFormatStrlist = new ArrayList<SearchDate>();
		// Words that are not dates are dropped, and the order is kept.
		for(String keyStr : allSearchKeyWords) {
			SearchDate date = getPossibleSearchDataFormat(keyStr);
			if(date != null) {
				possibleDateFormatStrlist.add(date);
			}
		}		
		return possibleDateFormatStrlist;
	}

}
