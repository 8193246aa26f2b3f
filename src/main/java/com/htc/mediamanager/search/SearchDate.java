/*
 * Immutable day, month and year, plus a format string that stays null until setSystemDateFormat is
 * called. Example: (0, 3, 0) is a month with no year or day.
 */
package com.htc.mediamanager.search;

/** A date typed into a search: 0 in a field means the field was not given. */
public class SearchDate {
    private final int mYear;
    private final int mMonth;
    private final int mDay;
    /**
     * Only mutable field, and not part of the date.
     */
    private String mSystemDateFormat;

    public SearchDate(int year, int month, int day) {
        mYear = year;
        mMonth = month;
        mDay = day;
    }

    public int getYear() {
        return mYear;
    }

    public int getMonth() {
        return mMonth;
    }

    public int getDay() {
        return mDay;
    }

    public String getSystemDateFormat() {
        return mSystemDateFormat;
    }

    public void setSystemDateFormat(String systemDateFormat) {
        mSystemDateFormat = systemDateFormat;
    }
}
