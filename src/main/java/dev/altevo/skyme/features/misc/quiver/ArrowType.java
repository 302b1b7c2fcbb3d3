/*
 * Pairs an arrow's display text with its internal name, which toString returns.
 */
package dev.altevo.skyme.features.misc.quiver;

public record ArrowType(String arrow, String internalName) {
    @Override
    public String toString() { return this.internalName; }
}
