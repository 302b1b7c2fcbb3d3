/*
 * Loads enchant definitions from a bundled JSON resource, once and lazily. They go into three
 * name-keyed maps (normal, ultimate, stacking), a list of enchant pools and one combined list, and
 * every accessor calls load first. Name lookups search normal, then ultimate, then stacking, and
 * fall back to a dummy enchant so every lore line resolves to something. Each Enchant picks its
 * tooltip style from the config palette by kind and level, and the chroma flag in Styled makes
 * getFormattedName hand the name to Chroma instead of applying a colour. A failed load is logged
 * and never retried, and the maps keep whatever was read before the failure.
 */
package dev.altevo.skyme.features.items.enchants;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.ItemsConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

import org.jspecify.annotations.Nullable;

/**
 * Enchantment data backed by the {@code enchants.json} resource (nbt/lore names,
 * and the good/max thresholds the tooltip colouring needs). Lookup is by the
 * lowercase enchant name; anything unknown becomes a {@link Enchant#dummy} so enchant
 * lines always still render.
 */
public final class EnchantData {
    /**
     * Kind picks the styling branch and the sort group; DUMMY comes only from Enchant.dummy.
     */
    public enum Kind { NORMAL, ULTIMATE, STACKING, DUMMY }

    /** Colour value that selects the rainbow instead of a fixed colour. */
    public static final int CHROMA = -2;

    private static final Style DUMMY_STYLE = Style.EMPTY.withColor(0xFFAA0000);
    /**
     * Stands for an ultimate slot with no specific enchant: empty nbt name, zero levels and no
     * applicable items. Being ULTIMATE, it always takes the ultimate palette whatever level is
     * passed.
     */
    public static final Enchant ULTIMATE_PLACEHOLDER = new Enchant(Kind.ULTIMATE, "", "Ultimate Enchant", 0, 0, List.of());

    /**
     * Keyed by the JSON object keys; getFromLore lowercases its query, so only lowercase keys can
     * ever match.
     */
    private static final Map<String, Enchant> NORMAL = new HashMap<>();
    private static final Map<String, Enchant> ULTIMATE = new HashMap<>();
    private static final Map<String, Enchant> STACKING = new HashMap<>();
    /**
     * One immutable list of names per JSON array, in file order.
     */
    private static final List<List<String>> ENCHANT_POOLS = new ArrayList<>();
    /**
     * Filled only after all three sections and the pools parse, so an earlier failure leaves it
     * empty while the maps stay partly filled.
     */
    private static final List<Enchant> ALL = new ArrayList<>();
    private static boolean loaded = false;

    private EnchantData() {
    }

    /**
     * Synchronized so concurrent first calls parse the file only once, and callers see the filled
     * collections after load returns.
     */
    static synchronized void load() {
        if (loaded) {
            return;
        }
        // Set before parsing so a failing file is not re-read on every lookup.
        loaded = true;
        try (InputStream stream = EnchantData.class.getResourceAsStream("/skyme_items/enchants.json")) {
            if (stream == null) {
                throw new IllegalStateException("enchants.json missing");
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            read(root.getAsJsonObject("NORMAL"), Kind.NORMAL, NORMAL);
            read(root.getAsJsonObject("ULTIMATE"), Kind.ULTIMATE, ULTIMATE);
            read(root.getAsJsonObject("STACKING"), Kind.STACKING, STACKING);
            for (JsonElement pool : root.getAsJsonArray("ENCHANT_POOLS")) {
                List<String> poolEntries = new ArrayList<>();
                for (JsonElement element : pool.getAsJsonArray()) {
                    poolEntries.add(element.getAsString());
                }

                ENCHANT_POOLS.add(List.copyOf(poolEntries));
            }
            // Order is normal, then ultimate, then stacking, each in HashMap iteration order; sort
            // with compareTo if tooltip order is needed.
            ALL.addAll(NORMAL.values());
            ALL.addAll(ULTIMATE.values());
            ALL.addAll(STACKING.values());
        } catch (Exception ex) {
            // Errors are swallowed here, so lookups afterwards fall through to dummies instead of
            // throwing.
            SkyMe.LOGGER.error("[SkyMe] Failed to load enchantment data", ex);
        }
    }

    /**
     * nbtName, loreName, goodLevel and maxLevel must be present. A missing one throws and ends the
     * whole load through the catch in load, while appliedTo is optional and becomes empty.
     */
    private static void read(JsonObject section, Kind kind, Map<String, Enchant> target) {
        for (Map.Entry<String, JsonElement> entry : section.entrySet()) {
            JsonObject e = entry.getValue().getAsJsonObject();
            List<String> appliedTo = new ArrayList<>();
            JsonArray applied = e.getAsJsonArray("appliedTo");
            if (applied != null) {
                applied.forEach(item -> appliedTo.add(item.getAsString()));
            }

            Enchant enchant = new Enchant(kind,
                    e.get("nbtName").getAsString(),
                    e.get("loreName").getAsString(),
                    e.get("goodLevel").getAsInt(),
                    e.get("maxLevel").getAsInt(),
                    List.copyOf(appliedTo));
            if (kind == Kind.STACKING) {
                // Both stay null when the entry omits them, and they are only ever set for
                // stacking enchants.
                enchant.nbtNum = e.has("nbtNum") ? e.get("nbtNum").getAsString() : null;
                enchant.statLabel = e.has("statLabel") ? e.get("statLabel").getAsString() : null;

                // The TreeSet sorts the thresholds ascending and merges duplicates, e.g. [100, 10,
                // 10] becomes {10, 100}.
                TreeSet<Long> levels = new TreeSet<>();
                JsonArray stackLevel = e.getAsJsonArray("stackLevel");
                if (stackLevel != null) {
                    stackLevel.forEach(item -> levels.add(item.getAsLong()));
                }

                enchant.stackLevel = levels;
            }

            target.put(entry.getKey(), enchant);
        }
    }

    /**
     * Looks the lowercased name up in normal -> ultimate -> stacking, then falls back
     * to a dummy of the lowercase name itself.
     */
    public static Enchant getFromLore(String line) {
        load();

        // Locale.US keeps lowercasing independent of the user's default locale, such as the
        // Turkish dotless i.
        String key = line.toLowerCase(Locale.US);
        Enchant enchant = NORMAL.get(key);
        if (enchant == null) {
            enchant = ULTIMATE.get(key);
        }

        if (enchant == null) {
            enchant = STACKING.get(key);
        }

        // An unknown name like "mega boost" yields a dummy with nbt name "mega_boost" and lore
        // name "mega boost".
        return enchant != null ? enchant : Enchant.dummy(key);
    }

    static List<Enchant> getAllEnchants() {
        load();
        // Returns the shared backing list itself, not a copy.
        return ALL;
    }

    static Collection<Enchant> getStacking() {
        load();
        return STACKING.values();
    }

    static List<List<String>> getEnchantPools() {
        load();
        return ENCHANT_POOLS;
    }

    /**
     * Sorted by compareTo with ultimates first, then stacking enchants, then the rest, each group
     * by lore name.
     */
    public static final class Enchant implements Comparable<Enchant> {
        /** Ultimates first, then stacking, then by name (the tooltip sort order). */
        private static final Comparator<Enchant> ENCHANT_ORDER = Comparator
                .comparingInt((Enchant e) -> e.isUltimate() ? 0 : 1)
                .thenComparingInt(e -> e.isStacking() ? 0 : 1)
                .thenComparing(e -> e.loreName);

        final Kind kind;
        final String nbtName;
        final String loreName;
        final int goodLevel;
        final int maxLevel;
        final List<String> appliedTo;
        /**
         * These three are filled by read only for STACKING entries and stay null for every other
         * kind.
         */
        @Nullable String nbtNum;
        @Nullable String statLabel;
        @Nullable TreeSet<Long> stackLevel;

        Enchant(Kind kind, String nbtName, String loreName, int goodLevel, int maxLevel, List<String> appliedTo) {
            this.kind = kind;
            this.nbtName = nbtName;
            this.loreName = loreName;
            this.goodLevel = goodLevel;
            this.maxLevel = maxLevel;
            this.appliedTo = appliedTo;
        }

        /**
         * Levels are zero and the kind is DUMMY, so getStyle ignores the level and returns the
         * fixed dummy style.
         */
        static Enchant dummy(String name) {
            return new Enchant(Kind.DUMMY, name.toLowerCase(Locale.US).replace(" ", "_"), name, 0, 0, List.of());
        }

        public boolean isUltimate() {
            return kind == Kind.ULTIMATE;
        }

        public boolean isStacking() {
            return kind == Kind.STACKING;
        }

        public boolean isDummy() {
            return kind == Kind.DUMMY;
        }

        public String getNbtName() {
            return nbtName;
        }

        public String getLoreName() {
            return loreName;
        }

        public String getUnformattedName() {
            return loreName;
        }

        public int getMaxLevel() {
            return maxLevel;
        }

        public List<String> getAppliedTo() {
            return appliedTo;
        }

        /** The lore name styled for {@code level}: the configured palette, or the rainbow when chroma is selected. */
        public MutableComponent getFormattedName(int level) {
            // The rainbow always starts at offset 0, so the first character of the name takes the
            // wave's starting hue.
            Styled colour = getStyle(level);
            if (colour.chroma) {
                return Chroma.apply(loreName, colour.style, 0);
            }
            return Component.literal(loreName).withStyle(colour.style);
        }

        /** The {@link #getFormattedName} style, without the name. */
        Styled getStyle(int level) {
            // The config is read on every call, so palette changes show on the next tooltip
            // without a reload.
            ItemsConfig.Enchants colors = SkyMeConfigManager.get().items.enchants;
            return switch (kind) {
                case ULTIMATE -> build(colors.ultimateColor, colors.ultimateBold, colors.ultimateItalic,
                        colors.ultimateUnderlined, colors.ultimateStrikethrough);
                // Unknown enchants get a fixed dark red, not the configured palette.
                case DUMMY -> new Styled(DUMMY_STYLE, false);
                // NORMAL and STACKING share this level-based palette.
                default -> {
                    // With goodLevel 5 and maxLevel 7, level 7 or above is perfect, 6 is great, 5
                    // is good and 4 or below is poor.
                    if (level >= maxLevel) {
                        yield build(colors.perfectColor, colors.perfectBold, colors.perfectItalic,
                                colors.perfectUnderlined, colors.perfectStrikethrough);
                    }
                    if (level > goodLevel) {
                        yield build(colors.greatColor, colors.greatBold, colors.greatItalic,
                                colors.greatUnderlined, colors.greatStrikethrough);
                    }
                    yield level == goodLevel
                            ? build(colors.goodColor, colors.goodBold, colors.goodItalic,
                            colors.goodUnderlined, colors.goodStrikethrough)
                            : build(colors.poorColor, colors.poorBold, colors.poorItalic,
                            colors.poorUnderlined, colors.poorStrikethrough);
                }
            };
        }

        static Styled build(int color, boolean bold, boolean italic, boolean underlined, boolean strikethrough) {
            Style style = Style.EMPTY
                    .withBold(bold)
                    .withItalic(italic)
                    .withUnderlined(underlined)
                    .withStrikethrough(strikethrough);
            // For CHROMA (-2) no colour is set: the formatting flags are kept and the caller draws
            // the rainbow over them.
            return color == CHROMA ? new Styled(style, true) : new Styled(style.withColor(color), false);
        }

        @Override
        public int compareTo(Enchant other) {
            // Two enchants of the same group and lore name compare as equal even if their kinds or
            // levels differ.
            return ENCHANT_ORDER.compare(this, other);
        }
    }

    /** A resolved style, or the base style plus the rainbow flag. */
    record Styled(Style style, boolean chroma) {
    }
}
