package hr.lanlelin.n195345331.event;

import android.content.Intent;

/**
 * A push that arrived while the app runs.
 */
public class PushReceivedEvent {
    private final Intent intent;

    /**
     * Carries the broadcast intent as it was received, extras included.
     */
    public PushReceivedEvent(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
