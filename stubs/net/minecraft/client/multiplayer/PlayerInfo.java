// Stand-in for the game's tab list entry (game not available here): a player's profile, tab name, latency, game mode and list order; it also implements the mod's accessors, as the applied mixin would.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.PlayerTeam;
import org.jspecify.annotations.Nullable;

public class PlayerInfo implements dev.altevo.skyme.util.TabListText.Holder {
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
        // This always returns the default skin for the profile. The game's entry gives the skin
        // loaded for the profile once it has arrived.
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

    // The mod's duck mixin, which the game's mixin loader would apply: the tab name's text, cached
    // while the display name component stays the same literal one.
    private @Nullable Component skyme$textSource;
    private @Nullable String skyme$text;
    private @Nullable String skyme$plainText;

    @Override
    public @Nullable String skyme$tabText() {
        Component displayName = getTabListDisplayName();
        if (displayName == null) return null;
        if (displayName == skyme$textSource) return skyme$text;

        String text = displayName.getString();
        if (dev.altevo.skyme.features.misc.skyhannidata.MiscText.isLiteral(displayName)) {
            skyme$textSource = displayName;
            skyme$text = text;
            skyme$plainText = null;
        } else {
            skyme$textSource = null;
        }
        return text;
    }

    @Override
    public @Nullable String skyme$tabPlainText() {
        Component displayName = getTabListDisplayName();
        if (displayName == null) return null;
        if (displayName == skyme$textSource && skyme$plainText != null) return skyme$plainText;

        String plainText = dev.altevo.skyme.features.misc.skyhannidata.MiscText.removeColor(skyme$tabText());
        if (displayName == skyme$textSource) skyme$plainText = plainText;
        return plainText;
    }
}
