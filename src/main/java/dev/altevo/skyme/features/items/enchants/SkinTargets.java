/*
 * Works out which items and which pets a cosmetic skin can be applied to by reading the lore of
 * every item in the NEU repo. init schedules reload once, to run asynchronously after the repo has
 * loaded. reload builds fresh sets and swaps each into its volatile field in one assignment, so
 * lookups on other threads see either the old or the new complete set. item expects a SkyBlock
 * item id; pet takes a pet name in any case.
 */
package dev.altevo.skyme.features.items.enchants;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.data.NEUItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SkinTargets {
    /**
     * Captures the text after "This skin can be applied to" up to the first period or exclamation
     * mark followed by whitespace or the end of the lore.
     */
    private static final Pattern ITEM_TARGET = Pattern.compile("This skin can be applied to\\s*(.*?)[.!](?:\\s|$)");
    /**
     * Captures the name between an optional article and the word pet or pets: "applied to the
     * Ender Dragon pet." gives "Ender Dragon".
     */
    private static final Pattern PET_TARGET = Pattern.compile("applied to (?:an? |the )?(.+?) pets?[.!]?(?:\\s|$)");
    /**
     * Splits a target list on commas, with or without a following "and", or on a bare "and": "A, B
     * and C" and "A, B, and C" both give A, B, C.
     */
    private static final Pattern SPLIT = Pattern.compile(",\\s*(?:and\\s+)?|\\s+and\\s+");
    /**
     * Matches a section-sign formatting code together with the one character after it.
     */
    private static final Pattern COLOR = Pattern.compile("§.");

    private static volatile Set<String> items = Set.of();
    private static volatile Set<String> pets = Set.of();
    /**
     * Read and written only inside the synchronized init, so it needs no volatile.
     */
    private static boolean registered = false;

    private SkinTargets() {
    }

    static synchronized void init() {
        if (registered) return;
        registered = true;
        NeuRepoManager.runAsyncAfterLoad(SkinTargets::reload);
    }

    static boolean item(String item) {
        return items.contains(item);
    }

    static boolean pet(String pet) {
        // Pet targets are stored upper-case with underscores. Spaces are not replaced here, so
        // "Ender Dragon" matches only when passed as "ENDER_DRAGON" or "Ender_Dragon".
        return pets.contains(pet.toUpperCase(Locale.ROOT));
    }

    public static void setForTesting(Set<String> testItems, Set<String> testPets) {
        items = Set.copyOf(testItems);
        pets = Set.copyOf(testPets);
    }

    private static void reload() {
        try {
            List<NEUItem> all = new ArrayList<>();
            // Every item is collected first because the list is walked twice: once for lore and
            // once for display names.
            NeuRepoManager.forEachItem(all::add);

            Set<String> names = new HashSet<>();
            Set<String> tierGroups = new HashSet<>();
            Set<String> petIds = new HashSet<>();

            for (NEUItem item : all) {
                if (item.getLore() == null) continue;
                // Lore lines are joined with spaces, stripped of color codes and
                // whitespace-collapsed, so a sentence wrapped over several lines still matches.
                String lore = COLOR.matcher(String.join(" ", item.getLore())).replaceAll("").replaceAll("\\s+", " ");
                if (item.getSkyblockItemId().startsWith("PET_SKIN_")) {
                    Matcher m = PET_TARGET.matcher(lore);
                    if (m.find())
                        for (String p : SPLIT.split(m.group(1))) petIds.add(p.trim().toUpperCase(Locale.ROOT).replace(' ', '_'));
                    continue;
                }
                Matcher m = ITEM_TARGET.matcher(lore);
                if (!m.find()) continue;
                for (String p : SPLIT.split(m.group(1))) {
                    String t = p.trim().toLowerCase(Locale.ROOT);
                    if (t.startsWith("any tier of ") || t.startsWith("any type of ")) {
                        // Both prefixes are twelve characters long, so one substring removes
                        // either: "any tier of golden armor" leaves "golden armor".
                        tierGroups.add(t.substring("any tier of ".length()));
                    } else if (!t.isEmpty()) {
                        names.add(t);
                        // A plural target also yields its singular as a tier group, so "iron
                        // helmets" adds "iron helmet"; words ending in "ss" are left alone.
                        if (t.endsWith("s") && !t.endsWith("ss")) tierGroups.add(t.substring(0, t.length() - 1));
                    }
                }
            }

            Set<String> matched = new HashSet<>();
            for (NEUItem item : all) {
                String id = item.getSkyblockItemId();
                // Ids containing a semicolon, and items without a display name, are skipped.
                if (id.contains(";") || item.getDisplayName() == null) continue;
                String name = COLOR.matcher(item.getDisplayName()).replaceAll("").trim().toLowerCase(Locale.ROOT);
                if (names.contains(name)) {
                    matched.add(id);
                    continue;
                }
                // A tier group matches names that end with it, or that start with it followed by a
                // space: "golden armor" matches "perfect golden armor" and "golden armor
                // chestplate".
                for (String tier : tierGroups)
                    if (name.endsWith(tier) || name.startsWith(tier + " ")) {
                        matched.add(id);
                        break;
                    }
            }
            items = Set.copyOf(matched);
            pets = Set.copyOf(petIds);
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Could not read the skin targets from the NEU repo", e);
        }
    }
}
