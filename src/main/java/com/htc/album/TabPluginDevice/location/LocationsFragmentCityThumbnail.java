/*
 * City thumbnail location fragment that opens SceneLocationThumbnail2D first.
 */
package com.htc.album.TabPluginDevice.location;

public class LocationsFragmentCityThumbnail extends LocationsFragment
{

    @Override
    protected String onJumpToScene() {
        return "SceneLocationThumbnail2D";
    }
}
