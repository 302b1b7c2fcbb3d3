/*
 * Connects the rift features to client, screen, chat, render and entity events, guarded so the
 * connection happens at most once. Each callback runs its feature through safe with a label, and
 * because failures are recorded per label, sites that share a label share a single log entry. Per
 * tick it also tracks the current Skyblock mode in lastMode and reports leaving the rift and
 * island changes. Hooks that must return a value write into a one-element array inside safe, so a
 * throwing feature leaves the default in place.
 */
package dev.altevo.skyme.features.rift.everywhere;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.dungeons.core.DungeonsTabList;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.features.rift.everywhere.motes.MotesSession;
import dev.altevo.skyme.features.rift.everywhere.motes.RiftMotesOrb;
import dev.altevo.skyme.features.rift.everywhere.motes.ShowMotesNpcSellPrice;
import dev.altevo.skyme.features.shdungeonchat.ShChatEvents;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.TabListText;
import dev.altevo.skyme.util.container.ContainerSolverManager;
import dev.altevo.skyme.util.render.WorldRender;
import dev.altevo.skyme.util.render.gui.ScreenOverlays;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.Slot;

import org.jspecify.annotations.Nullable;

/**
 * Rift features that are not tied to a single place.
 *
 * Failures in here are logged once per feature and then swallowed, so one feature cannot break
 * the others. Every entry point goes through {@link #safe}.
 */
public final class RiftEverywhere {
    /**
     * Keyed by the label passed to safe, not the call site: a punchcard failure in chat and a
     * later one in the tick handler produce one log line between them.
     */
    private static final Set<String> FAILED = new HashSet<>();

    /**
     * Empty means not on Skyblock, so the first tick on Skyblock counts as a mode change.
     */
    private static String lastMode = "";
    private static boolean initialized = false;

    private RiftEverywhere() {
    }

    public static RiftEverywhereConfig config() {
        return RiftApi.config().everywhere;
    }

    /** Runs {@code body}, logging the first failure per feature and ignoring every later one. */
    public static void safe(String feature, Runnable body) {
        // Only Exception is caught; an Error still propagates to the caller.
        try {
            body.run();
        } catch (Exception e) {
            // add returns false once the label is present, which suppresses every later log for
            // it.
            if (FAILED.add(feature)) {
                SkyMe.LOGGER.error("[SkyMe] Rift feature '{}' failed (further errors are not logged)",
                        feature, e);
            }
        }
    }

    public static void init() {
        // A second call returns before registering anything, so listeners are never added twice.
        if (initialized) {
            return;
        }
        initialized = true;

        PunchcardHighlight.init();
        EnigmaSoulWaypoints.init();
        TemporalPillarDodge.init();
        ContainerSolverManager.registerSolver(QuadLinkSolver.INSTANCE);
        ShowMotesNpcSellPrice.init();
        HudManager.register(RiftTimer.createHud());
        HudManager.register(CruxTalismanDisplay.createHud());
        HudManager.register(PunchcardHighlight.createHud());
        HudManager.register(ShowMotesNpcSellPrice.ELEMENT);

        ClientTickEvents.END_CLIENT_TICK.register(RiftEverywhere::onTick);
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) ->
                safe("rift timer", RiftTimer::onWorldChange));

        ShChatEvents.onActionBar(line -> safe("rift timer", () -> RiftTimer.onActionBar(line)));
        ShChatEvents.onAllow(event -> {
            safe("punchcard", () -> PunchcardHighlight.onChat(event));
            safe("motes orbs", () -> RiftMotesOrb.onChat(event));
            safe("burger stacks", () -> ShowMotesNpcSellPrice.onChat(event));
            safe("enigma souls", () -> EnigmaSoulWaypoints.onChat(event));
        });

        MiscInventory.onFullyOpened(inventory -> {
            if (!SkyblockState.skyblockFeaturesActive()) {
                return;
            }
            safe("rift guide", () -> HighlightRiftGuide.onFullyOpened(inventory));
            // Each newly opened inventory resets the motes value, as closing one does in onClose.
            safe("motes inventory value", ShowMotesNpcSellPrice::reset);
            safe("enigma souls", () -> EnigmaSoulWaypoints.onFullyOpened(inventory));
        });

        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (!(screen instanceof AbstractContainerScreen)) {
                return;
            }

            // Registered per screen, so onClose runs when this container screen is removed and not
            // for other screens.
            ScreenEvents.remove(screen).register(removed -> onClose());

            ScreenOverlays.register(screen, (bg, graphics, mouseX, mouseY, delta) ->
                    safe("motes inventory value", () -> ShowMotesNpcSellPrice.onChestGuiRender(graphics, mouseX, mouseY)));
            ScreenMouseEvents.allowMouseClick(screen).register((clicked, event) -> {
                // Only the left button (0) is offered to the motes overlay; other buttons always
                // pass through.
                if (event.button() != 0) {
                    return true;
                }
                boolean[] cancelled = {false};
                safe("motes inventory value", () -> cancelled[0] = ShowMotesNpcSellPrice.onChestGuiClick(
                        event.x(), event.y()));
                // Returning false cancels the click; if onChestGuiClick throws, cancelled stays
                // false and the click goes through.
                return !cancelled[0];
            });
        });

        WorldRender.register(render -> {
            safe("motes orbs", () -> RiftMotesOrb.onRenderWorld(render));
            safe("enigma souls", () -> EnigmaSoulWaypoints.onRenderWorld(render));
        });

        AttackEntityCallback.EVENT.register((player, level, hand, target, hitResult) -> {
            // The callback fires on both sides; only the client-side call reaches the punchcard,
            // and PASS lets normal handling continue.
            if (level.isClientSide()) {
                safe("punchcard", () -> PunchcardHighlight.onPunch(target));
            }
            return InteractionResult.PASS;
        });

        // Interacting with an entity is passed on as a punch too.
        UseEntityCallback.EVENT.register((player, level, hand, target, hitResult) -> {
            if (level.isClientSide()) {
                safe("punchcard", () -> PunchcardHighlight.onPunch(target));
            }
            return InteractionResult.PASS;
        });

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> dispatcher.register(
                ClientCommands.literal("skyme").then(
                        ClientCommands.literal("rift").then(
                                ClientCommands.literal("resetPunchcard").executes(ctx -> {
                                    safe("punchcard", PunchcardHighlight::onResetCommand);
                                    // Returning 1 reports success to Brigadier whether or not the
                                    // reset threw.
                                    return 1;
                                })
                        )
                )
        ));
    }

    /** Polls the island once per tick and fans mode changes out to the features watching the rift. */
    private static void onTick(Minecraft client) {
        // Off Skyblock the mode is empty, so leaving Skyblock is itself a change, e.g. rift to
        // empty calls onRiftLeave then onIslandChange with an empty mode.
        String mode = SkyblockState.isOnSkyblock() ? SkyblockState.mode() : "";
        if (!mode.equals(lastMode)) {
            String previous = lastMode;
            lastMode = mode;
            // previous is read before lastMode is overwritten; checking mode instead would miss
            // the rift exit.
            if (previous.equals("rift")) {
                safe("motes session", MotesSession::onRiftLeave);
            }
            // Runs on every mode change, even when Skyblock features are inactive, since it sits
            // before that check.
            safe("punchcard", () -> PunchcardHighlight.onIslandChange(mode));
        }

        // The remaining features only run while Skyblock features are active.
        if (!SkyblockState.skyblockFeaturesActive()) {
            return;
        }

        safe("rift timer", () -> RiftTimer.onTick(client));
        safe("crux talisman", () -> CruxTalismanDisplay.onTick(client));
        safe("punchcard", () -> PunchcardHighlight.onTick(client));
        safe("motes inventory value", () -> ShowMotesNpcSellPrice.onTick(client));
        safe("temporal pillar dodge", TemporalPillarDodge::onTick);

        // The tab list is read only when the motes session asks for it and the player is in the
        // rift, so it is not walked on every tick.
        if (MotesSession.shouldReadTabList() && RiftApi.inRift()) {
            safe("motes session", () -> MotesSession.onTabList(tabLines()));
        }
    }

    /** The text of the tab list entries, at most 80 of them. */
    private static List<String> tabLines() {
        List<String> lines = new ArrayList<>();
        for (PlayerInfo player : DungeonsTabList.getPlayerList()) {
            String line = TabListText.text(player);
            // Entries with no text are skipped and do not count toward the limit.
            if (line != null) {
                lines.add(line);
            }
            // Checked after adding, so the list stops at exactly 80 lines, e.g. the 81st entry is
            // never read.
            if (lines.size() >= 80) {
                break;
            }
        }
        return lines;
    }

    private static void onClose() {
        safe("rift guide", HighlightRiftGuide::onClose);
        safe("motes inventory value", ShowMotesNpcSellPrice::reset);
        safe("enigma souls", EnigmaSoulWaypoints::onClose);
    }

    /** Draws the container background overlays while Skyblock features are active. */
    public static void onBackgroundDrawn(GuiGraphicsExtractor graphics, AbstractContainerScreen<?> screen) {
        if (!SkyblockState.skyblockFeaturesActive()) {
            return;
        }
        safe("rift guide", () -> HighlightRiftGuide.onBackgroundDrawn(graphics, screen));
        safe("enigma souls", () -> EnigmaSoulWaypoints.onBackgroundDrawn(graphics, screen));
        safe("motes inventory value", () -> ShowMotesNpcSellPrice.onBackgroundDrawn(graphics, screen));
    }

    public static void onSlotClick(AbstractContainerScreen<?> screen, @Nullable Slot slot) {
        if (!SkyblockState.skyblockFeaturesActive()) {
            return;
        }
        safe("enigma souls", () -> EnigmaSoulWaypoints.onSlotClick(screen, slot));
    }

    /** Returns whether the entity should be hidden. */
    public static boolean shouldHideEntity(Entity entity) {
        boolean[] hide = {false};
        // If shouldHide throws, hide[0] stays false and the entity is shown.
        safe("horsezooka hider", () -> hide[0] = RiftHorsezookaHider.shouldHide(entity));
        return hide[0];
    }

    /** Returns whether the particle should be dropped. */
    public static boolean shouldHideParticle(ClientboundLevelParticlesPacket packet) {
        boolean[] hide = {false};
        // A failing particle check keeps the particle, since hide[0] stays false.
        safe("motes orbs", () -> hide[0] = RiftMotesOrb.onParticle(packet));
        return hide[0];
    }

    /** Adds the remaining rift time to nametags. */
    public static Component formatNameLabel(Component name) {
        Component[] result = {name};
        // The name comes back unchanged when the nametag formatting throws.
        safe("rift timer nametag", () -> result[0] = RiftTimer.formatNametag(name));
        return result[0];
    }
}
