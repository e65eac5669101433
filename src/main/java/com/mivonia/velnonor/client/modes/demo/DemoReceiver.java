package com.mivonia.velnonor.client.modes.demo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivonia.velnonor.client.modes.display.ClientActivity;

import unnamed.AsyncLogger;
import unnamed.LoggerConfig;

/**
 * Fired by DemoService's alarm after 30 seconds without a touch. When the user has left the demo
 * (DemoService.running), the main screen is brought back and the content page is loaded again,
 * which starts the demo over and clears the flag.
 */
public class DemoReceiver extends BroadcastReceiver {

    private static final AsyncLogger log = LoggerConfig.getLogger(DemoReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DemoService.running) {
            log.info("No user interaction for 30 seconds, restarting demo…");
            context.startActivity(new Intent(context, ClientActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.digitalpixel.client.REFRESH_PAGE"));
        }
    }
}
