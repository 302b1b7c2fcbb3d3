// Stand-in for Minecraft's SignText (game not available here): the four lines on one side of a sign.
package net.minecraft.world.level.block.entity;

import net.minecraft.network.chat.Component;

public class SignText {
    private final Component[] messages = {Component.empty(), Component.empty(), Component.empty(), Component.empty()};

    public Component getMessage(int line, boolean filtered) {
        // filtered is ignored; Minecraft then returns filtered lines.
        return messages[line];
    }

    public SignText setMessage(int line, Component message) {
        messages[line] = message;
        return this;
    }
}
