/*
 * Stands in for the Godot engine, which does not run here: the activity the engine runs in, and
 * the place where plugin signals go. The host (the example, the tests) receives them as a signal
 * name and its arguments.
 */
package org.godotengine.godot;

import android.app.Activity;

import java.util.function.BiConsumer;

public class Godot {
    private final Activity activity;
    private final BiConsumer<String, Object[]> signals;

    public Godot(final Activity activity, final BiConsumer<String, Object[]> signals) {
        this.activity = activity;
        this.signals = signals;
    }

    public Activity getActivity() {
        return activity;
    }

    public void emitSignal(final String name, final Object[] args) {
        signals.accept(name, args);
    }
}
