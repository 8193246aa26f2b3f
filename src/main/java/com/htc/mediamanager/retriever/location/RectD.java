/*
 * Holds a latitude/longitude box, with top as its highest latitude and bottom as its lowest, and
 * uses it to test photo points or to build an SQL where clause. A point is inside when bottom <
 * latitude <= top and left <= longitude < right, with the longitude range wrapping past ±180 when
 * the box crosses it.
 */
package com.htc.mediamanager.retriever.location;

import java.util.Locale;

public class RectD
{
    public final double left, top, right, bottom;
    public RectD(double left, double top, double right, double bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public boolean pointInside(GeoPhoto gpt)
    {
        boolean bInside = false;
        // A box with zero width or height contains no point.
        if(left != right && top != bottom)
        {
            if(!(gpt.getLatitude() <= bottom || gpt.getLatitude() > top))
            {
                // Wrapping is assumed only when left is positive and right negative. For left 170
                // and right -170, longitudes 175 and -175 are inside and 0 is outside.
                if(left > 0 && right < 0)
                    bInside = gpt.getLongitude() >= left || gpt.getLongitude() < right;
                else bInside = gpt.getLongitude() >= left && gpt.getLongitude() < right;
            }
        }
        return bInside;
    }

    @Override
    public String toString()
    {
        return String.format(Locale.ENGLISH, "left:%f top:%f right:%f bottom:%f", left, top, right, bottom);
    }

    /** to generate the precise query where string from cached point, three steps
     * a. in the cached place
     * b. exclude photos belonged other places
     * c. exclude photos that has no exact lat/lon
     */
    public static String getWhereStatement(RectD inRect, RectD[] exRectArr)
    {
        StringBuilder strBuilderWhere = new StringBuilder(2048);
        strBuilderWhere.append("latitude").append(" <= ").append(inRect.top)
                .append(" AND ").append("latitude").append(" > ")
                .append(inRect.bottom).append(" AND ");
        // getWhereStatement treats any left > right as wrapping, which becomes an OR of the two
        // longitude conditions.
        if (inRect.left > inRect.right)
        {
            strBuilderWhere.append("(").append("longitude")
                    .append(" >= ").append(inRect.left).append(" OR ")
                    .append("longitude").append(" < ")
                    .append(inRect.right).append("  ) AND ");
        } else
        {
            strBuilderWhere.append("(").append("longitude")
                    .append(" >= ").append(inRect.left).append(" AND ")
                    .append("longitude").append(" < ")
                    .append(inRect.right).append(" ) AND ");
        }

        // Drops coordinates outside the valid ranges and points at exactly 0,0.
        strBuilderWhere.append("( latitude >= -90.0 AND latitude <= 90.0 AND longitude >= -180.0 AND longitude <= 180.0 AND NOT(latitude == 0.0 AND longitude == 0.0))");

        // Each exclusion clause negates a box: the point is outside its latitude band or outside
        // its longitude range. For a wrapped box, outside means below left and at or above right.
        // An empty array adds no clauses.
        for (RectD exRect : exRectArr)
        {

            strBuilderWhere.append(" AND (").append("latitude").append(" > ")
                    .append(exRect.top).append(" OR ").append("latitude").append(" <= ")
                    .append(exRect.bottom).append(" OR ");

            if (exRect.left > exRect.right)
            {
                strBuilderWhere.append("longitude").append(" < ")
                        .append(exRect.left).append(" AND ")
                        .append("longitude").append(" >= ")
                        .append(exRect.right);
            } else
            {
                strBuilderWhere.append("longitude").append(" < ")
                        .append(exRect.left).append(" OR ").append("longitude").append(" >= ")
                        .append(exRect.right);
            }

            strBuilderWhere.append(")");
        }

        return strBuilderWhere.toString();
    }

}
