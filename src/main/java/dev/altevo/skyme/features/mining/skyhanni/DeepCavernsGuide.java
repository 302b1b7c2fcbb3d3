/*
 * Puts a compass named as a guide button into one slot of the Lift menu while in the Deep Caverns.
 * Clicking it starts a graph route to the lowest node of the island graph. replaceItem decides
 * whether the slot is replaced, and onSlotClick reuses that check, so only a click on the shown
 * button counts. start sets the shared guiding flag that keeps the route alive; a chat message
 * naming the sanctuary, leaving the island or turning the feature off ends it. updateConfig
 * restarts a running route with the new settings.
 */
package dev.altevo.skyme.features.mining.skyhanni;

import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.graph.Graph;
import dev.altevo.skyme.util.graph.GraphNode;
import dev.altevo.skyme.util.graph.IslandGraphs;

import java.util.Comparator;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Deep Caverns guide: a button in the Lift menu that shows the way down to the Obsidian Sanctuary,
 * the lowest place of the Deep Caverns island graph.
 */
public final class DeepCavernsGuide {
    /** The Lift menu slot the guide button takes (an empty slot of its bottom row). */
    static final int GUIDE_SLOT = 49;
    private static final String LIFT = "Lift";
    private static boolean guiding = false;
    /**
     * Built on first use and reused by every later call.
     */
    private static @Nullable ItemStack button = null;

    private DeepCavernsGuide() {}

    private static ShMiningConfig.DeepCavernsGuide config() {
        return ShMining.config().deepCavernsGuide;
    }

    static void init() {
    }

    private static boolean inDeepCaverns() {
        // The island is told by the game mode "mining_2".
        return SkyblockState.skyblockFeaturesActive() && SkyblockState.mode().equals("mining_2");
    }

    /** The guide button in place of the Lift menu's slot, or null to keep the real item. */
    public static @Nullable ItemStack replaceItem(int slot) {
        // The button appears only in this slot, with the feature on, in the Deep Caverns and with
        // the Lift menu open.
        if (slot != GUIDE_SLOT || !config().enabled || !inDeepCaverns() || !LIFT.equals(MiscInventory.openInventoryName())) {
            return null;
        }
        if (button == null) {
            button = new ItemStack(Items.COMPASS);
            button.set(DataComponents.CUSTOM_NAME, Component.literal("§bDeep Caverns Guide"));
        }
        return button;
    }

    /** A click on the guide button starts the guide and is kept from the server. */
    public static boolean onSlotClick(int slotId) {
        // False lets the click go on as usual; true means the click was used here.
        if (replaceItem(slotId) == null) return false;
        start();
        // The Lift menu is closed once the route has started.
        Minecraft.getInstance().gui.setScreen(null);
        return true;
    }

    /** Routes to the deepest node of the island graph. */
    static void start() {
        Graph graph = IslandGraphs.currentIslandGraph();
        if (graph == null || graph.isEmpty()) return;
        // The node with the lowest y is taken; the graph was checked as non-empty, so orElseThrow
        // cannot throw.
        GraphNode bottom = graph.nodes().stream().min(Comparator.comparingDouble(node -> node.position.y)).orElseThrow();
        guiding = true;
        // The route lasts while guiding is set, the feature is on and the player is still in the
        // Deep Caverns; the callback passed here clears guiding.
        IslandGraphs.pathFind(bottom, "Obsidian Sanctuary", color(), () -> guiding = false, false,
                () -> guiding && config().enabled && inDeepCaverns());
    }

    private static int color() {
        // With rainbow colour on, the fixed value is passed; otherwise the single chosen colour
        // is.
        return config().rainbowColor ? 0xFFFF55FF : config().monochromeColor;
    }

    /** Settings changed: a running guide is drawn again with them. */
    public static void updateConfig() {
        // A running route is started again, so it picks up the current colour.
        if (guiding) start();
    }

    /** Reaching the sanctuary ends the guide. */
    static void onChat(String raw) {
        // Any chat line whose colourless text names the sanctuary ends the guide.
        if (guiding && MiscText.removeColor(raw).contains("Obsidian Sanctuary")) {
            guiding = false;
            IslandGraphs.stopNavigation();
        }
    }
}
