/*
 * Starts MainService with its boot-start action on any broadcast it receives; it does not check
 * the incoming intent's action.
 */
package sk.solnodor.semaforyba;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(MainService.ACTION_BOOT_START, null, context, MainService.class);
        context.startService(i);
    }
}
