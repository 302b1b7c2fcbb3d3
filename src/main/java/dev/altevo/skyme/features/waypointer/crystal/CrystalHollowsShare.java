/*
 * Builds chat click actions and shares structure coordinates. share and defocus build components
 * that run wpch commands. send(tracker, focusedId) resolves the focused sighting from the
 * tracker's lobby and hands it to the coordinate send, which requires a position inside the
 * Hollows and a live connection before typing the formatted message into chat. resolve prefers a
 * listed sighting and only then falls back to fixed targets.
 */
package dev.altevo.skyme.features.waypointer.crystal;

import dev.altevo.skyme.util.CommandLinks;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

public final class CrystalHollowsShare {
    private CrystalHollowsShare() {}

    /** Click action that shares the given sighting's coordinates. */
    public static ClickEvent.RunCommand share(StructureSighting sighting) {
        return new ClickEvent.RunCommand("/wpch sendcoords " + sighting.structure().id() +
                " " + sighting.x() + " " + sighting.y() + " " + sighting.z());
    }

    /** Chat action that clears the current focus. */
    public static Component defocus() {
        return Component.literal(" ").append(Component.translatableWithFallback(
                "waypointer.crystal.action.defocus", "[Defocus]")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.UNDERLINE)
                .withStyle(style -> style.withClickEvent(new ClickEvent.RunCommand("/wpch defocus"))));
    }

    /** Types the share message for a structure into the chat box. */
    public static int send(CrystalHollowsStructure structure, int x, int y, int z) {
        // Returns 0 when nothing is typed and 1 when the message goes to chat.
        if (structure == null || !CrystalHollowsGeometry.insideHollows(x, y, z)) return 0;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getConnection() == null) return 0;
        CommandLinks.typeInChat(CrystalHollowsChatParser.formatShare(structure, x, y, z));
        return 1;
    }

    /** Shares the selected sighting if it can be resolved in the current lobby. */
    public static void send(CrystalHollowsTracker tracker, String focusedId) {
        // Does nothing when there is no tracker, the tracker is inactive or it has no lobby.
        if (tracker == null || !tracker.active() || tracker.lobby() == null) return;
        StructureSighting selected = resolve(tracker.lobby().sightings(), focusedId,
                tracker.compassTargetSighting());
        if (selected == null) return;
        send(selected.structure(), selected.x(), selected.y(), selected.z());
    }

    static StructureSighting resolve(List<StructureSighting> sightings, String focusedId,
            StructureSighting fixedWishingTarget) {
        CrystalHollowsSightingSelector.Selection selection =
                CrystalHollowsSightingSelector.parse(focusedId);
        // A focus id that cannot be parsed resolves to nothing.
        if (selection == null) return null;
        StructureSighting selected =
                CrystalHollowsSightingSelector.find(sightings, selection);
        if (selected != null) return selected;
        // Only the first wishing-target instance falls back to the tracker's compass target, which
        // may itself be null.
        if (selection.structure() == CrystalHollowsStructure.WISHING_TARGET && selection.instance() == 1) {
            return fixedWishingTarget;
        }
        if (selection.structure() == CrystalHollowsStructure.CRYSTAL_NUCLEUS) {
            // A nucleus missing from the sightings is built at a fixed position of 513, 107, 513,
            // with MANUAL confidence and a timestamp of 0.
            return new StructureSighting(CrystalHollowsStructure.CRYSTAL_NUCLEUS,
                    (int)Math.floor(513.5), (int)Math.floor(107.0),
                    (int)Math.floor(513.5), SightingConfidence.MANUAL,
                    "fixed:nucleus", 0L);
        }
        return null;
    }
}
