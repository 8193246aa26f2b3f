/*
 * Callbacks for the three geocoding outcomes (name found, empty result, failure), each updating
 * the center photo and returning the group status.
 */
package com.htc.mediamanager.retriever.location;

public interface CityNameRetrieveHookAction {
	abstract GroupRetrievedStatus handleRetrievedCase(GeoPhoto centerPoint, String currentLocale, String cityName);
	abstract GroupRetrievedStatus handleRetrievedButUnknownCase(GeoPhoto centerPoint, String currentLocale);
	abstract GroupRetrievedStatus handleExceptionCase(GeoPhoto centerPoint, String currentLocale);
}
