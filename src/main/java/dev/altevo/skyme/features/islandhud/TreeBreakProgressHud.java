/*
 * Turns the tree-chopping progress tag into a HUD progress bar. onEntityUpdate parses nearby
 * armor-stand names into the shared tree, percent and lastUpdate fields. A client tick handler
 * clears tree once no update has arrived for TIMEOUT_MS. updateContent draws a bar only while tree
 * is set. init must be called for the timeout to work.
 */
package dev.altevo.skyme.features.islandhud;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.decoration.ArmorStand;

import org.jspecify.annotations.Nullable;

/**
 * Galatea tree breaking: the progress name tag over the tree the player is chopping ("Fig Tree 45%")
 * is mirrored as a progress bar near the crosshair; it clears 3 s after the tag last changed.
 */
public final class TreeBreakProgressHud extends IslandWidget {
    /**
     * "Fig Tree 12.5%" gives tree "Fig Tree" and percent 12.5; the lazy name stops at the last
     * space before the number.
     */
    static final Pattern PROGRESS = Pattern.compile("^(?<tree>.+?) (?<percent>\\d+(?:\\.\\d+)?)%$");
    static final long TIMEOUT_MS = 3000;

    private static @Nullable String tree = null;
    private static float percent = 0;
    private static long lastUpdate = 0;

    TreeBreakProgressHud() {
        super("tree_progress", Component.translatable("skyme.islandHud.treeProgress"), Component.translatable("skyme.islandHud.treeProgress"),
                0xFF_55_AA_55, () -> IslandHuds.config().treeProgress);
    }

    static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Without a fresh tag for over 3000 ms the bar disappears, even if the last percent
            // was below 100.
            if (tree != null && System.currentTimeMillis() - lastUpdate > TIMEOUT_MS) tree = null;
        });
    }

    public static void onEntityUpdate(ArmorStand stand) {
        var player = CLIENT.player;
        // distanceToSqr over 100 means more than 10 blocks away; farther tags are ignored.
        if (player == null || !stand.hasCustomName() || stand.position().distanceToSqr(player.position()) > 100) return;
        String text = ChatFormatting.stripFormatting(stand.getName().getString());
        if (text == null) return;
        Matcher matcher = PROGRESS.matcher(text.strip());
        // Requiring "Tree" in the name skips other percentage tags nearby.
        if (!matcher.matches() || !matcher.group("tree").contains("Tree")) return;
        tree = matcher.group("tree");
        percent = Float.parseFloat(matcher.group("percent"));
        lastUpdate = System.currentTimeMillis();
    }

    @Override
    protected void updateContent(List<WidgetElements.Element> content) {
        if (tree != null) content.add(new WidgetElements.Progress(null, Component.literal(tree), percent));
    }

    @Override
    protected void previewContent(List<WidgetElements.Element> content) {
        content.add(new WidgetElements.Progress(null, Component.literal("Fig Tree"), 45f));
    }
}
