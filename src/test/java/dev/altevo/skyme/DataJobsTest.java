/*
 * Checks two jobs that only run once their bundled data is present, each driven through `run`,
 * which plays a script of launcher commands and returns the captured output as text. The first
 * feeds a rare-drop chat line and reads the item the special effect took up. The second writes two
 * repo constants into the config folder, makes the repo read them again, and checks the boxes
 * drawn in the Rift and their absence in the hub. Game state and config carry over from one `run`
 * to the next, so the second test deletes its files and reloads again in its `finally` block.
 */
package dev.altevo.skyme;

import static dev.altevo.skyme.LauncherRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.altevo.skyme.features.helpers.effects.SpecialEffects;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.features.rift.mirrorverse.RiftMirrorverse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;

import org.junit.jupiter.api.Test;

/** Jobs that stood still for want of their bundled data, driven from the launcher. */
class DataJobsTest {
    @Test
    void rareDropOfAListedItemPlaysItsEffect() {
        // The drop is announced on a combat island and the player then leaves for the hub, so the
        // item must still be held after the location changes, when the assertion reads it.
        run("location SKYBLOCK combat_3", "chat &6&lRARE DROP! &6Judgement Core &b(+250% \u272f Magic Find)", "location SKYBLOCK hub");
        // The effect holds the item its activation animation shows (and labels).
        assertEquals("Judgement Core", ChatFormatting.stripFormatting(SpecialEffects.item().getHoverName().getString()));
    }

    @Test
    void mirrorverseRouteAndEnigmaSoulsDrawInTheRift() throws IOException {
        run("location SKYBLOCK rift");
        Path repo = FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("repo");
        Files.createDirectories(repo);
        // Positions are written as x:y:z with colons; this soul sits at block 10, 70, 20.
        Files.writeString(repo.resolve("EnigmaSouls.json"), "{\"souls\":[{\"name\":\"Test\",\"position\":\"10:70:20\"}]}");
        Files.writeString(repo.resolve("RiftTubulator.json"), "{\"locations\":[\"-300:10:-105\"]}");
        // The constants were first read before these files existed, so without a reload the render
        // would show neither box.
        reloadFromDisk();
        // The tubulator's plain route shows only while its parkour helper does not replace it.
        RiftMirrorverse.config().tubulator.enabled = false;
        try {
            String out = run("render");
            // A route point draws as a one-block box from its coordinates to one more on each
            // axis: -300..-299, 10..11, -105..-104.
            assertTrue(out.contains("world Cuboid[box=AABB[-300.0, 10.0, -105.0] -> [-299.0, 11.0, -104.0]"), out);
            // The soul's block 10..11 is widened by 1.002 on every side, giving 8.998..12.002;
            // likewise y 70..71 gives 68.998..72.002.
            assertTrue(out.contains("world Cuboid[box=AABB[8.998, 68.998, 18.998] -> [12.002, 72.002, 22.002]"), out);
            assertFalse(run("location SKYBLOCK hub", "render").contains("world Cuboid"));
        } finally {
            RiftMirrorverse.config().tubulator.enabled = true;
            // The files are removed and the repo read again so that later tests never see this
            // data.
            Files.delete(repo.resolve("EnigmaSouls.json"));
            Files.delete(repo.resolve("RiftTubulator.json"));
            reloadFromDisk();
            run("location SKYBLOCK hub");
        }
    }

    /** A repo reload that reads the two constants from their local copies again. */
    private static void reloadFromDisk() {
        // Both names are registered and released before the single reload fires, so one reload
        // picks up both files.
        for (String name : new String[] {"EnigmaSouls", "RiftTubulator"}) {
            MiscRepo.registerLazySkyHanniConstant(name);
            MiscRepo.releaseConstant(name);
        }
        MiscRepo.fireReloadForTesting();
    }
}
