package hr.lanlelin.n195345331.event;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * A bus that hands every posted event to the wrapped bus on the main thread, so that the
 * JavaScript bridges can post from the WebView's thread.
 */
public class MainThreadBus extends Bus {
    /**
     * Only post is forwarded. Subscribers must register on the wrapped bus, not on this one.
     */
    private final Bus bus;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MainThreadBus(Bus bus) {
        this.bus = bus;
    }

    @Override
    public void post(final Object event) {
        // On the main thread the event goes straight through. From any other thread it is queued
        // to the main looper and arrives later, in post order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bus.post(event);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bus.post(event);
                }
            });
        }
    }
}
