/*
 * Registers itself for the push-received broadcast when built and forwards each intent to the app
 * bus as a PushReceivedEvent.
 */
package hr.lanlelin.n195345331.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import hr.lanlelin.n195345331.event.BusProvider;
import hr.lanlelin.n195345331.event.PushReceivedEvent;

/**
 * Hands a push that arrives while the app runs to the home activity through the bus.
 */
public class Push extends BroadcastReceiver {
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";

    public Push(Context context) {
        IntentFilter filter = new IntentFilter(ACTION_PUSH_RECEIVED);
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A receiver registered without a handler runs onReceive on the main thread, so the plain
        // bus is used.
        BusProvider.getInstance().post(new PushReceivedEvent(intent));
    }
}
