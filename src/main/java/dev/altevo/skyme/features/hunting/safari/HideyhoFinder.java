/*
 * Guides the player to a hidden Hideyho in the Safari by watching chat and the nearby players.
 * When the "found me" line arrives, it records where a visible player wearing the Hideyho skin
 * texture stands within 10 blocks. When the "no peeking" line arrives, it schedules navigation
 * over every graph node tagged as a Hideyho location, except the node nearest that recorded
 * position. At each reached node it looks for the Hideyho within 5 blocks. A shared navigating
 * flag is cleared by success, by the failure message or by a world change, and the navigation's
 * continue check reads it.
 */
package dev.altevo.skyme.features.hunting.safari;

import com.mojang.authlib.properties.Property;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.features.fishing.skyhanni.ShSkulls;
import dev.altevo.skyme.features.foraging.ForagingUtil;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.graph.Graph;
import dev.altevo.skyme.util.graph.GraphNode;
import dev.altevo.skyme.util.graph.GraphNodeTag;
import dev.altevo.skyme.util.graph.IslandGraphs;
import dev.altevo.skyme.util.graph.NavigateAllApi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Guides the player through the Hideyho hiding spots in Safari Mode once it hides again.
 */
public final class HideyhoFinder {
    /**
     * Both patterns are used with matches(), so the whole formatting-stripped chat line must equal
     * the text exactly.
     */
    public static final Pattern FIRST_FOUND = Pattern.compile("\\[MOB] Hideyho: Hehe, you found me!");
    public static final Pattern BEGIN_HIDING = Pattern.compile("\\[MOB] Hideyho: No peeking!");

    private static final Minecraft CLIENT = Minecraft.getInstance();

    /**
     * Stays null if no Hideyho was seen at the first-found line, and then beginNavigation does
     * nothing.
     */
    @Nullable
    private static Vec3 startLocation;
    /**
     * Filled lazily by skinTexture(); a null lookup result is tried again on the next call.
     */
    @Nullable
    private static String skinTexture;
    /**
     * The navigation's continue condition reads this, so setting it false from anywhere ends the
     * current route.
     */
    private static boolean currentlyNavigating = false;

    private HideyhoFinder() {
    }

    public static void init() {
        ClientReceiveMessageEvents.GAME.register((text, overlay) -> {
            // Action bar messages are ignored, and any exception is logged so it does not escape
            // the chat event.
            if (overlay) return;
            try {
                onChat(text.getString());
            } catch (Exception exception) {
                SkyMe.LOGGER.error("[SkyMe] Hideyho Finder failed", exception);
            }
        });
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((minecraft, level) -> currentlyNavigating = false);
    }

    private static boolean enabled() {
        return SkyMeConfigManager.get().hunting.safari.hideyhoFinder;
    }

    static void onChat(String rawMessage) {
        // The feature toggle, Safari location and a loaded player are all checked before any
        // pattern is tried.
        if (!enabled() || !ForagingUtil.isInSafari() || CLIENT.player == null) return;
        String message = ChatFormatting.stripFormatting(rawMessage);
        if (message == null) return;
        if (FIRST_FOUND.matcher(message).matches()) {
            // The result may be null when no matching visible player is within 10 blocks, which
            // leaves navigation unable to start.
            startLocation = nearbyHideyho(CLIENT.player.position(), 10);
        } else if (BEGIN_HIDING.matcher(message).matches()) {
            // Navigation is scheduled with a delay of 40 rather than started at once.
            Scheduler.schedule(HideyhoFinder::beginNavigation, 40);
        }
    }

    static void beginNavigation() {
        Vec3 start = startLocation;
        Graph graph = IslandGraphs.currentIslandGraph();
        if (start == null || graph == null) return;
        // Copied into a mutable list so the nearest node can be removed from it.
        List<GraphNode> targets = new ArrayList<>(graph.getNodesWithTags(GraphNodeTag.HIDEYHO_LOCATION));
        // The spot it was just found at is skipped
        targets.stream()
                .min(Comparator.comparingDouble(node -> node.position.distanceTo(start)))
                .ifPresent(targets::remove);
        // With one hiding spot or none, nothing is left to visit once the current spot is dropped.
        if (targets.isEmpty()) return;

        currentlyNavigating = true;
        // The failure callback messages the player and clears the flag. The continue check also
        // stops when the feature is switched off. The per-node check returns true only when the
        // Hideyho is seen within 5 blocks.
        NavigateAllApi.navigateAll(targets, GraphNodeTag.HIDEYHO_LOCATION.displayName,
                GraphNodeTag.HIDEYHO_LOCATION.argb(),
                () -> {
                    SkyMe.message(Component.literal("§eCould not find any hidden Hideyho, maybe someone else already found it."));
                    currentlyNavigating = false;
                },
                () -> enabled() && currentlyNavigating,
                node -> {
                    if (nearbyHideyho(node.position, 5) == null) return false;
                    SkyMe.message(Component.literal("§aFound Hideyho!"));
                    currentlyNavigating = false;
                    return true;
                });
    }

    /**
     * The box query is followed by a true distance filter, so cube corners are excluded: with
     * range 5, an offset of (4, 4, 0) is inside the box but 5.66 away. A player matches only if
     * its first "textures" property value equals the cached texture and
     * CombatUtils.canBeSeen(player, 50.0) holds. The first match's position is returned.
     */
    static @Nullable Vec3 nearbyHideyho(Vec3 center, double range) {
        if (CLIENT.level == null) return null;
        String texture = skinTexture();
        if (texture == null) return null;
        List<RemotePlayer> players = CLIENT.level.getEntitiesOfClass(RemotePlayer.class,
                new AABB(center, center).inflate(range), player -> player.position().distanceTo(center) <= range);
        for (RemotePlayer player : players) {
            Property skin = player.getGameProfile().properties().get("textures").stream().findFirst().orElse(null);
            if (skin != null && texture.equals(skin.value()) && CombatUtils.canBeSeen(player, 50.0)) {
                return player.position();
            }
        }
        return null;
    }

    private static @Nullable String skinTexture() {
        if (skinTexture == null) {
            skinTexture = ShSkulls.texture("HIDEYHO");
        }
        return skinTexture;
    }

    /**
     * Test hooks that bypass the chat flow and expose the shared flag.
     */
    public static void beginNavigationForTesting(Vec3 start) {
        startLocation = start;
        beginNavigation();
    }

    public static boolean navigatingForTesting() {
        return currentlyNavigating;
    }
}
