package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SuperAnimationsConfig;
import dev.altevo.skyme.features.chat.CopyBigDrops;
import dev.altevo.skyme.features.fishing.skyhanni.SeaCreatureDetection;
import dev.altevo.skyme.features.misc.skyhannidata.ItemAddManager;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Chat, item adds and sea creature events -&gt; the three fishing Super Animations:
 * Fishfest (Great White Shark tooth and Megalodon pet), Titanoboa (shed and Aquamarine
 * Dye) and the Wiki Tiki (Tiki Mask), plus the bust when a caught creature goes
 * without a drop.
 *
 * <p>Catches are remembered for a while so that the creature's drops can be attributed
 * to it. A creature of one's own that despawns is a pending bust; if no win for it
 * arrives within the drop window, the bust is recorded and may play.
 */
public final class FishingTrigger {
    static final String GREAT_WHITE = "Great White Shark";

    static final String TITANOBOA = "Titanoboa";

    static final String WIKI_TIKI = "Wiki Tiki";

    /** A catch older than this no longer counts: a drop then is from something else. */
    private static final long CATCH_MILLIS = 6 * 60_000;

    /**
     * The drop's chat line can lag the despawn, so a pending bust waits this long for
     * a win before it counts.
     */
    private static final long DROP_WINDOW_MILLIS = 3_000;

    private static final Map<String, Long> LAST_CATCH = new HashMap<>();

    /** The creature's most recent drop: a win this fresh owns any bust still waiting. */
    private static final Map<String, Long> LAST_WIN = new HashMap<>();

    private record Pending(String creature, long goneAt) {
    }

    /** Creatures gone, awaiting their drop line (checked on the tick). */
    private static final List<Pending> PENDING = new ArrayList<>();

    private static boolean registered;

    private FishingTrigger() {
    }

    public static void init() {
        // Without this guard a second call would register every listener again, and each trigger
        // would fire twice per event.
        if (registered) {
            return;
        }
        registered = true;
        SeaCreatureDetection.init();
        ItemAddManager.init();

        SeaCreatureDetection.addFishListener((creature, ignored) -> onCatch(creature.name()));

        SeaCreatureDetection.addListener(new SeaCreatureDetection.Listener() {
            @Override
            public void onDeSpawn(SeaCreatureDetection.LivingSeaCreature creature) {
                // Only despawns of one's own creatures become pending busts.
                if (creature.isOwn) {
                    onGone(creature.seaCreature.name());
                }
            }
        });

        // The shark tooth is detected by the item entering the inventory.
        ItemAddManager.onItemAdd((itemId, count, source) -> {
            if ("GREAT_WHITE_SHARK_TOOTH".equals(itemId)
                    && caughtRecently(GREAT_WHITE)) {
                safe(() -> win("fishfest", GREAT_WHITE,
                        sharkTooth(0, count)));
            }
        });

        ClientReceiveMessageEvents.ALLOW_GAME.register(FishingTrigger::onChat);

        ClientTickEvents.END_CLIENT_TICK.register(client -> checkBusts());

        // The shed and mask ids are claimed only while their cutscene would play, and every other
        // id is left unclaimed.
        DropClaims.add(id -> switch (id) {
            case "TITANOBOA_SHED" -> playing(SuperAnimations.config().titanoboa);
            case "TIKI_MASK" -> playing(SuperAnimations.config().tiki);
            default -> false;
        });
    }

    private static void safe(Runnable run) {
        try {
            run.run();
        } catch (Exception exception) {
            SkyMe.LOGGER.error("[SkyMe] Fishing cutscene trigger failed", exception);
        }
    }

    private static boolean playing(SuperAnimationsConfig.Cutscene cutscene) {
        return SuperAnimations.config().enabled && cutscene.enabled;
    }

    private static SuperAnimationsConfig.Cutscene settings(String scene) {
        SuperAnimationsConfig config = SuperAnimations.config();
        return switch (scene) {
            case "fishfest" -> config.fishfest;
            case "titanoboa" -> config.titanoboa;
            // Any scene other than fishfest and titanoboa uses the tiki settings.
            default -> config.tiki;
        };
    }

    /** The creature was caught: remember it so its next drop can win. */
    public static void onCatch(String creature) {
        // Other creatures are ignored, so their drops never count as a fishing win.
        if (creature.equals(GREAT_WHITE) || creature.equals(TITANOBOA)
                || creature.equals(WIKI_TIKI)) {
            LAST_CATCH.put(creature, System.currentTimeMillis());
        }
    }

    static boolean caughtRecently(String creature) {
        Long caught = LAST_CATCH.get(creature);
        // A catch at t counts for drops up to t + 359,999 ms and no longer from t + 360,000. Only
        // the latest catch per creature is kept.
        return caught != null && System.currentTimeMillis() - caught < CATCH_MILLIS;
    }

    /** One's own creature despawned: a bust is pending unless a win follows. */
    public static void onGone(String creature) {
        if (!creature.equals(GREAT_WHITE) && !creature.equals(TITANOBOA)
                && !creature.equals(WIKI_TIKI)) {
            return;
        }
        PENDING.add(new Pending(creature, System.currentTimeMillis()));
    }

    private static void checkBusts() {
        if (PENDING.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        Iterator<Pending> pending = PENDING.iterator();
        while (pending.hasNext()) {
            Pending gone = pending.next();
            // Younger entries stay in the list and are checked again on a later tick, so a bust is
            // judged no sooner than 3,000 ms after the despawn.
            if (now - gone.goneAt() < DROP_WINDOW_MILLIS) {
                continue;
            }
            // Removed before judging, so each pending despawn is resolved exactly once, even if
            // the bust throws.
            pending.remove();
            // A win within the drop window around the despawn cancels the bust.
            Long win = LAST_WIN.get(gone.creature());
            // A win cancels the bust if it came no earlier than one window before the despawn, or
            // at any time after it. With goneAt 10,000 and a 3,000 window, a win at 7,000 or later
            // cancels the bust, while a win at 6,999 or no win lets it through.
            if (win == null || win < gone.goneAt() - DROP_WINDOW_MILLIS) {
                safe(() -> bust(gone.creature()));
            }
        }
    }

    private static void bust(String creature) {
        String scene = sceneOf(creature);
        Ledger.record(scene, false, null, 0);
        SuperAnimationsConfig.Cutscene settings = settings(scene);
        // The bust is in the ledger even when nothing plays, and WINS_ONLY skips only the
        // cutscene.
        if (!playing(settings)
                || settings.playOn == SuperAnimationsConfig.PlayOn.WINS_ONLY) {
            return;
        }
        SuperAnimations.play(switch (scene) {
            case "fishfest" -> new SharkFin(sharkFins(), Cutscene.Outcome.BUST);
            case "titanoboa" -> new Sharpshooter(lilyPads(), Cutscene.Outcome.BUST);
            default -> new TikiTotem(jungleWood(), Cutscene.Outcome.BUST);
        }, false);
    }

    private static String sceneOf(String creature) {
        return switch (creature) {
            case GREAT_WHITE -> "fishfest";
            case TITANOBOA -> "titanoboa";
            default -> "tiki";
        };
    }

    static boolean onChat(Component component, boolean overlay) {
        if (overlay || !SkyblockState.skyblockFeaturesActive()) {
            // Always true, so the message is observed and never blocked.
            return true;
        }
        safe(() -> onLine(component, component.getString()));
        return true;
    }

    /** A trigger's cutscene (if it played), for tests and callers. */
    public static @Nullable Cutscene onLine(Component component, String message) {
        String plain = ChatFormatting.stripFormatting(message).strip();

        Matcher dye = DianaTrigger.DYE.matcher(plain);
        if (dye.matches()) {
            // A dye line ends here either way, so it never reaches the drop parsing below.
            if (dye.group("dye").equals("Aquamarine Dye")
                    && caughtRecently(TITANOBOA)) {
                // The announcement names the player: others' drops are ignored.
                if (!dye.group("player").equals(Minecraft.getInstance().getUser().getName())) {
                    return null;
                }
                return win("titanoboa", TITANOBOA, aquamarine(0));
            }
            return null;
        }

        CopyBigDrops.Drop drop = CopyBigDrops.parse(plain);
        if (drop == null) {
            return null;
        }
        // Any pet named "Megalodon" or ending in " Megalodon" counts.
        if (drop.pet()) {
            // Pet drops return here without the rare drop tier check.
            return drop.name().equals("Megalodon") || drop.name().endsWith(" Megalodon")
                    ? win("fishfest", GREAT_WHITE, megalodon(0)) : null;
        }

        // Shed and mask are matched against every candidate id of the drop line.
        int tier = Triggers.rareDropTier(plain);
        if (tier < 0) {
            return null;
        }
        // The first candidate id that is a shed or a mask decides, and later candidates are not
        // looked at.
        for (String dropId : CopyBigDrops.candidateIds(component, drop)) {
            if (dropId.equals("TITANOBOA_SHED")) {
                return win("titanoboa", TITANOBOA,
                        titanoboaShed(tier, Drops.price(dropId) * drop.count()));
            }
            if (dropId.equals("TIKI_MASK")) {
                return win("tiki", WIKI_TIKI,
                        tikiMask(tier, Drops.price(dropId) * drop.count()));
            }
        }
        return null;
    }

    private static @Nullable Cutscene win(String scene, String creature, DropItem drop) {
        // The win time is stored before any config check, so a disabled or below-minimum win still
        // cancels a pending bust for this creature.
        LAST_WIN.put(creature, System.currentTimeMillis());
        Ledger.record(scene, true, drop.name(), drop.price());
        SuperAnimationsConfig.Cutscene settings = settings(scene);
        // A drop priced below the minimum drop value is still recorded as a win but plays nothing
        // and returns null.
        if (!playing(settings) || drop.price() < SuperAnimations.config().minDropValue.coins) {
            return null;
        }
        Cutscene cutscene = switch (scene) {
            case "fishfest" -> new SharkFin(drop, Cutscene.Outcome.WIN);
            case "titanoboa" -> new Sharpshooter(drop, Cutscene.Outcome.WIN);
            default -> new TikiTotem(drop, Cutscene.Outcome.WIN);
        };
        SuperAnimations.play(cutscene, false);
        return cutscene;
    }

    static DropItem sharkTooth(double price, int count) {
        String name = count > 1 ? "Great White Shark Tooth x" + count : "Great White Shark Tooth";
        // Negative prices are clamped to 0.
        DropItem base = SceneSamples.drop("GREAT_WHITE_SHARK_TOOTH", "Great White Shark Tooth", 0xFFAA00,
                price > 0 ? price : 0, "RARE DROP!", 0xFFAA00,
                "1 in ~10 Great White Sharks", "fishfest/drop_shark_tooth");
        // A count of 0 or below is priced as one. Three teeth at base price p give 3p and the name
        // "Great White Shark Tooth x3".
        return new DropItem(name, base.rarityColor(), base.stack(),
                base.price() * Math.max(1, count), base.bannerText(), base.bannerColor(),
                base.odds(), null);
    }

    static DropItem megalodon(double price) {
        return SceneSamples.drop("MEGALODON;4", "Megalodon", 0xFFAA00, price,
                "PET DROP!", 0xFF55FF, "1 in ~100 Great White Sharks",
                "fishfest/drop_megalodon_pet");
    }

    static DropItem titanoboaShed(int tier, double price) {
        return SceneSamples.drop("TITANOBOA_SHED", "Titanoboa Shed", 0xFFAA00, price,
                "TITANOBOA DROP!", -1, "1 in ~500 Titanoboas", null);
    }

    static DropItem aquamarine(double price) {
        return SceneSamples.drop("DYE_AQUAMARINE", "Aquamarine Dye", 0x7FFFD4, price,
                "TITANOBOA DROP!", -1, "1 in ~50,000 Titanoboas",
                "titanoboa/drop_aquamarine_dye");
    }

    static DropItem sharkFins() {
        return SceneSamples.consolation("SHARK_FIN", "Shark Fin", 0x5555FF, 16, 2_000);
    }

    static DropItem lilyPads() {
        return SceneSamples.consolation("ENCHANTED_WATER_LILY", "Enchanted Lily Pad",
                0x55FF55, 3, 3_000);
    }

    static DropItem jungleWood() {
        return SceneSamples.consolation("ENCHANTED_JUNGLE_LOG", "Enchanted Jungle Wood",
                0x55FF55, 12, 1_200);
    }

    static DropItem tikiMask(int tier, double price) {
        return SceneSamples.drop("TIKI_MASK", "Tiki Mask", 0xFFAA00, price,
                SceneSamples.tierText(tier), SceneSamples.tierColor(tier),
                "1 in ~1,000 Wiki Tikis", "tiki/drop_tiki_mask");
    }

    public static void resetForTesting() {
        LAST_CATCH.clear();
        LAST_WIN.clear();
        PENDING.clear();
    }

    /** Tests cannot sleep 3s: shift pending despawns as if the window elapsed. */
    public static void flushBustsForTesting() {
        // Moving goneAt back by the window also moves the win cutoff back by the same amount.
        List<Pending> shifted = new ArrayList<>();
        for (Pending gone : PENDING) {
            shifted.add(new Pending(gone.creature(), gone.goneAt() - DROP_WINDOW_MILLIS));
        }
        PENDING.clear();
        PENDING.addAll(shifted);
        checkBusts();
    }
}
