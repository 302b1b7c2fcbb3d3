/*
 * Registers three unbound key mappings and a client tick handler that drains their queued presses.
 * The skip and unskip methods are static so commands can reuse them. Each action changes route
 * progress through the active group manager. When at least one route moved, it fires the manager's
 * data-changed event once for that press.
 */
package dev.altevo.skyme.features.waypointer.input;

import com.mojang.blaze3d.platform.InputConstants;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.waypointer.config.WaypointerConfig;
import dev.altevo.skyme.features.waypointer.core.ActiveGroupManager;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/** Waypointer's key mappings (unbound by default) and the skip and unskip actions they share with the commands. */
public final class WaypointerKeybinds {
    private final KeyMapping openGui;
    private final KeyMapping skip;
    private final KeyMapping unskip;

    private WaypointerKeybinds(KeyMapping openGui, KeyMapping skip, KeyMapping unskip) {
        this.openGui = openGui;
        this.skip = skip;
        this.unskip = unskip;
    }

    /** Registers the key mappings and handles their presses each tick. */
    public static void install(ActiveGroupManager manager, WaypointerConfig config, Runnable openGui) {
        WaypointerKeybinds keys = new WaypointerKeybinds(key("openGui"), key("skip"), key("unskip"));
        // The instance only holds the mappings for the tick lambda. Every call to install
        // registers another set of mappings and another tick handler.
        ClientTickEvents.END_CLIENT_TICK.register(client -> keys.tick(client, manager, config, openGui));
    }

    private static KeyMapping key(String name) {
        return KeyMappingHelper.registerKeyMapping(new KeyMapping("key.waypointer." + name,
                InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_UNKNOWN, SkyMe.KEYBINDING_CATEGORY));
    }

    private void tick(Minecraft client, ActiveGroupManager manager, WaypointerConfig config, Runnable open) {
        while (openGui.consumeClick()) open.run();
        // consumeClick is looped so that several presses within one tick each act. A press that
        // moves no route fires no event.
        while (skip.consumeClick()) {
            if (skipCurrentWaypointTargets(manager, config) > 0) manager.fireDataChanged();
        }
        while (unskip.consumeClick()) {
            if (unskipCurrentWaypointTargets(manager) > 0) manager.fireDataChanged();
        }
    }

    /**
     * Moves every shown route past its current target. Returns how many routes advanced; a route
     * that is complete or empty is left alone. A completed route starts over when the config says so.
     */
    public static int skipCurrentWaypointTargets(ActiveGroupManager manager, WaypointerConfig config) {
        int advanced = 0;
        for (WaypointGroup group : manager.activeGroups()) {
            // Complete or empty routes are skipped before advance, so they neither count toward
            // the total nor restart here.
            if (group.isEmpty() || group.isComplete()) continue;
            if (group.advance()) {
                advanced++;
                // Restart is checked after advancing. Skipping the last target of a three-waypoint
                // route completes it, and resetProgress then starts it over if configured; it
                // still counts as advanced.
                if (group.isComplete() && config.restartRouteWhenComplete()) group.resetProgress();
            }
        }
        return advanced;
    }

    /** Steps every shown route (and completed dungeon rooms here) back one target. Returns how many moved. */
    public static int unskipCurrentWaypointTargets(ActiveGroupManager manager) {
        // A copy is made so the completed dungeon room routes of the current zone can be appended,
        // which lets a finished room step back too.
        List<WaypointGroup> groups = new ArrayList<>(manager.activeGroups());
        groups.addAll(manager.completedDungeonRoomGroupsInCurrentZone());
        int rewound = 0;
        for (WaypointGroup group : groups) {
            if (!group.isEmpty() && group.rewind()) rewound++;
        }
        return rewound;
    }
}
