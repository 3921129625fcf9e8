/*
 * Routes timer broadcasts to TimerActivity. DRIVE_START is dropped while App.timer_act is null,
 * that is, while no countdown is open.
 */
package sk.solnodor.semaforyba;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Opens the countdown for TIMEOUT with the broadcast's action and extras. DRIVE_START goes to a
 * countdown screen only while one is showing, and closes it there.
 */
public class TimeoutReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (MainService.ACTION_DRIVE_START.equals(intent.getAction()) && App.timer_act == null) {
            return;
        }
        // The copy keeps the broadcast's action and extras. NEW_TASK is required to start an
        // activity from a receiver's context.
        Intent i = new Intent(intent);
        i.setClass(context, TimerActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
