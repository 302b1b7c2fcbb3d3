/*
 * Gives the Skyblock warning features a shared title slot and subtitle slot, a sound helper and
 * access to their config, and imports their settings from a SkyblockAddons config. init starts the
 * four warning features one after another. Each Slot tracks the single Title it registered with
 * TitleContainer, which lives for warningTime seconds converted to ticks, and showing new text
 * removes the slot's previous title first. importFromOriginals reads the SBA feature map and
 * copies each toggle, color and the warning time onto the live config, passing each current value
 * to SbaPositions as its fallback.
 */
package dev.altevo.skyme.features.misc.warnings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.SbaPositions;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvent;

import org.jspecify.annotations.Nullable;

/**
 * Skyblock hazard warnings and mob alerts, shown as titles and sounds. A newer
 * title of a slot replaces the older one.
 */
public final class Warnings {
    private Warnings() {
    }

    /**
     * Looked up on every call instead of being cached in a field.
     */
    public static WarningsConfig config() {
        return SkyMeConfigManager.get().misc.warnings;
    }

    /**
     * A title slot holding at most one SkyMe {@link Title}. The slot remembers
     * which feature owns the text so callers can check for their own title.
     */
    static final class Slot {
        /**
         * The Title this slot last registered; it can stay non-null after TitleContainer has
         * dropped it, which is why isShowing also asks the container.
         */
        private @Nullable Title current;
        /**
         * Key passed with the last show, or null for the one-argument form; it is cleared together
         * with the title.
         */
        private @Nullable String feature;

        void show(MutableComponent text) {
            show(text, null);
        }

        void show(MutableComponent text, @Nullable String feature) {
            // Removing the previous title first keeps at most one title per slot in the container.
            if (current != null)
                TitleContainer.removeTitle(current);
            // A new Title object on every call, so the container check in isShowing matches only
            // this show. With warningTime 4 the title lives 80 ticks, and values below 1 are
            // raised to 1 second, or 20 ticks.
            current = new Title(text);
            this.feature = feature;
            // warningTime seconds -> ticks
            TitleContainer.addTitle(current, Math.max(config().warningTime, 1) * 20);
        }

        boolean isShowing() {
            return current != null && TitleContainer.containsTitle(current);
        }

        boolean isShowing(String feature) {
            // equals is called on the argument, so a slot shown without a key never matches; the
            // argument must not be null.
            return isShowing() && feature.equals(this.feature);
        }

        /** Null when the slot is empty or its title has expired/been replaced. */
        @Nullable MutableComponent text() {
            // Hands out a copy rather than the component being displayed.
            return isShowing() && current != null ? current.getText().copy() : null;
        }

        /**
         * Takes the title out of TitleContainer at once instead of leaving it to expire.
         */
        void clear() {
            if (current != null)
                TitleContainer.removeTitle(current);
            current = null;
            feature = null;
        }
    }

    /**
     * Single slot for main titles: each show replaces whatever the previous caller put there,
     * whichever feature it came from.
     */
    static final Slot TITLE = new Slot();
    static final Slot SUBTITLE = new Slot();

    /**
     * Test hook: the string on a title/subtitle slot. {@code subtitle} picks
     * the sub slot; {@code clear} empties the slot afterwards. Null when the
     * slot is empty or its title has expired/been replaced.
     */
    public static @Nullable String shownForTesting(boolean subtitle, boolean clear) {
        Slot slot = subtitle ? SUBTITLE : TITLE;
        // The text is read before the optional clear, so clear=true still returns the string that
        // was showing.
        MutableComponent text = slot.text();
        if (clear)
            slot.clear();
        return text == null ? null : text.getString();
    }

    /**
     * MobAlerts.init registers Fabric event handlers each time it runs, so this belongs in
     * start-up and is called once.
     */
    public static void init() {
        FullInventoryWarning.init();
        MinionWarnings.init();
        MobAlerts.init();
        BossApproachAlert.init();
    }

    static void playSound(SoundEvent sound, float pitch) {
        Minecraft minecraft = Minecraft.getInstance();
        // No sound plays while there is no player.
        if (minecraft.player != null)
            minecraft.player.playSound(sound, 1f, pitch);
    }

    // ---- SBA import --------------------------------------------------------

    /**
     * Imports SkyblockAddons' warning settings: the enabled toggles, the
     * repeating options, the colors and the warning time.
     */
    public static void importFromOriginals(Path configDir) {
        try {
            // Null leaves the config untouched.
            JsonObject features = SbaPositions.readFeatures(configDir);
            if (features == null)
                return;
            var cfg = config();

            var fullInv = SbaPositions.feature(features, "FULL_INVENTORY_WARNING");
            cfg.fullInventoryWarning = SbaPositions.enabled(fullInv, cfg.fullInventoryWarning);
            cfg.repeatingFullInventoryWarning = SbaPositions.booleanSetting(
                    fullInv, "REPEATING_FULL_INVENTORY_WARNING", cfg.repeatingFullInventoryWarning);
            cfg.fullInventoryWarningColor = SbaPositions.color(fullInv, cfg.fullInventoryWarningColor);

            var minionFull = SbaPositions.feature(features, "MINION_FULL_WARNING");
            cfg.minionFullWarning = SbaPositions.enabled(minionFull, cfg.minionFullWarning);
            cfg.minionFullWarningColor = SbaPositions.color(minionFull, cfg.minionFullWarningColor);

            var minionStop = SbaPositions.feature(features, "MINION_STOP_WARNING");
            cfg.minionStopWarning = SbaPositions.enabled(minionStop, cfg.minionStopWarning);
            cfg.minionStopWarningColor = SbaPositions.color(minionStop, cfg.minionStopWarningColor);
            cfg.disableMinionLocationWarning = SbaPositions.enabled(
                    SbaPositions.feature(features, "MINION_DISABLE_LOCATION_WARNING"),
                    cfg.disableMinionLocationWarning);

            var eye = SbaPositions.feature(features, "SUMMONING_EYE_ALERT");
            cfg.summoningEyeAlert = SbaPositions.enabled(eye, cfg.summoningEyeAlert);
            cfg.summoningEyeAlertColor = SbaPositions.color(eye, cfg.summoningEyeAlertColor);

            var zealot = SbaPositions.feature(features, "SPECIAL_ZEALOT_ALERT");
            cfg.specialZealotAlert = SbaPositions.enabled(zealot, cfg.specialZealotAlert);
            cfg.specialZealotAlertColor = SbaPositions.color(zealot, cfg.specialZealotAlertColor);

            var lsc = SbaPositions.feature(features, "LEGENDARY_SEA_CREATURE_WARNING");
            cfg.legendarySeaCreatureWarning = SbaPositions.enabled(lsc, cfg.legendarySeaCreatureWarning);
            cfg.legendarySeaCreatureWarningColor = SbaPositions.color(lsc, cfg.legendarySeaCreatureWarningColor);

            var approach = SbaPositions.feature(features, "BOSS_APPROACH_ALERT");
            cfg.bossApproachAlert = SbaPositions.enabled(approach, cfg.bossApproachAlert);
            cfg.repeatingBossApproachAlert = SbaPositions.booleanSetting(
                    approach, "REPEATING_BOSS_APPROACH_ALERT", cfg.repeatingBossApproachAlert);

            cfg.broodMotherAlert = SbaPositions.enabled(
                    SbaPositions.feature(features, "BROOD_MOTHER_ALERT"), cfg.broodMotherAlert);
            cfg.balBossAlert = SbaPositions.enabled(
                    SbaPositions.feature(features, "BAL_BOSS_ALERT"), cfg.balBossAlert);

            var warningTime = SbaPositions.feature(features, "WARNING_TIME");
            // warningTime changes only when WARNING_TIME has a numeric value field, clamped to the
            // slider's range: 150 becomes 99 and 0 becomes 1.
            JsonElement value = warningTime == null ? null : warningTime.get("value");
            if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber())
                cfg.warningTime = Math.clamp(value.getAsInt(), 1, 99);
        } catch (Exception e) {
            // A failure stops the import where it happened, and fields copied before that point
            // keep their new values.
            SkyMe.LOGGER.warn("[SkyMe] Could not import the SkyblockAddons warning settings", e);
        }
    }
}
