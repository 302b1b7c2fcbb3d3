/*
 * Tracks the Phantomleaf search in the garden. A chat line starts it, and two qualifying
 * note-block sounds heard from the same horizontal spot turn the volume into a distance and then
 * into blocks at that distance. These are drawn as waypoints until a found or wrong-guess message,
 * or a new connection, calls reset. The Crop Diagnostics menu gets status highlights, and mutation
 * menus get a button that opens a mutations website, added once per screen from a tick hook.
 */
package dev.altevo.skyme.features.garden.greenhouse;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.fishing.skyhanni.ShRender;
import dev.altevo.skyme.features.garden.GardenConfig;
import dev.altevo.skyme.features.garden.GardenFeatures;
import dev.altevo.skyme.features.garden.extras.GardenExtras;
import dev.altevo.skyme.features.misc.commands.BetterWiki;
import dev.altevo.skyme.features.shdungeonchat.ShChat;
import dev.altevo.skyme.mixin.inventory.InvContainerScreenAccessor;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.SimpleContainerSolver;
import dev.altevo.skyme.util.item.ItemUtils;
import dev.altevo.skyme.util.render.WorldRender;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Greenhouse and Phantomleaf search related helpers.
 */
public final class GreenhouseHelpers {
    /**
     * Distance is 30 * (1 - volume), so volume 0.5 means 15 blocks; this factor also bounds the
     * search radius.
     */
    private static final int HYPIXEL_VOLUME_SCALING_FACTOR = 30;
    private static final double MUTATION_Y_LEVEL = 74.0;
    /**
     * Only base drum sounds with pitch from 0.61 to 0.62 count as the cue.
     */
    private static final float MINIMUM_ALLOWED_PITCH = 0.61F;
    private static final float MAXIMUM_ALLOWED_PITCH = 0.62F;
    private static final int GREEN = 0x55FF55;
    private static final int YELLOW = 0xFFFF55;
    private static final String MUTATIONS_LINK = "https://skymutations.eu/";

    /**
     * searching, lastPos and CANDIDATES are shared by the chat, sound and render callbacks and
     * cleared together by reset.
     */
    private static boolean searching;
    private static @Nullable Vec3 lastPos;
    private static final List<Vec3> CANDIDATES = new ArrayList<>();

    private GreenhouseHelpers() {}

    private static GardenConfig.Greenhouse config() {return GardenFeatures.config().greenhouse;}

    /**
     * Call once to register listeners; the after-init hook adds a per-tick handler, so
     * addMutationsButton must guard against duplicates itself.
     */
    public static void init() {
        // Action-bar messages are skipped, and formatting codes are stripped before matching.
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (!overlay && config().phantomleafSolver && GardenExtras.inGarden())
                onChat(ChatFormatting.stripFormatting(message.getString()));
        });
        ClientPlayConnectionEvents.JOIN.register((handler, packetSender, client) -> reset());
        WorldRender.register(GreenhouseHelpers::onRenderWorld);

        ScreenEvents.AFTER_INIT.register((minecraftClient, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof ContainerScreen containerScreen && config().mutationsWebsite && SkyblockState.skyblockFeaturesActive())
                ScreenEvents.afterTick(screen).register(ignored -> addMutationsButton(containerScreen));
        });
    }

    public static void onChat(String message) {
        if (message.contains("Phantomleaf: Poof! Try and find me!"))
            searching = true;
        else if (message.contains("Phantomleaf: You found me!") || message.contains("Phantomleaf: That's not me! Better luck next time!"))
            reset();
    }

    public static void onPlaySound(String name, float pitch, float volume) {
        if (!searching || !config().phantomleafSolver || !GardenExtras.inGarden()) return;

        if (pitch < MINIMUM_ALLOWED_PITCH || pitch > MAXIMUM_ALLOWED_PITCH || !name.equals("block.note_block.basedrum"))
            return;

        // The player's current position is the listening point.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        onSound(player.position(), volume);
    }

    public static void onSound(Vec3 position, float volume) {
        // Matching x and z means the player stood still between two cues; the first cue after any
        // move only records lastPos.
        if (lastPos != null && lastPos.x == position.x && lastPos.z == position.z) {
            updateCandidates(position, HYPIXEL_VOLUME_SCALING_FACTOR * (1.0 - volume));
            if (CANDIDATES.isEmpty()) ShChat.chat("No solutions found. Try moving a little.");
            else if (CANDIDATES.size() > 1) ShChat.chat("Multiple candidates found. Move a little to recalculate.");
        }
        lastPos = position;
    }

    /**
     * Keeps blocks within 31 of the player's block in x and z whose centers lie within 0.001 of
     * the given horizontal distance; volumes from 0 to 1 give distances up to 30, inside that
     * square.
     */
    private static void updateCandidates(Vec3 position, double distance) {
        CANDIDATES.clear();

        double baseX = Math.floor(position.x) + 0.5;
        double baseZ = Math.floor(position.z) + 0.5;
        int radius = HYPIXEL_VOLUME_SCALING_FACTOR + 1;

        for (int xOffset = -radius; xOffset <= radius; xOffset++) {
            for (int zOffset = -radius; zOffset <= radius; zOffset++) {
                // Candidates are stored at block corner coordinates at the fixed height 74.
                if (Math.abs(Math.hypot(baseX + xOffset - position.x, baseZ + zOffset - position.z) - distance) < 0.001)
                    CANDIDATES.add(new Vec3(Math.floor(baseX + xOffset), MUTATION_Y_LEVEL, Math.floor(baseZ + zOffset)));
            }
        }
    }

    public static List<Vec3> candidatesForTesting() {return List.copyOf(CANDIDATES);}
    public static boolean searchingForTesting() {return searching;}

    public static void reset() {
        searching = false;
        CANDIDATES.clear();
        lastPos = null;
    }

    private static void onRenderWorld(WorldRender context) {
        if (!searching || !config().phantomleafSolver || !GardenExtras.inGarden()) return;

        // Yellow marks an ambiguous result with several candidates.
        int color = CANDIDATES.size() > 1 ? YELLOW : GREEN;
        for (Vec3 candidate : CANDIDATES)
            ShRender.drawWaypointFilled(context, candidate, color, true, true);
    }

    /**
     * Reads harvest status from slot 24 and water status from slot 21 of the Crop Diagnostics
     * menu.
     */
    public static final class CropDiagnostics extends SimpleContainerSolver {
        public static final CropDiagnostics INSTANCE = new CropDiagnostics();

        private CropDiagnostics() {
            super("Crop Diagnostics");
        }

        @Override
        public boolean isEnabled() {
            return (config().highlightHarvestableStatus || config().highlightWaterStatus) && GardenExtras.inGarden();
        }

        @Override
        public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> items) {
            List<ColorHighlight> results = new ArrayList<>();

            ItemStack harvestableStatus = items.get(24);
            if (config().highlightHarvestableStatus && harvestableStatus != null && harvestableStatus.is(Items.BEACON)) {
                ColorHighlight color = ColorHighlight.red(24); // Indicates the crop is not harvestable
                // The loop never breaks, so the last matching lore line decides the color,
                // starting from red.
                for (String line : ItemUtils.getLoreStrings(harvestableStatus)) {
                    line = ChatFormatting.stripFormatting(line);
                    if (line.equals("Status: Harvestable"))
                        color = ColorHighlight.green(24); // Indicates the crop is harvestable
                    else if (line.startsWith("Drops: ") || line.startsWith("Rewards: "))
                        color = ColorHighlight.yellow(24); // Indicates the status of the crop is a level up reward
                }
                results.add(color);
            }

            ItemStack waterStatus = items.get(21);
            // Water gets only a green mark, on the first matching line; otherwise slot 21 stays
            // unmarked.
            if (config().highlightWaterStatus && waterStatus != null && waterStatus.is(Items.WATER_BUCKET)) {
                for (String line : ItemUtils.getLoreStrings(waterStatus)) {
                    line = ChatFormatting.stripFormatting(line);
                    if (line.equals("This crop has enough water to") || line.equals("This crop doesn't need water!")) {
                        results.add(ColorHighlight.green(21));
                        break;
                    }
                }
            }

            return results;
        }
    }

    /**
     * Carpenter counts only when secondItem, taken from slot 22, is named "All Mutations" after
     * stripping formatting and spaces.
     */
    public static boolean isMutationsMenu(String screenTitle, @Nullable ItemStack secondItem) {
        if (screenTitle.equals("Carpenter"))
            return secondItem != null && ChatFormatting.stripFormatting(secondItem.getHoverName().getString()).trim().equals("All Mutations");
        return screenTitle.equals("Crop Guide") ||
                screenTitle.equals("Crop Analyzer") ||
                screenTitle.endsWith(" All Mutations");
    }

    private static void addMutationsButton(ContainerScreen screen) {
        // Runs every tick, so a button already placed stops a second one.
        if (Screens.getWidgets(screen).stream().anyMatch(MUTATION_BUTTONS::contains)) return;

        ItemStack secondItem = ((ChestMenu) screen.getMenu()).slots.size() > 22 ? ((ChestMenu) screen.getMenu()).slots.get(22).getItem() : null;
        if (!isMutationsMenu(screen.getTitle().getString(), secondItem)) {
            return;
        }

        // Outside the garden only Crop Analyzer and the All Mutations titles keep the button.
        if (!GardenExtras.inGarden() &&
                !"Crop Analyzer".equals(screen.getTitle().getString()) &&
                !screen.getTitle().getString().endsWith(" All Mutations")) return;

        InvContainerScreenAccessor accessor = (InvContainerScreenAccessor) screen;
        // Places the 90 by 20 button 4 pixels right of the container background, level with its
        // top.
        int x = accessor.skyme$inventory$getX() + accessor.skyme$inventory$getImageWidth() + 4;
        int y = accessor.skyme$inventory$getY();

        Button button = Button.builder(Component.literal("Sky Mutations"), btn -> {
            try {
                BetterWiki.openUrl(MUTATIONS_LINK);
            } catch (Exception e) {
                SkyMe.LOGGER.error("[SkyMe] Couldn't open the Sky Mutations website", e);
            }
        }).bounds(x, y, 90, 20).tooltip(Tooltip.create(Component.literal("Opens skymutations.eu: guides and other useful information about mutations"))).build();

        MUTATION_BUTTONS.add(button);
        Screens.getWidgets(screen).add(button);
    }

    /**
     * Weak keys let buttons of closed screens be collected while addMutationsButton can still
     * recognise its own.
     */
    private static final Set<Button> MUTATION_BUTTONS = Collections.newSetFromMap(new WeakHashMap<>());
}
