// Stand-in for the game's tab list entry (game not available here): a player's profile, tab name, latency, game mode and list order.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.PlayerTeam;
import org.jspecify.annotations.Nullable;

public class PlayerInfo {
    private final GameProfile profile;
    private final boolean enforceSecureChat;
    private @Nullable Component tabListDisplayName;
    private GameType gameMode = GameType.SURVIVAL;
    private int latency;
    private int tabListOrder;
    private boolean listed = true;

    public PlayerInfo(GameProfile profile, boolean enforceSecureChat) {
        this.profile = profile;
        this.enforceSecureChat = enforceSecureChat;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public PlayerSkin getSkin() {
        return DefaultPlayerSkin.get(profile);
    }

    public @Nullable Component getTabListDisplayName() {
        return tabListDisplayName;
    }

    public void setTabListDisplayName(@Nullable Component tabListDisplayName) {
        this.tabListDisplayName = tabListDisplayName;
    }

    public GameType getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }

    public int getLatency() {
        return latency;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }

    public int getTabListOrder() {
        return tabListOrder;
    }

    public void setTabListOrder(int tabListOrder) {
        this.tabListOrder = tabListOrder;
    }

    public boolean isListed() {
        return listed;
    }

    public void setListed(boolean listed) {
        this.listed = listed;
    }

    /** The player's team on the level's scoreboard. */
    public @Nullable PlayerTeam getTeam() {
        var level = Minecraft.getInstance().level;
        return level == null ? null : level.getScoreboard().getPlayersTeam(profile.name());
    }
}
