// Stand-in for com.twitter.sdk.android.core.TwitterAuthConfig (Twitter sign-in service, not rebuilt).
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
