// Stand-in for the game's ClickEvent (game not available here): what clicking a piece of text does.
package net.minecraft.network.chat;

import java.net.URI;

public interface ClickEvent {
    Action action();

    enum Action {
        OPEN_URL, RUN_COMMAND, SUGGEST_COMMAND, COPY_TO_CLIPBOARD, CHANGE_PAGE
    }

    record OpenUrl(URI uri) implements ClickEvent {
        @Override
        public Action action() {
            return Action.OPEN_URL;
        }
    }

    record RunCommand(String command) implements ClickEvent {
        @Override
        public Action action() {
            return Action.RUN_COMMAND;
        }
    }

    record SuggestCommand(String command) implements ClickEvent {
        @Override
        public Action action() {
            return Action.SUGGEST_COMMAND;
        }
    }

    record CopyToClipboard(String value) implements ClickEvent {
        @Override
        public Action action() {
            return Action.COPY_TO_CLIPBOARD;
        }
    }

    record ChangePage(int page) implements ClickEvent {
        @Override
        public Action action() {
            return Action.CHANGE_PAGE;
        }
    }
}
