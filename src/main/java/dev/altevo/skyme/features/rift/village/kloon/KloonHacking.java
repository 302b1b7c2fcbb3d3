/*
 * Helps with the Kloon terminals in the Rift. onTick tracks whether the "Hacking" menu is open and
 * which terminal is nearest; both feed the colour guide drawn beside the chest and the tooltip
 * hiding. A chat line naming a set colour records that terminal in the profile. The world
 * waypoints skip recorded terminals and appear only while the helmet is worn.
 */
package dev.altevo.skyme.features.rift.village.kloon;

import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.features.rift.village.RiftVillage;
import dev.altevo.skyme.features.rift.village.RiftVillageConfig;
import dev.altevo.skyme.features.rift.village.RiftVillageStorage;
import dev.altevo.skyme.features.rift.village.VillageUtil;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.jspecify.annotations.Nullable;

/**
 * Kloon terminal hacking: in the "Hacking" menu the colour guide of the eight terminals is drawn beside
 * the chest and tooltips are hidden; a terminal set to its colour is remembered per profile; with the
 * Kloon helmet on, the terminals still to do get waypoints.
 */
public final class KloonHacking {
    /**
     * The captured colour is compared with each terminal's display name ignoring case.
     */
    static final Pattern SOLVED = Pattern.compile("^You've set the color of this terminal to (?<colour>\\w+)!$");
    static final String HELMET = "RETRO_ENCABULATING_VISOR";

    /**
     * Recomputed every tick from the open screen; the close hook clears it before the next tick.
     */
    private static boolean inHacking = false;
    private static @Nullable KloonTerminal nearest = null;

    private KloonHacking() {
    }

    static RiftVillageConfig.Hacking config() {
        return RiftVillage.config().hacking;
    }

    public static void init() {
    }

    public static void onInventoryClose() {
        inHacking = false;
    }

    public static void onChat(String message) {
        // Only surrounding spaces are removed here, not colour codes, so the pattern sees the
        // message as passed in.
        Matcher matcher = SOLVED.matcher(message.strip());
        if (!matcher.matches()) return;
        RiftVillageStorage.ProfileData profile = RiftVillageStorage.profileSpecific();
        // Without profile data, a solved terminal is not recorded anywhere.
        if (profile == null) return;
        for (KloonTerminal terminal : KloonTerminal.values()) {
            // Every terminal with that display name is recorded, and markDirty is called for each
            // one.
            if (terminal.displayName.equalsIgnoreCase(matcher.group("colour"))) {
                profile.completedKloonTerminals.add(terminal);
                RiftVillageStorage.markDirty();
            }
        }
    }

    public static void onTick() {
        Minecraft mc = Minecraft.getInstance();
        // Only a container screen titled exactly "Hacking" counts.
        inHacking = RiftApi.inRift() && mc.gui.screen() instanceof AbstractContainerScreen<?> screen
                && screen.getTitle().getString().equals("Hacking");
        nearest = null;
        double best = Double.MAX_VALUE;
        // The nearest terminal is found by a linear pass even outside the menu; on a tie the
        // earlier terminal stays, since only a smaller distance replaces it.
        for (KloonTerminal terminal : KloonTerminal.values()) {
            double distance = VillageUtil.distanceToPlayer(terminal.center());
            if (distance < best) {
                best = distance;
                nearest = terminal;
            }
        }
    }

    public static void drawColorGuide(GuiGraphicsExtractor graphics, AbstractContainerScreen<?> screen, int left, int top, int width) {
        if (!inHacking || !config().color) return;
        int y = top;
        var font = Minecraft.getInstance().font;
        // One line per terminal, 10 pixels apart, starting level with the top and 4 pixels right
        // of the chest; the nearest terminal gets a bold marker.
        for (KloonTerminal terminal : KloonTerminal.values()) {
            String mark = terminal == nearest ? "§l» " : "";
            graphics.text(font, mark + terminal.coloredName() + " §7- " + terminal.place, left + width + 4, y, 0xFFFFFFFF, true);
            y += 10;
        }
    }

    public static boolean shouldHideTooltip(@Nullable Slot slot) {
        // Only slots holding an item with a non-empty cleaned name lose their tooltip.
        return inHacking && config().solver && slot != null && !MiscItems.cleanName(slot.getItem()).isEmpty();
    }

    public static void onRenderWorld(WorldRender render) {
        // Waypoints need the helmet to be worn even when they are enabled.
        if (!config().waypoints || !HELMET.equals(VillageUtil.helmetInternalName())) return;
        RiftVillageStorage.ProfileData profile = RiftVillageStorage.profileSpecific();
        for (KloonTerminal terminal : KloonTerminal.values()) {
            // With no profile data, every terminal is shown.
            if (profile != null && profile.completedKloonTerminals.contains(terminal)) continue;
            // The terminal's colour is forced to full alpha.
            VillageUtil.drawWaypointFilled(render, terminal.location, 0xFF000000 | terminal.rgb, true, true, false);
            VillageUtil.drawDynamicText(render, terminal.center().add(0, 1.5, 0), terminal.coloredName(), 1.5, true);
        }
    }
}
