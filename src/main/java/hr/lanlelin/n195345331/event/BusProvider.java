package hr.lanlelin.n195345331.event;

import com.squareup.otto.Bus;

/**
 * Holds the one event bus of the app.
 */
public final class BusProvider {
    /**
     * One Bus for the process. Every MainThreadBus shown wraps this same one.
     */
    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
