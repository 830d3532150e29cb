/*
 * Declares one asynchronous POST to "/send", relative to the endpoint the Retrofit adapter is
 * built with; the reply arrives through the Callback.
 */
package com.solvelia.api;

import com.solvelia.api.request.NotificationRequest;
import com.solvelia.api.response.NotificationResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface EveyApi {
    @POST("/send")
    void sendPush(@Body NotificationRequest body, Callback<NotificationResponse> callback);
}
