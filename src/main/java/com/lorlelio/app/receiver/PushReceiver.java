package com.lorlelio.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.lorlelio.app.MainActivity;
import com.lorlelio.app.Manifest;

/**
 * Receives the push service's broadcasts. A received message or notification is passed on to the
 * open screens as a "jpushReveive" broadcast (extras jpushAlert and jpushExtra), which only
 * receivers of this app may get. An opened notification starts MainActivity with the same extras.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String extra = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);

        if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)) {
            forward(context, intent.getStringExtra(JPushInterface.EXTRA_MESSAGE), extra);
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)) {
            forward(context, intent.getStringExtra(JPushInterface.EXTRA_ALERT), extra);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainIntent.putExtra("jpushAlert", intent.getStringExtra(JPushInterface.EXTRA_ALERT));
            mainIntent.putExtra("jpushExtra", extra);
            context.startActivity(mainIntent);
        }
    }

    private void forward(Context context, String alert, String extra) {
        Intent broadcast = new Intent("jpushReveive");
        broadcast.putExtra("jpushAlert", alert);
        broadcast.putExtra("jpushExtra", extra);
        context.sendBroadcast(broadcast, Manifest.permission.JPUSH_MESSAGE);
    }
}
