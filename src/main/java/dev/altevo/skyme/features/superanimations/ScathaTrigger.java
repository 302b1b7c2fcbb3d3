package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SuperAnimationsConfig;
import dev.altevo.skyme.features.chat.CopyBigDrops;
import dev.altevo.skyme.features.mining.MiningUtil;
import dev.altevo.skyme.features.mining.scatha.WormTracker;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.SkyblockState;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The Scatha cleaver's watcher: Scatha kills and Scatha pet drops, matched within a 2s window.
 * On every-time play with busts shown, a kill starts a {@link ScathaCleaver#pendingKill()} that
 * the pet message then decides; otherwise the pet message plays the win.
 */
public final class ScathaTrigger {
    private ScathaTrigger() {}

    /**
     * Picks the color code in front of the pet's name in a "PET DROP!" message.
     */
    private static final Pattern PET_COLOR = Pattern.compile(
            "PET DROP! (?:§.)*?§(?<color>[0-9a-f])(?:§[k-or])*(?<name>[^§(]+)");

    /** How close a kill and a pet drop must be to count as the same drop. */
    private static final long MATCH_MS = 2000;

    private static long killAt = 0;
    private static long petAt = 0;
    private static @Nullable ScathaCleaver pending = null;

    public static void init() {
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, actionBar) -> {
            if (!actionBar) {
                try {
                    onChat(message);
                } catch (Exception e) {
                    SkyMe.LOGGER.error("[SkyMe] Super Animations Scatha trigger failed", e);
                }
            }
            // Always returning true means the message is never suppressed. Exceptions are logged
            // so a bad message cannot break chat.
            return true;
        });
        WormTracker.listen(new WormTracker.Listener() {
            @Override
            public void kill(WormTracker.Worm worm, boolean report, long at) {
                if (worm.scatha) {
                    onKill(at);
                }
            }
        });
        ClientTickEvents.END_CLIENT_TICK.register(ScathaTrigger::tick);
    }

    /** The pet tier for a color code, or -1 for any other code. */
    static int tier(char color) {
        return switch (color) {
            case 'f' -> 0;
            case '9' -> 2;
            case '5' -> 3;
            case 'a' -> 1;
            case '6' -> 4;
            case 'd' -> 5;
            default -> -1;
        };
    }

    /** The parsed card art for a Scatha pet message, or null for anything else. */
    static SceneArt.@Nullable SceneDrop pet(Component message) {
        CopyBigDrops.Drop drop = CopyBigDrops.parse(
                ChatFormatting.stripFormatting(message.getString()).strip());
        if (drop == null || !drop.pet() || !drop.name().endsWith("Scatha")) {
            return null;
        }
        Matcher color = PET_COLOR.matcher(MiscText.chatMessage(message));
        // When no color code matches, '6' is used, which maps to tier 4.
        char code = color.find() ? color.group("color").charAt(0) : '6';
        int tier = tier(code);
        // An unknown color code also falls back to tier 4. A fallback price of 0 leaves an
        // unpriced pet at 0.
        return sample(tier >= 0 ? tier : 4, Drops.legacyColor("§" + code, 0xFFAA00), 0);
    }

    /** The Scatha pet card at a tier, priced from live data when known, else the fallback. */
    static SceneArt.SceneDrop sample(int tier, int rgb, double fallbackPrice) {
        String bazaarId = "SCATHA;" + tier;
        double price = Drops.price(bazaarId);
        if (price <= 0) {
            price = fallbackPrice;
        }
        return new SceneArt.SceneDrop(
                bazaarId,
                new DropItem("[Lvl 1] Scatha", rgb, Drops.stack(bazaarId, "Scatha"), price),
                SceneArt.tex("scatha", "drop_scatha_pet"));
    }

    private static boolean playing() {
        SuperAnimationsConfig cfg = SuperAnimations.config();
        return cfg.enabled && cfg.scatha.enabled;
    }

    /**
     * Every-time kills with busts shown start the cutscene the moment the worm dies; the pet
     * message then decides it.
     */
    private static boolean startsOnKill() {
        SuperAnimationsConfig cfg = SuperAnimations.config();
        return playing()
                && cfg.scatha.playOn == SuperAnimationsConfig.PlayOn.EVERY_TIME
                && cfg.busts != SuperAnimationsConfig.Busts.OFF;
    }

    static void onChat(Component message) {
        if (!SkyblockState.skyblockFeaturesActive() || !MiningUtil.isInCrystalHollows()) {
            return;
        }
        SceneArt.SceneDrop gained = pet(message);
        if (gained == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Ledger.record("scatha", true, gained.name(), gained.price()); // recorded even when not playing
        // Read the pending cutscene and the kill window before clearing them. Clearing first means
        // a second pet message cannot decide the same cutscene again.
        ScathaCleaver waiting = pending;
        boolean armed = killAt > 0 && now - killAt < MATCH_MS;
        pending = null;
        killAt = 0;
        // The cutscene already running from the kill accepts this pet, so nothing new starts.
        if (waiting != null && waiting.decide(gained)) {
            return;
        }
        if (!playing()) {
            if (!armed) {
                petAt = now; // a kill arriving after the pet still matches it
            }
            return;
        }
        // The kill's cutscene is still showing but would not take this pet, so it is cut before
        // the win plays.
        if (waiting != null && SuperAnimations.current() == waiting) {
            SuperAnimations.stop("pet after the cut", false);
        }
        SuperAnimations.playNowIfIdle(new ScathaCleaver(gained, Cutscene.Outcome.WIN));
        if (!armed) {
            // Only a pet with no recent kill is remembered, so a kill up to 2s after it is treated
            // as this same drop.
            petAt = now; // a kill arriving after the pet still matches it
        }
    }

    static void onKill(long at) {
        if (!SkyblockState.skyblockFeaturesActive()) {
            return;
        }
        // The pet came first: consume it so this kill neither starts a cutscene nor later records
        // a bust.
        if (petAt > 0 && at - petAt < MATCH_MS) {
            petAt = 0; // the pet already arrived for this kill
            return;
        }
        // This is set even when nothing will play, so tick can record a bust and onChat can see
        // the kill.
        killAt = at;
        if (!startsOnKill()) {
            return;
        }
        // Play the cutscene now while chat decides it.
        ScathaCleaver cutscene = ScathaCleaver.pendingKill();
        pending = cutscene;
        SuperAnimations.playNowIfIdle(cutscene);
    }

    private static void tick(Minecraft client) {
        long now = System.currentTimeMillis();
        if (petAt > 0 && now - petAt >= MATCH_MS) {
            petAt = 0;
        }
        // No pet came within 2s of the kill, so it goes down as a bust. Any cutscene already
        // running is left to finish on its own.
        if (killAt > 0 && now - killAt >= MATCH_MS) {
            killAt = 0;
            pending = null; // no pet came for the kill
            Ledger.record("scatha", false, null, 0);
        }
    }

    /**
     * Whether a name tag is a Scatha's health tag: "Scatha" with a ❤, and no "'s " as in a line
     * naming someone's Scatha.
     */
    static boolean isScathaTag(String text) {
        String stripped = ChatFormatting.stripFormatting(text);
        // stripFormatting can return null, so that is checked first. "'s " excludes a tag that
        // names someone's Scatha.
        return stripped != null
                && stripped.contains("Scatha")
                && stripped.contains("❤")
                && !stripped.contains("'s ");
    }

    /** A Scatha kill {@code elapsedMs} ago — test seam for the match window. */
    public static void killForTesting(long elapsedMs) {
        // This backdates the kill, so an elapsedMs of 2000 or more expires on the next tick.
        onKill(System.currentTimeMillis() - elapsedMs);
    }

    public static void resetForTesting() {
        killAt = 0;
        petAt = 0;
        pending = null;
    }
}
