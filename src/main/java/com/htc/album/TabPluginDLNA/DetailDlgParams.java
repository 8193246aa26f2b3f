/*
 * Packs sixteen string fields plus one extra value into an Android intent that carries a custom
 * launch action for a details view. The constructor holds no state, so one instance can build any
 * number of intents.
 */
package com.htc.album.TabPluginDLNA;

import android.content.Intent;

public class DetailDlgParams {

    public DetailDlgParams()
    {

    }

      /**
       * Builds the intent that launches the details view.
       * @return the intent, or null if any parameter is null
       */
      public Intent CreateExtraParam(String callername01, String source02, String filepath03,
      String mode04, String date05, String size06, String resolution07, String type08,
      String status09, String manufacture10, String model11, String duration12,
      String framerate13, String bitrate14, String thumbnail15, String filename16, String extra99)
      {
          Intent intentDetailsView = null;

          // All seventeen arguments are required. A single null returns null before any intent
          // exists, so callers must check the result before starting an activity with it.
          if (callername01 == null || source02 == null || filepath03 == null || mode04 == null
                  || date05 == null || size06 == null || resolution07 == null || type08 == null
                  || status09 == null || manufacture10 == null || model11 == null
                  || duration12 == null || framerate13 == null || bitrate14 == null
                  || thumbnail15 == null || filename16 == null || extra99 == null)
          {
              return null;
          }

          // The ACTION_VIEW given here is replaced by setAction on the next line, so the custom
          // action string is what the intent carries. The null URI leaves the intent without data.
          intentDetailsView = new Intent(Intent.ACTION_VIEW, null);

          intentDetailsView.setAction("com.htc.album.action.LAUNCH_DetailsView");
          // PARAMVERSION is the only extra not taken from an argument; it is always the string
          // "1".
          intentDetailsView.putExtra("PARAMVERSION", "1");
          intentDetailsView.putExtra("CALLERNAME", callername01);
          intentDetailsView.putExtra("SOURCE", source02);
          intentDetailsView.putExtra("FILEPATH", filepath03);
          intentDetailsView.putExtra("MODE", mode04);
          intentDetailsView.putExtra("DATE", date05);
          intentDetailsView.putExtra("SIZE", size06);
          intentDetailsView.putExtra("RESOLUTION", resolution07);
          intentDetailsView.putExtra("TYPE", type08);
          intentDetailsView.putExtra("STATUS", status09);
          intentDetailsView.putExtra("MANUFACTURE", manufacture10);
          intentDetailsView.putExtra("MODEL", model11);
          intentDetailsView.putExtra("DURATION", duration12);
          intentDetailsView.putExtra("FRAMERATE", framerate13);
          intentDetailsView.putExtra("BITRATE", bitrate14);
          intentDetailsView.putExtra("THUMBNAIL", thumbnail15);
          intentDetailsView.putExtra("FILENAME", filename16);
          intentDetailsView.putExtra("EXTRA99", extra99);

          return intentDetailsView;
      }

  }
