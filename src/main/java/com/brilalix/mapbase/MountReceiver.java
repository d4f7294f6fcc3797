/*
 * Calls AppSettings.updatePaths on every broadcast it receives, without reading the intent or its
 * action.
 */
package com.brilalix.mapbase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.dive.settings.AppSettings;

public class MountReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	AppSettings.updatePaths();
    }
}
