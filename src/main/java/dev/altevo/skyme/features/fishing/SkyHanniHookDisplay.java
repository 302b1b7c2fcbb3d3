/*
 * Mirrors the timer text of the armor stand above the local player's fishing hook into a HUD
 * overlay, or swaps in a configured alert once the timer reaches a threshold or shows !!!.
 * Entity-load events cache the player's own hook and clear the timer, name updates passed to
 * onCustomNameUpdate fill timerDisplay with the stand nearest that hook, and stand unloads and
 * world changes clear it again. Overlay.shouldRender sets isRendering, which shouldHide reads so
 * the stand is hidden only while the overlay draws. On the first tick with a level and player,
 * settings are imported from a SkyHanni config unless the config says that already happened. The
 * rod gate reads rod ids from repo data and caches the set per source object.
 */
package dev.altevo.skyme.features.fishing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.SkyblockState;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class SkyHanniHookDisplay {
    private SkyHanniHookDisplay() {}

    /** HUD id for the hook display. */
    public static final String HUD_ID = "fishing_skyhanni_hook_display";

    /**
     * Negative offsets count from the right and bottom edges in calcAbs0; on a 1920-wide screen
     * DEFAULT_X gives 1920 - 475 - 5 = 1440.
     */
    private static final int DEFAULT_X = -475;
    private static final int DEFAULT_Y = -240;
    private static final float DEFAULT_SCALE = 3.4f;

    /**
     * The hook timer armor-stand name: a bold yellow number ({@code time}), or
     * a line ending in {@code !!!} ({@code alert}).
     */
    public static final Pattern TIMER_PATTERN = Pattern.compile(
        "§e§l(?<time>\\d+(?:\\.\\d+)?)|(?:§.)*(?<alert>!!!)");

    /**
     * id is the armor stand's entity id, used to match unloads and hiding; position is where the
     * stand was at its last accepted name update, used for the nearest-to-bobber comparison.
     */
    private record TimerDisplay(int id, String text, Vec3 position) {}

    // Whether the timer overlay is drawn this frame; set in Overlay#shouldRender.
    private static boolean isRendering = false;
    /**
     * Null means no timer is known; cleared by reset on a new own hook, a world change or the
     * tracked stand unloading.
     */
    private static @Nullable TimerDisplay timerDisplay = null;
    /**
     * The local player's own hook; dropped on the tick after it is removed and on a world change.
     */
    private static @Nullable FishingHook bobber = null;

    /**
     * Held only in memory, so the check runs once per game session, while importedFromSkyHanni in
     * the saved config stops repeat imports across sessions.
     */
    private static boolean importChecked = false;

    public static void init() {
        // Repo data provides the fishing-rod ids for the rod gate.
        MiscRepo.init();

        HudManager.register(new Overlay());

        // The handlers are wrapped in safe, so an exception is logged once and then swallowed
        // instead of leaving the event callback.
        ClientEntityEvents.ENTITY_LOAD.register((e, l) -> safe(() -> onEntityLoad(e)));
        ClientEntityEvents.ENTITY_UNLOAD.register((e, l) -> safe(() -> onEntityLeaveWorld(e)));
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((c, l) -> onWorldChange());
        ClientTickEvents.END_CLIENT_TICK.register(c -> safe(() -> onTick(c)));
    }

    /**
     * Read on every call, so config edits take effect without any caching here.
     */
    private static SkyMeConfig.SkyHanniHookDisplay config() {
        return SkyMeConfigManager.get().fishing.skyhanniHookDisplay;
    }

    private static boolean onSkyblock() {
        return SkyblockState.isOnSkyblock() && SkyblockState.skyblockFeaturesActive();
    }

    /**
     * Both the timer and the hook belong to the old level, so both are dropped.
     */
    private static void onWorldChange() {
        reset();
        bobber = null;
    }

    private static void onTick(Minecraft client) {
        if (!importChecked && client.level != null && client.player != null) {
            // Set before importing, and importFromSkyHanni catches its own exceptions, so a failed
            // import is still marked done and saved and is not retried.
            importChecked = true;
            if (!config().importedFromSkyHanni) {
                importFromSkyHanni(FabricLoader.getInstance().getConfigDir());
                config().importedFromSkyHanni = true;
                SkyMeConfigManager.save();
            }
        }
        // Drop the cached hook once it has been removed.
        if (bobber != null && bobber.isRemoved()) bobber = null;
    }

    private static void onEntityLoad(Entity entity) {
        if (!onSkyblock()) return;
        if (!(entity instanceof FishingHook hook)) return;
        Minecraft client = Minecraft.getInstance();
        // Reference comparison keeps only hooks owned by the local player; a new cast clears the
        // previous cast's timer.
        if (client.player != null && hook.getPlayerOwner() == client.player) {
            bobber = hook;
            reset();
        }
    }

    /**
     * Parses the {@code time} group of {@link #TIMER_PATTERN}; null when the
     * group is absent or not a number.
     */
    private static @Nullable Float parseTime(@Nullable String digits) {
        // The time group only matches digits with an optional fraction, so parsing normally
        // succeeds; a missing group (the alert case) gives null.
        if (digits == null) return null;
        try {
            return Float.parseFloat(digits);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // Called when an armor stand's custom name is updated.
    public static void onCustomNameUpdate(ArmorStand stand) {
        if (!onSkyblock()) return;
        if (!isEnabled()) return;
        Component name = stand.getCustomName();
        if (name == null) return;
        // Formatted with colour codes kept, so the §e§l prefix can be matched.
        String raw = MiscText.formatted(name, true, false);
        // Fields are copied to locals so every later check in this call sees the same values.
        TimerDisplay td = timerDisplay;
        FishingHook currentBobber = bobber;
        // With no own hook cached there is nothing to measure distance against, so the update is
        // ignored.
        if (currentBobber == null) return;

        Matcher match = TIMER_PATTERN.matcher(raw);
        // matches() needs the whole name to fit: "§e§l3.2" gives time 3.2, while "!!!" preceded by
        // any run of colour codes sets alert.
        if (!match.matches()) return;

        Float time = parseTime(match.group("time"));
        // With customReelInTime at 1.0, "§e§l0.8" switches to the alert text and "§e§l2.5" keeps
        // the raw name.
        boolean putTime = match.group("alert") != null
            || (time != null && time <= config().customReelInTime);
        // Ampersands become section signs, so "&c&l" in the configured text turns into colour and
        // bold codes.
        String text = putTime ? config().customAlertText.replace("&", "§") : raw;

        // Keep the stand closest to the bobber.
        Vec3 position = stand.position();
        // Updates from the already tracked stand always apply; another stand replaces it only when
        // it is at least as close to the bobber, so a stand 1.2 away loses to one at 0.4, and a
        // tie lets the newer stand win.
        if (td != null && td.id() != stand.getId()) {
            Vec3 bobberPos = currentBobber.position();
            if (td.position().distanceTo(bobberPos) < position.distanceTo(bobberPos)) {
                return;
            }
        }
        timerDisplay = new TimerDisplay(stand.getId(), text, position);
    }

    /**
     * Only the unload of the tracked stand clears the timer; other stands leaving do nothing.
     */
    private static void onEntityLeaveWorld(Entity entity) {
        if (!onSkyblock()) return;
        if (!(entity instanceof ArmorStand)) return;
        TimerDisplay td = timerDisplay;
        if (td == null || entity.getId() != td.id()) return;
        reset();
    }

    // Hides the timer armor stand while the overlay shows its text.
    public static boolean shouldHide(Entity entity) {
        if (!(entity instanceof ArmorStand)) return false;
        if (!onSkyblock()) return false;
        if (!isEnabled()) return false;
        SkyMeConfig.SkyHanniHookDisplay cfg = config();
        if (!cfg.hideArmorStand) return false;
        // isRendering comes from the latest Overlay.shouldRender, so the stand stays visible
        // whenever the overlay is not drawing its text.
        if (!isRendering) return false;
        TimerDisplay td = timerDisplay;
        return td != null && entity.getId() == td.id();
    }

    /**
     * Clears only the timer; the cached hook is kept and dropped separately.
     */
    private static void reset() {
        timerDisplay = null;
    }

    /** Whether the feature is enabled and the player holds a fishing rod. */
    public static boolean isEnabled() {
        if (!config().enabled) return false;
        return holdingRod();
    }

    /** Whether the local player holds a SkyBlock fishing rod. */
    static boolean holdingRod() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return false;
        // Only the main hand is checked, so a rod in the off hand does not enable the feature.
        @Nullable String id = MiscItems.internalName(client.player.getMainHandItem());
        return id != null && rods().contains(id);
    }

    /**
     * Cached rod ids, valid for as long as MiscRepo returns the same object recorded in
     * rodsSource.
     */
    private static Set<String> rods = Set.of();
    private static @Nullable JsonObject rodsSource = null;

    private static Set<String> rods() {
        JsonObject data = MiscRepo.getConstant("Items_fishing_rods");
        // Identity comparison: the set is rebuilt only when the repo hands back a different
        // object, and while both are null (no repo data yet) the empty set is returned.
        if (data == rodsSource) return rods;
        JsonObject source = data;
        Set<String> ids = new HashSet<>();
        if (source != null) {
            // Lava and water rod ids are merged into one set; a missing or non-array key is
            // skipped and duplicates collapse.
            for (String key : List.of("lava_fishing_rods", "water_fishing_rods")) {
                if (source.get(key) == null || !source.get(key).isJsonArray()) continue;
                for (JsonElement e : source.getAsJsonArray(key)) ids.add(e.getAsString());
            }
        }
        // Both fields are updated together, so a null source caches an empty set until the repo
        // object changes.
        rods = ids;
        rodsSource = source;
        return rods;
    }

    // Imports this module's settings (enabled, customAlertText, hideArmorStand
    // and the HUD position) from a SkyHanni config in the given directory.
    public static void importFromSkyHanni(Path configDir) {
        SkyMeConfig.SkyHanniHookDisplay cfg = config();
        try {
            // Any exception from reading or walking the SkyHanni file lands in the catch, is
            // logged as a warning and falls through to the default position.
            JsonObject root = MiscSkyHanniConfig.read(configDir);
            JsonObject s = MiscSkyHanniConfig.object(root, "fishing", "fishingHookDisplay");
            if (s != null) {
                // Each bool falls back to the current value when the key is absent, so partial
                // SkyHanni settings keep the rest unchanged.
                cfg.enabled = MiscSkyHanniConfig.bool(s, "enabled", cfg.enabled);
                String alert = MiscSkyHanniConfig.string(s, "customAlertText");
                if (alert != null) cfg.customAlertText = alert;
                cfg.hideArmorStand = MiscSkyHanniConfig.bool(s, "hideArmorStand", cfg.hideArmorStand);
                JsonObject pos = MiscSkyHanniConfig.object(s, "position");
                if (pos != null) {
                    // Overwrites any existing HUD entry, converting the position with SkyHanni's
                    // global scale.
                    SkyMeConfigManager.get().hud.put(HUD_ID,
                        MiscSkyHanniConfig.toHudPosition(pos, MiscSkyHanniConfig.globalScale(root)));
                    SkyMe.LOGGER.info("[SkyMe] Imported SkyHanni Fishing Hook Display settings");
                    // The only early exit; without a position the other imported values are kept
                    // and the default step below still runs.
                    return;
                }
            }
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import SkyHanni Fishing Hook Display settings", e);
        }
        // No imported position: store a default one if none is set.
        SkyMeConfigManager.get().hud.putIfAbsent(HUD_ID,
            new SkyMeConfig.HudPosition(-1, -1, DEFAULT_SCALE));
    }

    // Only the first failure is logged.
    private static boolean loggedError = false;

    /**
     * Catches Exception only, so Errors still propagate.
     */
    private static void safe(Runnable r) {
        try {
            r.run();
        } catch (Exception e) {
            if (!loggedError) {
                loggedError = true;
                SkyMe.LOGGER.error("[SkyMe] SkyHanni fishing hook display failed (further errors are not logged)", e);
            }
        }
    }

    @Nullable
    public static String displayTextForTesting() {
        TimerDisplay td = timerDisplay;
        return td == null ? null : td.text();
    }

    @Nullable
    public static FishingHook bobberForTesting() {
        return bobber;
    }

    /**
     * Enabled by config alone, but drawn only when shouldRender also finds Skyblock, a held rod
     * and a known timer.
     */
    private static class Overlay extends HudElement {
        Overlay() { super(HUD_ID, Component.translatable("skyme.fishing.skyhanniHookDisplay.hud")); }

        @Override public boolean isEnabled() { return config().enabled; }

        /** Draws only while a timer is known; also updates {@link #isRendering}. */
        @Override public boolean shouldRender() {
            if (!onSkyblock()) return false;
            if (!SkyHanniHookDisplay.isEnabled()) return false;
            // Reset only once the Skyblock and rod checks pass; on those early returns it keeps
            // its old value, which shouldHide never reads because it makes the same two checks
            // first.
            isRendering = false;
            if (timerDisplay == null) return false;
            isRendering = true;
            return true;
        }

        /**
         * In editor mode, or with no timer, the configured alert text is shown so the box still
         * has content to size and place.
         */
        private String text(boolean editorMode) {
            TimerDisplay td = timerDisplay;
            return (editorMode || td == null)
                ? config().customAlertText.replace("&", "§")
                : td.text();
        }

        @Override public int width(boolean editorMode) {
            // The extra pixel matches the x offset of 1 used in render.
            return Minecraft.getInstance().font.width(text(editorMode)) + 1;
        }

        @Override public int height(boolean editorMode) { return 10; }

        @Override
        public void render(GuiGraphicsExtractor ctx, boolean editorMode, float partialTick) {
            // Drawn at (1, 1) in opaque white; colour codes inside the text override that colour.
            ctx.text(Minecraft.getInstance().font, Component.literal(text(editorMode)), 1, 1, 0xFFFFFFFF);
        }

        @Override public int defaultX(int screenWidth, int boxWidth, int scale) {
            // Box width and scale are ignored; only the screen size moves the default.
            return calcAbs0(DEFAULT_X, screenWidth);
        }

        @Override public int defaultY(int screenHeight, int boxHeight, int scale) {
            return calcAbs0(DEFAULT_Y, screenHeight);
        }

        private static int calcAbs0(int off, int limit) {
            // off<0 counts from the right/bottom edge (limit + off - 5); the
            // result is clamped to [0, limit - 5].
            int v = off;
            // With limit 1080 and off -240 this gives 1080 - 240 - 5 = 835.
            if (off < 0) v = limit + off - 5;
            // A small screen can push the result below zero: limit 200 with off -475 gives -280,
            // clamped to 0.
            if (v < 0) v = 0;
            // A positive offset past the edge is pulled back: off 2000 with limit 1000 gives 995.
            if (v > limit - 5) v = limit - 5;
            return v;
        }
    }
}
