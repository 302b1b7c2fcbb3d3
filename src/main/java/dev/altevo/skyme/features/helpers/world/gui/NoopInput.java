/*
 * Reports zero for both input and modifiers, and INSTANCE shares one such value wherever an input
 * is required.
 */
package dev.altevo.skyme.features.helpers.world.gui;

import net.minecraft.client.input.InputWithModifiers;

public record NoopInput() implements InputWithModifiers {

    public static final InputWithModifiers INSTANCE = new NoopInput();

    @Override
    public int input() {
        return 0;
    }

    @Override
    public int modifiers() {
        return 0;
    }

}
