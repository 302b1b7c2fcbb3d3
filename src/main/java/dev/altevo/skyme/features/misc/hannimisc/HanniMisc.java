package dev.altevo.skyme.features.misc.hannimisc;

import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.chat.patches.ChatPatchesHooks;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig;
import dev.altevo.skyme.util.CommandLinks;
import dev.altevo.skyme.util.SkyblockState;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/**
 * Registers the SkyHanni miscellaneous features and holds the pieces they share: the misc config
 * accessor, the skyblock gate, and the SkyHanni config import.
 */
public final class HanniMisc {

    /**
     * Modules that already failed once: log the stack trace only the first time.
     */
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();

    /**
     * Whether the one-time SkyHanni import already ran for this launch.
     */
    private static boolean importDone = false;

    /**
     * Counts client ticks; every 20th tick, about one second at 20 ticks per second, runs
     * onSecond.
     */
    private static int ticks = 0;

    private HanniMisc() {
    }

    public static void init() {
        // The client-side file storage and the repo data the features need.
        HanniMiscStorage.init();
        MiscRepo.init();
        HanniNeuData.init();

        // The one-time import, the per-tick work and the once-per-second work of the features.
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
            // Waits for the first tick with both a world and a player. The flag is set before the
            // call, so a throw from importOnce cannot make it retry every tick.
            if (!importDone && minecraft.level != null && minecraft.player != null) {
                importDone = true;
                importOnce();
            }
            safe("ch join island change", JoinCrystalHollows::onTick);
            safe("limbo tick", LimboTimeTracker::onTick);
            safe("fishing detection", ChargeBottleNotification::onTick);
            if (++ticks % 20 == 0) onSecond();
        });

        TemporaryArmorStands.init();
        BrewingStandOverlay.init();
        HanniTooltips.init();
        PiggyScoreboard.init();
        JoinCrystalHollows.init();
        ServerRestartTitle.init();
        UpgradeReminder.init();
        LimboTimeTracker.init();
        LimboPlaytime.init();
        ChargeBottleNotification.init();
        PerkpocalypseWarning.init();
        GfsPiggyBank.init();
        CoralFishHelper.init();
        GeorgeHelper.init();
        HighlightCurrentPet.init();
        HanniCommands.init();
    }

    private static void onSecond() {
        safe("server restart title", ServerRestartTitle::onSecond);
        safe("upgrade reminder", UpgradeReminder::onSecond);
        safe("limbo", LimboTimeTracker::onSecond);
        safe("charge bottle", ChargeBottleNotification::onSecond);
        safe("perkpocalypse", PerkpocalypseWarning::onSecond);
    }

    /**
     * Run one feature's work, logging (once per feature) instead of taking the host mod down.
     */
    static void safe(String feature, Runnable action) {
        try {
            action.run();
        } catch (Exception e) {
            // add returns true only for a new name, so each feature logs its first failure and
            // later failures are dropped silently.
            if (FAILED.add(feature)) SkyMe.LOGGER.error("[SkyMe] SkyHanni misc feature '{}' failed", feature, e);
        }
    }

    public static HanniMiscConfig config() {
        return SkyMeConfigManager.get().misc.hanniMisc;
    }

    /**
     * Whether any enabled feature needs NEU repo data.
     */
    public static boolean needsNeuRepo() {
        HanniMiscConfig config = config();
        // Any one of these options being on means the NEU data is needed.
        return config.tabComplete.viewrecipeItems
                || config.tabComplete.gfsSack
                || config.viewRecipeLowerCase
                || config.petExpTooltip.enabled
                || config.tamingSixty.enabled;
    }

    /**
     * Whether the Skyblock features are currently active.
     */
    static boolean onSkyblock() {
        return SkyblockState.skyblockFeaturesActive();
    }

    /**
     * Print SkyHanni-style output (yellow).
     */
    static void chat(String message) {
        // §e is the yellow formatting code.
        SkyMe.message(Component.literal("§e" + message));
    }

    /**
     * Print SkyHanni-style clickable output with a run-command click.
     */
    static void clickableChat(String message, String command, String tooltip) {
        clickableChat(message, command, tooltip, false);
    }

    /**
     * Print SkyHanni-style clickable output with a run-command click, removing an identical previous message when requested.
     */
    static void clickableChat(String message, String command, String tooltip, boolean cleanUpOld) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a player the message is dropped.
        if (minecraft.player == null) return;

        MutableComponent component = SkyMe.prefix()
                .append(clickable("§e" + message, command, tooltip));
        if (cleanUpOld) {
            // Compares the full rendered text, prefix included; earlier chat lines with exactly
            // this text are removed before the new one is sent.
            String text = component.getString();
            ChatPatchesHooks.removeMessages(minecraft.gui.hud.getChat(), old -> ChatPatchesHooks.messageText(old.content()).equals(text), Integer.MAX_VALUE);
        }
        minecraft.player.sendSystemMessage(component);
    }

    /**
     * Notice with a click that opens the config to disable the feature.
     */
    static void notifyOrDisable(String message) {
        clickableChat(
                message + "\n§e[CLICK to disable this feature]",
                "/skyme config",
                "§eClick to disable this feature!",
                true);
    }

    /**
     * Notice with a click that runs {@code command} (see {@link CommandLinks}).
     */
    public static void clickToAction(String message, String action, String command) {
        clickableChat(
                message + "\n§e[CLICK to " + action + "; disable it in /skyme]",
                command,
                "§eClick to " + action + "!",
                true);
    }

    /**
     * A component that, when clicked, runs {@code command} (see {@link CommandLinks#click}).
     */
    static MutableComponent clickable(String message, String command, String tooltip) {
        return Component.literal(message).withStyle(style -> style
                .withClickEvent(CommandLinks.click(command))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(tooltip))));
    }

    /* ---- SkyHanni config import (one-time) --------------------------------------------------- */

    /**
     * Read the SkyHanni misc settings once and map them onto the SkyMe config. Guarded by
     * {@link HanniMiscConfig#importedFromSkyHanni} so the settings import runs a single time.
     */
    private static void importOnce() {
        HanniMiscConfig c = config();
        try {
            JsonObject root = MiscSkyHanniConfig.read(FabricLoader.getInstance().getConfigDir());

            // The storage import runs even when the settings were already imported.
            HanniMiscStorage.importFromSkyHanni(root);

            // This return also skips the flag and save below; the flag is already true here.
            if (c.importedFromSkyHanni) return;
            // A missing SkyHanni config still counts as imported.
            if (root != null) importSettings(root, c);
            SkyMe.LOGGER.info("[SkyMe] Imported the SkyHanni misc settings");
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import the SkyHanni misc settings", e);
        }

        // Set after a failure too, so a failed settings import is not retried in later launches.
        c.importedFromSkyHanni = true;
        SkyMeConfigManager.save();
    }

    /**
     * Apply the misc keys of an already parsed SkyHanni config onto the SkyMe misc config (the
     * HUD sections as SkyMe HUD positions).
     */
    static void importSettings(JsonObject root, HanniMiscConfig c) {
        JsonObject misc = MiscSkyHanniConfig.object(root, "misc");
        if (misc == null) return;

        // The SkyHanni global scale is handed to each HUD position conversion.
        float old = MiscSkyHanniConfig.globalScale(root);

        // Pets.
        JsonObject pets = MiscSkyHanniConfig.object(misc, "pets");
        JsonObject tooltip = MiscSkyHanniConfig.object(pets, "petExperienceToolTip");
        // Each read passes the current value as its default.
        c.petExpTooltip.showAlways = MiscSkyHanniConfig.bool(tooltip, "showAlways", c.petExpTooltip.showAlways);
        c.petExpTooltip.showDragonEgg = MiscSkyHanniConfig.bool(tooltip, "showDragonEgg", c.petExpTooltip.showDragonEgg);
        JsonObject tamingSixty = MiscSkyHanniConfig.object(pets, "tamingSixty");
        c.tamingSixty.otherTiers = MiscSkyHanniConfig.bool(tamingSixty, "otherTiers", c.tamingSixty.otherTiers);
        String highlightColor = MiscSkyHanniConfig.string(MiscSkyHanniConfig.object(pets, "highlightInMenu"), "color");
        if (highlightColor != null) c.highlightPet.color = parseChromaColour(highlightColor, c.highlightPet.color);

        // Commands.
        JsonObject tabComplete = MiscSkyHanniConfig.object(misc, "commands", "tabComplete");
        c.tabComplete.onlyBestFriends = MiscSkyHanniConfig.bool(tabComplete, "onlyBestFriends", c.tabComplete.onlyBestFriends);

        // HUD positions.
        position(MiscSkyHanniConfig.object(misc, "showTimeInLimboPosition"), "misc_hanni_limbo_time", old);
        position(MiscSkyHanniConfig.object(misc, "coralFishHelperPosition"), "misc_hanni_coral_fish", old);
        position(MiscSkyHanniConfig.object(tamingSixty, "position"), "misc_hanni_taming_sixty", old);
    }

    private static void position(@Nullable JsonObject hanni, String key, float oldScale) {
        if (hanni == null) return;
        SkyMeConfig.HudPosition skyMe = MiscSkyHanniConfig.toHudPosition(hanni, oldScale);
        // Replaces any HUD position already stored under this key.
        SkyMeConfigManager.get().hud.put(key, skyMe);
    }

    /**
     * Convert a SkyHanni chroma colour (a colon-separated string whose fields 1 to 4 are alpha, red,
     * green and blue) to a packed {@code 0xAARRGGBB} value, returning {@code fallback} for anything
     * malformed.
     */
    static int parseChromaColour(String chromaColour, int fallback) {
        try {
            // Field 0 is ignored. Fewer than five fields or a non-number gives the fallback.
            String[] parts = chromaColour.split(":");
            int a = Integer.parseInt(parts[1].trim());
            int r = Integer.parseInt(parts[2].trim());
            int g = Integer.parseInt(parts[3].trim());
            int b = Integer.parseInt(parts[4].trim());
            // Each field is masked to 8 bits, so 256 becomes 0. Example: "0:255:255:0:0" gives
            // 0xFFFF0000.
            return ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /* ---- Shared formatter --------------------------------------------------------------------- */

    /**
     * Format a millisecond duration like {@code 1d 2h 3m 4s} (years, days, hours, minutes, seconds),
     * omitting the zero-valued units and reading {@code Soon} for a negative duration.
     */
    static String formatDuration(long milliseconds) {
        if (milliseconds < 0L) return "Soon";

        // Sub-second remainders are dropped, so 999 ms reads "0s".
        long seconds = milliseconds / 1000L;
        // A year counts as 365 days. Example: 90061000 ms is 90061 s, which reads "1d 1h 1m 1s".
        long[] unitSeconds = {31536000L, 86400L, 3600L, 60L, 1L};
        String[] unitLabels = {"y", "d", "h", "m", "s"};

        StringBuilder out = new StringBuilder();
        for (int i = 0; i < unitSeconds.length; i++) {
            long value = seconds / unitSeconds[i];
            seconds %= unitSeconds[i];
            // The grouping separator follows the default locale; only years can reach four digits.
            if (value != 0L) out.append(String.format("%,d", value)).append(unitLabels[i]).append(' ');
        }
        // trim removes the trailing space. With no non-zero unit the result is "0s".
        return out.isEmpty() ? "0s" : out.toString().trim();
    }
}
