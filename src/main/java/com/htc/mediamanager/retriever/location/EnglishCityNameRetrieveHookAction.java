/*
 * Writes English geocoding outcomes onto a group's center photo. A found name becomes both the id
 * and the display name, tagged English, while empty or failed lookups mark the photo unknown in
 * the current locale and differ only in the returned status.
 */
package com.htc.mediamanager.retriever.location;

import java.util.Locale;

public class EnglishCityNameRetrieveHookAction implements CityNameRetrieveHookAction{
	@Override
	public GroupRetrievedStatus handleRetrievedCase(GeoPhoto centerPoint,
			String currentLocale, String cityName) {
		centerPoint.setId(cityName);
		centerPoint.setCurrentLocale(Locale.ENGLISH.toString());
		centerPoint.setName(cityName);
		return GroupRetrievedStatus.RETRIEVED;
	}

	@Override
	public GroupRetrievedStatus handleRetrievedButUnknownCase(
			GeoPhoto centerPoint, String currentLocale) {
		centerPoint.setId("unknown");
		centerPoint.setName("unknown");
		centerPoint.setCurrentLocale(currentLocale);
		return GroupRetrievedStatus.RETRIEVED_WITHOUT_RESULT;
	}

	@Override
	public GroupRetrievedStatus handleExceptionCase(GeoPhoto centerPoint, String currentLocale) {
		// UNRETRIEVED makes CityManager leave the group unknown and skip caching it.
		centerPoint.setId("unknown");
		centerPoint.setName("unknown");
		centerPoint.setCurrentLocale(currentLocale);
		return GroupRetrievedStatus.UNRETRIEVED;
	}
}
