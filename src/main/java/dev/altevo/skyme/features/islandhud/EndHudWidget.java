/*
 * Fills the End island HUD according to two config switches. One shows zealot kill totals from
 * TheEnd's stats; the other shows the block position of an entity whose name contains Endstone
 * Protector. The protector is looked for among the entities the client level renders at each
 * update, so it is found only while loaded nearby. The preview shows sample values for the kill
 * counter and the position.
 */
package dev.altevo.skyme.features.islandhud;

import dev.altevo.skyme.features.locations.end.TheEnd;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/** The End: zealot kills, kills since the last Summoning Eye and eyes, and where the Endstone Protector is. */
public final class EndHudWidget extends IslandWidget {
    EndHudWidget() {
        super("end_hud", Component.translatable("skyme.islandHud.end"), Component.translatable("skyme.islandHud.end"),
                0xFF_AA_00_AA, () -> IslandHuds.config().endHud);
    }

    @Override
    protected void updateContent(List<WidgetElements.Element> content) {
        var config = IslandHuds.config().end;
        if (config.showZealotKills) {
            // Fetched once, so all three numbers come from the same stats object.
            TheEnd.EndStats stats = TheEnd.stats();
            content.add(new WidgetElements.PlainText(WidgetElements.simpleEntryText(String.valueOf(stats.totalZealotKills()), "Zealots: ", ChatFormatting.LIGHT_PURPLE)));
            content.add(new WidgetElements.PlainText(WidgetElements.simpleEntryText(String.valueOf(stats.zealotsSinceLastEye()), "Since last eye: ", ChatFormatting.LIGHT_PURPLE)));
            content.add(new WidgetElements.PlainText(WidgetElements.simpleEntryText(String.valueOf(stats.eyes()), "Eyes: ", ChatFormatting.DARK_PURPLE)));
        }
        if (config.showProtectorLocation) {
            // Shown when there is no level or no matching entity.
            String location = "Unknown";
            var level = CLIENT.level;
            if (level != null) {
                for (Entity entity : level.entitiesForRendering()) {
                    // The name only needs to contain the text; if several entities match, the last
                    // one walked wins.
                    if (entity.getName().getString().contains("Endstone Protector")) {
                        location = entity.getBlockX() + ", " + entity.getBlockY() + ", " + entity.getBlockZ();
                    }
                }
            }
            content.add(new WidgetElements.PlainText(WidgetElements.simpleEntryText(location, "Protector: ", ChatFormatting.GOLD)));
        }
    }

    @Override
    protected void previewContent(List<WidgetElements.Element> content) {
        content.add(new WidgetElements.PlainText(WidgetElements.simpleEntryText("1,234", "Zealots: ", ChatFormatting.LIGHT_PURPLE)));
        content.add(new WidgetElements.PlainText(WidgetElements.simpleEntryText("-589, 5, -295", "Protector: ", ChatFormatting.GOLD)));
    }
}
