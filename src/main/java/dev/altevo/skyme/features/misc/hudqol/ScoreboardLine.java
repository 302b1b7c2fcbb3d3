package dev.altevo.skyme.features.misc.hudqol;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.minecraft.network.chat.Component;

/**
 * One line in the replacement scoreboard: <ul> <li>{@link #text} — a template where {@code &} colour codes and {@code {...}}
 * variables are resolved</li> <li>{@link #islands} — where it shows, by real SkyBlock mode (empty = everywhere)</li> <li>{@link
 * #position} + {@link #anchor} — where it sits relative to real scoreboard lines, matched by their stripped
 * text</li> </ul>
 */
public final class ScoreboardLine {

    public String text = "";
    public List<Island> islands = new ArrayList<>();
    public Position position = Position.BOTTOM;
    public String anchor = "";
    public boolean hideWhenEmpty = true;
    public boolean enabled = true;

    public ScoreboardLine() {
    }

    /**
     * The islands are copied into a mutable list so the editor can add and remove entries. List.of
     * rejects null elements.
     */
    public ScoreboardLine(String text, Position position, String anchor, Island... islands) {
        this.text = text;
        this.position = position;
        this.anchor = anchor;
        this.islands = new ArrayList<>(List.of(islands));
    }

    /**
     * A null or empty island list means the line shows everywhere. Otherwise it shows when any
     * selected island lists this mode, and null entries are skipped. With islands selected, mode
     * must not be null, because the Set.of sets in Island throw on contains(null).
     */
    public boolean showsOn(String mode) {
        if (islands == null || islands.isEmpty()) {
            return true;
        }
        for (Island island : islands) {
            if (island != null && island.contains(mode)) {
                return true;
            }
        }
        return false;
    }

    public ScoreboardLine copy() {
        ScoreboardLine copy = new ScoreboardLine(text, position, anchor);
        copy.islands = new ArrayList<>(islands);
        copy.hideWhenEmpty = hideWhenEmpty;
        copy.enabled = enabled;
        return copy;
    }

    /**
     * Compares every field, island order included. Assumes this line's text, islands and anchor
     * are non-null, as fillNulls leaves them.
     */
    boolean sameAs(ScoreboardLine other) {
        return text.equals(other.text) && islands.equals(other.islands)
               && position == other.position && anchor.equals(other.anchor)
               && hideWhenEmpty == other.hideWhenEmpty && enabled == other.enabled;
    }

    /**
     * True only for the same size, order and field values as the old layout. One edited, reordered
     * or missing line makes it false.
     */
    static boolean areOldDefaults(List<ScoreboardLine> lines) {
        List<ScoreboardLine> old = oldDefaults();
        if (lines.size() != old.size()) {
            return false;
        }
        for (int index = 0; index < old.size(); index++) {
            if (!lines.get(index).sameAs(old.get(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Resets null fields to their field defaults and drops null island entries, so sameAs, copy
     * and showsOn can use them without null checks.
     */
    void fillNulls() {
        if (text == null) {
            text = "";
        }
        if (islands == null) {
            islands = new ArrayList<>();
        }
        islands.removeIf(Objects::isNull);
        if (position == null) {
            position = Position.BOTTOM;
        }
        if (anchor == null) {
            anchor = "";
        }
    }

    /**
     * The default layout: a clock on top, powders after the purse on mining islands, and the rest just
     * before the server address line.
     */
    public static List<ScoreboardLine> defaults() {
        List<ScoreboardLine> d = new ArrayList<>();
        // TOP ignores the anchor, and no islands means the line shows everywhere.
        d.add(new ScoreboardLine("&8\u231A &7{clock}", Position.TOP, ""));
        d.add(new ScoreboardLine("&2\u26CF &7Powder: {powders}", Position.AFTER, "Purse", Island.MINING));
        // The anchor is compared with the stripped text of the real scoreboard lines.
        d.add(new ScoreboardLine("&a\u2618 &a&l{skill} &e{skill_progress} {skill_bar}", Position.BEFORE, "www.hypixel.net"));
        d.add(new ScoreboardLine("&6\u2726 &7Pet: &6{pet} {pet_bar}", Position.BEFORE, "www.hypixel.net"));
        d.add(new ScoreboardLine("&5\u2694 &7Slayer: &d{slayer_level} {slayer_bar}", Position.BEFORE, "www.hypixel.net"));
        d.add(new ScoreboardLine("&d\u272A &7Cookie: &d{cookie}", Position.BEFORE, "www.hypixel.net"));
        d.add(new ScoreboardLine("&c\u2620 &7Secrets: &b{secrets} &7Crypts: &6{crypts}",
                Position.BEFORE, "www.hypixel.net", Island.DUNGEONS));
        return d;
    }

    /**
     * The previous default layout, kept so saved lines still matching it can be recognised.
     */
    static List<ScoreboardLine> oldDefaults() {
        // These must stay exactly as they were saved. Any change here stops matching lists from
        // being recognised.
        List<ScoreboardLine> d = new ArrayList<>();
        d.add(new ScoreboardLine("&7{clock}", Position.TOP, ""));
        d.add(new ScoreboardLine(
                "Powder: &2{mithril_powder} &d{gemstone_powder} &b{glacite_powder}",
                Position.AFTER, "Purse", Island.MINING));
        d.add(new ScoreboardLine("Pet: {pet}", Position.BEFORE, "www.hypixel.net"));
        d.add(new ScoreboardLine("Cookie: &d{cookie}", Position.BEFORE, "www.hypixel.net"));
        d.add(new ScoreboardLine("Secrets: &b{secrets} &7Crypts: &6{crypts}",
                Position.BEFORE, "www.hypixel.net", Island.DUNGEONS));
        return d;
    }

    /**
     * Where a line goes: at the {@link #TOP}/{@link #BOTTOM}, or relative to its anchor.
     */
    public enum Position {
        TOP,
        BOTTOM,
        AFTER,
        BEFORE;

        public Component label() {
            return Component.translatable("skyme.misc.hudQol.scoreboardEditor.position."
                    + name().toLowerCase(java.util.Locale.ROOT));
        }

        /**
         * TOP and BOTTOM ignore the anchor.
         */
        public boolean needsAnchor() {
            return this == AFTER || this == BEFORE;
        }
    }

    /**
     * Areas a line can be limited to, matched by Hypixel's SkyBlock mode ids; an empty selection means
     * everywhere.
     */
    public enum Island {
        HUB("hub"),
        PRIVATE_ISLAND("dynamic"),
        /**
         * MINING spans the modes of the four single mining islands below, so a MINING line shows
         * on each of them.
         */
        MINING("mining_1", "mining_2", "mining_3", "crystal_hollows", "mineshaft"),
        DWARVEN_MINES("mining_3"),
        CRYSTAL_HOLLOWS("crystal_hollows"),
        MINESHAFTS("mineshaft"),
        GOLD_MINE("mining_1"),
        DEEP_CAVERNS("mining_2"),
        DUNGEON_HUB("dungeon_hub"),
        DUNGEONS("dungeon"),
        KUUDRA("kuudra"),
        CRIMSON_ISLE("crimson_isle"),
        THE_END("combat_3"),
        SPIDERS_DEN("combat_1"),
        GARDEN("garden"),
        FARMING_ISLANDS("farming_1"),
        PARK("foraging_1"),
        GALATEA("foraging_2", "foraging_3"),
        BACKWATER_BAYOU("fishing_1"),
        RIFT("rift"),
        WINTER("winter"),
        DARK_AUCTION("dark_auction");

        private final Set<String> modes;

        Island(String... modes) {
            // Set.of throws on a repeated or null mode within one constant.
            this.modes = Set.of(modes);
        }

        public boolean contains(String mode) {
            return modes.contains(mode);
        }

        public Component label() {
            return Component.translatable("skyme.misc.hudQol.scoreboardEditor.island."
                    + name().toLowerCase(java.util.Locale.ROOT));
        }
    }
}
