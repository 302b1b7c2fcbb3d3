/*
 * Holds the per-profile Kuudra data as an immutable record and converts it to and from its stored
 * JSON form. withPet and withFaction return changed copies that share the same price map.
 */
package dev.altevo.skyme.features.kuudra.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.crimson.reputationhelper.FactionType;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * What Kuudra profit needs to know of a profile: the Kuudra pet (its level and rarity raise the Crimson
 * Essence found), the coin price of each key tier, and the faction (it decides the material a key
 * takes). EMPTY holds the shop's base key prices.
 */
public record KuudraProfileData(KuudraPet kuudraPet, Map<String, Integer> kuudraKeyPrices, FactionType faction) {
    public static final KuudraProfileData EMPTY = new KuudraProfileData(KuudraPet.EMPTY, Map.of(
            "KUUDRA_TIER_KEY", 200_000,
            "KUUDRA_HOT_TIER_KEY", 400_000,
            "KUUDRA_BURNING_TIER_KEY", 750_000,
            "KUUDRA_FIERY_TIER_KEY", 1_500_000,
            "KUUDRA_INFERNAL_TIER_KEY", 3_000_000), FactionType.MAGE);

    /** Reads the stored form; missing parts take EMPTY's values. Null when the object is no profile at all. */
    public static @Nullable KuudraProfileData fromJson(JsonObject json) {
        // An empty object gives null, not EMPTY.
        if (json.isEmpty()) return null;
        KuudraPet pet = json.has("kuudraPet") && json.get("kuudraPet").isJsonObject()
                ? KuudraPet.fromJson(json.getAsJsonObject("kuudraPet")) : KuudraPet.EMPTY;
        // Starts from EMPTY's five prices and lets stored entries overwrite them or add keys. A
        // stored KUUDRA_HOT_TIER_KEY of 450000 replaces the 400,000 default while the other four
        // stay.
        Map<String, Integer> prices = new LinkedHashMap<>(EMPTY.kuudraKeyPrices);
        if (json.has("kuudraKeyPrices") && json.get("kuudraKeyPrices").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("kuudraKeyPrices").entrySet()) {
                prices.put(entry.getKey(), entry.getValue().getAsInt());
            }
        }
        FactionType faction = json.has("faction") ? FactionType.fromName(json.get("faction").getAsString()) : null;
        // A missing faction, or a name for which FactionType.fromName gives null, falls back to
        // MAGE. Map.copyOf makes the prices unmodifiable.
        return new KuudraProfileData(pet, Map.copyOf(prices), faction != null ? faction : EMPTY.faction);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.add("kuudraPet", kuudraPet.toJson());
        JsonObject prices = new JsonObject();
        kuudraKeyPrices.forEach(prices::addProperty);
        json.add("kuudraKeyPrices", prices);
        json.addProperty("faction", faction.name());
        return json;
    }

    public KuudraProfileData withPet(KuudraPet pet) {
        return new KuudraProfileData(pet, kuudraKeyPrices, faction);
    }

    public KuudraProfileData withFaction(FactionType faction) {
        return new KuudraProfileData(kuudraPet, kuudraKeyPrices, faction);
    }
}
