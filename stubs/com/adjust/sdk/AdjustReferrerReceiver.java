/*
 * Stand-in for the Adjust attribution SDK (an ad attribution service, not rebuilt here): the
 * install referrer, "adjust_tracker=<token>&adjust_label=<label>", is taken as this install's
 * attribution, with a new adid.
 */
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.UUID;

public class AdjustReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        Log.i(Adjust.TAG, "install referrer " + referrer);
        if (referrer == null) {
            return;
        }
        Uri uri = Uri.parse("referrer://?" + referrer);
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.trackerToken = uri.getQueryParameter("adjust_tracker");
        attribution.clickLabel = uri.getQueryParameter("adjust_label");
        attribution.adid = UUID.randomUUID().toString().replace("-", "");
        Adjust.attribute(attribution);
    }
}
