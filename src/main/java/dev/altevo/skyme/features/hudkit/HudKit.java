/*
 * Registers the HUD Kit minis and exposes the HUD Kit config to them. `init` adds each element to
 * a local list and to the HUD manager in a fixed order. It also registers two stopwatch keybinds,
 * an end-of-tick handler and an attack hook. `config()` takes the HUD Kit node from the current
 * SkyMe config, creating it when absent and backfilling null settings once per config instance.
 * `active()` and `wantsPing()` are derived from that node. Each tick, queued stopwatch key presses
 * are drained into toggles or resets before `HudKitStats` advances.
 */
package dev.altevo.skyme.features.hudkit;

import com.mojang.blaze3d.platform.InputConstants;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.SkyblockState;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionResult;

import org.jspecify.annotations.Nullable;

/**
 * The HUD Kit quality-of-life HUD minis.
 * <p>
 * Registers every {@link HudKitElement} with the HUD manager, the stopwatch keybinds and the tick and attack hooks,
 * and gives access to the HUD Kit config. The whole feature can be limited to SkyBlock
 * ({@link HudKitConfig#onlyOnSkyblock}).
 */
public final class HudKit {

    /**
     * Elements in registration order; `element(key)` returns the first match, so with a duplicate
     * key the earlier element wins.
     */
    private static final List<HudKitElement> ELEMENTS = new ArrayList<>();

    /**
     * Null until `init` registers them; `tick` checks for null before reading clicks.
     */
    private static @Nullable KeyMapping stopwatchToggle;
    private static @Nullable KeyMapping stopwatchReset;
    /**
     * The config instance last backfilled, compared by identity, so a newly loaded config object
     * is backfilled again on its next access.
     */
    private static @Nullable SkyMeConfig checked;

    private HudKit() {
    }

    /**
     * Each call appends and registers every element again, and registers the keybinds and both
     * hooks again, so it is meant to run once.
     */
    public static void init() {
        // Performance / information minis.
        add(new HudKitTextElements.Fps());
        add(new HudKitTextElements.Tps());
        add(new HudKitTextElements.Ping());
        add(new HudKitTextElements.Cps());
        add(new HudKitKeystrokes());
        add(new HudKitTextElements.Clock());
        add(new HudKitTextElements.GameTime());
        add(new HudKitTextElements.DayCounter());
        add(new HudKitTextElements.Playtime());
        add(new HudKitTextElements.Server());
        add(new HudKitTextElements.Memory());
        add(new HudKitTextElements.Stopwatch());
        add(new HudKitTextElements.Coordinates());
        add(new HudKitArmor());
        add(new HudKitBossBar());
        add(new HudKitTextElements.Totems());
        add(new HudKitTextElements.Pvp());
        add(new HudKitNetGraph());
        add(new HudKitPotions());
        HudKitStorage.init();

        // Both keys start unbound (`InputConstants.UNKNOWN`) until the player assigns them.
        stopwatchToggle = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.skyme.hudKit.stopwatchToggle", InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), SkyMe.KEYBINDING_CATEGORY));
        stopwatchReset = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.skyme.hudKit.stopwatchReset", InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), SkyMe.KEYBINDING_CATEGORY));
        ClientTickEvents.END_CLIENT_TICK.register(HudKit::tick);
        // Feeds the local player's attacks to the PvP info stats.
        AttackEntityCallback.EVENT.register((player, level, interactionHand, entity, hit) -> {
            // Counts only client-side attacks by the local player while the PvP mini is enabled;
            // returning `PASS` leaves the attack to the rest of the event chain.
            if (level.isClientSide() && player == Minecraft.getInstance().player && config().pvp.enabled) {
                HudKitStats.onAttack(entity);
            }
            return InteractionResult.PASS;
        });
    }

    /**
     * Keeps the local list and the HUD manager registration in step.
     */
    private static void add(HudKitElement element) {
        ELEMENTS.add(element);
        HudManager.register(element);
    }

    /**
     * Read-only view of the live list, so later additions show through it.
     */
    public static List<HudKitElement> elements() {
        return Collections.unmodifiableList(ELEMENTS);
    }

    /**
     * Linear scan by key; returns null when no element matches.
     */
    public static @Nullable HudKitElement element(String key) {
        for (HudKitElement el : ELEMENTS) {
            if (el.key.equals(key)) {
                return el;
            }
        }
        return null;
    }

    /** The HUD Kit config node, created on first access; missing fields are backfilled once per config instance. */
    public static HudKitConfig config() {
        SkyMeConfig cfg = SkyMeConfigManager.get();
        if (cfg.hudKit == null) {
            cfg.hudKit = new HudKitConfig();
        }
        // The identity check keeps the reflective backfill to once per config object instead of
        // once per call.
        if (checked != cfg) {
            checked = cfg;
            fillNulls(cfg.hudKit);
        }
        return cfg.hudKit;
    }

    /**
     * Fills null elements, styles and non-primitive element fields of a loaded config with the current defaults.
     */
    static void fillNulls(HudKitConfig config) {
        // A fresh config supplies the current default for every missing element or element field.
        HudKitConfig defaults = new HudKitConfig();
        if (config.globalStyle == null) {
            config.globalStyle = new HudKitStyle();
        }
        fillNulls(config.globalStyle);
        try {
            // `getFields` yields public fields only, including inherited ones; non-`Element`
            // fields such as `onlyOnSkyblock` and `globalStyle` are skipped just below.
            for (Field field : HudKitConfig.class.getFields()) {
                if (!HudKitConfig.Element.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                HudKitConfig.Element element = (HudKitConfig.Element) field.get(config);
                if (element == null) {
                    // A missing element block is replaced by the whole default block, which
                    // arrives already complete.
                    field.set(config, field.get(defaults));
                    continue;
                }
                if (element.style == null) {
                    element.style = new HudKitStyle();
                }
                fillNulls(element.style);
                // The subfields include the inherited `enabled` and `style`; `style` is non-null
                // by this point, and primitives are skipped because they cannot be null, so only
                // object fields such as strings and enums are filled from the default block.
                for (Field sub : element.getClass().getFields()) {
                    if (sub.get(element) == null && !sub.getType().isPrimitive()) {
                        sub.set(element, sub.get(field.get(defaults)));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            // On a reflection failure the config stays as far as it was filled, and a warning is
            // logged.
            SkyMe.LOGGER.warn("[SkyMe] Could not check the HUD Kit settings", e);
        }
    }

    /**
     * Each style field that loaded as null takes its value from a freshly constructed default
     * style.
     */
    static void fillNulls(HudKitStyle s) {
        HudKitStyle d = new HudKitStyle();
        if (s.background == null) {
            s.background = d.background;
        }
        if (s.gradientDirection == null) {
            s.gradientDirection = d.gradientDirection;
        }
        if (s.corners == null) {
            s.corners = d.corners;
        }
        if (s.border == null) {
            s.border = d.border;
        }
        if (s.textMode == null) {
            s.textMode = d.textMode;
        }
        if (s.font == null) {
            s.font = d.font;
        }
        if (s.align == null) {
            s.align = d.align;
        }
        if (s.brackets == null) {
            s.brackets = d.brackets;
        }
        if (s.separator == null) {
            s.separator = d.separator;
        }
    }

    /** Whether HUD Kit elements show: always, unless limited by {@code onlyOnSkyblock} while not on SkyBlock. */
    public static boolean active() {
        // With `onlyOnSkyblock` off this is true everywhere; with it on, it follows
        // `SkyblockState.isOnSkyblock()`.
        return !config().onlyOnSkyblock || SkyblockState.isOnSkyblock();
    }

    /** Whether the ping sampler must run. */
    public static boolean wantsPing() {
        HudKitConfig cfg = config();
        // For example, ping disabled but net graph enabled with `showPing` still needs the
        // sampler, as long as the kit is active.
        return (cfg.ping.enabled || (cfg.netGraph.enabled && cfg.netGraph.showPing)) && active();
    }

    private static void tick(Minecraft client) {
        if (stopwatchToggle != null) {
            // The loop drains every queued press, so two presses in one tick toggle twice. Presses
            // are consumed even while the stopwatch is disabled, so they do not build up.
            while (stopwatchToggle.consumeClick()) {
                if (config().stopwatch.enabled) {
                    HudKitStats.toggleStopwatch();
                }
            }
        }
        if (stopwatchReset != null) {
            while (stopwatchReset.consumeClick()) {
                if (config().stopwatch.enabled) {
                    HudKitStats.resetStopwatch();
                }
            }
        }
        // Stats advance after the key presses are handled, so a toggle takes effect in the same
        // tick.
        HudKitStats.tick(client);
    }
}
