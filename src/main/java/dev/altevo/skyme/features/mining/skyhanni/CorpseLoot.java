/*
 * Follows a corpse's loot message line by line as a small state machine over shared static fields.
 * A header line sets the corpse type and clears earlier rewards, and a "REWARDS" line opens the
 * reward section. Each later line that matches becomes a Loot, and the next rule line made of ▬
 * hands a copy of the list to every registered listener and resets the state. Lines before any
 * header, or outside the reward section, are ignored, and an island change drops a half-read
 * message.
 */
package dev.altevo.skyme.features.mining.skyhanni;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the loot message a Glacite Mineshaft corpse prints when opened: the corpse type from its
 * "CORPSE LOOT!" header, then one reward per line under "REWARDS" until the closing rule.
 */
public final class CorpseLoot {
    /** One reward line: the name as the game coloured it and the amount (1 when none is shown). */
    public record Loot(String name, int amount) {
    }

    /** Told of each opened corpse; {@code won} is true when it gave more than powder. */
    public interface Listener {
        void onLooted(ShCorpseType type, List<Loot> loots, boolean won);
    }

    /**
     * Matched against the colourless line; the type group takes only capital letters, so "LAPIS
     * CORPSE LOOT!" gives "LAPIS", which fromName then looks up in any case.
     */
    private static final Pattern HEADER = Pattern.compile("\\s*(?<type>[A-Z]+) CORPSE LOOT!\\s*");
    /**
     * Matched against the raw line so the coloured amount can be told apart; the lazy name stops
     * before an optional " §8x1,234" or " x1,234" suffix, so "§9Lapis Armor §8x2" gives the name
     * "§9Lapis Armor" and the amount "2".
     */
    private static final Pattern REWARD = Pattern.compile("\\s*(?<name>.+?)(?: §8x(?<amount>[\\d,]+)| x(?<plain>[\\d,]+))?\\s*");
    /**
     * Listeners are called in the order they registered and are never removed.
     */
    private static final List<Listener> LISTENERS = new ArrayList<>();

    private static ShCorpseType type = null;
    private static boolean inRewards = false;
    private static final List<Loot> loots = new ArrayList<>();

    private CorpseLoot() {}

    public static void onLooted(Listener listener) {
        LISTENERS.add(listener);
    }

    static void onChat(String raw, String clean) {
        Matcher header = HEADER.matcher(clean);
        if (header.matches()) {
            type = ShCorpseType.fromName(header.group("type"));
            inRewards = false;
            loots.clear();
            return;
        }
        // With no header seen yet, no line belongs to a corpse message.
        if (type == null) return;
        String trimmed = clean.strip();
        if (trimmed.equals("REWARDS")) {
            inRewards = true;
            return;
        }
        // A rule line before REWARDS is passed over and keeps the type; only a rule inside the
        // reward section ends the message.
        if (trimmed.startsWith("▬")) {
            if (inRewards) finish();
            return;
        }
        if (!inRewards || trimmed.isEmpty()) return;
        Matcher reward = REWARD.matcher(raw);
        if (!reward.matches()) return;
        String amount = reward.group("amount") != null ? reward.group("amount") : reward.group("plain");
        loots.add(new Loot(reward.group("name").strip(), amount == null ? 1 : (int) ShMining.formatLong(amount)));
    }

    private static void finish() {
        ShCorpseType looted = type;
        // The list is copied before the fields are cleared, so listeners keep their list even as
        // the next message reuses loots.
        List<Loot> found = List.copyOf(loots);
        type = null;
        inRewards = false;
        loots.clear();
        // True when any reward name lacks "Powder"; an empty or powder-only list gives false.
        boolean won = found.stream().anyMatch(loot -> !loot.name().contains("Powder"));
        for (Listener listener : LISTENERS) listener.onLooted(looted, found, won);
    }

    static void onIslandChange() {
        type = null;
        inRewards = false;
        loots.clear();
    }
}
