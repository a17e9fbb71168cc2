/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): only the members that the
 * app calls. See README.md.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    /** The stand-in needs no set-up. */
    public static void sdkInitialize(Context context) {
    }

    /** The Graph address, the same setting as the app's Const.FACEBOOK_URL. */
    static String graphUrl() {
        return System.getProperty("facebook.url", "https://graph.facebook.com");
    }
}
