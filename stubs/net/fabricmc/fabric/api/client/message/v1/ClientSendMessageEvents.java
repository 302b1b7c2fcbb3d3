// Stand-in for Fabric API's message send events (library not available here): fired for chat and commands the player sends to the server.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class ClientSendMessageEvents {
    /** Any listener returning false keeps the chat message from being sent. */
    public static final Event<AllowChat> ALLOW_CHAT = EventFactory.createArrayBacked(AllowChat.class, listeners -> message -> {
        for (AllowChat listener : listeners) {
            if (!listener.allowChat(message)) return false;
        }
        return true;
    });
    /** Any listener returning false keeps the command (without its slash) from being sent. */
    public static final Event<AllowCommand> ALLOW_COMMAND = EventFactory.createArrayBacked(AllowCommand.class, listeners -> command -> {
        for (AllowCommand listener : listeners) {
            if (!listener.allowCommand(command)) return false;
        }
        return true;
    });
    public static final Event<ModifyCommand> MODIFY_COMMAND = EventFactory.createArrayBacked(ModifyCommand.class, listeners -> command -> {
        for (ModifyCommand listener : listeners) command = listener.modifyCommand(command);
        return command;
    });
    public static final Event<Command> COMMAND = EventFactory.createArrayBacked(Command.class, listeners -> command -> {
        for (Command listener : listeners) listener.onCommand(command);
    });

    private ClientSendMessageEvents() {
    }

    @FunctionalInterface
    public interface AllowChat {
        boolean allowChat(String message);
    }

    @FunctionalInterface
    public interface AllowCommand {
        boolean allowCommand(String command);
    }

    @FunctionalInterface
    public interface ModifyCommand {
        String modifyCommand(String command);
    }

    @FunctionalInterface
    public interface Command {
        void onCommand(String command);
    }
}
