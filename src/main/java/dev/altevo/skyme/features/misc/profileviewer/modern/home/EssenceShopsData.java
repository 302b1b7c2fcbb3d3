/*
 * Holds a fixed catalogue of essence shops and their leveled perks, loads per-level essence costs
 * from the NEURepo essence shop constants, and reads a profile's perk levels from JSON. The static
 * SHOPS list is built once through small factory methods that fill in each Perk's tier values and
 * effect-text function. Costs live in a volatile map that costs() refreshes in the background
 * whenever the repository generation changes, while loadCostsNow() does the same load on the
 * calling thread. Callers combine costsOf() for a perk's cost stages, level() for its current
 * level and Perk.effectAt() for the text at that level.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.home;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.NEURepoFile;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntFunction;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Static data model for the Essence Shops panel: the shops and their perks.
 *
 * <p>Costs are loaded from NEURepo's ``constants/essenceshops.json`` once the
 * repository is loaded.
 */
final class EssenceShopsData {
    /** Coloured stat names used in the perk effect descriptions. */
    private static final String HEALTH = "§c❤ Health§7";
    /**
     * Each stat string ends in §7 so that the sentence text after the name returns to gray, which
     * is the colour the effect texts use around their values.
     */
    private static final String DEFENSE = "§a❈ Defense§7";
    private static final String SPEED = "§f✦ Speed§7";
    private static final String INTELLIGENCE = "§b✎ Intelligence§7";
    private static final String STRENGTH = "§c❁ Strength§7";
    private static final String CRIT_DAMAGE = "§9☠ Crit Damage§7";
    private static final String MANA = "§b✎ Mana§7";
    private static final String FEROCITY = "§c⫽ Ferocity§7";
    private static final String ATTACK_SPEED = "§e⚔ Attack Speed§7";
    private static final String COMBAT_WISDOM = "§3☯ Combat Wisdom§7";
    /**
     * A place name rather than a stat, formatted the same way so it can be spliced into the Undead
     * perk sentences.
     */
    private static final String CATACOMBS = "§cThe Catacombs§7";

    /** Panel groups. */
    enum Group {
        /**
         * Each constant stores its display text in label; the shops list assigns every shop to one
         * of these.
         */
        DUNGEONS("Dungeons"), MINING("Mining"), OTHER("Other");

        final String label;

        Group(String label) {
            this.label = label;
        }
    }

    /**
     * A leveled perk.
     */
    record Perk(String id,
                String shortName,
                String fullName,
                int max,
                Item icon,
                int @Nullable [] tiers,            // effect value per level
                @Nullable IntFunction<String> effect,     // effect description per level (raw value)
                String... aliases) {                       // alternative profile keys

        /** Effect description for a 1-based level, or null when perks carry none. */
        @Nullable String effectAt(int level) {
            // Perks made by plain() carry no effect function, so callers get null and can skip the
            // description.
            if (effect == null) {
                return null;
            }
            // With no tier values the effect is called with 0; the one such perk here,
            // revive_stone, has a lambda that ignores its argument.
            if (tiers == null || tiers.length == 0) {
                return effect.apply(0);
            }
            // The level is clamped into 1..tiers.length, so level 0 shows the first tier and an
            // over-max level shows the last; for Boss Luck (1, 3, 5, 10) level 3 gives tiers[2] =
            // 5 and level 7 gives 10.
            return effect.apply(tiers[Math.clamp(level, 1, tiers.length) - 1]);
        }
    }

    /**
     * Shop bundles one panel entry: its group, the essence type and NEURepo shop strings, an ARGB
     * colour such as 0xFFAAAAAA, a base64 skin texture value carried as given, and its perks in
     * display order.
     */
    record Shop(String id,
                String name,
                Group group,
                String essenceType,                // e.g. "WITHER"
                String neuShop,                    // e.g. "ESSENCE_WITHER"
                int color,                         // 0xAARRGGBB colour
                String texture,                    // base64 skin texture property
                List<Perk> perks) {
    }

    /**
     * Immutable list of every shop in panel order. In every perk here that has tiers, the tier
     * count equals max, so effectAt maps level n straight to the n-th value. Only revive_stone is
     * built with new Perk directly, because it needs null tiers and the "help_of_the_fairies"
     * alias that level() also checks. Mining and Other shops use plain() only, so their perks have
     * no effect text.
     */
    static final List<Shop> SHOPS = List.of(
            new Shop("wither", "Wither", Group.DUNGEONS, "WITHER", "ESSENCE_WITHER",
                    0xFFAAAAAA, "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlL2M0ZGI0YWRmYTliZjQ4ZmY1ZDQxNzA3YWUzNGVhNzhiZDIzNzE2NTlmY2Q4Y2Q4OTM0NzQ5YWY0Y2NlOWIifX19", List.of(
                            stat("permanent_health", "Health", "Forbidden Health", 5, Items.GOLDEN_APPLE, HEALTH, 2, 4, 6, 8, 10),
                            stat("permanent_defense", "Defense", "Forbidden Defense", 5, Items.IRON_CHESTPLATE, DEFENSE, 1, 2, 3, 4, 5),
                            stat("permanent_speed", "Speed", "Forbidden Speed", 2, Items.SUGAR, SPEED, 1, 2),
                            stat("permanent_intelligence", "Intelligence", "Forbidden Intelligence", 5, Items.ENCHANTED_BOOK, INTELLIGENCE, 2, 4, 6, 8, 10),
                            stat("permanent_strength", "Strength", "Forbidden Strength", 5, Items.BLAZE_POWDER, STRENGTH, 1, 2, 3, 4, 5),
                            perk("forbidden_blessing", "Blessing", "Forbidden Blessing", 10, Items.GOLD_INGOT,
                                    v -> "Blessings are §a" + v + "%§7 more effective on you.", 1, 2, 3, 4, 5, 6, 7, 8, 9, 10),
                            perk("dungeonbreaker_secrets", "Echoes of the Lost", "Echoes of the Lost", 5, Items.DIAMOND_PICKAXE,
                                    v -> "Restore §a" + v + (v == 1 ? " charge" : " charges") + "§7 on your §cDungeonbreaker§7 after collecting a secret.", 1, 2, 3, 4, 5)
                    )),
            new Shop("undead", "Undead", Group.DUNGEONS, "UNDEAD", "ESSENCE_UNDEAD",
                    0xFFFF8EC8, "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzcxZDdjODE2ZmM4YzYzNmQ3ZjUwYTkzYTBiYTdhYWVmZjA2Yzk2YTU2MTY0NWU5ZWIxYmVmMzkxNjU1YzUzMSJ9fX0=", List.of(
                            perk("catacombs_boss_luck", "Boss Luck", "Boss Luck", 4, Items.RABBIT_FOOT,
                                    v -> "Increases the quality of boss rewards in " + CATACOMBS + " by §a" + v + "%§7.", 1, 3, 5, 10),
                            perk("catacombs_looting", "Looting", "Looting", 5, Items.GOLDEN_SWORD,
                                    v -> "Increases the quality of mob loot drops in " + CATACOMBS + " by §a" + v + "%§7.", 2, 4, 6, 8, 10),
                            new Perk("revive_stone", "Fairies", "Help of the Fairies", 1, Items.TOTEM_OF_UNDYING, null,
                                    v -> "Start every run in " + CATACOMBS + " with an invisible §dRevive Stone§7.", "help_of_the_fairies"),
                            catacombs("catacombs_health", "Health", "Health Essence", Items.GOLDEN_APPLE, HEALTH, 25, 50, 75, 100, 125),
                            catacombs("catacombs_defense", "Defense", "Defense Essence", Items.IRON_CHESTPLATE, DEFENSE, 10, 20, 30, 40, 50),
                            catacombs("catacombs_strength", "Strength", "Strength Essence", Items.BLAZE_POWDER, STRENGTH, 10, 20, 30, 40, 50),
                            catacombs("catacombs_intelligence", "Intelligence", "Intelligence Essence", Items.ENCHANTED_BOOK, INTELLIGENCE, 15, 30, 45, 60, 75),
                            catacombs("catacombs_crit_damage", "Crit", "Critical Essence", Items.DIAMOND_SWORD, CRIT_DAMAGE, 10, 20, 30, 40, 50)
                    )),
            new Shop("ice", "Ice", Group.DUNGEONS, "ICE", "ESSENCE_ICE",
                    0xFF55FFFF, "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlL2RkYmE2NDJlZmZmYTEzZWMzNzMwZWFmYzU5MTRhYjY4MTE1YzFmOTk4ODAzZjc0NDUyZTJlMGNkMjZhZjBiOCJ9fX0=", List.of(
                            perk("cold_efficiency", "Cold Efficiency", "Cold Efficiency", 5, Items.IRON_PICKAXE,
                                    v -> "Increases §bMage§7 class experience gain by §a" + v + "%§7.", 2, 4, 6, 8, 10),
                            perk("cooled_forges", "Cooled Forges", "Cooled Forges", 5, Items.BLAST_FURNACE,
                                    v -> "§a" + v + "%§7 chance to get double §dEssence§7 when salvaging.", 4, 8, 12, 16, 20),
                            perk("frozen_skin", "Frozen Skin", "Frozen Skin", 5, Items.LEATHER_CHESTPLATE,
                                    v -> "Grants §a" + v + "§7 §b❄ Cold Resistance§7.", 2, 4, 6, 8, 10),
                            perk("season_of_joy", "Season of Joy", "Season of Joy", 10, Items.SNOWBALL,
                                    v -> "Gain §a" + v + "%§7 extra Gifts from the Gift Attack event.", 1, 2, 3, 4, 5, 6, 7, 8, 9, 10),
                            perk("drake_piper", "Drake Piper", "Drake Piper", 1, Items.EGG,
                                    v -> "Increases the chance to spawn a §cReindrake§7 by §a" + v + "%§7 while fishing on Jerry's Workshop.", 10)
                    )),
            new Shop("spider", "Spider", Group.DUNGEONS, "SPIDER", "ESSENCE_SPIDER",
                    0xFF55FF55, "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzE2NjE3MTMxMjUwZTU3ODMzM2E0NDFmZGY0YTViOGM2MjE2MzY0MGE5ZDA2Y2Q2N2RiODkwMzFkMDNhY2NmNiJ9fX0=", List.of(
                            perk("empowered_agility", "Empowered Agility", "Empowered Agility", 10, Items.FEATHER,
                                    v -> "Reduces the " + MANA + " cost of some movement abilities by §a" + v + "%§7.", 1, 2, 3, 4, 5, 6, 7, 8, 9, 10),
                            perk("vermin_control", "Vermin Control", "Vermin Control", 5, Items.SPIDER_EYE,
                                    v -> "Receive §a" + v + "%§7 less damage from Spiders.", 3, 6, 9, 12, 15),
                            perk("bane", "Bane", "Bane", 5, Items.IRON_SWORD,
                                    v -> "Increases damage dealt to Spiders by §a" + v + "%§7.", 3, 6, 9, 12, 15),
                            perk("spider_training", "Spider Training", "Spider Training", 3, Items.BOOK,
                                    v -> "Increases your " + COMBAT_WISDOM + " by §a" + v + "§7 while on the Spider's Den.", 3, 5, 10),
                            perk("toxophilite", "Toxophilite", "Toxophilite", 5, Items.BOW,
                                    v -> "Increases your §6Archer§7 class experience gain by §a" + v + "%§7.", 2, 4, 6, 8, 10)
                    )),
            new Shop("dragon", "Dragon", Group.DUNGEONS, "DRAGON", "ESSENCE_DRAGON",
                    0xFFFF5555, "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzMzZmY0MTZhYThiZWMxNjY1YjkyNzAxZmJlNjhhNGVmZmZmM2QwNmVkOTE0NzQ1NGZhNzc3MTJkZDYwNzliMzMifX19", List.of(
                            perk("flat_damage_vs_ender", "One Punch", "One Punch", 5, Items.DIAMOND_SWORD,
                                    v -> "After all other damage, add §a" + v + "§7 damage to the first strike against Endermen and Endermites.", 500, 1000, 1500, 2000, 2500),
                            perk("mana_after_ender_kill", "Recharge", "Recharge", 10, Items.EXPERIENCE_BOTTLE,
                                    v -> "Regain §a" + v + "§7 " + MANA + " after killing an Enderman or Endermite.", 2, 4, 6, 8, 10, 12, 14, 16, 18, 20),
                            perk("fero_vs_dragons", "Rageborn", "Rageborn", 5, Items.DRAGON_BREATH,
                                    v -> "Gain §a+" + v + "§7 " + FEROCITY + " against Dragons.", 2, 4, 6, 8, 10),
                            perk("inc_zealots_odds", "Zealuck", "Zealuck", 5, Items.ENDER_PEARL,
                                    v -> "Increases the chance to find a special Zealot by §a" + v + "%§7.", 2, 4, 6, 8, 10),
                            perk("combat_wisdom_in_end", "Ender Training", "Ender Training", 3, Items.BOOK,
                                    v -> "Gain §a+" + v + "§7 " + COMBAT_WISDOM + " while in The End.", 3, 5, 7),
                            perk("edrag_cd", "Infused Dragon", "Infused Dragon", 5, Items.DRAGON_HEAD,
                                    v -> "Increases the " + CRIT_DAMAGE + " of your Ender Dragon pet by §a+" + v + "%§7.", 2, 4, 6, 8, 10),
                            perk("dragon_reforges_buff", "Two-Headed Strike", "Two-Headed Strike", 5, Items.ANVIL,
                                    v -> "Renowned and Spiked reforges apply an extra §a+" + v + "§7 " + ATTACK_SPEED + " on your gear.", 2, 4, 6, 8, 10),
                            perk("increased_sup_chances", "Dragon Piper", "Dragon Piper", 1, Items.ENDER_EYE,
                                    v -> "Summoning Eyes you drop have a §a+" + v + "%§7 chance to be recombobulated.", 5),
                            perk("unbridled_rage", "Unbridled Rage", "Unbridled Rage", 5, Items.BLAZE_POWDER,
                                    v -> "Increases §cBerserk§7 class experience gain by §a" + v + "%§7.", 2, 4, 6, 8, 10)
                    )),
            new Shop("gold", "Gold", Group.MINING, "GOLD", "ESSENCE_GOLD",
                    0xFFFFAA00, "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzg4MTY2MDYyNjA3NzliMjNlZDE1Zjg3YzU2YzkzMjI0MGRiNzQ1Zjg2ZjY4M2QxZjRkZWI4M2E0YTEyNWZhN2IifX19", List.of(
                            plain("heart_of_gold", "Heart of Gold", 5, Items.GOLDEN_APPLE),
                            plain("treasures_of_the_earth", "Treasure of the Earth", 5, Items.CHEST),
                            plain("dwarven_training", "Dwarven Training", 3, Items.IRON_PICKAXE),
                            plain("unbreaking", "Unbreaking", 5, Items.ANVIL),
                            plain("eager_miner", "Eager Miner", 10, Items.GOLDEN_PICKAXE),
                            plain("midas_lure", "Midas Lure", 10, Items.FISHING_ROD)
                    )),
            new Shop("diamond", "Diamond", Group.MINING, "DIAMOND", "ESSENCE_DIAMOND",
                    0xFF55FFFF, "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzk2NGYyNWNmZmY3NTRmMjg3YTk4MzhkOGVmZTAzOTk4MDczYzIyZGY3YTlkMzAyNWM0MjVlM2VkN2ZmNTJjMjAifX19", List.of(
                            plain("radiant_fisher", "Radiant Fisher", 10, Items.COD),
                            plain("diamond_in_the_rough", "Diamond in the Rough", 5, Items.DIAMOND),
                            plain("rhinestone_infusion", "Rhinestone Infusion", 10, Items.AMETHYST_SHARD),
                            plain("under_pressure", "Under Pressure", 5, Items.OBSIDIAN),
                            plain("high_roller", "High Roller", 1, Items.GOLD_BLOCK),
                            plain("return_to_sender", "Return to Sender", 10, Items.ARROW)
                    )),
            new Shop("fossil", "Fossil", Group.MINING, "FOSSIL", "ESSENCE_FOSSIL",
                    0xFFE8D5A3, "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzkzYTFiODMwMzk5YWI0MzJhNTE3OGZkYWYzOTM5YjI0YmYyNWM3MjRhNjZiZTk0NzI5NmM1MDMzNTJiYzM4MGQifX19", List.of(
                            plain("prehistorian", "Prehistorian", 10, Items.BONE),
                            plain("resourceful", "Resourceful", 5, Items.CHEST),
                            plain("chilled_to_the_bone", "Chilled To The Bone", 10, Items.BLUE_ICE),
                            plain("dwarven_expertise", "Dwarven Expertise", 10, Items.IRON_PICKAXE),
                            plain("sleight_of_hand", "Sleight Of Hand", 1, Items.GOLDEN_PICKAXE),
                            plain("cut_loose", "Cut Loose", 5, Items.SHEARS)
                    )),
            new Shop("forest", "Forest", Group.OTHER, "FOREST", "ESSENCE_FOREST",
                    0xFF55AA55, "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlL2UwMTllY2UxMjVlYzc5Zjk1MTc4ZTFhZjRkYTJhOGI5ODJkZTcxZWQ0MmMzMWNhYzRiMWQyZjY2NTM1NWRmNWEifX19", List.of(
                            plain("trapped", "Trapped", 5, Items.IRON_TRAPDOOR),
                            plain("axed", "Axed", 1, Items.IRON_AXE),
                            plain("extreme_pressure", "Extreme Pressure", 10, Items.OBSIDIAN),
                            plain("lumberjack", "Lumberjack", 10, Items.OAK_LOG),
                            plain("tasty", "Tasty", 5, Items.APPLE),
                            plain("forest_training", "Forest Training", 3, Items.BOOK)
                    )),
            new Shop("safari", "Safari", Group.OTHER, "SAFARI", "ESSENCE_SAFARI",
                    0xFF7CFF9A, "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzJkOWViMTk1MzZhNDgyZmRmZmJhM2RjZDg5ZGNiYmQ1ZGFhOTQxODBkNjllMTU2ZDA1MjA2MWUzNzYzNzNhZWEifX19", List.of(
                            plain("critter_catcher", "Critter Catcher", 8, Items.EGG),
                            plain("critter_master", "Critter Master", 1, Items.NETHER_STAR),
                            plain("floortunate", "Floortunate", 5, Items.STRING),
                            plain("fresh_footprints", "Fresh Footprints", 10, Items.LEATHER_BOOTS),
                            plain("head_start", "Head Start", 1, Items.MAP),
                            plain("hunting_hotspot", "Hunting Hotspot", 5, Items.COMPASS),
                            plain("thawing", "Thawing", 10, Items.MAGMA_CREAM),
                            plain("deep_diver", "Deep Diver", 10, Items.TURTLE_HELMET),
                            plain("quickdraw", "Quickdraw", 10, Items.BOW),
                            plain("amateur_hour", "Amateur Hour", 10, Items.BOOK),
                            plain("sparkling_specialist", "Sparkling Specialist", 1, Items.AMETHYST_SHARD),
                            plain("eagles_advantage", "Eagle's Advantage", 5, Items.FEATHER)
                    )),
            new Shop("crimson", "Crimson", Group.OTHER, "CRIMSON", "ESSENCE_CRIMSON",
                    0xFFFF5555, "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzY3YzQxOTMwZjhmZjBmMmIwNDMwZTE2OWFlNWYzOGU5ODRkZjEyNDQyMTU3MDVjNmYxNzM4NjI4NDQ1NDNlOWQifX19", List.of(
                            plain("strongarm_kuudra", "Strongarm", 2, Items.FISHING_ROD),
                            plain("fresh_tools_kuudra", "Fresh Tools", 5, Items.IRON_PICKAXE),
                            plain("headstart_kuudra", "Headstart", 5, Items.GOLD_NUGGET),
                            plain("master_kuudra", "Kuudra Master", 1, Items.NETHERITE_SWORD),
                            plain("fungus_fortuna", "Fungus Fortuna", 10, Items.RED_MUSHROOM),
                            plain("harena_fortuna", "Harena Fortuna", 10, Items.RED_SAND),
                            plain("crimson_training", "Crimson Training", 3, Items.BOOK),
                            plain("wither_piper", "Wither Piper", 5, Items.WITHER_SKELETON_SKULL)
                    ))
    );

    // Perks whose NEURepo id differs from the id used here.
    private static final Map<String, String> NEU_IDS = Map.of(
            "eagles_advantage", "eagle_advantage"
    );

    // Loaded once per NEURepo generation from constants/essenceshops.json.
    private static volatile @Nullable Map<String, int[]> costs;
    /**
     * -1 means no load has finished; costs() and loadCostsNow() compare this with the repository's
     * generation to decide whether a reload is due.
     */
    private static volatile int costsGeneration = -1;
    /**
     * Set by costs() before it submits a background load and cleared by loadCosts in its finally
     * block, so repeated costs() calls during one load do not queue more loads.
     */
    private static volatile boolean costsLoading;

    /**
     * Only static members are used, so no instances are created.
     */
    private EssenceShopsData() {
    }

    // ---- factories --------------------------------------------------------------------------

    private static Perk perk(String id, String shortName, String fullName, int max, Item icon,
                             IntFunction<String> effect, int... tiers) {
        // Takes the effect before the tiers so the tiers can be varargs; the record's aliases
        // varargs is left empty.
        return new Perk(id, shortName, fullName, max, icon, tiers, effect);
    }

    /**
     * Builds the "Increases your <stat> by <value>." text; for permanent_health at level 3 the
     * tier value is 6, giving "Increases your §c❤ Health§7 by §a6§7.".
     */
    private static Perk stat(String id, String shortName, String fullName, int max, Item icon,
                             String stat, int... tiers) {
        return perk(id, shortName, fullName, max, icon,
                v -> "Increases your " + stat + " by §a" + v + "§7.", tiers);
    }

    private static Perk catacombs(String id, String shortName, String fullName, Item icon,
                                  String stat, int... tiers) {
        // Catacombs stat perks always have max 5; catacombs_health at level 2 reads tier 50 and
        // says the base Health rises by 50 while in The Catacombs.
        return perk(id, shortName, fullName, 5, icon,
                v -> "Increases your base " + stat + " while in " + CATACOMBS + " by §a" + v + "§7.", tiers);
    }

    private static Perk plain(String id, String name, int max, Item icon) {
        // No tiers and no effect, so effectAt returns null for these perks and the short and full
        // names are the same string.
        return new Perk(id, name, name, max, icon, null, null);
    }

    // ---- costs ------------------------------------------------------------------------------

    /**
     * Essence cost stages keyed by perk id, or null before NEURepo loads or before the first load finishes.
     * Starts an asynchronous load when the repository generation changes.
     */
    static @Nullable Map<String, int[]> costs() {
        // Before the repository is loaded nothing is started and the flags are left alone, so the
        // first call after loading begins the load.
        if (!NeuRepoManager.isLoaded()) {
            return null;
        }
        int generation = NeuRepoManager.generation();
        // A load starts only when the cached generation is out of date and no load is flagged as
        // running; the flag is set before submission so later calls skip this branch until
        // loadCosts clears it.
        if (generation != costsGeneration && !costsLoading) {
            costsLoading = true;
            // Runs on the common fork-join pool; the returned future is not kept, so callers learn
            // of the result only by calling costs() again.
            CompletableFuture.runAsync(() -> loadCosts(generation));
        }
        // Until the new load finishes this returns the previous generation's map, or null if no
        // load has ever completed.
        return costs;
    }

    /** Synchronous variant of the load started by {@link #costs()}. */
    static void loadCostsNow() {
        // Unlike costs() this ignores costsLoading: because loadCosts is synchronized, it waits
        // for a running load to finish and then returns early if that load already reached this
        // generation.
        int generation = NeuRepoManager.generation();
        if (generation != costsGeneration && NeuRepoManager.isLoaded()) {
            loadCosts(generation);
        }
    }

    /**
     * Synchronized on the class so only one load runs at a time and the generation check below
     * sees the result of any load that ran first.
     */
    private static synchronized void loadCosts(int generation) {
        try {
            // A second request for the same generation, queued while the first held the lock,
            // stops here without reading the file again.
            if (generation == costsGeneration) {
                return;
            }
            Map<String, int[]> loaded = new HashMap<>();
            try {
                // With no such file in the repository, loaded stays empty and an empty map is
                // still published below.
                NEURepoFile file = NeuRepoManager.file("constants/essenceshops.json");
                if (file != null) {
                    try (BufferedReader reader = Files.newBufferedReader(file.getFsPath(), StandardCharsets.UTF_8)) {
                        // The top-level value must be an object; otherwise getAsJsonObject throws
                        // and the catch below leaves the map empty.
                        loaded.putAll(parseCosts(JsonParser.parseReader(reader).getAsJsonObject()));
                    }
                }
            } catch (Exception ignored) {
                // A missing or malformed file leaves the cost map empty.
            }
            // An immutable copy is published even when parsing failed, so costs() returns an empty
            // map rather than null once a load has run.
            costs = Map.copyOf(loaded);
            // Recording the generation after publishing the map stops costs() from starting
            // another load until the repository generation changes, so a failed read is not
            // retried before then.
            costsGeneration = generation;
        } finally {
            // Cleared in finally so that an exception escaping the load still lets costs() start a
            // later one.
            costsLoading = false;
        }
    }

    /** Parses NEURepo's nested shop/perk/cost structure into id -> per-level costs. */
    static Map<String, int[]> parseCosts(JsonObject shops) {
        // Perk ids from every shop go into one flat map; if two shops list the same perk id, the
        // one iterated later replaces the earlier entry.
        Map<String, int[]> result = new HashMap<>();
        for (String shopId : shops.keySet()) {
            // Top-level entries that are not objects are skipped, as are perk entries below that
            // are not objects or have no "costs" array.
            if (!(shops.get(shopId) instanceof JsonObject shop)) {
                continue;
            }
            for (String perkId : shop.keySet()) {
                if (!(shop.get(perkId) instanceof JsonObject perk)
                    || !(perk.get("costs") instanceof JsonArray costs)) {
                    continue;
                }
                // The stage count follows the array length, not the perk's max; for an input such
                // as {"costs": [10, 20]} this gives stages [10, 20], index 0 being the first
                // level's cost.
                int[] stages = new int[costs.size()];
                for (int i = 0; i < stages.length; i++) {
                    JsonElement e = costs.get(i);
                    // Non-primitive entries such as JSON null become 0; a primitive that is not
                    // numeric makes getAsInt throw, which loadCosts catches, leaving the whole
                    // cost map empty.
                    stages[i] = e.isJsonPrimitive() ? e.getAsInt() : 0;
                }
                // Keys are lower-cased with the root locale so they match the lower-case ids used
                // in SHOPS whatever case the source uses.
                result.put(perkId.toLowerCase(Locale.ROOT), stages);
            }
        }
        return result;
    }

    /** Costs for a perk, or null while costs are still loading / unavailable. */
    static int @Nullable [] costsOf(@Nullable Map<String, int[]> costs, Perk perk) {
        // A null map, as returned by costs() before any load, passes straight through as null.
        if (costs == null) {
            return null;
        }
        // The perk's own id is tried first, covering every perk that NEU_IDS does not list.
        int[] stages = costs.get(perk.id());
        if (stages != null) {
            return stages;
        }
        // For eagles_advantage this looks up "eagle_advantage"; for other ids getOrDefault yields
        // the same id, so a second miss returns null.
        return costs.get(NEU_IDS.getOrDefault(perk.id(), perk.id()));
    }

    // ---- per-profile data --------------------------------------------------------------------

    /** A perk's tier level in one SkyBlock profile; missing or non-numeric values are level 0. */
    static int level(@Nullable JsonObject perks, Perk perk) {
        // The perk's own id is read first, then each alias in order, stopping as soon as one gives
        // a positive level; for revive_stone a missing "revive_stone" key falls back to
        // "help_of_the_fairies".
        int level = level(perks, perk.id());
        for (String alias : perk.aliases()) {
            if (level > 0) {
                break;
            }
            level = level(perks, alias);
        }
        // Negative stored values are reported as level 0.
        return Math.max(0, level);
    }

    private static int level(@Nullable JsonObject perks, String id) {
        // A missing key, a null perks object, JSON null, arrays and objects all count as level 0.
        if (perks == null || !(perks.get(id) instanceof JsonElement element) || !element.isJsonPrimitive()) {
            return 0;
        }
        try {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            // Boolean flags map true to level 1 and false to 0, so one-level perks stored as flags
            // still read as owned.
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean() ? 1 : 0;
            }
            // Numbers are rounded, so 2.6 gives 3, and numeric strings such as "4" are parsed; a
            // non-numeric string throws and becomes 0 below.
            return (int) Math.round(element.getAsDouble());
        } catch (Exception ignored) {
            return 0;
        }
    }
}
