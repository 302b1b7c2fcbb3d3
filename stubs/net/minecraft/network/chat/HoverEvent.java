// Stand-in for the game's HoverEvent (game not available here): what hovering a piece of text shows.
package net.minecraft.network.chat;

public interface HoverEvent {
    Action action();

    enum Action {
        SHOW_TEXT, SHOW_ITEM, SHOW_ENTITY
    }

    record ShowText(Component value) implements HoverEvent {
        @Override
        public Action action() {
            return Action.SHOW_TEXT;
        }
    }
}
