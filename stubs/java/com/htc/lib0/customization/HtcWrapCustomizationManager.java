// Stand-in for the vendor device-customization manager: hands out readers of the named configuration.
package com.htc.lib0.customization;

public class HtcWrapCustomizationManager {
    public HtcWrapCustomizationReader getCustomizationReader(String name, int source, boolean cached) {
        return new HtcWrapCustomizationReader();
    }
}
