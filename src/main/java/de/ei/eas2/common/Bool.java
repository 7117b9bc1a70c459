package de.ei.eas2.common;

/**
 * A mutable boolean, also usable as a monitor.
 */
public class Bool {
    private volatile boolean value;

    public void set(boolean value) {
        this.value = value;
    }

    public boolean booleanValue() {
        return value;
    }
}
