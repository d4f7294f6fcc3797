package com.dropbox.core.android;

import android.content.Context;

/**
 * Stand-in for the Dropbox Android SDK's Auth (com.dropbox.core:dropbox-android-sdk, the OAuth
 * sign-in activity), which cannot run here: no browser sign-in takes place, so no token is
 * handed back. DropboxSync then uses the access token stored in the preferences "divemate" under
 * "dbx-access-token" (a run or test pre-stores it there).
 */
public class Auth {

    public static void startOAuth2Authentication(Context context, String appKey) {
    }

    public static String getOAuth2Token() {
        return null;
    }
}
