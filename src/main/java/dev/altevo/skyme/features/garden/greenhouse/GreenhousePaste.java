/*
 * Keeps one pasted greenhouse layout with its corner block and draws it every frame through
 * GreenhouseSkullPreview. The grid is indexed [x][z], where -1 is empty, 0 is a mutation spot and
 * 100 up is a crop id from GreenhouseCrops. Occupied cells are recomputed lazily: onEntityChange
 * only sets dirty, and the next preview frame rescans entities before drawing.
 */
package dev.altevo.skyme.features.garden.greenhouse;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.garden.GardenFeatures;
import dev.altevo.skyme.util.render.WorldRender;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Greenhouse layout paste: "/skymegreenhouse paste <layout>" takes a SkyShards share code, or ten
 * lines of comma-separated crop words whose text is mapped to crops by the greenhouse presets, and
 * previews it as crop items over the 10×10 field starting at the player's block; cells where
 * something already stands (an entity) are left out. "/skymegreenhouse clear" removes it.
 */
public final class GreenhousePaste {
    static final int GRID = 10;
    public static final String COMMAND = "skymegreenhouse";

    /**
     * Null while nothing is pasted. The clear command nulls only this field, which is enough for
     * preview to stop drawing.
     */
    private static int @Nullable [][] layout = null;
    private static @Nullable BlockPos origin = null;
    /**
     * Cells holding a non-player entity, stored at the origin's Y so they compare equal to the
     * positions preview builds.
     */
    private static final Set<BlockPos> occupied = new HashSet<>();
    private static boolean dirty = true;

    private GreenhousePaste() {
    }

    public static void init() {
        GreenhouseSkullPreview.init();
        WorldRender.register(render -> preview());
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> dispatcher.register(ClientCommands.literal(COMMAND)
                .then(ClientCommands.literal("clear").executes(context -> {
                    layout = null;
                    return 1;
                }))
                .then(ClientCommands.literal("paste").then(ClientCommands.argument("layout", StringArgumentType.greedyString())
                        .executes(context -> paste(StringArgumentType.getString(context, "layout")))))));
    }

    static int paste(String text) {
        var player = Minecraft.getInstance().player;
        // The share-code decoder gets the trimmed text. Only when it returns null is the raw text
        // tried as ten comma-separated rows.
        int[][] decoded = SkyShardsLayout.decode(text.strip());
        if (decoded == null) decoded = fromText(text);
        // A missing player also fails, because the grid needs the player's block as its corner.
        // Returning 0 reports failure to the command dispatcher, and 1 reports success.
        if (decoded == null || player == null) {
            SkyMe.message(Component.literal("§cThat is not a greenhouse layout."));
            return 0;
        }
        layout = decoded;
        origin = player.blockPosition();
        dirty = true;
        SkyMe.message(Component.literal("§aGreenhouse layout previewed here."));
        return 1;
    }

    /** Ten lines (separated by "/" or new lines) of comma-separated words, each mapped through the presets. */
    static int @Nullable [][] fromText(String text) {
        String[] rows = text.split("[/\\n]");
        if (rows.length != GRID) return null;
        Map<String, String> presets = GreenhousePresets.getData();
        int[][] grid = new int[GRID][GRID];
        for (int row = 0; row < GRID; row++) {
            String[] words = rows[row].split(",");
            if (words.length != GRID) return null;
            for (int col = 0; col < GRID; col++) {
                String word = words[col].strip();
                // Lookup order: the word exactly as typed among the presets, then its lower-case
                // form, then the word itself as a crop name. For example, "Cactus" with no preset
                // stays "Cactus" and gets id 107.
                String cropName = presets.getOrDefault(word, presets.getOrDefault(word.toLowerCase(Locale.ROOT), word));
                GreenhouseCrops.Crop crop = GreenhouseCrops.CROP_ID_MAP.get(cropName);
                // An empty word or "-" marks an empty cell, and a word that names no crop becomes
                // a mutation spot (0). The column comes first, so the row index becomes z.
                grid[col][row] = word.isEmpty() || word.equals("-") ? -1 : crop == null ? 0 : crop.id();
            }
        }
        return grid;
    }

    /** An entity came or went: the occupied cells are worked out again. */
    public static void onEntityChange(Entity entity) {
        if (layout != null && !(entity instanceof Player)) dirty = true;
    }

    static void refreshOccupied() {
        occupied.clear();
        var level = Minecraft.getInstance().level;
        if (level == null || origin == null) return;
        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof Player) continue;
            BlockPos pos = entity.blockPosition();
            int dx = pos.getX() - origin.getX();
            int dz = pos.getZ() - origin.getZ();
            // An entity counts when its block lies inside the 10×10 square and at most 2 blocks
            // above or below the origin. For example, origin (10, 64, 20) and an entity at (13,
            // 65, 25) give dx 3 and dz 5, which marks (13, 64, 25).
            if (dx >= 0 && dx < GRID && dz >= 0 && dz < GRID && Math.abs(pos.getY() - origin.getY()) <= 2) {
                occupied.add(new BlockPos(origin.getX() + dx, origin.getY(), origin.getZ() + dz));
            }
        }
    }

    static void preview() {
        // This call comes before any early return, so it runs every frame whether or not a layout
        // is drawn.
        GreenhouseSkullPreview.beginFrame();
        if (layout == null || origin == null || !GardenFeatures.config().greenhouse.enabled || !GardenFeatures.isInGarden()) return;
        if (dirty) {
            refreshOccupied();
            dirty = false;
        }
        for (int x = 0; x < GRID; x++) {
            for (int z = 0; z < GRID; z++) {
                int id = layout[x][z];
                if (id < 0) continue;
                BlockPos pos = origin.offset(x, 0, z);
                if (occupied.contains(pos)) continue;
                GreenhouseCrops.Crop crop = GreenhouseCrops.byId(id);
                // A mutation spot (0) has no crop, so it shows as glass only when showMutationSlot
                // is on and is skipped otherwise.
                ItemStack stack = crop != null ? new ItemStack(crop.item())
                        : GardenFeatures.config().greenhouse.showMutationSlot ? new ItemStack(Items.GLASS) : ItemStack.EMPTY;
                if (!stack.isEmpty()) GreenhouseSkullPreview.submit(pos, stack);
            }
        }
    }
}
