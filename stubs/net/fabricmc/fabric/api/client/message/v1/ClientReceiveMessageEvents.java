// Stand-in for Fabric API's message receive events (library not available here): the launcher runs each incoming game message through allow, modify and receive.
package net.fabricmc.fabric.api.client.message.v1;

import java.time.Instant;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;

public final class ClientReceiveMessageEvents {
    /** Any listener returning false hides the game message (overlay = action bar). */
    public static final Event<AllowGame> ALLOW_GAME = EventFactory.createArrayBacked(AllowGame.class, listeners -> (message, overlay) -> {
        for (AllowGame listener : listeners) {
            if (!listener.allowGame(message, overlay)) return false;
        }
        return true;
    });
    /** Each listener gets the message the previous one returned. */
    public static final Event<ModifyGame> MODIFY_GAME = EventFactory.createArrayBacked(ModifyGame.class, listeners -> (message, overlay) -> {
        for (ModifyGame listener : listeners) message = listener.modifyGame(message, overlay);
        return message;
    });
    public static final Event<Game> GAME = EventFactory.createArrayBacked(Game.class, listeners -> (message, overlay) -> {
        for (Game listener : listeners) listener.onGame(message, overlay);
    });
    public static final Event<GameCanceled> GAME_CANCELED = EventFactory.createArrayBacked(GameCanceled.class, listeners -> (message, overlay) -> {
        for (GameCanceled listener : listeners) listener.onGameCanceled(message, overlay);
    });
    public static final Event<Chat> CHAT = EventFactory.createArrayBacked(Chat.class, listeners -> (message, signedMessage, sender, params, receptionTimestamp) -> {
        for (Chat listener : listeners) listener.onChat(message, signedMessage, sender, params, receptionTimestamp);
    });

    private ClientReceiveMessageEvents() {
    }

    @FunctionalInterface
    public interface AllowGame {
        boolean allowGame(Component message, boolean overlay);
    }

    @FunctionalInterface
    public interface ModifyGame {
        Component modifyGame(Component message, boolean overlay);
    }

    @FunctionalInterface
    public interface Game {
        void onGame(Component message, boolean overlay);
    }

    @FunctionalInterface
    public interface GameCanceled {
        void onGameCanceled(Component message, boolean overlay);
    }

    @FunctionalInterface
    public interface Chat {
        void onChat(Component message, PlayerChatMessage signedMessage, GameProfile sender, ChatType.Bound params, Instant receptionTimestamp);
    }
}
