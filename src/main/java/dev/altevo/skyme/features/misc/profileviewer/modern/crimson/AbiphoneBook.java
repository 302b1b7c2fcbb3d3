/*
 * Loads the abiphone contact table from the NEU repo and answers three questions about it: which
 * repo contact name a raw id maps to, which repo contacts a list of profile ids does not cover,
 * and what coin total a contact's requirement lines add up to. Each instance wraps one parsed JSON
 * object, which is null when the repo is not loaded, the file is absent or parsing throws, and the
 * instance methods then return fallbacks. Pricing depends on a shared static
 * display-name-to-item-id table, rebuilt lazily whenever the repo generation changes, and on
 * PriceService for unit prices.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.crimson;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.util.price.PriceService;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.NEURepoFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

final class AbiphoneBook {
    /**
     * Head item ids for normalized ids whose head does not follow the default uppercase-plus-_NPC
     * rule applied in head().
     */
    private static final Map<String, String> HEADS = Map.ofEntries(
        Map.entry("pet_sitter", "KAT_NPC"), Map.entry("community_shop", "ELIZABETH_NPC"),
        Map.entry("thaumaturgist", "HEX_NPC"), Map.entry("arrow_forger", "JAX_NPC"),
        Map.entry("drill_fuel_mechanic", "JOAN_NPC"), Map.entry("plumber", "PLUMBER_JOE_NPC"),
        Map.entry("fairy", "TIA_THE_FAIRY_NPC"), Map.entry("slayer", "MADDOX_THE_SLAYER_NPC"),
        Map.entry("gemstone", "X_NPC"), Map.entry("telekinesis_applier", "HOVER_EGG_NPC"),
        Map.entry("trevor_the_trapper", "TRAPPER_NPC"), Map.entry("queen", "QUEEN_NYX_NPC"),
        Map.entry("feast_baker_scott", "BAKER_SCOTT_NPC"), Map.entry("feast_chef_ted", "CHEF_TED_NPC"),
        Map.entry("jake_lab", "JAKE_NPC"), Map.entry("spooky", "FEAR_MONGERER_NPC"),
        Map.entry("trinity", "SISTER_TRINITY_NPC")
    );

    /**
     * Head overrides keyed by normalized repo contact keys, used by missing() in place of the
     * default head rule.
     */
    private static final Map<String, String> CONTACT_HEADS = Map.of(
        "philip", "PESTHUNTER_PHILLIP_NPC", "scott", "FEAST_BAKER_SCOTT_NPC",
        "ted", "FEAST_CHEF_TED_NPC", "trinity", "SISTER_TRINITY_NPC"
    );

    /**
     * Translates normalized profile ids to repo contact key names, e.g. pet_sitter to kat, so both
     * spellings can match.
     */
    private static final Map<String, String> API_TO_CONTACT = Map.ofEntries(
        Map.entry("pet_sitter", "kat"), Map.entry("arrow_forger", "jax"), Map.entry("queen", "queen_nyx"),
        Map.entry("forge_foreman", "fred"), Map.entry("plumber", "plumber_joe"), Map.entry("pesthunter_phillip", "philip"),
        Map.entry("trevor_the_trapper", "trevor"), Map.entry("jake_lab", "jake"), Map.entry("feast_baker_scott", "scott"),
        Map.entry("feast_chef_ted", "ted")
    );

    /**
     * Matches a whole line such as "1,500,000 coins", capturing the number with its separators.
     */
    private static final Pattern COINS = Pattern.compile("^([0-9][0-9.,]*) coins$", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a line such as "64x Enchanted Diamond", capturing the count and the item name.
     */
    private static final Pattern ITEM = Pattern.compile("^([0-9]+)x (.+)$", Pattern.CASE_INSENSITIVE);
    /**
     * Cached name-to-id table; valid only while namesGeneration equals the repo's current
     * generation.
     */
    private static volatile @Nullable Map<String, String> idsByName;
    private static volatile int namesGeneration = -1;

    private final @Nullable JsonObject contacts;

    private AbiphoneBook(@Nullable JsonObject contacts) {
        this.contacts = contacts;
    }

    /**
     * Any exception while reading or parsing yields a book with no contacts instead of
     * propagating.
     */
    static AbiphoneBook load() {
        try {
            NEURepoFile file = NeuRepoManager.isLoaded() ? NeuRepoManager.file("constants/abiphone.json") : null;
            return new AbiphoneBook(file != null ? file.json(JsonObject.class) : null);
        } catch (Exception ignored) {
            return new AbiphoneBook(null);
        }
    }

    boolean loaded() {
        return this.contacts != null;
    }

    int size() {
        return this.contacts != null ? this.contacts.size() : 0;
    }

    /**
     * Example: "Gemstone" normalizes to gemstone and maps to X_NPC, while an unlisted "rift guide"
     * becomes RIFT_GUIDE_NPC.
     */
    static String head(String raw) {
        String key = norm(raw);
        return HEADS.getOrDefault(key, key.toUpperCase(Locale.ROOT) + "_NPC");
    }

    /**
     * Returns the repo key with its original casing; an exact key match on the token or its alias
     * returns at once, while a callNames match is only remembered, so a later exact key still
     * wins; with no match the raw text is prettified.
     */
    String name(String raw) {
        String token = norm(raw);
        if (this.contacts == null || token.isEmpty()) return CrimsonUi.pretty(raw);
        String contactAlias = API_TO_CONTACT.getOrDefault(token, token);
        String callNameHit = null;
        for (Map.Entry<String, JsonElement> entry : this.contacts.entrySet()) {
            String contact = norm(entry.getKey());
            if (contact.equals(contactAlias) || contact.equals(token)) return entry.getKey();
            if (callNameHit == null && entry.getValue() instanceof JsonObject contactValue) {
                for (String alias : CrimsonUi.strings(contactValue, "callNames")) {
                    if (norm(alias).equals(token) || norm(alias).equals(contactAlias)) {
                        callNameHit = entry.getKey();
                        break;
                    }
                }
            }
        }
        return callNameHit != null ? callNameHit : CrimsonUi.pretty(raw);
    }

    /**
     * Lists repo contacts not covered by the given ids, each with cleaned requirement lines and an
     * estimated cost; returns an empty list when no contacts are loaded.
     */
    List<Missing> missing(List<String> rawIds) {
        List<Missing> results = new ArrayList<>();
        if (this.contacts == null) return results;

        Set<String> ids = new HashSet<>();
        Set<String> heads = new HashSet<>();
        Set<String> words = new HashSet<>();
        for (String raw : rawIds) {
            String id = norm(raw);
            if (id.isEmpty()) continue;
            ids.add(id);
            // Both the normalized id and its repo alias are recorded so either form can match a
            // contact key.
            ids.add(API_TO_CONTACT.getOrDefault(id, id));
            heads.add(head(raw));
            // Words let a single-word contact key match a compound id, e.g. trevor_the_trapper
            // contributes the word trevor.
            String[] split = id.split("_");
            words.addAll(List.of(split));
        }

        for (Map.Entry<String, JsonElement> entry : this.contacts.entrySet()) {
            if (!(entry.getValue() instanceof JsonObject contact)) continue;

            String contactId = norm(entry.getKey());
            String contactHead = CONTACT_HEADS.getOrDefault(contactId, contactId.toUpperCase(Locale.ROOT) + "_NPC");
            // A contact counts as tracked by key, by head id, or, for keys without an underscore,
            // by any word of a tracked id.
            boolean tracked = ids.contains(contactId) || heads.contains(contactHead)
                || (contactId.indexOf('_') < 0 && words.contains(contactId));
            // Any callNames alias equal to a tracked id also marks the contact as tracked.
            for (String alias : CrimsonUi.strings(contact, "callNames")) tracked |= ids.contains(norm(alias));

            if (tracked) continue;

            List<String> requirements = new ArrayList<>();
            if (contact.get("requirement") instanceof JsonArray arr) {
                for (JsonElement element : arr) {
                    // Colour codes (a section sign plus the next character) and a leading dash are
                    // stripped; non-primitive entries become empty and are dropped.
                    String value = element.isJsonPrimitive()
                        ? element.getAsString().replaceAll("§.", "").replaceFirst("^-\\s*", "").trim() : "";
                    if (!value.isEmpty()) requirements.add(value);
                }
            }

            results.add(new Missing(entry.getKey(), contactHead, List.copyOf(requirements), cost(requirements)));
        }
        // Sorted case-insensitively by repo key for stable display.
        results.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        return results;
    }

    /**
     * Returns null whenever any line cannot be priced; example: "10,000 coins" and "2x Enchanted
     * Diamond" at 160 each give 10000 + 320 = 10320.
     */
    static @Nullable Double cost(List<String> requirements) {
        if (requirements.isEmpty()) return null;
        double total = 0;
        boolean priced = false;
        for (String raw : requirements) {
            String requirement = clean(raw);
            if (requirement.isEmpty()) continue;
            priced = true;
            String lower = requirement.toLowerCase(Locale.ROOT);
            // A line joined by "or" names alternatives, so no single total exists.
            if (lower.endsWith(" or") || lower.startsWith("or ")) return null;
            if (lower.equals("no requirement")) continue;

            Matcher coins = COINS.matcher(requirement);
            if (coins.matches()) {
                try {
                    // Commas and dots are both dropped as thousands separators, e.g. "1.000.000"
                    // gives 1000000.
                    total += Long.parseLong(coins.group(1).replace(",", "").replace(".", ""));
                    continue;
                } catch (NumberFormatException ignored) {
                    return null;
                }
            }

            Matcher item = ITEM.matcher(requirement);
            if (!item.matches()) return null;

            String id = idForName(item.group(2).trim());
            if (id == null) return null;

            OptionalDouble price = PriceService.getItemPrice(id);
            // A missing or non-positive price makes the total unknown rather than too low.
            if (price.isEmpty() || price.getAsDouble() <= 0) return null;
            total += Integer.parseInt(item.group(1)) * price.getAsDouble();
        }
        // Null when every line cleaned to empty and nothing was priced.
        return priced ? total : null;
    }

    /**
     * Example: "§a- 5x Foo (from Bar)." becomes "5x Foo": colour, dash, trailing parenthetical and
     * trailing dots removed.
     */
    private static String clean(String raw) {
        String value = raw.replaceAll("§.", "").trim();
        if (value.startsWith("-")) value = value.substring(1).trim();
        value = value.replaceAll("\\s*\\(.*\\)\\s*$", "");
        while (value.endsWith(".")) value = value.substring(0, value.length() - 1).trim();
        return value;
    }

    private static @Nullable String idForName(String raw) {
        Map<String, String> names = names();
        String key = raw.toLowerCase(Locale.ROOT);
        String id = names.get(key);
        // Plural fallbacks: "berries" tries "berry", "diamonds" tries "diamond"; names ending in
        // "ss" are not trimmed.
        if (id == null && key.endsWith("ies")) id = names.get(key.substring(0, key.length() - 3) + "y");
        if (id == null && key.endsWith("s") && !key.endsWith("ss")) id = names.get(key.substring(0, key.length() - 1));
        return id;
    }

    // Display name -> item id lookup, rebuilt whenever the repo generation changes.
    private static Map<String, String> names() {
        // Reads the volatile field once so the check and the returned map are the same object.
        Map<String, String> out = idsByName;
        int generation = NeuRepoManager.generation();
        if (out != null && namesGeneration == generation) return out;
        // An unloaded repo yields an empty map that is not cached, so a later call rebuilds once
        // items exist.
        if (!NeuRepoManager.isLoaded()) return Map.of();

        out = new HashMap<>();
        Map<String, String> map = out;
        NeuRepoManager.forEachItem(item -> {
            try {
                String name = item.getDisplayName().replaceAll("§.", "").trim().toLowerCase(Locale.ROOT);
                // Ids containing a semicolon are skipped; putIfAbsent keeps the first item seen
                // for each display name.
                if (!name.isEmpty() && !item.getSkyblockItemId().contains(";")) map.putIfAbsent(name, item.getSkyblockItemId());
            } catch (Exception ignored) {
            }
        });
        // The finished map is published before the generation, and readers recheck the generation
        // on every call.
        idsByName = out;
        namesGeneration = generation;
        return out;
    }

    private static String norm(String raw) {
        // Example: "Pet Sitter!" becomes pet_sitter; null becomes an empty string.
        return raw == null ? "" : raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
    }

    /**
     * cost is null when the requirements could not be fully priced.
     */
    record Missing(String name, String head, List<String> requirement, @Nullable Double cost) {
    }
}
