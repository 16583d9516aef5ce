/*
 * Stands in for the Godot engine's plugin base class. Like the engine, emitSignal delivers only a
 * signal that getPluginSignals declares, with arguments of the declared types.
 */
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.content.Intent;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;

/**
 * Subclasses override getPluginName and getPluginSignals; getActivity and emitSignal reach the
 * host through the constructor's Godot, and emitSignal rescans getPluginSignals on every call.
 */
public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(final Godot godot) {
        this.godot = godot;
    }

    protected Activity getActivity() {
        return godot.getActivity();
    }

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals() {
        return Collections.emptySet();
    }

    protected void emitSignal(final String signalName, final Object... signalArgs) {
        for (SignalInfo info : getPluginSignals()) {
            if (info.name.equals(signalName) && info.paramTypes.length == signalArgs.length) {
                for (int i = 0; i < signalArgs.length; i++) {
                    if (!info.paramTypes[i].isInstance(signalArgs[i])) {
                        throw new IllegalArgumentException("Wrong argument for " + signalName);
                    }
                }
                godot.emitSignal(signalName, signalArgs);
                return;
            }
        }
        throw new IllegalArgumentException("Undeclared signal " + signalName);
    }

    public void onMainActivityResult(final int requestCode, final int resultCode, final Intent data) {
    }
}
