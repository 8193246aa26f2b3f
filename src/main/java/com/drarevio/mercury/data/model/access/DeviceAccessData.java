/*
 * Carries the network operator, manufacturer and model sent with an access request, plus a
 * last-ping time that is set after construction.
 */
package com.drarevio.mercury.data.model.access;

import android.os.Build;
import android.telephony.TelephonyManager;

public class DeviceAccessData {
    public final String operator;
    public final String manufacturer;
    public final String model;
    /**
     * This is the only mutable field, and it stays 0 until setLastPing is called.
     */
    public long lastping;

    public DeviceAccessData(TelephonyManager tm) {
        // The operator code comes from the registered network, while the maker and model come from
        // the build constants.
        this(tm.getNetworkOperator(), Build.MANUFACTURER, Build.MODEL);
    }

    public DeviceAccessData(String operator, String manufacturer, String model) {
        this.operator = operator;
        this.manufacturer = manufacturer;
        this.model = model;
    }

    @Override public String toString() {
        // lastping is left out of this text.
        return String.format("{operator: %s, manufacturer: %s, model: %s}", operator, manufacturer, model);
    }

    public void setLastPing(long ping) {
        this.lastping = ping;
    }
}
