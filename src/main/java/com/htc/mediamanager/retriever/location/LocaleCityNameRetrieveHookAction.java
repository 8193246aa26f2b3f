package com.htc.mediamanager.retriever.location;

import android.content.res.Resources;

import com.htc.lib2.weather.AddressUtils;

/**
 * Records city-name lookup results on a GeoPhoto. On success it stores the city as the photo's
 * name only when AddressUtils matches it to the system language. It then saves the locale and
 * reports RETRIEVED either way. On an unknown result it reuses the photo's id as its name and
 * reports RETRIEVED_WITHOUT_RESULT. On an exception it leaves the photo untouched and reports
 * UNRETRIEVED.
 */
public class LocaleCityNameRetrieveHookAction implements CityNameRetrieveHookAction {

    private final AddressUtils mAddressUtil;

    public LocaleCityNameRetrieveHookAction(final Resources res) {
        mAddressUtil = new AddressUtils(res);
    }
    @Override
    public GroupRetrievedStatus handleRetrievedCase(final GeoPhoto geophoto, final String currentLocale, final String city) {
        if (mAddressUtil.isMatchedSystemLanguage(city)) {
            geophoto.setName(city);
        }
        geophoto.setCurrentLocale(currentLocale);
        return GroupRetrievedStatus.RETRIEVED;
    }

    @Override
    public GroupRetrievedStatus handleRetrievedButUnknownCase(final GeoPhoto geophoto, final String currentLocale) {
        geophoto.setName(geophoto.getId());
        geophoto.setCurrentLocale(currentLocale);
        return GroupRetrievedStatus.RETRIEVED_WITHOUT_RESULT;
    }

    @Override
    public GroupRetrievedStatus handleExceptionCase(final GeoPhoto geophoto, final String currentLocale) {
        return GroupRetrievedStatus.UNRETRIEVED;
    }

}
