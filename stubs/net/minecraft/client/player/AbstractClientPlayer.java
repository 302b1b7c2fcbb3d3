// Stand-in for the game's client-side player base (game not available here): a player in the client level; its skin comes from the tab list entry, or the default skin.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;
import org.jspecify.annotations.Nullable;

public abstract class AbstractClientPlayer extends Player {
    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    protected @Nullable PlayerInfo getPlayerInfo() {
        // The entry is looked up again on every call. The game keeps the first entry it finds for
        // the player and reuses it.
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection == null ? null : connection.getPlayerInfo(getUUID());
    }

    public PlayerSkin getSkin() {
        PlayerInfo info = getPlayerInfo();
        return info == null ? DefaultPlayerSkin.get(getUUID()) : info.getSkin();
    }
}
