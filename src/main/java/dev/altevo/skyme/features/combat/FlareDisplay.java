/*
 * Finds flare armor stands in the client level by decoding their head textures, times each one
 * from the stand's age, and shows that state as a HUD line, world text, range outlines, expiry
 * alerts and a screen flash. A client tick drives the work: every 5 ticks scanForFlares adds new
 * stands to the shared FLARES list, and every 20 ticks onSecondPassed drops dead stands, rebuilds
 * the HUD lines and raises alerts. The render callbacks and the particle filter only read FLARES
 * and the flags the tick work leaves behind. A level change clears all of this state, whether it
 * is seen through the event or by the tick comparing levels.
 */
package dev.altevo.skyme.features.combat;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.CombatConfig;
import dev.altevo.skyme.features.customization.LarpFlares;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.item.ItemsItemUtils;
import dev.altevo.skyme.util.render.MiscWorldRender;
import dev.altevo.skyme.util.render.WorldRender;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Tracks SkyBlock flares, warns as they expire and draws their position, duration and radius. Flares
 * are detected by their player-head skins.
 */
public final class FlareDisplay {
    /**
     * Id under which init registers the flare HUD with CombatHud.
     */
    public static final String HUD_ID = "combat_flare";

    /** How long a flare lasts before it disappears. */
    private static final long MAX_FLARE_TIME_MILLIS = 60_000L * 3; // 3 minutes

    /**
     * Pulls the hex hash out of the decoded texture JSON; find() is used, so the URL scheme and
     * the surrounding JSON do not affect the match.
     */
    private static final Pattern TEXTURE_URL = Pattern.compile("textures\\.minecraft\\.net/texture/(?<hash>[0-9a-f]+)");

    /**
     * Filled only by scanForFlares, emptied of dead stands each second and cleared on level
     * change; each entry has a distinct entity id.
     */
    private static final List<Flare> FLARES = new ArrayList<>();

    /**
     * Rebuilt once a second by onSecondPassed and read by CombatHud through a supplier; empty when
     * no flare is tracked.
     */
    private static List<CombatHud.Line> display = List.of();

    /** Whether a flare is about to expire, which drives the screen flash. */
    private static boolean activeWarning = false;

    /** The most recent alert line, kept so the path can be exercised in tests. */
    @Nullable
    private static String lastAlert = null;

    /**
     * Compared by reference each tick, so a level swap resets state even without the change event.
     */
    @Nullable
    private static ClientLevel lastLevel;
    /**
     * Counts only ticks where the feature is enabled and a level exists, so scanning and
     * per-second work pause while it is off.
     */
    private static int ticks = 0;

    private FlareDisplay() {
    }

    /** A flare variant, identified by its texture and the buff it provides. */
    public enum FlareType {
        /**
         * Declaration order matters: onSecondPassed walks values() in this order and gives HUD
         * lines only to the first tracked type, so SOS outranks Alert and Warning.
         */
        SOS("§5SOS Flare", "+125%", "c0062cc98ebda72a6a4b89783adcef2815b483a01d73ea87b3df76072a89d13b"),
        ALERT("§9Alert Flare", "+50%", "9d2bf9864720d87fd06b84efa80b795c48ed539b16523c3b1f1990b40c003f6b"),
        WARNING("§aWarning Flare", null, "22e2bf6c1ec330247927ba63479e5872ac66b06903c86c82b52dac9f1c971458");

        final String displayName;
        /**
         * Null for a flare with no mana bonus, which leaves out the HUD's second line.
         */
        @Nullable
        final String manaBuff;
        final String skinHash;

        FlareType(String displayName, @Nullable String manaBuff, String skinHash) {
            this.displayName = displayName;
            this.manaBuff = manaBuff;
            this.skinHash = skinHash;
        }

        /** The base64 texture property value for this flare's head. */
        public String texture() {
            // Builds the JSON shape that getFlareTypeForTexture decodes, so passing a type's
            // texture() back there yields that same type.
            String json = "{\"textures\":{\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/" + skinHash + "\"}}}";
            return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        }

        /** The flare type for a SkyBlock item id like {@code SOS_FLARE}, or null if it isn't a flare. */
        @Nullable
        public static FlareType byItemId(@Nullable String id) {
            // "SOS_FLARE" gives SOS, while null, an id without the suffix, or an unknown id such
            // as "OTHER_FLARE" gives null.
            if (id == null || !id.endsWith("_FLARE")) {
                return null;
            }
            for (FlareType type : values()) {
                if (id.equals(type.name() + "_FLARE")) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * location is fixed when the stand is first seen and is used by the text, spheres and particle
     * hiding, while the circle outline follows the entity's current position.
     */
    record Flare(FlareType type, ArmorStand entity, Vec3 location) {
        /** The type as overridden by {@link LarpFlares}, or the real one if not overridden. */
        FlareType shown() {
            // A non-null override replaces the real type for the label, HUD ranking and colour;
            // timing still comes from the real entity.
            FlareType off = LarpFlares.shown(entity);
            return off != null ? off : type;
        }
    }

    public static void init() {
        // The HUD reads display lazily, the second list is fixed sample content, and the last
        // condition hides the HUD when the WORLD display type is chosen.
        new CombatHud(HUD_ID, "skyme.combat.hud.flare", () -> display,
                () -> List.of(CombatHud.Line.of("§5SOS Flare: §b2m 41s"), CombatHud.Line.of(" §b+125% §7mana regen")),
                () -> config().enabled,
                () -> isEnabled() && config().displayType != CombatConfig.FlareDisplayType.WORLD,
                false, false, 1.0f, 10, 50);

        // Each handler runs through Combat.safe with a label naming the feature.
        ClientTickEvents.END_CLIENT_TICK.register(client -> Combat.safe("flare display", () -> onTick(client)));
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> onWorldChange());
        WorldRender.register(render -> Combat.safe("flare display", () -> onRenderText(render)));
        LevelRenderEvents.COLLECT_SUBMITS.register(context -> Combat.safe("flare area", () -> onRenderArea(context)));

        // The expiry flash is drawn after the vanilla overlays.
        HudElementRegistry.attachElementAfter(VanillaHudElements.MISC_OVERLAYS, SkyMe.id("flare_flash"),
                (context, tickCounter) -> Combat.safe("flare flash", () -> {
                    if (!isEnabled() || !config().flashScreen || !activeWarning) {
                        return;
                    }
                    // Epoch seconds feed a sine, so the overlay pulses with a period of about 2π
                    // seconds.
                    double time = System.currentTimeMillis() / 1000.0;
                    time = 2 + Math.sin(time);
                    // time lies between 1 and 3, giving alpha between 63 and 191; at sin = 0 it is
                    // 255 * 2 / 4 = 127.
                    int alpha = Math.clamp((int) (255 * time / 4), 0, 255);
                    // The configured colour's own alpha byte is masked off and replaced by the
                    // pulsing alpha.
                    context.fill(0, 0, context.guiWidth(), context.guiHeight(),
                            (alpha << 24) | (config().flashColor & 0x00FFFFFF));
                }));
    }

    private static CombatConfig.Flare config() {
        return Combat.config().flare;
    }

    private static boolean isEnabled() {
        // Both the combat gate and this feature's own toggle must hold.
        return Combat.active() && config().enabled;
    }

    private static void onWorldChange() {
        // Entities from the old level are gone, so tracked flares, HUD lines and the flash are
        // dropped together.
        FLARES.clear();
        display = List.of();
        activeWarning = false;
    }

    private static void onTick(Minecraft client) {
        // Runs before the enabled check, so state is reset even while the feature is off.
        if (client.level != lastLevel) {
            lastLevel = client.level;
            onWorldChange();
        }
        if (!isEnabled() || client.level == null) {
            return;
        }
        ticks++;
        // At 20 ticks per second this scans four times a second, while timers and alerts update
        // once a second.
        if (ticks % 5 == 0) {
            scanForFlares(client.level);
        }
        if (ticks % 20 == 0) {
            onSecondPassed();
        }
    }

    private static void scanForFlares(ClientLevel level) {
        for (Entity entity : level.entitiesForRendering()) {
            // Flares show up as armor stands wearing a textured head; any other entity is skipped.
            if (!(entity instanceof ArmorStand stand)) {
                continue;
            }
            // Flares expire after the maximum time, so ignore armor stands older than that.
            if ((stand.tickCount * 50L) > MAX_FLARE_TIME_MILLIS || isAlreadyKnownFlare(stand)) {
                // tickCount * 50 converts ticks to milliseconds; a stand 3,700 ticks old is
                // 185,000 ms, past the 180,000 ms limit, and is skipped.
                continue;
            }
            // No type means the head texture is missing, unreadable or not a flare skin.
            FlareType type = getFlareTypeForTexture(ItemsItemUtils.getHeadTexture(stand.getItemBySlot(EquipmentSlot.HEAD)));
            if (type == null) {
                continue;
            }
            FLARES.add(new Flare(type, stand, stand.position()));
            // A newly found flare clears the flash until the next per-second pass decides whether
            // any flare is expiring.
            activeWarning = false;
        }
    }

    private static boolean isAlreadyKnownFlare(ArmorStand stand) {
        for (Flare flare : FLARES) {
            // Identity is by entity id, so the same stand is not added twice across scans.
            if (flare.entity.getId() == stand.getId()) {
                return true;
            }
        }
        return false;
    }

    /** The flare variant whose head texture matches the given (base64) texture property, if any. */
    @Nullable
    public static FlareType getFlareTypeForTexture(String texture) {
        // A null or empty texture returns null before any decoding.
        if (texture == null || texture.isEmpty()) {
            return null;
        }
        try {
            // Invalid base64 throws IllegalArgumentException, which is caught below so the method
            // returns null.
            String decoded = new String(Base64.getDecoder().decode(texture), StandardCharsets.UTF_8);
            Matcher matcher = TEXTURE_URL.matcher(decoded);
            if (!matcher.find()) {
                return null;
            }
            String hash = matcher.group("hash");
            for (FlareType type : FlareType.values()) {
                // Only an exact hash match counts; a valid skin URL for any other head falls
                // through to null.
                if (type.skinHash.equals(hash)) {
                    return type;
                }
            }
        } catch (IllegalArgumentException exception) {
            // texture wasn't valid base64.
        }
        return null;
    }

    private static void onSecondPassed() {
        CombatConfig.Flare config = config();
        // Stands that died or were removed stop being tracked here, not in the scan.
        FLARES.removeIf(flare -> !flare.entity.isAlive());
        // Reset each second and set again only if some flare is inside the warning window, so the
        // flash stops once no flare is near expiry.
        activeWarning = false;

        // Stays null until the first tracked type in enum order, so only that flare gets HUD
        // lines; alerts still run for every tracked type.
        List<CombatHud.Line> lines = null;
        for (FlareType type : FlareType.values()) {
            Flare flare = getFlareForType(type);
            if (flare == null) {
                continue;
            }
            // Turns negative once a tracked stand outlives three minutes, which the HUD shows as
            // "Soon" and which skips the alert.
            long timeLeft = getRemainingTime(flare);
            String displayName = type.displayName;

            if (lines == null) {
                lines = new ArrayList<>();
                lines.add(CombatHud.Line.of(
                        displayName + ": " + (timeLeft < 0 ? "§eSoon" : "§b" + CombatUtils.formatDuration(timeLeft))));
                // Warning flares have no buff, so only their name line appears.
                if (config.showManaBuff && type.manaBuff != null) {
                    lines.add(CombatHud.Line.of(" §b" + type.manaBuff + " §7mana regen"));
                }
            }

            // The window is set in seconds; with 10, a flare at 8,400 ms qualifies and the alert
            // reads "8s" after integer division. Because this runs every second, the alert repeats
            // each second while the flare stays in the window.
            if (timeLeft >= 0 && timeLeft <= config.warnWhenAboutToExpire * 1000L) {
                activeWarning = true;
                String alert = displayName + " §eexpires in: §b" + (timeLeft / 1000) + "s";
                lastAlert = alert;

                if (config.alertType == CombatConfig.FlareAlertType.CHAT
                        || config.alertType == CombatConfig.FlareAlertType.CHAT_TITLE) {
                    SkyMe.message(Component.literal(alert));
                }
                if (config.alertType == CombatConfig.FlareAlertType.TITLE
                        || config.alertType == CombatConfig.FlareAlertType.CHAT_TITLE) {
                    TitleContainer.addTitle(new Title(Component.literal(alert)), 20);
                }
                if (config.expireSound) {
                    Minecraft client = Minecraft.getInstance();
                    if (client.player != null) {
                        // The pling lambda is passed to SkyMeSounds together with the FLARE_EXPIRE
                        // sound.
                        SkyMeSounds.play(SkyMeSound.FLARE_EXPIRE,
                                () -> client.player.playSound(SoundEvents.NOTE_BLOCK_PLING.value(), 1.0f, 1.0f));
                    }
                }
            }
        }
        display = lines != null ? lines : List.of();
    }

    private static long getRemainingTime(Flare flare) {
        // A stand with tickCount 3,000 gives 180,000 - 150,000 = 30,000 ms left.
        return MAX_FLARE_TIME_MILLIS - flare.entity.tickCount * 50L;
    }

    @Nullable
    private static Flare getFlareForType(FlareType type) {
        for (Flare flare : FLARES) {
            // Matches on the shown type, so an overridden flare is listed under its override; with
            // two flares of one type, the one found first wins.
            if (flare.shown() == type) {
                return flare;
            }
        }
        return null;
    }

    // region Rendering
    private static void onRenderText(WorldRender render) {
        // Skipped only for the GUI display type; every other type draws world text.
        if (!isEnabled() || config().displayType == CombatConfig.FlareDisplayType.GUI) {
            return;
        }

        for (Flare flare : FLARES) {
            // The label anchor is shifted half a block on x and z from the recorded location.
            Vec3 location = flare.location.add(-0.5, 0, -0.5);

            // The name and then the countdown share one anchor and differ only in the offset
            // argument, 0 and 10.
            CombatUtils.drawDynamicText(render, location, flare.shown().displayName, 1.5, 0, false);
            CombatUtils.drawDynamicText(render, location,
                    "§b" + CombatUtils.formatDuration(getRemainingTime(flare)), 1.5, 10, false);
        }

        if (config().outlineType == CombatConfig.FlareOutlineType.CIRCLE) {
            // A full turn in radians, not π.
            double pi = 2 * Math.PI;
            double radius = 40; // flares have a range of 40 blocks
            int accuracy = 64; // higher = smoother, but more rendering to do

            for (Flare flare : FLARES) {
                int color = colorOf(flare.shown());
                // accuracy + 1 points, so the last point at t = 2π lands on the first and closes
                // the loop.
                Vec3[] vectors = new Vec3[accuracy + 1];

                for (int i = 0; i <= accuracy; i++) {
                    // Horizontal circle: point = center + (r*cos(t), 0, r*sin(t))
                    double t = (pi * i) / accuracy;
                    vectors[i] = flare.entity.position().add(radius * Math.cos(t), 0, radius * Math.sin(t));
                }

                // Top byte of the ARGB colour; 0x80FF0000 gives 128/255, about 0.5.
                float alpha = (color >>> 24) / 255f;
                render.submitLinesFromPoints(vectors, WorldRender.rgb(color), alpha, 3, false);
            }
        }
    }

    private static void onRenderArea(LevelRenderContext context) {
        if (!isEnabled()) {
            return;
        }
        CombatConfig.FlareOutlineType outline = config().outlineType;
        // CIRCLE is drawn in the text pass; this pass draws only the sphere outlines.
        if (outline != CombatConfig.FlareOutlineType.FILLED && outline != CombatConfig.FlareOutlineType.WIREFRAME) {
            return;
        }

        for (Flare flare : FLARES) {
            int color = colorOf(flare.shown());
            if (outline == CombatConfig.FlareOutlineType.FILLED) {
                // Same 40-block radius as the circle, centred on the recorded location.
                MiscWorldRender.filledSphere(context, color, flare.location, 40, 32);
            } else {
                MiscWorldRender.wireframeSphere(context, color, flare.location, 40, 32);
            }
        }
    }

    private static int colorOf(FlareType type) {
        // Exhaustive over FlareType, so a new constant needs a colour here.
        return switch (type) {
            case SOS -> config().sosColor;
            case ALERT -> config().alertColor;
            case WARNING -> config().warningColor;
        };
    }
    // endregion

    // region Particle hiding
    /** Whether the given flame particle is part of an active flare and should be hidden. */
    public static boolean shouldHideParticle(ClientboundLevelParticlesPacket packet) {
        // Returns early, before reading the packet, when the feature, its option or an empty flare
        // list rules hiding out.
        if (!isEnabled() || !config().hideParticles || FLARES.isEmpty()) {
            return false;
        }
        if (packet.getParticle().getType() != ParticleTypes.FLAME) { // flares are flame particles
            return false;
        }
        Vec3 position = new Vec3(packet.getX(), packet.getY(), packet.getZ());
        for (Flare flare : FLARES) {
            // Hide particles very near a flare's position.
            if (flare.location.distanceTo(position) < 2.5) {
                return true;
            }
        }
        return false;
    }
    // endregion

    /** The most recent alert line, kept for tests. */
    @Nullable
    public static String lastAlertForTesting() {
        return lastAlert;
    }

    /** Scans and updates immediately so the path can be exercised in tests. */
    public static void updateForTesting() {
        // Unlike onTick, this skips the enabled check and the tick counter, and it runs
        // onSecondPassed even when there is no level.
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            scanForFlares(level);
        }
        onSecondPassed();
    }

    /** The currently displayed lines, kept for tests. */
    public static List<CombatHud.Line> displayForTesting() {
        // Returns the same list reference the HUD reads.
        return display;
    }
}
