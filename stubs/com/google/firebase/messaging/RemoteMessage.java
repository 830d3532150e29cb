// Stand-in for com.google.firebase.messaging.RemoteMessage: sender, data and an optional notification (title, body).
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final String mFrom;
    private final Map<String, String> mData;
    private final Notification mNotification;

    /** The notification is null when both title and body are null. */
    public RemoteMessage(String from, Map<String, String> data, String title, String body) {
        // Firebase builds a RemoteMessage from a Bundle, not from these four values.
        mFrom = from;
        mData = data;
        mNotification = title == null && body == null ? null : new Notification(title, body);
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
