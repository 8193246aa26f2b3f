/*
 * Reverse-geocodes a photo's coordinates into a city name and reports the outcome through a hook,
 * which writes the photo and picks the group status. The English and locale geocoders share one
 * path, retrieveCity, which checks the network, asks for a single address and derives a name with
 * parseCityName.
 */
package com.htc.mediamanager.retriever.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.htc.mediamanager.LOG;
import com.htc.mediamanager.retriever.Constants;

import java.io.IOException;
import java.util.List;

public class CityNameRetriever implements NameRetriever {
	private static final String TAG = CityNameRetriever.class.getSimpleName();
	private final Context mContext;
	private Geocoder mEnglishGeocoder;
	private Geocoder mLocaleGeocoder;

	private final String mCurrentLocale;

	public CityNameRetriever(Context context, Geocoder englishGeocoder, Geocoder localeGeocoder, String currentLocale) {
		mContext = context;
		mEnglishGeocoder = englishGeocoder;
		mLocaleGeocoder = localeGeocoder;
		mCurrentLocale = currentLocale;
	}

	/**
	 * Falls back from locality to admin area to country name, and Taiwan and Japan use the admin
	 * area even when a locality exists. A null address yields an empty string, and the country
	 * code is stored on the photo as a side effect.
	 */
	private String parseCityName(Address address, GeoPhoto point) {
		String cityName;
		if (address == null) {
			cityName = "";
		} else {
			String countryCode = address.getCountryCode();
			point.setCountryCode(countryCode);
			LOG.D(TAG, "country code:" + countryCode + ", locality:" + address.getLocality() + ", admin area:" +
					address.getAdminArea() + ", country name:" + address.getCountryName());
			cityName = address.getLocality();
			if (TextUtils.isEmpty(cityName) || "TW".equalsIgnoreCase(countryCode) || "JP".equalsIgnoreCase(countryCode)) {
				cityName = address.getAdminArea();
			}
			if (TextUtils.isEmpty(cityName)) {
				cityName = address.getCountryName();
			}
		}

		return cityName;
	}

	public GroupRetrievedStatus retrieveCityName(GeoPhoto point, CityNameRetrieveHookAction hook) {
		return retrieveCity(mEnglishGeocoder, point, hook);
	}

	public GroupRetrievedStatus retrieveLocaleCityName(GeoPhoto point, CityNameRetrieveHookAction hook) {
		return retrieveCity(mLocaleGeocoder, point, hook);
	}

	private boolean isNetworkUnavailable() {
		ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

		if (networkInfo == null || !networkInfo.isConnected()) {
			return true;
		}

		return false;
	}

	private GroupRetrievedStatus retrieveCity(Geocoder geocoder, GeoPhoto point, CityNameRetrieveHookAction hook) {
		GroupRetrievedStatus groupStatus;

		// Without a connection the exception hook runs, so the English hook marks the group
		// unretrieved rather than unknown.
		if (isNetworkUnavailable()) {
			LOG.D(TAG, "no network case");
			groupStatus = hook.handleExceptionCase(point, mCurrentLocale);
		} else {
			try {
				// Only the first address is requested and used.
				List<Address> addressList = geocoder.getFromLocation(point.getLatitude(), point.getLongitude(), 1);

				if (addressList != null && !addressList.isEmpty()) {
					String cityName = parseCityName(addressList.get(0), point);
					if (!TextUtils.isEmpty(cityName)) {
						LOG.D(TAG, "got address");
						groupStatus = hook.handleRetrievedCase(point, mCurrentLocale, cityName);
					} else {
						// In the China region an empty name is treated like a failure instead of a
						// definite unknown, leaving the group open for a later lookup.
						groupStatus = Constants.isChinaRegion() ? hook.handleExceptionCase(point, mCurrentLocale)
								: hook.handleRetrievedButUnknownCase(point, mCurrentLocale);
					}
				} else {
					LOG.D(TAG, "no address result");
					groupStatus = Constants.isChinaRegion() ? hook.handleExceptionCase(point, mCurrentLocale)
							: hook.handleRetrievedButUnknownCase(point, mCurrentLocale);
				}
			} catch (IOException ex) {
				// Geocoder I/O failures and invalid coordinates also go to the exception hook, so
				// every path returns the hook's status.
				LOG.W(TAG, ex.getMessage());
				groupStatus = hook.handleExceptionCase(point, mCurrentLocale);
			} catch (IllegalArgumentException ex) {
				LOG.W(TAG, ex.getMessage());
				groupStatus = hook.handleExceptionCase(point, mCurrentLocale);
			}
		}

		return groupStatus;
	}
}
