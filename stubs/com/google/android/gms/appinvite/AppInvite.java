// Stand-in for com.google.android.gms.appinvite.AppInvite: the invitation is the link that started the activity.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class AppInvite {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("AppInvite.API",
            new Api.AbstractClientBuilder<LocalClient, Api.ApiOptions.NoOptions>() {
                @Override
                public LocalClient buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                               GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
                    return new LocalClient(looper);
                }
            }, new Api.ClientKey<LocalClient>());

    public static final class AppInviteApi {
        /**
         * Ignores the client and autoLaunchDeepLink and answers at once from the activity's
         * intent: success when it carries a data Uri, otherwise an error status with a null
         * invitation intent; Play services looks the invitation up itself and, with
         * autoLaunchDeepLink true, starts the deep-link activity.
         */
        public static PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity, boolean autoLaunchDeepLink) {
            final Intent intent = activity.getIntent();
            final Status status = intent != null && intent.getData() != null
                    ? Status.RESULT_SUCCESS : new Status(CommonStatusCodes.ERROR, "No invitation");
            return PendingResults.immediatePendingResult((AppInviteInvitationResult) new AppInviteInvitationResult() {
                @Override
                public Intent getInvitationIntent() {
                    return status.isSuccess() ? intent : null;
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }
    }

    /** Connects without binding to anything. */
    private static final class LocalClient implements Api.Client {
        private final Handler mHandler;
        private boolean mConnected;

        LocalClient(Looper looper) {
            mHandler = new Handler(looper);
        }

        /**
         * Reports success on the client's looper without binding to Play services.
         */
        @Override public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            mConnected = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                }
            });
        }
        @Override public void disconnect() { mConnected = false; }
        @Override public boolean isConnected() { return mConnected; }
        @Override public boolean isConnecting() { return false; }
        @Override public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) { }
        @Override public boolean requiresSignIn() { return false; }
        @Override public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) { }
        @Override public boolean requiresAccount() { return false; }
        @Override public boolean requiresGooglePlayServices() { return false; }
        @Override public boolean providesSignIn() { return false; }
        @Override public Intent getSignInIntent() { return null; }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
        @Override public IBinder getServiceBrokerBinder() { return null; }
        @Override public Feature[] getRequiredFeatures() { return new Feature[0]; }
        @Override public String getEndpointPackageName() { return "com.google.android.gms"; }
        @Override public int getMinApkVersion() { return 0; }
        @Override public Feature[] getAvailableFeatures() { return new Feature[0]; }
    }
}
