// Stand-in for com.google.android.gms.appinvite.AppInviteReferral: the deep link is the data Uri of the invitation intent.
package com.google.android.gms.appinvite;

import android.content.Intent;

public final class AppInviteReferral {
    public static String getDeepLink(Intent intent) {
        return intent == null ? null : intent.getDataString();
    }
}
