// Stand-in for the game's tab list (game not available here): keeps the header and footer and lists the connection's players in tab order; drawing shows their names as text; it also implements the mod's accessors, as the applied mixin would.
package net.minecraft.client.gui.components;

import java.util.Comparator;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.PlayerTeam;
import org.jspecify.annotations.Nullable;

public class PlayerTabOverlay implements dev.altevo.skyme.mixin.misc.tablist.CompactTabListOverlayAccessor {
    private static final Comparator<PlayerInfo> PLAYER_COMPARATOR = Comparator.<PlayerInfo>comparingInt(info -> -info.getTabListOrder())
            .thenComparingInt(info -> info.getGameMode() == GameType.SPECTATOR ? 1 : 0)
            .thenComparing(info -> {
                PlayerTeam team = info.getTeam();
                return team != null ? team.getName() : "";
            })
            .thenComparing(info -> info.getProfile().name(), String::compareToIgnoreCase);
    private final Minecraft minecraft;
    private @Nullable Component header;
    private @Nullable Component footer;

    public PlayerTabOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setHeader(@Nullable Component header) {
        this.header = header;
    }

    public void setFooter(@Nullable Component footer) {
        this.footer = footer;
    }

    public void reset() {
        header = null;
        footer = null;
    }

    private List<PlayerInfo> getPlayerInfos() {
        if (minecraft.player == null) return List.of();
        return minecraft.player.connection.getListedOnlinePlayers().stream().sorted(PLAYER_COMPARATOR).limit(80L).toList();
    }

    public Component getNameForDisplay(PlayerInfo info) {
        Component name = info.getTabListDisplayName();
        if (name != null) return name;
        // Plain profile name here; the game applies the player's team formatting to it.
        return Component.literal(info.getProfile().name());
    }

    /**
     * Only names as lines of text here; the game draws columns with heads, latency and scores.
     */
    public void extractRenderState(GuiGraphicsExtractor graphics, int screenWidth) {
        int y = 10;
        if (header != null) {
            graphics.centeredText(minecraft.font, header, screenWidth / 2, y, 0xFFFFFFFF);
            y += minecraft.font.lineHeight;
        }
        for (PlayerInfo info : getPlayerInfos()) {
            graphics.text(minecraft.font, getNameForDisplay(info), screenWidth / 2 - 50, y, 0xFFFFFFFF);
            y += minecraft.font.lineHeight;
        }
        if (footer != null) graphics.centeredText(minecraft.font, footer, screenWidth / 2, y, 0xFFFFFFFF);
    }

    // The mod's accessor mixin, which the game's mixin loader would apply.

    @Override
    public @Nullable Component skyme$getHeader() {
        return header;
    }

    @Override
    public @Nullable Component skyme$getFooter() {
        return footer;
    }

    @Override
    public List<PlayerInfo> skyme$getPlayerInfos() {
        return getPlayerInfos();
    }
}
