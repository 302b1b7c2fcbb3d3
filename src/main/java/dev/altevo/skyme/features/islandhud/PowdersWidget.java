/*
 * Shows the tab list's Powders section in a widget. updateContent copies every line of the tab
 * widget it is given, styling included, one element per line. previewContentTab supplies fixed
 * sample totals for the preview.
 */
package dev.altevo.skyme.features.islandhud;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** The tab list's Powders section (Mithril, Gemstone, Glacite totals), one line each. */
public final class PowdersWidget extends TabIslandWidget {
    PowdersWidget() {
        super("Powders", "powders", Component.translatable("skyme.islandHud.powders"),
                Component.translatable("skyme.islandHud.powders"), 0xFF_55_FF_FF, () -> IslandHuds.config().powders);
    }

    @Override
    protected void updateContent(List<WidgetElements.Element> content, TabWidgets.Widget widget) {
        for (Component line : widget.lines()) content.add(new WidgetElements.PlainText(line));
    }

    @Override
    protected void previewContentTab(List<WidgetElements.Element> content) {
        // Sample values only; live lines keep whatever colors the tab list sends.
        content.add(new WidgetElements.PlainText(Component.literal("Mithril: ").append(Component.literal("123,456").withStyle(ChatFormatting.DARK_GREEN))));
        content.add(new WidgetElements.PlainText(Component.literal("Gemstone: ").append(Component.literal("78,901").withStyle(ChatFormatting.LIGHT_PURPLE))));
        content.add(new WidgetElements.PlainText(Component.literal("Glacite: ").append(Component.literal("2,345").withStyle(ChatFormatting.AQUA))));
    }
}
