/*
 * Fullscreen timeline scene whose identity matches the id the feed grid opens.
 */
package com.htc.album.TabPluginDevice.timeline;

public class FeedGridFullscreenScene extends TimelineFullscreenScene {
    @Override
    public String sceneIdentity() {
        return "FeedGridFullscreenScene";
    }
}
