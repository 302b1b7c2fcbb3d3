/*
 * Static helpers that report whether the player is in the Rift and which part of it they are in.
 * Every area check first requires inRift(). It then compares an exact area name from one of two
 * sources: Slayers.area(), treated as the scoreboard area, or NavigationHelper.graphArea(). Some
 * checks accept several names as one region.
 */
package dev.altevo.skyme.features.rift;

import dev.altevo.skyme.config.RiftConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.pathfind.NavigationHelper;
import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.util.SkyblockState;

public final class RiftApi {

    private RiftApi() {}

    public static RiftConfig config() {
        return SkyMeConfigManager.get().rift;
    }

    /**
     * All three conditions must hold, and the mode must equal "rift" exactly, so case matters.
     */
    public static boolean inRift() {
        return SkyblockState.skyblockFeaturesActive() && SkyblockState.isOnSkyblock() && SkyblockState.mode().equals("rift");
    }

    public static String scoreboardArea() {
        return Slayers.area();
    }

    public static String graphArea() {
        return NavigationHelper.graphArea();
    }

    /**
     * Uses the navigation graph area rather than the scoreboard area.
     */
    public static boolean inMirrorVerse() {
        return inRift() && graphArea().equals("Mirrorverse");
    }

    public static boolean inLivingCave() {
        return inRift() && scoreboardArea().equals("Living Cave");
    }

    public static boolean inLivingStillness() {
        return inRift() && scoreboardArea().equals("Living Stillness");
    }

    /**
     * The Oubliette also counts as part of the Château.
     */
    public static boolean inStillgoreChateau() {
        if (!inRift()) {
            return false;
        }

        String area = scoreboardArea();
        return area.equals("Stillgore Château") || area.equals("Oubliette");
    }

    /**
     * Either source is enough: a graph area of "Colosseum" returns true even when the scoreboard
     * shows another name.
     */
    public static boolean inColosseum() {
        return inRift() && (scoreboardArea().equals("Colosseum") || graphArea().equals("Colosseum"));
    }

    public static boolean inDreadfarm() {
        return inRift() && scoreboardArea().equals("Dreadfarm");
    }

    /**
     * The Infested House also counts as part of the West Village.
     */
    public static boolean inWestVillage() {
        if (!inRift()) {
            return false;
        }

        String area = scoreboardArea();
        return area.equals("West Village") || area.equals("Infested House");
    }

    public static boolean inMountainTop() {
        if (!inRift()) {
            return false;
        }

        // Exact, case-sensitive match against eight names that together count as the mountain top.
        return switch (scoreboardArea()) {
            case "Continuum",
                 "The Mountaintop",
                 "Trial Grounds",
                 "Time-Torn Isles",
                 "Wizardman Bureau",
                 "Wizard Brawl",
                 "Walk of Fame",
                 "Time Chamber" -> true;
            default -> false;
        };
    }
}
