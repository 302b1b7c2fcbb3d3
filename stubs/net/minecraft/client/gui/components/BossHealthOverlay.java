// Stand-in for the game's boss bar overlay (game not available here): keeps the boss bars by id; drawing shows each bar's name as text; it also implements the mod's accessors, as the applied mixin would.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.BossEvent;

/**
 * Keeps boss bars by id in the order they were added and lists their names down the screen; unlike
 * the game's overlay, the bar itself draws nothing.
 */
public class BossHealthOverlay implements dev.altevo.skyme.mixin.hudkit.HudKitBossOverlayAccessor {
    private final Minecraft minecraft;
    final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    public BossHealthOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Stand-in only: the boss bars shown, by id (the launcher adds them as the server would). */
    public Map<UUID, LerpingBossEvent> events() {
        return events;
    }

    public void reset() {
        events.clear();
    }

    public void extractRenderState(GuiGraphicsExtractor graphics) {
        int y = 12;
        for (LerpingBossEvent event : events.values()) {
            int x = graphics.guiWidth() / 2 - 91;
            extractBar(graphics, x, y, event);
            graphics.centeredText(minecraft.font, event.getName(), graphics.guiWidth() / 2, y - 9, 0xFFFFFFFF);
            y += 19;
        }
    }

    private void extractBar(GuiGraphicsExtractor graphics, int x, int y, BossEvent event) {
    }

    // The mod's accessor mixin, which the game's mixin loader would apply.

    @Override
    public Map<UUID, LerpingBossEvent> skyme$events() {
        return events;
    }

    @Override
    public void skyme$extractBar(GuiGraphicsExtractor graphics, int x, int y, BossEvent event) {
        extractBar(graphics, x, y, event);
    }
}
