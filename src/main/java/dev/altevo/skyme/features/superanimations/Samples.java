/*
 * Builds ready-made demo finales and their loot for each cutscene type: rare drop, nucleus,
 * corpse, Scatha, ghost, lava, slayer, superpairs and chest. Each builder chooses fixed sample
 * items from a tier, boss or win/bust flags. It prices them through Drops.price, falls back to a
 * hard-coded price, and wraps them in a finale object with a WIN or BUST outcome. Two static
 * counters, nextTier and nextBoss, keep their value between calls, so the no-argument builders
 * step through the variants in turn. The chest builders also pick the highest-priced drop as the
 * top item and pad the reel with filler items.
 */
package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.features.dungeons.gambling.ChestOpeningAnimation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Sample data for each finale.
 */
public final class Samples {
    private Samples() {}

    /** Rarity colors. */
    private static final int RARE = 0x5555FF;

    private static final int EPIC = 0xAA00AA;
    private static final int LEGENDARY = 0xFFAA00;
    private static final int UNCOMMON = 0x55FF55;

    /**
     * id is the key for the price lookup and the item stack, name is the display text, and price
     * is only the fallback used when no live price is known.
     */
    private record Sample(String id, String name, int rgb, double price) {}

    /** The sample priced from live data when known, else its fallback price, times the count. */
    private static DropItem item(Sample sample, int count) {
        // A live price of zero or below counts as unknown, so the fallback price replaces it.
        double price = Drops.price(sample.id());
        if (price <= 0) {
            price = sample.price();
        }
        // A count above 1 is added to the name, and the unit price is multiplied by it. For
        // example, Bob-omb with count 20 and fallback 900 becomes "Bob-omb x20" worth 18,000,
        // while count 1 keeps the bare name.
        return new DropItem(
                count > 1 ? sample.name() + " x" + count : sample.name(),
                sample.rgb(),
                Drops.stack(sample.id(), sample.name()),
                price * count);
    }

    // ─── Rare drops ──────────────────────────────────────────────────────────

    /** 0 SUMMONING_EYE · 1 RECOMBOBULATOR_3000 · 2 OVERFLUX_CAPACITOR · 3 JUDGEMENT_CORE. */
    private static int nextTier = 0;

    /**
     * Uses and advances the shared tier counter, so repeated calls give tiers 0, 1, 2, 3 and then
     * 0 again.
     */
    public static RareDropFinale rareDrop() {
        return rareDrop(nextTier());
    }

    /**
     * An explicit tier leaves the shared counter untouched.
     */
    public static RareDropFinale rareDrop(int tier) {
        return new RareDropFinale(rareDropItem(tier), tier);
    }

    /** Returns the current tier and advances — the demo cycles through all four. */
    public static int nextTier() {
        int current = nextTier;
        // The modulo wraps tier 3 back to 0, matching the four items that rareDropItem names.
        nextTier = (nextTier + 1) % 4;
        return current;
    }

    public static DropItem rareDropItem(int tier) {
        // Tier 0 and any value outside 1 to 3, including negative ones, fall to the default
        // Summoning Eye.
        Sample sample = switch (tier) {
            case 1 ->
                    new Sample("RECOMBOBULATOR_3000", "Recombobulator 3000", LEGENDARY, 7_600_000);
            case 2 ->
                    new Sample(
                            "OVERFLUX_CAPACITOR", "Overflux Capacitor", EPIC, 21_000_000);
            case 3 ->
                    new Sample(
                            "JUDGEMENT_CORE", "Judgement Core", LEGENDARY, 640_000_000);
            default ->
                    new Sample(
                            "SUMMONING_EYE", "Summoning Eye", EPIC, 1_400_000);
        };
        return item(sample, 1);
    }

    // ─── Nucleus ─────────────────────────────────────────────────────────────

    public static NucleusWheel nucleus(boolean win) {
        // The same flag both adds the bonus loot and sets the outcome, so a win always carries the
        // longer list.
        return new NucleusWheel(nucleusLoot(win), win ? Cutscene.Outcome.WIN : Cutscene.Outcome.BUST);
    }

    /** The nucleus loot; {@code jaderaldBonus} adds the win-only items. */
    public static List<DropItem> nucleusLoot(boolean jaderaldBonus) {
        // The bonus items go in first so they lead the list: a win gives 11 entries and a bust
        // gives only the last 6.
        List<DropItem> loot = new ArrayList<>();
        if (jaderaldBonus) {
            loot.add(item(new Sample("DIVAN_ALLOY", "Divan's Alloy", LEGENDARY, 41_300_000), 1));
            loot.add(item(new Sample("GEMSTONE_MIXTURE", "Gemstone Mixture", RARE, 1_100_000), 1));
            loot.add(item(new Sample("DIVAN_FRAGMENT", "Divan Fragment", EPIC, 600_000), 2));
            loot.add(item(new Sample("FLAWLESS_RUBY_GEM", "Flawless Ruby Gemstone", EPIC, 2_600_000), 1));
            loot.add(item(new Sample("PREHISTORIC_EGG", "Prehistoric Egg", EPIC, 450_000), 1));
        }
        loot.add(item(new Sample("JADERALD", "Jaderald", RARE, 380_000), 1));
        loot.add(item(new Sample("PICKONIMBUS", "Pickonimbus 2000", EPIC, 90_000), 1));
        loot.add(item(new Sample("FINE_AMBER_GEM", "Fine Amber Gemstone", RARE, 30_000), 1));
        loot.add(item(new Sample("BOB_OMB", "Bob-omb", RARE, 900), 20));
        loot.add(item(new Sample("OIL_BARREL", "Oil Barrel", UNCOMMON, 5_000), 1));
        loot.add(item(new Sample("FINE_JADE_GEM", "Fine Jade Gemstone", RARE, 30_000), 1));
        return loot;
    }

    // ─── Thaw the Corpse ─────────────────────────────────────────────────────

    private static SceneArt.SceneDrop corpseDrop(String name, int rgb, double price, int slot) {
        // The id is derived from the display name, and slot and icon are passed through unchanged.
        return SceneArt.drop(Drops.idOf(name), name, rgb, price, slot, CorpseTrigger.icon(name));
    }

    public static List<SceneArt.SceneDrop> corpseLoot(boolean dropped) {
        List<SceneArt.SceneDrop> loot = new ArrayList<>();
        // Glacite Powder is built directly: its count is already in the name, its price is fixed
        // at 0.0 with no live lookup, and it has no slot.
        loot.add(new SceneArt.SceneDrop(
                "GLACITE_POWDER",
                new DropItem("Glacite Powder x2,450", 0x55FFFF, Drops.stack("GLACITE_POWDER", "Glacite Powder"), 0.0),
                CorpseTrigger.icon("Glacite Powder")));
        loot.add(corpseDrop("Mithril Plate", RARE, 6_000_000, 1));
        loot.add(corpseDrop("Flawless Peridot Gemstone", EPIC, 2_270_000, 2));
        loot.add(corpseDrop("Flawless Aquamarine Gemstone", EPIC, 1_460_000, 3));
        loot.add(corpseDrop("Flawless Onyx Gemstone", EPIC, 1_700_000, 1));
        // The Shattered Locket is added last, and corpse() relies on that when it takes the
        // featured drop with getLast().
        if (dropped) {
            loot.add(corpseDrop("Shattered Locket", LEGENDARY, 30_000_000, 1));
        }
        return loot;
    }

    public static CorpseThaw corpse(boolean dropped) {
        List<SceneArt.SceneDrop> loot = corpseLoot(dropped);
        // A key price of zero or below counts as unknown and falls back to 4,000,000.
        double keyPrice = Drops.price("SKELETON_KEY");
        // When nothing dropped, the featured drop is null and the loot holds only the five common
        // entries.
        return new CorpseThaw(
                "Vanguard",
                0xFFFFFF,
                loot,
                dropped ? loot.getLast() : null,
                "Skeleton Key",
                keyPrice > 0 ? keyPrice : 4_000_000);
    }

    // ─── Scatha ──────────────────────────────────────────────────────────────

    public static ScathaCleaver scatha(boolean dropped) {
        if (dropped) {
            // Builds a tier-4 pet card. ScathaTrigger.sample first tries the live price for
            // "SCATHA;4" and uses 120,000,000 only if that is unknown.
            return new ScathaCleaver(ScathaTrigger.sample(4, LEGENDARY, 120_000_000), Cutscene.Outcome.WIN);
        }
        // A bust carries no drop at all.
        return new ScathaCleaver(null, Cutscene.Outcome.BUST);
    }

    // ─── Ghost ───────────────────────────────────────────────────────────────

    public static GhostWisp ghost(boolean win) {
        return win ? new GhostWisp(ghostDrop(), Cutscene.Outcome.WIN) : new GhostWisp(null, Cutscene.Outcome.BUST);
    }

    public static SceneArt.SceneDrop ghostDrop() {
        // The banner reuses the LEGENDARY color for its text, and its third argument is passed as
        // null.
        return SceneArt.drop("SORROW", "Sorrow", LEGENDARY, 14_000_000, 1, GhostTrigger.icon("SORROW"))
                .withBanner("RARE DROP!", LEGENDARY, null);
    }

    // ─── Lava Eruption ───────────────────────────────────────────────────────

    public static LavaEruption lava(boolean win) {
        return new LavaEruption(lavaDrop(win), win ? Cutscene.Outcome.WIN : Cutscene.Outcome.BUST);
    }

    public static SceneArt.SceneDrop lavaDrop(boolean win) {
        if (win) {
            return SceneArt.drop("RADIOACTIVE_VIAL", "Radioactive Vial", 0xFF55FF, 168_000_000, 1, LavaTrigger.icon("RADIOACTIVE_VIAL"))
                    .withBanner("CRAZY RARE DROP!", 0xFF55FF, null);
        }
        // Unlike the ghost and Scatha busts, a lava bust still shows a drop, here with a null
        // icon.
        return SceneArt.drop("THUNDER_SHARDS", "Thunder Shards", EPIC, 250_000, 1, null);
    }

    // ─── Slayer ──────────────────────────────────────────────────────────────

    private static int nextBoss = 0;

    /**
     * Steps through the Boss constants in declaration order and wraps with values().length, so
     * adding a constant extends the cycle automatically.
     */
    public static SlayerFinale.Boss nextBoss() {
        SlayerFinale.Boss boss =
                SlayerFinale.Boss.values()[nextBoss];
        nextBoss = (nextBoss + 1) % SlayerFinale.Boss.values().length;
        return boss;
    }

    /** The tier each sample slays. */
    public static String slayerTier(SlayerFinale.Boss boss) {
        // VAMPIRE and REVENANT give "V"; every other boss gives "IV".
        return switch (boss) {
            case VAMPIRE, REVENANT -> "V";
            default -> "IV";
        };
    }

    /** The drop tier each sample's boss drop shows. */
    public static int slayerDropTier(SlayerFinale.Boss boss) {
        // SVEN and TARANTULA fall to the default tier 0.
        return switch (boss) {
            case VAMPIRE -> 1;
            case BLAZE, REVENANT -> 2;
            case VOIDGLOOM -> 3;
            default -> 0;
        };
    }

    public static DropItem slayerDrop(SlayerFinale.Boss boss) {
        return item(
                switch (boss) {
                    case SVEN -> new Sample("OVERFLUX_CAPACITOR", "Overflux Capacitor", EPIC, 21_000_000);
                    case VAMPIRE ->
                            new Sample("UNFANGED_VAMPIRE_PART", "Unfanged Vampire Part", EPIC, 2_500_000);
                    case BLAZE ->
                            new Sample("HIGH_CLASS_ARCHFIEND_DICE", "High Class Archfiend Dice", LEGENDARY, 52_000_000);
                    case VOIDGLOOM ->
                            new Sample("JUDGEMENT_CORE", "Judgement Core", LEGENDARY, 640_000_000);
                    case TARANTULA ->
                            new Sample("DIGESTED_MOSQUITO", "Digested Mosquito", LEGENDARY, 14_000_000);
                    case REVENANT ->
                            new Sample("WARDEN_HEART", "Warden Heart", LEGENDARY, 32_000_000);
                },
                1);
    }

    public static SlayerFinale slayer(SlayerFinale.Boss boss, boolean won) {
        String tier = slayerTier(boss);
        // A win has a drop, its drop tier and an empty progress line. A loss has no drop, tier 0
        // and a progress line, e.g. SVEN gives "Wolf Slayer LVL 7 · 145,320 XP to go".
        if (won) {
            return new SlayerFinale(boss, tier, slayerDrop(boss), slayerDropTier(boss), "");
        }
        return new SlayerFinale(
                boss, tier, null, 0, slayerType(boss) + " Slayer LVL 7 · 145,320 XP to go");
    }

    /** The slayer a boss belongs to. */
    public static String slayerType(SlayerFinale.Boss boss) {
        return switch (boss) {
            case SVEN -> "Wolf";
            case VAMPIRE -> "Vampire";
            case BLAZE -> "Blaze";
            case VOIDGLOOM -> "Enderman";
            case TARANTULA -> "Spider";
            case REVENANT -> "Zombie";
        };
    }

    // ─── Superpairs ──────────────────────────────────────────────────────────

    public static DiceSlots dice(boolean jackpot) {
        // The first argument is true in both cases; only the number and the label differ, 6 with
        // "+240" against 4 with "+80".
        return jackpot ? new DiceSlots(true, 6, "+240") : new DiceSlots(true, 4, "+80");
    }

    public static DropItem vaultReward(boolean metaphysical) {
        return metaphysical
                ? item(
                        new Sample("METAPHYSICAL_SERUM", "Metaphysical Serum", EPIC, 3_200_000), 1)
                : item(
                        new Sample("GRAND_EXP_BOTTLE", "Grand Experience Bottle", UNCOMMON, 6_000), 1);
    }

    public static ExperimentVault vault(boolean metaphysical) {
        // The single flag picks both the reward and the outcome: the serum wins and the bottle
        // busts.
        return new ExperimentVault(
                "Superpairs", vaultReward(metaphysical), metaphysical ? Cutscene.Outcome.WIN : Cutscene.Outcome.BUST);
    }

    // ─── Chest Opening ───────────────────────────────────────────────────────

    public static List<DropItem> chestLoot(boolean kuudra, boolean bedrock, boolean win) {
        // Branches are tested in order, so kuudra overrides bedrock entirely. Outside Kuudra, a
        // bedrock win comes before a plain win, which comes before a bedrock bust.
        List<DropItem> loot = new ArrayList<>();
        if (kuudra && win) {
            loot.add(item(new Sample("TENTACLE_DYE", "Tentacle Dye", 0xFF55FF, 950_000_000), 1));
            loot.add(item(new Sample(
                    "BURNING_KUUDRA_CORE", "Burning Kuudra Core", LEGENDARY, 4_000_000), 1));
            loot.add(item(new Sample("KUUDRA_TEETH", "Kuudra Teeth", RARE, 9_000), 4));
            loot.add(item(new Sample("ESSENCE_CRIMSON", "Crimson Essence", 0xFF55FF, 1_500), 80));
        } else if (kuudra) {
            loot.add(item(new Sample("AURORA_BOOTS", "Aurora Boots", LEGENDARY, 350_000), 1));
            loot.add(item(new Sample("KUUDRA_TEETH", "Kuudra Teeth", RARE, 9_000), 6));
            loot.add(item(new Sample("ESSENCE_CRIMSON", "Crimson Essence", 0xFF55FF, 1_500), 45));
        } else if (win && bedrock) {
            // F7 bedrock top-item pool.
            loot.add(item(new Sample("NECRON_HANDLE", "Necron's Handle", EPIC, 380_000_000), 1));
            loot.add(item(
                    new Sample("RECOMBOBULATOR_3000", "Recombobulator 3000", LEGENDARY, 7_600_000), 1));
            loot.add(item(new Sample("ESSENCE_WITHER", "Wither Essence", 0xFF55FF, 3_000), 40));
        } else if (win) {
            loot.add(item(new Sample("WITHER_SHIELD_SCROLL", "Wither Shield", EPIC, 230_000_000), 1));
            loot.add(item(new Sample("ESSENCE_WITHER", "Wither Essence", 0xFF55FF, 3_000), 30));
            loot.add(item(new Sample("ESSENCE_UNDEAD", "Undead Essence", 0xFF55FF, 1_200), 25));
        } else if (bedrock) {
            loot.add(item(new Sample("HOT_POTATO_BOOK", "Hot Potato Book", EPIC, 80_000), 1));
            loot.add(item(new Sample("ESSENCE_WITHER", "Wither Essence", 0xFF55FF, 3_000), 20));
            loot.add(item(new Sample("ESSENCE_UNDEAD", "Undead Essence", 0xFF55FF, 1_200), 30));
        } else {
            loot.add(item(new Sample("HOT_POTATO_BOOK", "Hot Potato Book", EPIC, 80_000), 1));
            loot.add(item(new Sample("ESSENCE_WITHER", "Wither Essence", 0xFF55FF, 3_000), 12));
            loot.add(item(new Sample("ESSENCE_UNDEAD", "Undead Essence", 0xFF55FF, 1_200), 20));
        }
        return loot;
    }

    /** The chest with a bedrock chest winning and any other busting. */
    public static ChestReel chest(boolean kuudra, boolean bedrock) {
        // Only bedrock chests win here. A Kuudra chest with bedrock=false therefore busts, and
        // with bedrock=true it wins.
        return chest(kuudra, bedrock, bedrock);
    }

    public static ChestReel chest(boolean kuudra, boolean bedrock, boolean win) {
        List<DropItem> loot = chestLoot(kuudra, bedrock, win);
        // getFirst() needs a non-empty list, and every chestLoot branch adds at least three items.
        // The strict comparison keeps the earlier item on a tie. Example with fallback prices for
        // a bedrock win: Necron's Handle at 380,000,000 beats the Recombobulator at 7,600,000 and
        // 40 Wither Essence at 120,000.
        DropItem top = loot.getFirst();
        for (DropItem item : loot) {
            if (item.price() > top.price()) {
                top = item;
            }
        }
        // The reel is a copy, so the fillers added below stay out of the loot used for the top
        // item and the summary.
        List<DropItem> reel = new ArrayList<>(loot);
        if (kuudra) {
            // Filler items for the reel.
            reel.add(item(new Sample("AURORA_CHESTPLATE", "Aurora Chestplate", LEGENDARY, 1_200_000), 1));
            reel.add(item(new Sample("HOLLOW_WAND", "Hollow Wand", EPIC, 900_000), 1));
        } else {
            // One filler book, then 20 items from the floor-7 reel pool.
            reel.add(item(new Sample("FUMING_POTATO_BOOK", "Fuming Potato Book", EPIC, 1_300_000), 1));
            // Twenty floor-7 stacks drawn for the matching chest type are converted to drop items,
            // which makes the non-Kuudra reel the loot plus 21 entries.
            for (ItemStack chest : ChestOpeningAnimation.reelPool("F7", bedrock ? "bedrock" : "obsidian", 20)) {
                reel.add(ChestTrigger.fromStack(chest));
            }
        }
        Cutscene.Outcome outcome = win ? Cutscene.Outcome.WIN : Cutscene.Outcome.BUST;
        if (kuudra) {
            // A Kuudra chest lists a single cost, the 4,400,000 key.
            ChestReel.Summary summary =
                    new ChestReel.Summary(loot, List.of(new ChestReel.Cost("Infernal Kuudra Key", 4_400_000)));
            return new ChestReel(
                    ChestReel.Kind.KUUDRA,
                    ChestReel.Look.PAID_INFERNAL,
                    "PAID CHEST",
                    "Kuudra · Infernal Tier",
                    top,
                    reel,
                    outcome,
                    summary);
        }
        // A dungeon chest lists two costs: 4,000,000 for bedrock or 2,500,000 for obsidian, plus a
        // 600,000 key.
        ChestReel.Summary summary = new ChestReel.Summary(
                loot,
                List.of(
                        new ChestReel.Cost("Chest cost", bedrock ? 4_000_000 : 2_500_000),
                        new ChestReel.Cost("Dungeon Chest Key", 600_000)));
        return new ChestReel(
                ChestReel.Kind.DUNGEON,
                bedrock ? ChestReel.Look.BEDROCK : ChestReel.Look.OBSIDIAN,
                bedrock ? "BEDROCK CHEST" : "OBSIDIAN CHEST",
                "The Catacombs · Floor VII",
                top,
                reel,
                outcome,
                summary);
    }
}
