/*
 * Tracks which Safari shards the player has gained during the current world visit and draws a
 * checklist HUD from those counts. init wires everything: hunted or captured shard gains inside
 * the Safari go to onShardGain, which resolves the shard, bumps SHARD_COUNTS and rebuilds the row
 * list. Each level change calls reset, which zeroes every count. Each client tick, onTick rebuilds
 * the rows when the area changes, and the Hud element sizes and draws whatever display holds. The
 * first tick with a world and player also runs a one-time SkyHanni settings import.
 */
package dev.altevo.skyme.features.hunting.safari;

import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.HuntingConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.mining.MiningUtil;
import dev.altevo.skyme.features.misc.attribute.AttributeShardsData;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.graph.IslandGraphs;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The shard checklist HUD. Shards gained from hunting or capturing during a
 * Safari visit flip their row to caught.
 * The display follows the configured mode: the current area, every area, or
 * the current one first - area headers show caught/total either way.
 */
public final class SafariShardChecklist {
    /**
     * Key the HUD registers under, and also the key an imported SkyHanni position is stored under
     * in the hud map.
     */
    public static final String HUD_ID = "hunting_safari_shard_checklist";

    /**
     * Icon rows are taller so the item drawn at the row's top fits; render centres the 8 px text
     * in either height.
     */
    private static final int ICON_ROW_HEIGHT = 17;
    private static final int TEXT_ROW_HEIGHT = 10;

    /**
     * Holds a count for each SafariShard, seeded to 0 by init and reset. addShard and the row
     * builders read it with plain get, so they rely on that seeding.
     */
    private static final Map<SafariShard, Integer> SHARD_COUNTS = new EnumMap<>(SafariShard.class);
    // The list shown on the HUD, rebuilt by updateDisplay() on shard gains, area changes,
    // repo reloads and resets.
    private static List<Row> display = List.of();
    /**
     * Area the rows were last built for; null outside the Safari and after reset, so the next
     * in-Safari tick rebuilds.
     */
    private static @Nullable SafariBiome lastBiome = null;
    /**
     * Session guard so the import check runs once, on the first tick that has both a level and a
     * player, not on every tick.
     */
    private static boolean importChecked = false;

    private SafariShardChecklist() {}

    /**
     * A checklist line: a plain text line (empty prefix, an area header) or a
     * shard row (a prefix with the caught mark, an optional item icon, a label).
     */
    record Row(String prefix, @Nullable ItemStack icon, String text) {
        int height() {
            return icon != null ? ICON_ROW_HEIGHT : TEXT_ROW_HEIGHT;
        }
    }

    static HuntingConfig.SafariChecklist config() {
        return SkyMeConfigManager.get().hunting.safariChecklist;
    }

    public static void init() {
        IslandGraphs.init();
        // Seeded before any listener is registered, so no gain or tick can read a missing count.
        for (SafariShard shard : SafariShard.values()) {
            SHARD_COUNTS.put(shard, 0);
        }
        HudManager.register(new Hud());
        SafariAnnouncer.init();
        HideyhoFinder.init();
        MiscRepo.onReload(() -> {
            // The cached shard data is dropped first, so the rebuilt rows use the reloaded repo.
            SafariShard.resetCache();
            updateDisplay();
        });
        AttributeShardsData.onShardGain((name, amount, source) -> {
            if (!MiningUtil.isInSafari()) {
                return;
            }
            // Only hunted and captured shards count.
            if (source == AttributeShardsData.ShardSource.HUNT
                    || source == AttributeShardsData.ShardSource.CAPTURED) {
                onShardGain(name, amount, AttributeShardsData.currentGainLine());
            }
        });
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((mc, level) -> reset());
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            if (!importChecked && mc.level != null && mc.player != null) {
                // Set before importing, and importFromSkyHanni catches its own errors, so a failed
                // import is not retried this session. The saved config flag stops it in later
                // sessions.
                importChecked = true;
                if (!config().importedFromSkyHanni) {
                    importFromSkyHanni(FabricLoader.getInstance().getConfigDir());
                    config().importedFromSkyHanni = true;
                    SkyMeConfigManager.save();
                }
            }
            // A failure is logged here instead of escaping the tick event, and the next tick tries
            // again.
            try {
                onTick();
            } catch (Exception e) {
                SkyMe.LOGGER.error("[SkyMe] Safari shard checklist tick failed", e);
            }
        });
    }

    static void onShardGain(String internalName, int amount) {
        // Gains without a chat line pass null to the announcer.
        onShardGain(internalName, amount, null);
    }

    /**
     * Finds the shard by a linear scan over internalName. The caught state is read before adding,
     * so the announcer fires only on the change from 0 to a positive count: a first gain of 2
     * announces, and a later gain of 1 does not.
     */
    static void onShardGain(String internalName, int amount, @Nullable String gainLine) {
        SafariShard shard = null;
        for (SafariShard candidate : SafariShard.values()) {
            if (internalName.equals(candidate.internalName())) {
                shard = candidate;
                break;
            }
        }
        if (shard == null) {
            // Non-Safari shards change nothing and do not rebuild the rows.
            return; // not a Safari shard
        }
        boolean wasUncaught = !isCaught(shard);
        addShard(shard.displayName, amount);
        updateDisplay();
        if (wasUncaught && isCaught(shard)) {
            SafariAnnouncer.onFirstCatch(shard, gainLine);
        }
    }

    static boolean isCaught(SafariShard shard) {
        // getOrDefault keeps this at false even for a shard with no entry.
        return SHARD_COUNTS.getOrDefault(shard, 0) > 0;
    }

    /**
     * An area with no shards counts as done.
     */
    static boolean isBiomeDone(SafariBiome biome) {
        for (SafariShard shard : biome.shards()) {
            if (!isCaught(shard)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Outside the Safari, updateDisplay empties the rows once, and later ticks skip it. Inside,
     * rows are rebuilt only when the area changes or the list is empty.
     */
    private static void onTick() {
        if (!MiningUtil.isInSafari()) {
            if (!display.isEmpty()) {
                updateDisplay();
            }
            lastBiome = null;
            return;
        }
        SafariBiome current = SafariBiome.currentArea();
        if (current != lastBiome || display.isEmpty()) {
            lastBiome = current;
            updateDisplay();
        }
    }

    static void reset() {
        // Runs on every world change, so the checklist starts with nothing caught and the
        // announcer's state is cleared too.
        SHARD_COUNTS.clear();
        for (SafariShard shard : SafariShard.values()) {
            SHARD_COUNTS.put(shard, 0);
        }
        SafariAnnouncer.reset();
        lastBiome = null;
        updateDisplay();
    }

    private static void addShard(String displayName, int amount) {
        // The shard is looked up a second time by display name; if that lookup fails, the count
        // stays unchanged and no first catch is announced.
        SafariShard shard = SafariShard.getByName(displayName);
        if (shard == null) {
            return;
        }
        SHARD_COUNTS.put(shard, SHARD_COUNTS.get(shard) + amount);
    }

    /**
     * The display rows for a mode, current area first when it leads,
     * caught shards hidden when the option is set.
     */
    static List<Row> createDisplay(@Nullable SafariBiome current) {
        List<Row> lines = new ArrayList<>();
        // The mode decides which areas get full shard rows; the ONLY_CURRENT pass below adds bare
        // headers for the rest.
        HuntingConfig.ChecklistDisplay mode = config().runDisplay;
        List<SafariBiome> areas = switch (mode) {
            case ALL -> List.of(SafariBiome.values());
            case CURRENT_ON_TOP -> {
                List<SafariBiome> ordered = new ArrayList<>(List.of(SafariBiome.values()));
                // stable sort: false < true puts the current area first
                ordered.sort((a, b) -> Boolean.compare(b == current, a == current));
                yield ordered;
            }
            // Outside any known area no area gets shard rows, and the loop below then lists a
            // header for every area.
            case ONLY_CURRENT -> current == null ? List.of() : List.of(current);
        };
        for (SafariBiome biome : areas) {
            addBiomeDetails(lines, biome);
        }
        if (mode == HuntingConfig.ChecklistDisplay.ONLY_CURRENT) {
            // Headers for the other areas follow the current area's details, in enum order.
            for (SafariBiome biome : SafariBiome.values()) {
                if (!areas.contains(biome)) {
                    addBiomeHeader(lines, biome);
                }
            }
        }
        return lines;
    }

    private static void addBiomeHeader(List<Row> lines, SafariBiome biome) {
        List<SafariShard> shards = biome.shards();
        // A shard counts as caught with a count above 0. Three of three shows green 3/3, two of
        // three shows red 2/3, and an empty area shows green 0/0.
        long caught = shards.stream().filter(shard -> SHARD_COUNTS.get(shard) > 0).count();
        String color = caught == shards.size() ? "§a" : "§c";
        lines.add(new Row("", null, biome.formattedName + " §7- " + color + caught + "/" + shards.size()));
    }

    private static void addBiomeDetails(List<Row> lines, SafariBiome biome) {
        addBiomeHeader(lines, biome);
        for (SafariShard shard : biome.shards()) {
            // Hidden shards still count in the header above.
            if (config().hideCaught && SHARD_COUNTS.get(shard) != 0) {
                continue;
            }
            String gate = SHARD_COUNTS.get(shard) > 0 ? "§a✔" : "§c✖";
            // With icons off the icon is null, which also makes the row use the shorter text
            // height.
            ItemStack icon = config().showIcons ? shard.itemStack() : null;
            lines.add(new Row("§7- (" + gate + "§7)", icon, shard.formattedName()));
        }
    }

    static void updateDisplay() {
        // An empty list also makes shouldRender false.
        if (!MiningUtil.isInSafari()) {
            display = List.of();
            return;
        }
        display = createDisplay(SafariBiome.currentArea());
    }

    /**
     * The rows the HUD currently renders.
     */
    static List<Row> displayForTesting() {
        return display;
    }

    /**
     * One-time import of the same settings from SkyHanni's config file in the same
     * config directory.
     */
    static void importFromSkyHanni(Path configDir) {
        // Each setting is applied only when present in SkyHanni's node. If any exception occurs,
        // it is logged, and settings assigned before it stay on the config object.
        try {
            JsonObject skyhanni = MiscSkyHanniConfig.read(configDir);
            JsonObject node = MiscSkyHanniConfig.object(skyhanni, "hunting", "safari", "checklist");
            if (node == null) {
                return;
            }
            HuntingConfig.SafariChecklist config = config();
            String runDisplay = MiscSkyHanniConfig.string(node, "runDisplay");
            if (runDisplay != null) {
                try {
                    // Upper-casing matches enum constant names, so "only_current" becomes
                    // ONLY_CURRENT.
                    config.runDisplay = HuntingConfig.ChecklistDisplay.valueOf(runDisplay.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException ignored) {
                    // an unknown mode keeps the current value
                }
            }
            config.hideCaught = MiscSkyHanniConfig.bool(node, "hideCaught", config.hideCaught);
            config.showIcons = MiscSkyHanniConfig.bool(node, "showIcons", config.showIcons);

            JsonObject position = MiscSkyHanniConfig.object(node, "position");
            if (position != null) {
                // The position is converted using SkyHanni's global scale before it is stored.
                SkyMeConfigManager.get().hud.put(HUD_ID, MiscSkyHanniConfig.toHudPosition(position, MiscSkyHanniConfig.globalScale(skyhanni)));
            }
            SkyMe.LOGGER.info("[SkyMe] Imported the SkyHanni Safari Shard Checklist settings");
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import the SkyHanni Safari Shard Checklist settings", e);
        }
    }

    private static final class Hud extends HudElement {
        Hud() {
            super(HUD_ID, Component.translatable("skyme.hunting.config.safariChecklist.hud"));
        }

        /**
         * The rows shown now, or a sample so the edit-screen preview is not an
         * empty rectangle.
         */
        private static List<Row> rows(boolean preview) {
            // The sample is built from the live config and counts, so the preview reflects the
            // current mode, hide and icon options.
            if (preview && display.isEmpty()) {
                return createDisplay(SafariBiome.HAUNTED);
            }
            return display;
        }

        @Override
        public boolean isEnabled() {
            return config().enabled;
        }

        @Override
        public boolean shouldRender() {
            return MiningUtil.isInSafari() && !display.isEmpty();
        }

        private static int padding() {
            // Four pixels leave room for the custom UI panel; the plain style draws rows flush.
            return SkyMeUi.custom() ? 4 : 0;
        }

        @Override
        public int width(boolean preview) {
            Font font = Minecraft.getInstance().font;
            // Starts at 1 so an empty list still gives a non-zero width.
            int width = 1;
            for (Row row : rows(preview)) {
                width = Math.max(width, rowWidth(font, row));
            }
            return width + 2 * padding();
        }

        /**
         * Mirrors render's x layout: 1 px left inset, the prefix, a 2 px gap, 18 px for an icon,
         * then the text, plus 1 px on the right.
         */
        private static int rowWidth(Font font, Row row) {
            if (row.prefix().isEmpty()) {
                return font.width(row.text()) + 2;
            }
            int width = font.width(row.prefix()) + 2;
            if (row.icon() != null) {
                width += 18;
            }
            return width + font.width(row.text()) + 2;
        }

        @Override
        public int height(boolean preview) {
            int height = 0;
            for (Row row : rows(preview)) {
                height += row.height();
            }
            // max keeps the height at least 1 px when there are no rows.
            return Math.max(1, height) + 2 * padding();
        }

        @Override
        public void render(GuiGraphicsExtractor graphics, boolean preview, float delta) {
            Font font = Minecraft.getInstance().font;

            int padding = padding();
            // the custom UI's panel behind the rows
            if (padding > 0) {
                // Drawn before the translate, so the panel also covers the padding.
                SkyMeUi.hudPanel(graphics, 0, 0, width(preview), height(preview));
            }
            graphics.pose().pushMatrix();
            graphics.pose().translate(padding, padding);
            int y = 0;
            for (Row row : rows(preview)) {
                // Centres 8 px text: a 17 px icon row gets an offset of 4, and a 10 px text row
                // gets an offset of 1.
                int textY = y + (row.height() - 8) / 2;
                if (row.prefix().isEmpty()) {
                    graphics.text(font, row.text(), 1, textY, 0xFFFFFFFF, true);
                } else {
                    int x = 1;
                    graphics.text(font, row.prefix(), x, textY, 0xFFFFFFFF, true);
                    x += font.width(row.prefix()) + 2;
                    if (row.icon() != null) {
                        // The item sits at the row's top edge, after the prefix and its gap.
                        graphics.item(row.icon(), x, y);
                        x += 18;
                    }
                    graphics.text(font, row.text(), x, textY, 0xFFFFFFFF, true);
                }
                y += row.height();
            }
            graphics.pose().popMatrix();
        }

        @Override
        public int defaultX(int screenWidth, int screenHeight, int width) {
            // Fixed default position, whatever the screen size.
            return 80;
        }

        @Override
        public int defaultY(int screenWidth, int screenHeight, int width) {
            return 100;
        }
    }
}
