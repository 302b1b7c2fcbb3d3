/*
 * Connects the Rift Mirrorverse helpers to client events and fans each event out to per-feature
 * handlers. init registers repo constants, chat, tick, server-tick, render, extraction and
 * entity-unload listeners and two HUD elements, once per run. Every handler call goes through
 * safe, so an exception in one feature is logged once and the features after it still run. onTick
 * keeps shared state: lastLevel for spotting world changes, and a tick counter that schedules work
 * every 20 and every 5 ticks. The extraction listener stores the camera frustum, which isVisible
 * reads later.
 */
package dev.altevo.skyme.features.rift.mirrorverse;

import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.dungeons.core.DungeonsWorldEvents;
import dev.altevo.skyme.features.fishing.skyhanni.ShSkulls;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Entry point for all Rift Mirrorverse features. */
public final class RiftMirrorverse {
    /**
     * Resource prefix for fallback data; for example, repo("RiftEffigies") falls back to the
     * bundled "rift/mirrorverse/RiftEffigies".
     */
    private static final String BUNDLED = "rift/mirrorverse/";
    /**
     * Labels whose failure has already been logged. add returns true only the first time for each
     * label, even when callers add concurrently.
     */
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();

    /**
     * Compared by reference on every tick, so any level swap triggers onWorldChange, including a
     * swap to or from null.
     */
    private static @Nullable ClientLevel lastLevel;
    /**
     * Frustum from the latest level extraction. It is null before the first extraction, and
     * isVisible then reports every box as visible.
     */
    private static @Nullable Frustum frustum;
    /**
     * Counts only ticks that have both a level and a player. It is never reset, so the every-20
     * and every-5 phases continue across worlds.
     */
    private static int ticks = 0;
    /**
     * Makes repeated init calls no-ops, so listeners are never registered twice.
     */
    private static boolean initialized = false;

    private RiftMirrorverse() {}

    public static void init() {
        if (initialized) return;
        initialized = true;

        ShSkulls.init();
        String[] constants = {
                "DanceRoomInstructions",
                MirrorverseParkours.LAVA_MAZE.repoConstant,
                MirrorverseParkours.UPSIDE_DOWN.repoConstant,
                MirrorverseParkours.TUBULATOR.repoConstant,
                "RiftEffigies",
        };
        // Each constant is registered before MiscRepo.init runs, and the reload callback is
        // attached after it.
        for (String constant : constants) MiscRepo.registerSkyHanniConstant(constant);
        MiscRepo.init();
        // Each feature reload is wrapped again inside onRepoReload, so a failing reload does not
        // skip the ones after it.
        MiscRepo.onReload(() -> safe("repo reload", RiftMirrorverse::onRepoReload));

        VampireExtrasGlowAdder.init();

        ClientEntityEvents.ENTITY_UNLOAD.register((entity, level) ->
                safe("entity unload", () -> VampireExtras.onEntityUnload(entity)));

        // Always returns true, so chat is only observed and never suppressed. Overlay messages and
        // messages outside the Rift are skipped. The text is extracted outside safe, so a failure
        // there is not caught here.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            if (!overlay && RiftApi.inRift()) {
                String text = MiscText.chatMessage(message);
                safe("chat", () -> onChat(text));
            }
            return true;
        });

        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> safe("tick", () -> onTick(minecraft)));
        DungeonsWorldEvents.SERVER_TICK.register(() ->
                safe("server tick", DanceRoomHelper::onServerTick));

        WorldRender.init();
        WorldRender.register(render -> safe("render", () -> onRenderWorld(render)));

        // The frustum is captured before the hologram extraction call, so isVisible sees this
        // frame's camera.
        LevelExtractionEvents.END_EXTRACTION.register(context -> safe("holograms", () -> {
            frustum = context.levelState().cameraRenderState.cullFrustum;
            CraftRoomHolographicMob.onExtraction(context.levelState(),
                    context.deltaTracker().getGameTimeDeltaPartialTick(true));
        }));

        HudManager.register(new DanceRoomHelper.Element());
        // The live text shows the phase's ordinal, the preview always shows 3, and the element is
        // shown only while a phase other than NOT_ACTIVE is active.
        new CombatHud("rift_bacte_phase", "skyme.rift.hud.bactePhase",
                () -> List.of(CombatHud.Line.of("§cBacte §7Phase: §e" + BacteApi.currentPhase().ordinal())),
                () -> List.of(CombatHud.Line.of("§cBacte §7Phase: §e3")), () -> config().colosseum.bactePhaseDisplay,
                () -> BacteApi.currentPhase() != BacteApi.Phase.NOT_ACTIVE, false, false, 1.0f, 4, 60);
    }

    public static RiftMirrorverseConfig config() { return RiftApi.config().mirrorverse; }

    /** Runs the task, logging only the first failure of each label. */
    static void safe(String label, Runnable task) {
        try {
            task.run();
        } catch (Exception exception) {
            if (FAILED.add(label)) SkyMe.LOGGER.error("[SkyMe] Rift Mirrorverse " + label + " failed", exception);
        }
    }

    /**
     * Prefers the constant MiscRepo holds and uses the bundled resource only when that lookup
     * returns null.
     */
    static JsonObject repo(String name) {
        JsonObject online = MiscRepo.getConstant(name);
        return online != null ? online : MiscRepo.bundled(BUNDLED + name);
    }

    private static void onRepoReload() {
        safe("dance room repo", DanceRoomHelper::onRepoReload);
        safe("parkour repo", MirrorverseParkours::onRepoReload);
        safe("effigies repo", RiftBloodEffigies::onRepoReload);
    }

    private static void onChat(String message) {
        safe("parkour chat", () -> MirrorverseParkours.onChat(message));
        safe("bacte chat", () -> BacteApi.onChatMessage(message));
        safe("kill zone chat", () -> KillZoneWarning.onChatMessage(message));
    }

    private static void onTick(Minecraft minecraft) {
        // Runs before the null check, so leaving a world to a null level still clears per-world
        // feature state.
        if (minecraft.level != lastLevel) {
            lastLevel = minecraft.level;
            onWorldChange();
        }
        if (minecraft.level == null || minecraft.player == null) return;
        ticks++;

        // Runs whether or not the player is in the Rift.
        safe("kill zone tick", KillZoneWarning::onTick);
        if (!RiftApi.inRift()) {
            // Outside the Rift, holograms are cleared on every tick, not only on a world change.
            CraftRoomHolographicMob.clear();
            return;
        }

        safe("dance room tick", () -> DanceRoomHelper.onTick(ticks));
        safe("crafting room tick", () -> CraftRoomHolographicMob.onTick(minecraft));
        safe("bacte tick", () -> BacteApi.onTick(minecraft));
        safe("tentacle tick", () -> TentacleWaypoint.onTick(minecraft));
        safe("vampire tick", () -> VampireExtras.onTick(minecraft, ticks));

        // Runs on ticks 20, 40, 60 and so on, which is once a second at the standard 20 ticks per
        // second.
        if (ticks % 20 == 0) {
            safe("bacte second", BacteApi::onSecondPassed);
            safe("effigies second", () -> RiftBloodEffigies.onSecondPassed(minecraft));
        }
        // Sidebar parsing runs every 5 ticks, at ticks 5, 10, 15 and so on.
        if (ticks % 5 == 0) safe("effigies sidebar", () -> RiftBloodEffigies.onSidebar(minecraft));
    }

    private static void onWorldChange() {
        safe("dance room world", DanceRoomHelper::onWorldChange);
        safe("crafting room world", CraftRoomHolographicMob::clear);
        safe("bacte world", BacteApi::onWorldChange);
        safe("tentacle world", TentacleWaypoint::onWorldChange);
        safe("effigies world", RiftBloodEffigies::onWorldChange);
        safe("vampire world", VampireExtras::onWorldChange);
    }

    /**
     * Each renderer is wrapped separately, so one failure does not blank the others.
     */
    private static void onRenderWorld(WorldRender render) {
        if (!RiftApi.inRift()) return;
        safe("parkour render", () -> MirrorverseParkours.onRenderWorld(render));
        safe("crafting room render", () -> CraftRoomHolographicMob.onRenderWorld(render));
        safe("tentacle render", () -> TentacleWaypoint.onRenderWorld(render));
        safe("effigies render", () -> RiftBloodEffigies.onRenderWorld(render));
        safe("splatter hearts render", () -> SplatterHearts.onRenderWorld(render));
        safe("vampire render", () -> VampireExtras.onRenderWorld(render));
    }

    public static boolean shouldHideEntity(Entity entity) {
        boolean[] hide = new boolean[1];
        try {
            // The short-circuit skips the later checks once one is true. For example, when
            // MirrorverseParkours.shouldHide() is true, the entity-specific checks never run.
            hide[0] = RiftApi.inRift()
                    && (MirrorverseParkours.shouldHide() || DanceRoomHelper.shouldHide(entity)
                    || CraftRoomHolographicMob.shouldHide(entity));
        } catch (RuntimeException exception) {
            // Rethrows inside safe so the failure is logged once under "entity hiding". The method
            // then returns false.
            safe("entity hiding", () -> { throw exception; });
        }
        return hide[0];
    }

    public static void onPlaySound(String name, float volume, float pitch) {
        // Unlike the other hooks, this one is not gated on RiftApi.inRift().
        safe("sound", () -> DanceRoomHelper.onPlaySound(name, volume, pitch));
    }

    public static void onParticle(ClientboundLevelParticlesPacket packet) {
        // The Rift check sits inside the outer safe, and each feature gets its own inner safe, so
        // a splatter-heart failure still lets the vampire handler run.
        safe("particle", () -> {
            if (!RiftApi.inRift()) return;
            Vec3 pos = new Vec3(packet.getX(), packet.getY(), packet.getZ());
            safe("splatter hearts particle", () -> SplatterHearts.onParticle(
                    packet.getParticle().getType(), packet.getCount(), packet.getMaxSpeed(), pos));
            safe("vampire particle", () -> VampireExtras.onParticle(packet.getParticle().getType(), pos));
        });
    }

    public static void onDamageEvent(ClientboundDamageEventPacket packet) {
        safe("damage event", () -> {
            Minecraft minecraft = Minecraft.getInstance();
            ClientLevel level = minecraft.level;
            if (level == null || !RiftApi.inRift()) return;
            // Packets for entity ids the level does not know are ignored.
            Entity entity = level.getEntity(packet.entityId());
            if (entity == null) return;
            TentacleWaypoint.onEntityDamage(entity, packet.getSource(level).getMsgId());
        });
    }

    public static boolean shouldHideTitle() {
        boolean[] value = new boolean[1];
        try {
            value[0] = RiftApi.inRift() && DanceRoomHelper.shouldHideTitle();
        } catch (RuntimeException exception) {
            // On failure the title is not hidden, and the exception is logged once under "title".
            safe("title", () -> { throw exception; });
        }
        return value[0];
    }

    static boolean isVisible(AABB box) {
        Frustum cull = frustum;
        // Without a captured frustum every box counts as visible.
        return cull == null || cull.isVisible(box);
    }

    static boolean isPlayerInside(AABB box) {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no player, nothing counts as inside.
        return player != null && box.contains(player.position());
    }
}
