/* Stands in for the Godot engine's description of a plugin signal: its name and argument types. */
package org.godotengine.godot.plugin;

public final class SignalInfo {
    final String name;
    final Class<?>[] paramTypes;

    public SignalInfo(final String name, final Class<?>... paramTypes) {
        this.name = name;
        this.paramTypes = paramTypes;
    }
}
