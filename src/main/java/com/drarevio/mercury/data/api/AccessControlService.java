/*
 * Declares a Retrofit endpoint that posts a device's access data as a JSON body and passes the
 * parsed ActivateResponse to a callback instead of returning it.
 */
package com.drarevio.mercury.data.api;

import com.drarevio.mercury.data.model.access.ActivateResponse;
import com.drarevio.mercury.data.model.access.DeviceAccessData;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;

public interface AccessControlService {
    /**
     * The device id is sent as a per-call header, alongside the fixed headers listed below.
     */
    @POST("/access/activate")
    @Headers({
            "X-Htc-Application-Id: YOUR_APPLICATION_ID",
            "X-Htc-Rest-Api-Key: YOUR_REST_API_KEY",
            "Content-Type: application/json" })
    void requestAccess(@Header("X-Htc-Device-Id") String deviceId, @Body DeviceAccessData accessData,
            Callback<ActivateResponse> cb);
}
