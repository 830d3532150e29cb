package com.solvelia.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * The FCM "data" payload. Gson writes the subclass fields too; unset fields are left out.
 */
public abstract class Data {

    /**
     * MyFirebaseMessagingService picks the screen to open from this value.
     */
    @SerializedName("type")
    private String type;

    /**
     * The receiver hides a message whose sender is the signed-in user.
     */
    @SerializedName("sender_id")
    private String senderId;

    @SerializedName("title")
    private String title;

    @SerializedName("body")
    private String body;

    public void setType(String type) {
        this.type = type;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
