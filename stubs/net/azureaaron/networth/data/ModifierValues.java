// Stand-in for the networth library (library not available here): the calculator's weighting options; only the defaults are used.
package net.azureaaron.networth.data;

public record ModifierValues() {
    public static final ModifierValues DEFAULT = new ModifierValues();
}
