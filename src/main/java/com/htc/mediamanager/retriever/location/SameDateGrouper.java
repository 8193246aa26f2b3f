/*
 * Groups photos by the local calendar day they were taken on, numbering days from the photo time
 * shifted by a fixed time zone offset. The first photo of each day becomes its group's center and
 * is renamed to the formatted date, with an id built from the city id and that date.
 */
package com.htc.mediamanager.retriever.location;

import android.text.format.DateUtils;

import com.htc.mediamanager.LOG;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SameDateGrouper
{
    private static final String TAG = SameDateGrouper.class.getSimpleName();

    /**
     * Null serves as the "no group" sentinel returned by findSameDayGroup.
     */
    private static final LocationGroup NOT_FOUND = null;

    private SimpleDateFormat mSimpleDateFormat;
    private long mTimeZoneRawOffset;

    public SameDateGrouper(SimpleDateFormat simpleDateFormat, long timeZoneRawOffset)
    {
        mSimpleDateFormat = simpleDateFormat;
        this.mTimeZoneRawOffset = timeZoneRawOffset;
    }

    /**
     * Groups the points by the day they were taken.
     *
     * @param cityId city id used to build the ids of the new groups
     * @param unGroupedPointList points to group
     * @return same-date group list
     */
    public List<LocationGroup> group(String cityId, List<GeoPhoto> unGroupedPointList)
    {
        LOG.D(TAG, ">>>>group");
        List<LocationGroup> sameDateGroupList = new ArrayList<LocationGroup>();
        for (GeoPhoto photo : unGroupedPointList)
        {
            // A linear scan over the existing groups, so grouping takes quadratic time in the
            // number of distinct days.
            LocationGroup sameDayGroup = findSameDayGroup(sameDateGroupList, photo);
            if (sameDayGroup != NOT_FOUND)
            {
                sameDayGroup.addPoint(photo);
            } else
            {
                LocationGroup newGroup = new LocationGroup(photo);
                String dateString = mSimpleDateFormat.format(photo.getPhotoTime());
                // Only the first photo of a day is relabelled; later photos added to the group
                // keep their own id and name.
                photo.setId(PlaceManager.constructPlaceCollectionId(cityId, dateString));
                photo.setName(dateString);
                newGroup.setCity(dateString);
                newGroup.setGroupRetrievedStatus(GroupRetrievedStatus.UNRETRIEVED);
                sameDateGroupList.add(newGroup);
            }
        }
        LOG.D(TAG, "<<<<group");
        return sameDateGroupList;
    }

    private LocationGroup findSameDayGroup(List<LocationGroup> groups, GeoPhoto geoPhoto)
    {
        LocationGroup sameDayGroup = NOT_FOUND;
        for (LocationGroup group : groups)
        {
            // Every member of a group falls on the same day, so the latest photo alone is enough
            // to compare.
            GeoPhoto latestPhoto = group.getLatestPhoto();
            if (isSameDay(latestPhoto, geoPhoto))
            {
                sameDayGroup = group;
                break;
            }
        }
        return sameDayGroup;
    }

    private boolean isSameDay(GeoPhoto geoPhoto, GeoPhoto anotherGeoPhoto)
    {
        long date1 = getDateTimestampByDate(geoPhoto);
        long date2 = getDateTimestampByDate(anotherGeoPhoto);
        return date1 == date2;
    }

    private long getDateTimestampByDate(GeoPhoto geoPhoto)
    {
        // With an offset of 28,800,000 ms (+8 h), a photo time of 1,000 ms gives 28,801,000 /
        // 86,400,000 = day 0.
        return (geoPhoto.getPhotoTime() + mTimeZoneRawOffset) / DateUtils.DAY_IN_MILLIS;
    }
}
