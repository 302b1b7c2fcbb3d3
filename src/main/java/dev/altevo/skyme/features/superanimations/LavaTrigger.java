package dev.altevo.skyme.features.superanimations;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SuperAnimationsConfig;
import dev.altevo.skyme.features.chat.CopyBigDrops;
import dev.altevo.skyme.features.fishing.SeaCreature;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.util.SkyblockState;

import java.util.HashSet;
import java.util.EnumSet;
import java.util.Set;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The lava fishing trigger. A lava sea creature catch arms a five-minute window; a rare drop line
 * inside that window whose item is in the current mode's loot list (the {@code Lava} or
 * {@code Crystal Hollows} category of the repo's fishing drop list) plays the lava cutscene.
 */
public final class LavaTrigger {
    // Lava sea creatures, matched by suffix against their chatMessage strings so the catch line's
    // prefix never matters.
    private static final Set<SeaCreature> LAVA_CREATURES = EnumSet.of(
            SeaCreature.FRIED_CHICKEN, SeaCreature.VOLCANIC_SNAIL, SeaCreature.FIREPROOF_WITCH,
            SeaCreature.MAGMA_SLUG, SeaCreature.MOOGMA, SeaCreature.LAVA_LEECH, SeaCreature.PYROCLASTIC_WORM,
            SeaCreature.MAGMA_PILLAR, SeaCreature.LAVA_FLAME, SeaCreature.FIRE_EEL, SeaCreature.TAURUS,
            SeaCreature.THUNDER, SeaCreature.FIERY_SCUTTLER, SeaCreature.LORD_JAWBUS, SeaCreature.RAGNAROK,
            SeaCreature.FLAMING_WORM, SeaCreature.LAVA_BLAZE, SeaCreature.LAVA_PIGMAN, SeaCreature.PLHLEGBLAST);

    /**
     * 300_000 ms is five minutes. A drop line only counts while the last lava catch is younger
     * than this.
     */
    private static final long CATCH_WINDOW = 300_000L;

    private static long lastCatch;

    private static @Nullable JsonObject parsed;
    private static Set<String> lavaDrops = Set.of();
    private static Set<String> hollowsDrops = Set.of();

    private LavaTrigger() {
    }

    public static void init() {
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            // Overlay (action bar) messages never arm or trigger anything.
            if (!overlay) {
                try {
                    onChat(message);
                } catch (Exception e) {
                    SkyMe.LOGGER.error("[SkyMe] Super Animations lava trigger failed", e);
                }
            }
            // This always returns true, so chat is never suppressed. Failures are logged instead
            // of rethrown.
            return true;
        });
        Triggers.claim(LavaTrigger::claims);
    }

    /**
     * Resource-id based art for the three bespoke lava drops, keyed by the loot candidate id;
     * null for every other drop.
     */
    static @Nullable Identifier icon(String key) {
        return switch (key) {
            case "RADIOACTIVE_VIAL" -> SceneArt.tex("lava", "drop_radioactive_vial");
            case "BURNT_TEXTS" -> SceneArt.tex("lava", "drop_burnt_texts");
            case "DYE_CARMINE" -> SceneArt.tex("lava", "drop_carmine_dye");
            default -> null;
        };
    }

    /** Lava candidates for the current mode, parsed from the repo category maps and cached by
     * document instance. Outside the Crimson Isle and the Crystal Hollows the set is empty. */
    private static Set<String> drops() {
        JsonObject doc = MiscRepo.getConstant("FishingProfitItems");
        if (doc != parsed) {
            // The cache is keyed by reference and `parsed` is set before parsing. If a document
            // throws partway through, it is not parsed again, and the previous sets stay in use. A
            // null document never replaces the initial null, so both sets stay empty.
            parsed = doc;
            lavaDrops = category(doc, "Lava");
            hollowsDrops = category(doc, "Crystal Hollows");
        }
        return switch (SkyblockState.mode()) {
            case "crimson_isle" -> lavaDrops;
            case "crystal_hollows" -> hollowsDrops;
            default -> Set.of();
        };
    }

    /** Entries stored as "id;level" also get an ENCHANTMENT_ID_LEVEL candidate so both spellings
     * match {@link CopyBigDrops#candidateIds}' set lookup. Attribute shards keep only their
     * full id. */
    private static Set<String> category(@Nullable JsonObject doc, String name) {
        var result = new HashSet<String>();
        if (doc != null && doc.get("categories") instanceof JsonObject categories
                && categories.get(name) instanceof JsonArray array) {
            for (JsonElement element : array) {
                String entry = element.getAsString();
                result.add(entry);
                int split = entry.indexOf(';');
                if (split > 0 && !entry.startsWith("ATTRIBUTE_SHARD")) {
                    // Only the first ';' splits the entry. For example, "PROTECTION;6" also adds
                    // "ENCHANTMENT_PROTECTION_6". An entry that starts with ';' adds no extra
                    // candidate.
                    result.add("ENCHANTMENT_" + entry.substring(0, split) + "_" + entry.substring(split + 1));
                }
            }
        }
        return Set.copyOf(result);
    }

    private static boolean recentCatch() {
        // With lastCatch still 0 the difference is huge, so the window stays closed until the
        // first catch. A clock set backwards gives a negative difference, which keeps the window
        // open.
        return System.currentTimeMillis() - lastCatch < CATCH_WINDOW;
    }

    private static boolean claims(String plain) {
        SuperAnimationsConfig config = SuperAnimations.config();
        // Claiming reuses the same gates as playback but neither records nor plays anything. Pet
        // drops are never claimed.
        if (!config.enabled || !config.lava.enabled || !recentCatch()) {
            return false;
        }
        CopyBigDrops.Drop drop = CopyBigDrops.parse(plain);
        if (drop == null || drop.pet()) {
            return false;
        }
        Set<String> drops = drops();
        return CopyBigDrops.candidateIds(Component.literal(plain), drop).stream().anyMatch(drops::contains);
    }

    // ========== live chat path ==========

    static void onChat(Component text) {
        if (!SkyblockState.skyblockFeaturesActive()) {
            return;
        }
        String plain = ChatFormatting.stripFormatting(text.getString()).strip();
        for (SeaCreature creature : LAVA_CREATURES) {
            // A catch line re-arms the window and returns, so it is never also treated as a drop
            // line.
            if (plain.endsWith(creature.chatMessage())) {
                lastCatch = System.currentTimeMillis();
                return;
            }
        }
        if (!recentCatch() || Triggers.rareDropTier(plain) < 0) {
            return;
        }
        Set<String> drops = drops();
        // Outside the two modes the set is empty, so drop lines are not parsed at all.
        if (drops.isEmpty()) {
            return;
        }
        SceneArt.SceneDrop dropped = SceneArt.fromDropLine(text, plain, drops, LavaTrigger::icon);
        if (dropped == null) {
            return;
        }
        SuperAnimationsConfig config = SuperAnimations.config();
        // The threshold is inclusive. The ledger records every matched drop, even when the feature
        // or lava animation is disabled.
        boolean win = dropped.price() >= config.minDropValue.coins;
        Ledger.record("lava", win, dropped.name(), dropped.price());
        if (!config.enabled || !config.lava.enabled) {
            return;
        }
        if (!win && config.lava.playOn == SuperAnimationsConfig.PlayOn.WINS_ONLY) {
            return;
        }
        SuperAnimations.play(new LavaEruption(dropped, win ? Cutscene.Outcome.WIN : Cutscene.Outcome.BUST), false);
    }

    // ========== test support ==========

    public static void resetForTesting() {
        // Only the catch window is cleared. The cached drop sets are kept.
        lastCatch = 0L;
    }
}
