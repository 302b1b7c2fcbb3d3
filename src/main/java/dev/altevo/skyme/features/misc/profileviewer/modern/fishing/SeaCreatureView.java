/*
 * Builds the sea creature panel of the fishing profile view: it reads the bestiary constants from
 * the NEU repo on a background thread, turns each fishing mob entry into a family with kill
 * thresholds, and sums the profile's per-mob kills and deaths into rows sorted by kills. The
 * volatile fields rows, loading, failed and builtGeneration are written by that background task
 * and read by render, which calls ensureLoaded every frame, so a new repo generation leads to a
 * rebuild. render draws a header card with totals and then either a notice or a scrollable one- or
 * two-column list, and shows the hovered tooltip, with the header's taking priority. Wheel and key
 * input go to the same FishingScroll the list draws with.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.fishing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.features.misc.profileviewer.utils.ProfileViewerUtils;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.NEURepoFile;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/** Per-family sea creature kill totals against the bestiary bracket thresholds from the NEU repo. */
final class SeaCreatureView {
    /**
     * Pixel sizes: header card height, list row height, spacing unit (columns sit twice this
     * apart) and the minimum width each column needs before two columns are used.
     */
    private static final int HEADER = 27;
    private static final int ROW = 14;
    private static final int GAP = 3;
    private static final int COLUMN_MIN = 150;

    /**
     * mobs holds lowercased mob ids whose counts are summed; tiers holds the kill thresholds,
     * ending with the cap when one is set.
     */
    private record Family(String name, String group, List<String> mobs, List<Long> tiers, ItemStack icon) {}

    /**
     * tier counts the leading thresholds the kills have reached; a family with no tiers is never
     * maxed.
     */
    private record Row(Family family, long kills, long deaths, int tier) {
        boolean maxed() {
            return !family.tiers().isEmpty() && tier >= family.tiers().size();
        }
    }

    private final FishingData data;
    private final FishingScroll scroll = new FishingScroll(HEADER + 1);
    /**
     * Shared with the loader thread; rows is replaced only by a successful load, so an earlier
     * list survives a later failure.
     */
    private volatile @Nullable List<Row> rows;
    private volatile boolean loading;
    private volatile boolean failed;
    /**
     * Starts at -1 because no repo generation has been built yet.
     */
    private volatile int builtGeneration = -1;

    SeaCreatureView(FishingData data) {
        this.data = data;
    }

    /**
     * Negative values are the profile's marker for a missing counter, so any one present source is
     * enough.
     */
    boolean hasData() {
        return data.hasBestiary || data.seaCreatureKills >= 0L || data.dolphinMilestone >= 0L;
    }

    /**
     * Returns early while a load runs, when rows already match the repo's current generation, or
     * before the repo is loaded.
     */
    private void ensureLoaded() {
        int generation = NeuRepoManager.generation();
        if (loading || generation == builtGeneration || !NeuRepoManager.isLoaded()) {
            return;
        }
        loading = true;
        CompletableFuture.runAsync(() -> {
            try {
                List<Family> families = load();
                failed = families == null;
                if (families != null) {
                    rows = build(families);
                }
            } catch (Exception ignored) {
                failed = true;
            } finally {
                // Recorded even on failure, so a failed load is not retried until the repo
                // generation changes.
                builtGeneration = generation;
                loading = false;
            }
        });
    }

    /**
     * For tiers [10, 50, 100] and 60 kills, 10 and 50 are reached and 100 stops the loop, giving
     * tier 2. Mobs with no entry in the profile's maps count as zero.
     */
    private List<Row> build(List<Family> families) {
        List<Row> built = new ArrayList<>();
        for (Family family : families) {
            long kills = 0;
            long deaths = 0;
            for (String mob : family.mobs()) {
                kills += data.bestiaryKills.getOrDefault(mob, 0L);
                deaths += data.bestiaryDeaths.getOrDefault(mob, 0L);
            }
            int tier = 0;
            for (long threshold : family.tiers()) {
                if (kills < threshold) {
                    break;
                }
                tier++;
            }
            built.add(new Row(family, kills, deaths, tier));
        }
        // Most kills first; equal kills fall back to name order so the list stays stable between
        // rebuilds.
        built.sort(Comparator.comparingLong(Row::kills).reversed().thenComparing(row -> row.family().name()));
        // An immutable copy is published so the render thread never sees the list change under it.
        return List.copyOf(built);
    }

    /**
     * Returns null when the file or its fishing section is missing; a malformed file throws out to
     * ensureLoaded, which marks the load failed.
     */
    private static @Nullable List<Family> load() throws Exception {
        NEURepoFile file = NeuRepoManager.file("constants/bestiary.json");
        if (file == null) {
            return null;
        }
        JsonObject root;
        try (BufferedReader reader = Files.newBufferedReader(file.getFsPath(), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        if (!(root.get("fishing") instanceof JsonObject fishing)) {
            return null;
        }
        // Brackets are keyed by the bracket number as a string, matching the String.valueOf lookup
        // below; a non-array value gives an empty threshold list.
        Map<String, List<Long>> brackets = new HashMap<>();
        if (root.get("brackets") instanceof JsonObject bracketsJson) {
            for (String key : bracketsJson.keySet()) {
                List<Long> thresholds = new ArrayList<>();
                if (bracketsJson.get(key) instanceof JsonArray array) {
                    for (JsonElement element : array) {
                        thresholds.add(element.getAsLong());
                    }
                }
                brackets.put(key, thresholds);
            }
        }
        List<Family> families = new ArrayList<>();
        for (String categoryKey : fishing.keySet()) {
            // Categories without a mobs array are skipped rather than failing the whole load.
            if (!(fishing.get(categoryKey) instanceof JsonObject category) || !(category.get("mobs") instanceof JsonArray mobArray)) {
                continue;
            }
            String group = clean(string(category, "name"));
            for (JsonElement element : mobArray) {
                if (!(element instanceof JsonObject entry)) {
                    continue;
                }
                List<String> mobs = new ArrayList<>();
                if (entry.get("mobs") instanceof JsonArray mobsArray) {
                    for (JsonElement id : mobsArray) {
                        if (id.isJsonPrimitive()) {
                            // Ids are lowercased with the root locale so the result does not
                            // depend on the user's locale.
                            mobs.add(id.getAsString().toLowerCase(Locale.ROOT));
                        }
                    }
                }
                String name = clean(string(entry, "name"));
                if (name.isEmpty()) {
                    // Without a name, the first id minus a trailing _digits suffix is title-cased,
                    // e.g. sea_walker_4 becomes a title-cased sea_walker.
                    name = mobs.isEmpty() ? "Unknown" : TrophyCatalog.titleCase(mobs.getFirst().replaceAll("_\\d+$", ""));
                }
                long cap = number(entry, "cap");
                List<Long> tiers = new ArrayList<>();
                // With bracket [10, 50, 100, 250] and cap 100, 10 and 50 are kept, 100 stops the
                // loop and the cap is appended, giving [10, 50, 100]. A cap of 0 keeps the whole
                // bracket; a missing bracket reads as 0 and looks up key "0".
                for (long threshold : brackets.getOrDefault(String.valueOf(number(entry, "bracket")), List.of())) {
                    if (cap > 0 && threshold >= cap) {
                        break;
                    }
                    tiers.add(threshold);
                }
                if (cap > 0) {
                    tiers.add(cap);
                }
                // A category without a readable name falls back to its title-cased key.
                families.add(new Family(name, group.isEmpty() ? TrophyCatalog.titleCase(categoryKey) : group,
                        List.copyOf(mobs), List.copyOf(tiers), icon(entry)));
            }
        }
        return families;
    }

    /**
     * Prefers a skull built from the entry's texture and falls back to a plain item, then to cod.
     */
    private static ItemStack icon(JsonObject object) {
        String texture = string(object, "texture");
        if (!texture.isBlank()) {
            // Keeps only the text before the first quote-comma-quote separator.
            int cut = texture.indexOf("\", \"");
            if (cut > 0) {
                texture = texture.substring(0, cut);
            }
            try {
                // Restores Base64 padding to a multiple of four: a 10-character value gets (4 - 2)
                // % 4 = 2 equals signs, a 12-character value gets none.
                String padded = texture + "=".repeat((4 - texture.length() % 4) % 4);
                String decoded = new String(Base64.getDecoder().decode(padded), StandardCharsets.UTF_8);
                String url = JsonParser.parseString(decoded).getAsJsonObject().getAsJsonObject("textures")
                        .getAsJsonObject("SKIN").get("url").getAsString();
                // Only the last path segment of the skin URL is handed to skinTexture.
                return ProfileViewerUtils.createSkull(TrophyCatalog.skinTexture(url.substring(url.lastIndexOf('/') + 1)));
            } catch (Exception ignored) {
                // Any decode or JSON failure passes the raw texture string to createSkull instead.
                return ProfileViewerUtils.createSkull(texture);
            }
        }
        Identifier id = Identifier.tryParse(string(object, "item").toLowerCase(Locale.ROOT));
        Item item = id == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(id);
        // An unparseable id or an air result falls back to cod, so the row always has a visible
        // icon.
        return new ItemStack(item == Items.AIR ? Items.COD : item);
    }

    /**
     * The rows field is read once into list so the whole frame draws from one snapshot even if the
     * loader replaces it meanwhile.
     */
    void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y, int width, int height) {
        ensureLoaded();
        List<Row> list = rows;
        List<Component> tip = header(graphics, list, mouseX, mouseY, x, y, width);
        int bodyY = y + HEADER + GAP;
        int bodyHeight = y + height - bodyY;
        if (!data.hasBestiary) {
            FishingTab.notice(graphics, "No bestiary data \u2013 the player's API settings may be off", x, bodyY, width, bodyHeight);
        } else if (list == null || failed && !loading) {
            FishingTab.notice(graphics, failed ? "The NEU repo's bestiary list isn't available" : "Loading the sea creature list from the NEU repo\u2026",
                    x, bodyY, width, bodyHeight);
        } else {
            List<Component> listTip = list(graphics, list, mouseX, mouseY, x, bodyY, width, bodyHeight);
            if (tip == null) {
                // The header tooltip wins when both are present.
                tip = listTip;
            }
        }
        if (tip != null) {
            PvKit.tooltip(graphics, tip, mouseX, mouseY);
        }
    }

    private @Nullable List<Component> header(GuiGraphicsExtractor graphics, @Nullable List<Row> list,
                                             int mouseX, int mouseY, int x, int y, int width) {
        Font font = PvKit.font();
        PvKit.card(graphics, x, y, width, HEADER);
        PvKit.iconWell(graphics, new ItemStack(Items.PRISMARINE_SHARD), x + 4, y + 4, 16);
        int textX = x + 28;
        int rightX = x + width - 5;
        PvKit.text(graphics, "Sea Creatures", textX, y + 5, -1643792);
        // Counts families with at least one kill, not total kills.
        long killed = list == null ? 0 : list.stream().filter(row -> row.kills() > 0).count();
        PvKit.textRight(graphics, list == null ? "" : killed + " / " + list.size() + " killed", rightX, y + 5, -14249);
        // -1 marks that rows are not built yet or the profile has no bestiary data, so the kill
        // count falls back to the profile's own counter.
        long menuKills = list == null || !data.hasBestiary ? -1 : list.stream().mapToLong(Row::kills).sum();
        long seaCreature = menuKills >= 0 ? menuKills : data.seaCreatureKills;
        String stats = "Kills " + (seaCreature >= 0 ? PvKit.full(seaCreature) : "\u2013")
                + " \u00b7 Dolphin milestone " + (data.dolphinMilestone >= 0 ? PvKit.full(data.dolphinMilestone) : "\u2013");
        graphics.text(font, PvKit.fit(stats, rightX - textX), textX, y + 16, -6050631, false);
        if (!PvKit.hovered(mouseX, mouseY, x, y, width, HEADER)) {
            return null;
        }
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal("Sea Creatures").withStyle(ChatFormatting.AQUA));
        if (menuKills >= 0) {
            tip.add(TrophyView.pair("Kills ", PvKit.full(menuKills)));
            tip.add(Component.literal("Every sea creature in the list below (bestiary)").withStyle(ChatFormatting.DARK_GRAY));
        }
        tip.add(TrophyView.pair("Sea creature kills stat ",
                data.seaCreatureKills >= 0 ? PvKit.full(data.seaCreatureKills) : "not sent"));
        tip.add(Component.literal(data.seaCreatureKills >= 0
                ? "Hypixel's own counter, kept apart from the bestiary" : "Hypixel didn't send its own counter for this profile")
                .withStyle(ChatFormatting.DARK_GRAY));
        tip.add(TrophyView.pair("Dolphin milestone ", data.dolphinMilestone >= 0 ? PvKit.full(data.dolphinMilestone) : "\u2013"));
        tip.add(Component.literal("Kills counted towards the Dolphin pet; Hypixel keeps").withStyle(ChatFormatting.DARK_GRAY));
        tip.add(Component.literal("it apart from the kills stat, so the two differ").withStyle(ChatFormatting.DARK_GRAY));
        if (list != null) {
            long maxed = list.stream().filter(Row::maxed).count();
            tip.add(TrophyView.pair("Killed ", killed + " / " + list.size() + " sea creatures"));
            tip.add(TrophyView.pair("Bestiary maxed ", maxed + " / " + list.size()));
        }
        return tip;
    }

    /**
     * Draws the list and returns the hovered row's tooltip, or null when no row is hovered.
     */
    private @Nullable List<Component> list(GuiGraphicsExtractor graphics, List<Row> list, int mouseX, int mouseY,
                                           int x, int y, int width, int height) {
        Font font = PvKit.font();
        PvKit.card(graphics, x, y, width, height);
        int padX = x + 3;
        int padY = y + 3;
        int listHeight = height - 6;
        int inner = width - 6;
        // Columns sit GAP * 2 apart
        int columns = inner - 5 >= COLUMN_MIN * 2 + GAP * 2 ? 2 : 1;
        // Ceiling division: 25 rows in 2 columns give 13 per column, so indexes 0 to 12 fill the
        // left column and 13 to 24 the right.
        int perColumn = (list.size() + columns - 1) / columns;
        // The scroll gets the height of one column and returns the offset that shifts every row
        // up.
        int listTop = padY - scroll.update(padX, padY, inner, listHeight, perColumn * ROW);
        // With inner 311, a scrollbar and 2 columns: (311 - 5 - 6) / 2 = 150 per column.
        int columnWidth = (inner - (scroll.scrollable() ? 5 : 0) - (columns - 1) * GAP * 2) / columns;
        // Hover is only accepted inside the scroll view, so rows clipped off the list cannot show
        // tooltips.
        boolean wheelOk = scroll.inView(mouseX, mouseY);
        List<Component> tip = null;
        graphics.enableScissor(padX, padY, padX + inner, padY + listHeight);
        for (int index = 0; index < list.size(); index++) {
            int column = index / perColumn;
            int rowAt = index % perColumn;
            int cellX = padX + column * (columnWidth + GAP * 2);
            int rowY = listTop + rowAt * ROW;
            // Rows wholly above or below the visible area are skipped; partly visible ones are
            // drawn and clipped by the scissor.
            if (rowY + ROW < padY || rowY > padY + listHeight) {
                continue;
            }
            Row row = list.get(index);
            boolean hovered = wheelOk && PvKit.hovered(mouseX, mouseY, cellX, rowY, columnWidth, ROW);
            if (hovered) {
                graphics.fill(cellX, rowY, cellX + columnWidth, rowY + ROW, 587202559);
            }
            PvKit.icon(graphics, row.family().icon(), cellX + 1, rowY + 1, 12);
            String kills = row.kills() > 0 ? PvKit.full(row.kills()) : "\u2013";
            PvKit.textRight(graphics, kills, cellX + columnWidth - 2, rowY + 3,
                    row.kills() > 0 ? -1643792 : -6050631);
            int nameColor = row.maxed() ? -14249 : row.kills() > 0 ? -1643792 : -6050631;
            // The name is fitted into what the 16-pixel icon offset, the kills text and small
            // margins leave.
            graphics.text(font, PvKit.fit(row.family().name(), columnWidth - 20 - font.width(kills)),
                    cellX + 16, rowY + 3, nameColor, row.kills() > 0);
            if (hovered) {
                tip = tooltip(row);
            }
        }
        graphics.disableScissor();
        scroll.drawBar(graphics);
        return tip;
    }

    /**
     * Shows kills, deaths and tier progress for one row.
     */
    private static List<Component> tooltip(Row row) {
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal(row.family().name()).withStyle(row.maxed() ? ChatFormatting.GOLD : ChatFormatting.GREEN));
        tip.add(Component.literal(row.family().group()).withStyle(ChatFormatting.DARK_GRAY));
        tip.add(TrophyView.pair("Kills ", PvKit.full(row.kills())));
        tip.add(TrophyView.pair("Deaths ", PvKit.full(row.deaths())));
        List<Long> tiers = row.family().tiers();
        if (!tiers.isEmpty()) {
            tip.add(TrophyView.pair("Bestiary tier ", row.maxed() ? "Maxed (" + tiers.size() + ")" : row.tier() + " / " + tiers.size()));
            if (!row.maxed()) {
                // Not maxed means tier is below the tier count, so the index is valid; tiers [10,
                // 50, 100] with 60 kills give next tier 100 and 40 to go.
                tip.add(TrophyView.pair("Next tier at ", PvKit.full(tiers.get(row.tier())) + " kills ("
                        + PvKit.full(tiers.get(row.tier()) - row.kills()) + " to go)"));
            }
        }
        return tip;
    }

    /**
     * The wheel moves the same scroll state list reads on the next frame.
     */
    boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        return scroll.wheel(mouseX, mouseY, scrollY);
    }

    boolean keyPressed(int keyCode) {
        return scroll.key(keyCode);
    }

    /**
     * Returns the header stat line and one name-and-kills line for each row with kills, in the
     * list's sorted order.
     */
    List<String> textsForTesting() {
        List<String> texts = new ArrayList<>();
        List<Row> list = rows;
        // Mirrors the header's stat line: the bestiary sum once rows exist and the profile has
        // bestiary data, otherwise the profile's own counter.
        long kills = list == null || !data.hasBestiary ? data.seaCreatureKills : list.stream().mapToLong(Row::kills).sum();
        texts.add("Kills " + (kills >= 0 ? PvKit.full(kills) : "\u2013")
                + " \u00b7 Dolphin milestone " + (data.dolphinMilestone >= 0 ? PvKit.full(data.dolphinMilestone) : "\u2013"));
        if (list != null) {
            for (Row row : list) {
                if (row.kills() > 0) {
                    texts.add(row.family().name() + " " + row.kills());
                }
            }
        }
        return texts;
    }

    /**
     * Removes each section-sign formatting pair, plus an optional stray Â before it, then trims;
     * e.g. §aSea Walker becomes Sea Walker.
     */
    private static String clean(String text) {
        return text.replaceAll("\u00c2?\u00a7.", "").trim();
    }

    private static String string(JsonObject object, String key) {
        // Missing keys, JSON nulls, objects and arrays all read as an empty string.
        return object.get(key) instanceof JsonElement value && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    /**
     * Missing or non-numeric values read as 0; a string such as abc makes getAsLong throw, which
     * is caught here.
     */
    private static long number(JsonObject object, String key) {
        try {
            return object.get(key) instanceof JsonElement value && value.isJsonPrimitive() ? value.getAsLong() : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }
}
