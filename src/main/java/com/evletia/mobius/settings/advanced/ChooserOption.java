/*
 * Pairs a label with a value; toString gives the label so an adapter lists it, while callers read
 * value.
 */
package com.evletia.mobius.settings.advanced;

/**
 * A label shown by a chooser's adapter and the value it stands for.
 */
public class ChooserOption {
    private final String label;
    public final Object value;

    public ChooserOption(String label, Object value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public String toString() {
        return label;
    }
}
