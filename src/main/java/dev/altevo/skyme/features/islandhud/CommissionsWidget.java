/*
 * Turns the tab list's Commissions lines into progress bars, one for each line of the form "name:
 * percent" or "name: DONE". Lines that don't fit this form are skipped. The preview shows two
 * fixed commissions.
 */
package dev.altevo.skyme.features.islandhud;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** The tab list's Commissions section: one progress bar per commission ("Mithril Miner: 45%" or "DONE"). */
public final class CommissionsWidget extends TabIslandWidget {
    /**
     * The name part is greedy, so in "A: B: 5%" the name is "A: B".
     */
    public static final Pattern COMM_PATTERN = Pattern.compile("(?<name>.+): (?<progress>DONE|[\\d.,]+%)");

    CommissionsWidget() {
        super("Commissions", "commissions", Component.translatable("skyme.islandHud.commissions"),
                Component.translatable("skyme.islandHud.commissions"), 0xFF_55_55_FF, () -> IslandHuds.config().commissions);
    }

    @Override
    protected void updateContent(java.util.List<WidgetElements.Element> content, TabWidgets.Widget widget) {
        for (Component line : widget.lines()) {
            String text = ChatFormatting.stripFormatting(line.getString());
            if (text == null) continue;
            Matcher matcher = COMM_PATTERN.matcher(text.strip());
            if (!matcher.matches()) continue;
            String progress = matcher.group("progress");
            // DONE counts as 100, and "45.5%" becomes 45.5; commas are removed before parsing.
            float percent = progress.equals("DONE") ? 100f : Float.parseFloat(progress.replace("%", "").replace(",", ""));
            content.add(new WidgetElements.Progress(null, Component.literal(matcher.group("name")), percent));
        }
    }

    @Override
    protected void previewContentTab(java.util.List<WidgetElements.Element> content) {
        content.add(new WidgetElements.Progress(null, Component.literal("Mithril Miner"), 45f));
        content.add(new WidgetElements.Progress(null, Component.literal("Goblin Slayer"), 100f));
    }
}
