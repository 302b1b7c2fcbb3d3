/*
 * Checks two dungeon options that are now read: the party message sent when a Prince falls, which
 * stops once the option is off and is turned back on in `finally`, and the outline colour
 * `MobGlow.computeColour` gives armor stands, found among the rendered entities by the x
 * coordinate each was spawned at.
 */
package dev.altevo.skyme;

import static dev.altevo.skyme.LauncherRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.dungeons.glow.MobGlow;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** Dungeon options that were set in the settings and are now read, driven from the launcher. */
class DungeonsOptionsTest {
    @Test
    void princeFallTellsTheParty() {
        // The message is sent to party chat, and 20 ticks give it time to go out.
        String out = run("location SKYBLOCK dungeon", "chat A Prince falls. +1 Bonus Score", "tick 20");
        assertTrue(out.contains("[sent] /pc Prince dead!"), out);
        SkyMeConfigManager.get().dungeonsExtra.sendPrinceMessage = false;
        try {
            // With the option off, the same line sends nothing.
            assertFalse(run("chat A Prince falls. +1 Bonus Score", "tick 20").contains("Prince dead!"));
        } finally {
            SkyMeConfigManager.get().dungeonsExtra.sendPrinceMessage = true;
        }
    }

    @Test
    void doorKeysGlowInTheirColour() {
        // The outline colour reaches the game only through a mixin; the rule it asks is checked here.
        run("location SKYBLOCK dungeon", "entity armor_stand 10 70 10 &8Wither Key", "entity armor_stand 20 70 20 Zombie");
        // `other` starts at -1 so its assertion fails if the Zombie stand is never found.
        int wither = 0, other = -1;
        for (Entity entity : Minecraft.getInstance().level.entitiesForRendering()) {
            if (entity.getX() == 10) wither = MobGlow.computeColour(entity);
            if (entity.getX() == 20) other = MobGlow.computeColour(entity);
        }
        // The key's name is written in &8, dark gray, 0x555555, and the glow takes that colour.
        assertEquals(0x555555, wither);
        // A stand that is not a key gets 0.
        assertEquals(0, other);
    }
}
