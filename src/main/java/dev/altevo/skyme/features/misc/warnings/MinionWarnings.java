package dev.altevo.skyme.features.misc.warnings;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.LegacyText;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.util.SkyblockState;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;

import org.jspecify.annotations.Nullable;

/**
 * minion warnings. Two features in here.
 *
 * <p>{@link #shouldHideEntity} hides the "This location isn't perfect! :(" name tag and the "/!\"
 * sign that sits just above it.
 *
 * <p>{@link #onTick} is the polling loop that plays the warning sounds and banners when a minion's
 * name tag reads "My storage is full! :(" or "I can't reach any TYPE".
 */
public final class MinionWarnings {

    private static final Minecraft CLIENT = Minecraft.getInstance();

    // captures the mob name without a trailing plural "s".
    static final Pattern MINION_CANT_REACH_PATTERN = Pattern.compile("I can't reach any (?<mobName>\\w+?)(s?)$");

    static final String MINION_FULL_NAME_TAG = "My storage is full! :(";
    static final String LOCATION_WARNING_NAME_TAG = "This location isn't perfect! :(";
    static final String WARNING_SIGN_NAME_TAG = "/!\\";

    // timestamp of the last played minion warning, shared by both warnings.
    private static long lastMinionSound = -1L;
    private static boolean loggedTickError = false;
    private static boolean loggedRenderError = false;

    // the last sidebar title and its guest verdict, so the title is only re-parsed when it changes.
    private static @Nullable GuestMemo lastGuest = null;

    private MinionWarnings() {
    }

    /**
     * entry point: the tick handler polls the minion name tags.
     */
    static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            try {
                onTick(client);
            } catch (Exception e) {
                if (!loggedTickError) {
                    loggedTickError = true;
                    SkyMe.LOGGER.error("[SkyMe] Minion warnings tick failed", e);
                }
            }
        });
    }

    public static String nameTag(Component text) {
        // The null result of stripFormatting is mapped to "", so callers always get a trimmed,
        // non-null string.
        String content = ChatFormatting.stripFormatting(text.getString());
        return content == null ? "" : content.trim();
    }

    private static void onTick(Minecraft client) {
        WarningsConfig config = Warnings.config();
        // Returning early when both warnings are off skips the entity scan entirely.
        if (client.level == null || (!config.minionFullWarning && !config.minionStopWarning)) {
            return;
        }
        // only scan for minion name tags in "dynamic" mode and when not a guest.
        if (!SkyblockState.skyblockFeaturesActive() || !SkyblockState.mode().equals("dynamic") || isGuest()) {
            return;
        }
        // scans every (currently-rendered) armor stand with a name tag for a minion message.
        for (Entity entity : client.level.entitiesForRendering()) {
            if (entity instanceof ArmorStand stand && stand.hasCustomName()) {
                checkMinionNameTag(stand.getCustomName());
            }
        }
    }

    /**
     * @return true if the sidebar title ends with "GUEST"
     */
    public static boolean isGuest() {
        List<String> scoreboard = SkyblockState.scoreboard();
        if (scoreboard.isEmpty()) {
            return false;
        }
        // The first scoreboard line is the title. The memo means stripColor only runs when the
        // title text changes.
        String title = scoreboard.getFirst();
        GuestMemo cached = MinionWarnings.lastGuest;
        if (cached == null || !cached.title.equals(title)) {
            boolean guest = LegacyText.stripColor(title).endsWith("GUEST");
            MinionWarnings.lastGuest = new GuestMemo(title, guest);
            return guest;
        }
        return cached.guest;
    }

    // one remembered sidebar title plus the guest/not-guest verdict computed from it.
    private record GuestMemo(String title, boolean guest) {
    }

    private static void checkMinionNameTag(@Nullable Component entityNameTag) {
        if (entityNameTag == null) {
            return;
        }
        WarningsConfig config = Warnings.config();
        // cooldown: the configured warning time plus 10 seconds
        int warningTimeMillis = config.warningTime * 1000
                + 10_000;

        String realName = nameTag(entityNameTag);
        // Because of the else-if, a full tag is never tested against the can't-reach pattern while
        // the full warning is enabled.
        if (config.minionFullWarning && realName.equals(MINION_FULL_NAME_TAG)) {
            long now = System.currentTimeMillis();
            // The initial -1 means the first warning always passes the cooldown.
            if (now - lastMinionSound > warningTimeMillis) {
                lastMinionSound = now;
                showMinionFull();
            }
        } else if (config.minionStopWarning) {
            Matcher m = MINION_CANT_REACH_PATTERN.matcher(realName);
            // matches() requires the whole stripped tag to fit the pattern, so extra text before
            // or after prevents a warning.
            if (m.matches()) {
                long now = System.currentTimeMillis();
                if (now - lastMinionSound > warningTimeMillis) {
                    lastMinionSound = now;
                    showCannotReach(m.group("mobName"));
                }
            }
        }
    }

    /**
     * plays the minion-full sound and subtitle banner.
     */
    public static void showMinionFull() {
        SkyMeSounds.play(SkyMeSound.MINION_FULL, () -> Warnings.playSound(SoundEvents.ITEM_PICKUP, 1));
        Warnings.SUBTITLE.show(Component.translatable("skyme.misc.warnings.minionIsFull").withColor(Warnings.config().minionFullWarningColor & 0xFFFFFF));
    }

    /**
     * plays the minion-stopped sound and a subtitle banner naming the mob it can't reach.
     */
    public static void showCannotReach(String mobName) {
        SkyMeSounds.play(SkyMeSound.MINION_STOPPED, () -> Warnings.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 1));
        Warnings.SUBTITLE.show(Component.translatable("skyme.misc.warnings.minionCannotReach", mobName).withColor(Warnings.config().minionStopWarningColor & 0xFFFFFF));
    }

    /**
     * @return X if the name tag reads "I can't reach any X", else null
     */
    public static @Nullable String cannotReachMob(Component nameTag) {
        String content = nameTag(nameTag);
        Matcher m = MINION_CANT_REACH_PATTERN.matcher(content);
        return m.matches() ? m.group("mobName") : null;
    }

    /**
     * @return true if the name tag is exactly {@code "My storage is full! :("}.
     */
    public static boolean isMinionFullNameTag(Component nameTag) {
        return nameTag(nameTag).equals(MINION_FULL_NAME_TAG);
    }

    /**
     * test helper for the subtitle warning.
     *
     * @param reset also clears the subtitle and resets the repeat cooldown
     * @return true if the subtitle warning was showing
     */
    public static boolean isWarningShowingForTesting(boolean reset) {
        boolean showing = Warnings.SUBTITLE.isShowing();
        if (reset) {
            Warnings.SUBTITLE.clear();
            // Resetting to -1 stops the cooldown from suppressing the next warning.
            lastMinionSound = -1L;
        }
        return showing;
    }

    /**
     * @return true if {@code entity} is a "This location isn't perfect! :(" name tag, or a "/!\"
     * sign with such a name tag just below it, and should be hidden.
     */
    public static boolean shouldHideEntity(Entity entity) {
        try {
            if (!Warnings.config().disableMinionLocationWarning || !SkyblockState.skyblockFeaturesActive()) {
                return false;
            }

            Component nameTag = entity.getCustomName();
            if (nameTag == null) {
                return false;
            }
            // The raw text is only a cheap prefilter. The stripped comparisons below decide the
            // result.
            String nameTagString = nameTag.getString(); // may contain formatting codes.

            if (nameTagString.contains(LOCATION_WARNING_NAME_TAG)) {
                return isLocationWarningNameTag(nameTag);
            }
            // The sign is hidden only when its stripped text is exactly "/!\" and a location tag
            // sits just below it.
            return nameTagString.contains(WARNING_SIGN_NAME_TAG) && nameTag(nameTag).equals(WARNING_SIGN_NAME_TAG) && hasLocationWarningBelow(entity);
        } catch (Exception e) {
            // Only the first failure is logged. Returning false keeps the entity visible when the
            // check throws.
            if (!loggedRenderError) {
                loggedRenderError = true;
                SkyMe.LOGGER.error("[SkyMe] Minion location warning check failed", e);
            }
            return false;
        }
    }

    /**
     * @return true if the name tag is (at least) "This location isn't perfect! :("
     */
    public static boolean isLocationWarningNameTag(Component nameTag) {
        return nameTag(nameTag).startsWith(LOCATION_WARNING_NAME_TAG);
    }

    private static boolean hasLocationWarningBelow(Entity entity) {
        // looks for a location warning name tag up to one block below, at (nearly) the same X/Z.
        if (CLIENT.level == null) {
            return false;
        }
        for (Entity compareEntity : CLIENT.level.entitiesForRendering()) {
            if (compareEntity == entity || !compareEntity.hasCustomName()) {
                continue;
            }
            // A positive yDist means the other entity is lower. It must be more than 0 and at most
            // 1 block below, within 0.1 on both X and Z.
            double yDist = entity.getY() - compareEntity.getY();
            if (yDist <= 0 || yDist > 1 || Math.abs(compareEntity.getX() - entity.getX()) > 0.1 || Math.abs(compareEntity.getZ() - entity.getZ()) > 0.1) {
                continue;
            }

            Component nameTag = compareEntity.getCustomName();
            if (nameTag != null && isLocationWarningNameTag(nameTag)) {
                return true;
            }
        }
        return false;
    }
}
