/*
 * Holds the fields that Gson serializes into a push-message request body: the targets, the
 * delivery flags, an optional visible notification and a data block. Subclasses fill
 * registrationIds, notification and data in their constructors. The @SerializedName annotations
 * give the wire keys, and every request starts with content_available true and priority "high".
 */
package com.solvelia.api.request;

import android.support.v4.content.ContextCompat;

import com.solvelia.EveyApp;
import com.solvelia.R;
import com.google.gson.annotations.SerializedName;

public class NotificationRequest {

    /**
     * Holds several recipient tokens under "registration_ids"; "to" below is the single-target
     * key.
     */
    @SerializedName("registration_ids") protected String[] registrationIds;

    @SerializedName("to")
    protected String destination;

    @SerializedName("content_available") protected boolean contentAvailable = true;

    protected String priority = "high";

    /**
     * A non-static inner class, so each instance belongs to an enclosing request. The icon and
     * sound have defaults, and the colour is filled in the constructor.
     */
    protected class Notification{
        private String title;
        private String body;
        private String color;
        private String sound = "default";
        private String icon = "logo_white";
        @SerializedName("click_action")
        private String clickAction;
        private String tag;


        public Notification(String title, String body){
            this.title = title;
            this.body = body;
            // The mask drops the alpha byte, so only the RGB part is written. For example,
            // 0xFF0D47A1 becomes "#0d47a1".
            color = String.format("#%06x", ContextCompat.getColor(EveyApp.getInstance(), R.color.colorPrimaryDark) & 0x00ffffff);
        }

        public void setClickAction(String action){
            this.clickAction = action;
        }

        public void setTag(String tag){
            this.tag = tag;
        }
    }

    protected Notification notification;
    protected Data data;
}
