/*
 * Starts the item picker restricted to geo-tagged media. Before the base onCreate reads the launch
 * intent, it adds two window flags and overwrites the intent's service type with 1 and its MIME
 * filter with "media/geo_only".
 */
package com.htc.album.picker;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class PickerGeoPhotoActivity extends PickerItemActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Window window = getWindow();
        if(null!=window) {
            // Window flags for external and secure display.
            int externalDisplayApp = 0x400000;
            window.addFlags(externalDisplayApp);
            int securityDisplay = 0x200000;
            window.addFlags(securityDisplay);
        }
        // Must run before super.onCreate so the base activity sees the rewritten extras. Any
        // caller-supplied service type or filter is replaced.
        onCustomizeCarModeData();
        super.onCreate(savedInstanceState);
    }

    protected void onCustomizeCarModeData() {
        Intent intent = getIntent();
        Bundle data = (null == intent) ? null : intent.getExtras();
        if (null == data)
        {
            data = new Bundle();
        }
        data.putInt("key_int_supported_service_types",
                                                1);
        data.putString("MimeTypeFilter",
                                                "media/geo_only");
        intent.putExtras(data);
    }
}
