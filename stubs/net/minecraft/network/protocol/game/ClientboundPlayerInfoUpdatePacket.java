// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket (game not available here): tab list entries added or changed, with the kinds of change.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.GameType;

public class ClientboundPlayerInfoUpdatePacket implements Packet<ClientGamePacketListener> {
    private final EnumSet<Action> actions;
    private final List<Entry> entries;

    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, List<Entry> entries) {
        this.actions = actions;
        this.entries = entries;
    }

    public EnumSet<Action> actions() {
        return actions;
    }

    public List<Entry> entries() {
        return entries;
    }

    public enum Action {
        ADD_PLAYER,
        INITIALIZE_CHAT,
        UPDATE_GAME_MODE,
        UPDATE_LISTED,
        UPDATE_LATENCY,
        UPDATE_DISPLAY_NAME,
        UPDATE_LIST_ORDER,
        UPDATE_HAT
    }

    /**
     * Entries here carry no list order, hat flag or chat session, though the game's entries carry
     * them and the UPDATE_LIST_ORDER, UPDATE_HAT and INITIALIZE_CHAT actions name them.
     */
    public record Entry(UUID profileId, GameProfile profile, boolean listed, int latency, GameType gameMode, Component displayName) {
    }
}
