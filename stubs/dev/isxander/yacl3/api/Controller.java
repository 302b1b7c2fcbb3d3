// Stand-in for YACL's Controller (library not available here): the control of one option; it shows the pending value as text.
package dev.isxander.yacl3.api;

import net.minecraft.network.chat.Component;

/**
 * There is no widget method here, unlike YACL's Controller.
 */
public interface Controller<T> {
    Option<T> option();

    /** The pending value as shown by the control. */
    Component formatValue();
}
