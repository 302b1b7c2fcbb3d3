/*
 * Reacts to the no-pass chat message by sending a hint and turning on a beam above the named
 * seller. onChat acts only in the Dwarven Mines or while the mode is unknown. onTick clears the
 * flag whenever the island mode changes to anything but the mines. While the flag is set, the
 * world render hook looks up the seller among the rendered entities on every frame.
 */
package dev.altevo.skyme.features.misc.hannimisc;

import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.render.WorldRender;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * Crystal Hollows join helper: when the game says the player has no Crystal Hollows pass, a chat
 * hint appears and, in the Dwarven Mines, a beam marks the pass seller until the player leaves the
 * island or reaches the Crystal Hollows.
 */
public final class JoinCrystalHollows {
    private static final String NO_PASS = "You do not have an active Crystal Hollows pass!";
    private static final String SELLER = "Gwendolyn";
    private static final String DWARVEN_MINES = "mining_3";
    private static final String CRYSTAL_HOLLOWS = "crystal_hollows";

    private static boolean waypointShown = false;
    private static String lastMode = "";

    private JoinCrystalHollows() {}

    static void init() {
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Overlay messages are ignored, and chat is stripped of colour before onChat compares
            // it.
            if (!overlay) HanniMisc.safe("ch join chat", () -> onChat(MiscText.removeColor(message.getString())));
        });
        WorldRender.register(render -> {
            if (!waypointShown) return;
            Entity seller = seller();
            if (seller != null) render.submitBeaconBeam(seller.blockPosition(), WorldRender.rgb(0x55FFFF));
        });
    }

    static void onChat(String stripped) {
        if (!HanniMisc.config().crystalHollowsJoin || !stripped.trim().equals(NO_PASS)) return;
        // An empty mode still passes, so the hint is given while the island is not yet known.
        if (!SkyblockState.mode().equals(DWARVEN_MINES) && !SkyblockState.mode().isEmpty()) return;
        waypointShown = true;
        HanniMisc.chat("Buy a Crystal Hollows pass from " + SELLER + " (marked with a beam).");
    }

    /** Island changes: the mark goes once the player leaves the mines or reaches the hollows. */
    static void onTick() {
        String mode = SkyblockState.mode();
        // Only changes are handled, so staying in the mines keeps the beam on.
        if (mode.equals(lastMode)) return;
        lastMode = mode;
        // Any new mode other than the mines, the Crystal Hollows included, clears the beam.
        if (mode.equals(CRYSTAL_HOLLOWS) || !mode.equals(DWARVEN_MINES)) waypointShown = false;
    }

    private static Entity seller() {
        var level = Minecraft.getInstance().level;
        if (level == null) return null;
        // The first entity whose stripped, trimmed custom name equals the seller's is used; if
        // none matches, there is no beam that frame.
        for (Entity entity : level.entitiesForRendering()) {
            if (entity.getCustomName() != null
                    && MiscText.removeColor(entity.getCustomName().getString()).trim().equals(SELLER)) return entity;
        }
        return null;
    }

    static boolean waypointShownForTesting() {
        return waypointShown;
    }
}
