/*
 * Declares the two city-name lookups for a photo; each takes a hook action and returns a retrieval
 * status.
 */
package com.htc.mediamanager.retriever.location;

public interface NameRetriever {
    GroupRetrievedStatus retrieveCityName(GeoPhoto geoPhoto, CityNameRetrieveHookAction action);
    GroupRetrievedStatus retrieveLocaleCityName(GeoPhoto geoPhoto, CityNameRetrieveHookAction action);
}
