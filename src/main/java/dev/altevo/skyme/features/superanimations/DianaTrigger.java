package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SuperAnimationsConfig;
import dev.altevo.skyme.features.chat.CopyBigDrops;
import dev.altevo.skyme.util.SkyblockState;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;

import org.jspecify.annotations.Nullable;

/**
 * Chopping Block's Diana trigger - wins (big-drop chat lines), the Griffin
 * Feather bust, and the Mythological Dye find.
 * <p>
 * Drops get themed cutscenes: each big Diana drop maps to an effect and a
 * boss head - Minos Inquisitor books get glyphs, King Minos drops get stars,
 * the storm is just for the dye find. Other known Diana drops play with
 * generic stars.
 */
public final class DianaTrigger {
    // "RARE DROP! You dug out a Griffin Feather!" - a bust (no price, no stack).
    static final Pattern GRIFFIN_FEATHER = Pattern.compile(
            "RARE DROP! You dug out a Griffin Feather!");
    // "WOW! <player> found a Mythological Dye!" - the broadcast (any rank tag),
    // which names the finder so we can tell our dye from another player's.
    static final Pattern DYE = Pattern.compile(
            "WOW! (?:\\[[A-Z+]+] )?(?<player>[A-Za-z0-9_]+)"
                    + " found (?:a|an) (?<dye>[A-Za-z ]+ Dye)(?: #[\\d,]+)?!");

    /**
     * A Diana drop's scene flavor: the effect signature and boss head it
     * borrows, and hover odds when known.
     */
    record Kind(ChoppingBlock.Effect effect, ChoppingBlock.Head head,
                @Nullable String odds) {}

    /** Rare Diana loot with no themed flavor: stars and the champion head. */
    private static final Kind OTHER = new Kind(
            ChoppingBlock.Effect.STARS, ChoppingBlock.Head.CHAMPION, null);

    /** Big Diana drops and their scene flavor. */
    static final java.util.Map<String, Kind> DROPS = java.util.Map.ofEntries(
            // Minos Inquisitors drop the book - 1 in ~100.
            java.util.Map.entry("ENCHANTMENT_ULTIMATE_CHIMERA_1",
                    new Kind(ChoppingBlock.Effect.GLYPHS,
                            ChoppingBlock.Head.INQUISITOR, "1 in ~100 Minos Inquisitors")),
            java.util.Map.entry("ULTIMATE_CHIMERA;1",
                    new Kind(ChoppingBlock.Effect.GLYPHS,
                            ChoppingBlock.Head.INQUISITOR, "1 in ~100 Minos Inquisitors")),
            // King Minos - 1 in ~500.
            java.util.Map.entry("SHIMMERING_WOOL",
                    new Kind(ChoppingBlock.Effect.STARS,
                            ChoppingBlock.Head.MINOS, "1 in ~500 King Minos")),
            java.util.Map.entry("MINOS_RELIC", OTHER),
            java.util.Map.entry("DAEDALUS_STICK", OTHER),
            java.util.Map.entry("DWARF_TURTLE_SHELMET", OTHER),
            java.util.Map.entry("CROCHET_TIGER_PLUSHIE", OTHER),
            java.util.Map.entry("ANTIQUE_REMEDIES", OTHER),
            // Crown of Greed: King Minos - 1 in ~50.
            java.util.Map.entry("CROWN_OF_GREED",
                    new Kind(ChoppingBlock.Effect.STARS,
                            ChoppingBlock.Head.MINOS, "1 in ~50 King Minos")),
            java.util.Map.entry("WASHED_UP_SOUVENIR", OTHER),
            java.util.Map.entry("HILT_OF_REVELATIONS", OTHER),
            java.util.Map.entry("CRETAN_URN", OTHER),
            java.util.Map.entry("MANTI_CORE", OTHER),
            java.util.Map.entry("BRAIN_FOOD", OTHER),
            java.util.Map.entry("FABLED_STINGER", OTHER),
            java.util.Map.entry("FATEFUL_STINGER", OTHER),
            java.util.Map.entry("BRAIDED_GRIFFIN_FEATHER", OTHER),
            java.util.Map.entry("MYTH_THE_FISH", OTHER));

    /**
     * Set once by init and never cleared, so a second init call does nothing.
     */
    private static boolean registered;

    private DianaTrigger() {
    }

    /** Hooks the client chat-receive events (idempotent). */
    public static void init() {
        // Without this guard, a second init would register onChat again and play every cutscene
        // twice. It would also add a duplicate drop claim.
        if (registered) return;
        registered = true;
        ClientReceiveMessageEvents.ALLOW_GAME
                .register((ClientReceiveMessageEvents.AllowGame) DianaTrigger::onChat);
        // The claim reads the config on every call. A listed Diana drop is claimed only while both
        // the global and Diana switches are on, so other drop features can show it whenever Diana
        // animations are off.
        DropClaims.add(id -> DROPS.containsKey(id) && playing());
    }

    private static SuperAnimationsConfig config() {
        return SuperAnimations.config();
    }

    private static boolean playing() {
        // Both the global Super Animations switch and the Diana switch must be on.
        return config().enabled && config().diana.enabled;
    }

    /**
     * The chat path - feeds every non-overlay game line to onLine and never
     * cancels it. Never throws.
     */
    static boolean onChat(net.minecraft.network.chat.Component message, boolean overlay) {
        // Overlay lines and lines outside SkyBlock pass through untouched. Returning true always
        // keeps the message in chat.
        if (overlay || !SkyblockState.skyblockFeaturesActive()) return true;
        // Any failure is logged and the line is kept.
        // The Component rides along so drop sniffing can read the hover.
        try {
            onLine(message, message.getString());
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Chopping Block trigger failed", e);
        }
        return true;
    }

    /**
     * The cutscene one chat line plays, or null. Ledger entries are recorded
     * whether or not a cutscene plays.
     */
    public static @Nullable ChoppingBlock onLine(
            net.minecraft.network.chat.Component hover, String rawLine) {
        // Formatting codes and edge whitespace are removed because every pattern uses matches(),
        // which must cover the whole bare line.
        String line = ChatFormatting.stripFormatting(rawLine).strip();
        // The feather is checked before the rare-drop path, so a feather line never reaches the
        // DROPS lookup.
        if (GRIFFIN_FEATHER.matcher(line).matches()) {
            // The bust is logged before any config check, so the ledger counts it even when
            // animations are off.
            Ledger.record("diana", false, null, 0);
            // WINS_ONLY silences busts, but the bust stays recorded in the ledger.
            if (!playing() || config().diana.playOn
                    == SuperAnimationsConfig.PlayOn.WINS_ONLY) return null;
            return play(SceneSamples.dianaBust());
        }
        Matcher dye = DYE.matcher(line);
        if (dye.matches()) {
            // Only our own Mythological Dye is a win; other dyes and other
            // players' finds stay silent.
            if (!dye.group("dye").equals("Mythological Dye")
                    || !dye.group("player").equals(net.minecraft.client.Minecraft
                    .getInstance().getUser().getName())) {
                // Dyes found by other players and dyes other than the Mythological one are not
                // recorded in the ledger either.
                return null;
            }
            return win(dyeDrop(0), ChoppingBlock.Effect.STORM,
                    ChoppingBlock.Head.INQUISITOR);
        }
        // The tier word is in the text; a negative tier means this is not a
        // rare drop line.
        int tier = Triggers.rareDropTier(line);
        // Lines with no tier word stop here, before any drop parsing.
        if (tier < 0) return null;
        CopyBigDrops.Drop drop = CopyBigDrops.parse(line);
        // Pets are left to other overlays.
        if (drop == null || drop.pet()) return null;
        // Candidate ids come from the hover and the text; the first themed
        // one wins.
        for (String id : CopyBigDrops.candidateIds(hover, drop)) {
            // Ids not in DROPS are skipped, so a non-Diana candidate never blocks a later themed
            // one.
            Kind kind = DROPS.get(id);
            if (kind == null) continue;
            // The count goes into both the name and the price. For example, 3 drops at 10,000
            // coins each show as "Name x3" worth 30,000. A zero total makes dianaDrop retry the
            // price lookup for a single item.
            return win(dianaDrop(id,
                            drop.count() > 1 ? drop.name() + " x" + drop.count()
                                    : drop.name(),
                            tier, Drops.price(id) * drop.count()),
                    kind.effect(), kind.head());
        }
        // Not a themed drop.
        return null;
    }

    /**
     * Logs the win, then plays it when enabled and worth at least the
     * minimum drop value.
     */
    private static @Nullable ChoppingBlock win(DropItem item,
                                               ChoppingBlock.Effect effect, ChoppingBlock.Head head) {
        // The win is logged before the enabled and value checks, so wins below the minimum still
        // reach the ledger.
        Ledger.record("diana", true, item.name(), item.price());
        if (!playing() || item.price()
                        < config().minDropValue.coins) return null;
        return play(new ChoppingBlock(item, effect, head,
                Cutscene.Outcome.WIN));
    }

    private static ChoppingBlock play(ChoppingBlock block) {
        SuperAnimations.play(block, false);
        return block;
    }

    // --- Drops ---

    /**
     * A Diana drop card: amber name, tier banner, the themed odds when known
     * and a first-ever scene for a few drops. Chimera ids are normalised and
     * a missing price is looked up.
     */
    static DropItem dianaDrop(String id, String displayName, int tier,
                              double price) {
        // Ids missing from DROPS fall back to OTHER, which gives stars, the champion head and no
        // odds.
        Kind kind = DROPS.getOrDefault(id, OTHER);
        // Any id containing "CHIMERA" is treated as the book. Its price comes from the enchantment
        // id, and its card and first-ever scene use the semicolon id.
        boolean chimera = id.contains("CHIMERA");
        if (price <= 0) price = Drops.price(
                chimera ? "ENCHANTMENT_ULTIMATE_CHIMERA_1" : id);
        String dropId = chimera ? "ULTIMATE_CHIMERA;1" : id;
        // Only these three drops get a first-ever scene; every other id gets null.
        String firstScene = switch (dropId) {
            case "ULTIMATE_CHIMERA;1" ->
                    "diana/drop_chimera_book";
            case "SHIMMERING_WOOL" ->
                    "diana/drop_shimmering_wool";
            case "MINOS_RELIC" ->
                    "diana/drop_minos_relic";
            default -> null;
        };
        return SceneSamples.drop(dropId, displayName, 0xFFAA00, price,
                SceneSamples.tierText(tier),
                SceneSamples.tierColor(tier),
                kind.odds(), firstScene);
    }

    /**
     * The Mythological Dye card with the "WOW!" banner; no odds and no
     * first-ever scene.
     */
    static DropItem dyeDrop(double price) {
        return SceneSamples.drop("DYE_MYTHOLOGICAL", "Mythological Dye",
                0x6F6F0C, price, "WOW!", 0xFF55FF, null, null);
    }

    /**
     * The Griffin Feather card - blue name, no price, no banner, with its
     * first-ever scene.
     */
    static DropItem featherDrop() {
        return SceneSamples.drop("GRIFFIN_FEATHER", "Griffin Feather",
                0x5555FF, 0, null, 0, null, "diana/drop_griffin_feather");
    }

}
