/*
 * Drives the chat, cape, customization, font, sound and status bar jobs through launcher text
 * lines and checks what the launcher printed back. Each run call feeds its lines in order
 * (location, sidebar, chat, slot, key, tick, render) and returns the output. State such as
 * location, held slot and open screen carries over from one call to the next. That is why screen
 * tests close their screen, and tests that move the player or fill a slot put things back.
 */
package dev.altevo.skyme;

import static dev.altevo.skyme.LauncherRun.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.altevo.skyme.util.price.PriceService;

import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Jobs of the chat, capes, client visuals, customization, fonts, sounds and status bars parts, driven from the launcher. */
class ChatVisualsJobsTest {
    /**
     * The chat line the dungeon jobs take as the start of a run; the mimic test sends it only
     * after the sidebar has named the floor.
     */
    private static final String DUNGEON_START = "chat [NPC] Mort: Here, I found this map when I first entered the dungeon.";

    @Test
    void valuableDropIsCopied() {
        // The NPC prices stand for the price server's answer.
        PriceService.setNpcForTesting(new Object2DoubleOpenHashMap<>(Map.of("NECRONS_HANDLE", 100_000_000.0, "ENCHANTED_BONE", 1_000.0)));
        try {
            // Necron's Handle at 100,000,000 is over the 50m threshold, so the drop is copied; the
            // name is still found with the Magic Find suffix after it.
            String out = run("location SKYBLOCK hub", "chat &6&lRARE DROP! &5Necron's Handle &b(+210% ✯ Magic Find)");
            assertTrue(out.contains("[chat] [SkyMe] Copied big drop: Necron's Handle"), out);
            // Below the 50m threshold, even counted: 64 x 1k.
            out = run("chat &9&lRARE DROP! &a64x Enchanted Bone");
            assertFalse(out.contains("Copied big drop"), out);
        } finally {
            PriceService.setNpcForTesting(null);
        }
    }

    @Test
    void mimicKillIsHiddenOnlyInAStartedMimicFloor() {
        // The sidebar names floor F7 and 20 ticks let it be read before the start line, so the run
        // counts as started when the mimic line arrives.
        String out = run("location SKYBLOCK dungeon", "sidebar SKYBLOCK|&7⏣ The Catacombs (F7)", "tick 20", DUNGEON_START, "chat &cMimic dead!");
        assertTrue(out.contains("[launcher] the mod hid the message") && !out.contains("[chat] Mimic dead!"), out);
        // Once the run is over the line shows again.
        out = run("chat            The Catacombs - Floor VII", "chat &cMimic dead!");
        assertTrue(out.contains("[chat] Mimic dead!"), out);
        // Puts the location back to the hub so later tests do not start inside a dungeon.
        run("location SKYBLOCK hub");
    }

    @Test
    void chatRulesCommandOpensTheRuleList() {
        // The tick between command and render lets the screen the command asks for be in place;
        // every screen test below uses this order and closes its screen afterwards.
        String out = run("/chatrules", "tick", "render");
        assertTrue(out.contains("ChatRulesScreen") && out.contains("[render]   Chat Rules"), out);
        run("close");
    }

    @Test
    void capeIsPickedByCommand() {
        String out = run("/cape plain");
        assertTrue(out.contains("[chat] [SkyMe] You are now wearing Plain"), out);
        // An unknown cape is refused by name, and /capes none takes the cape off, so the test ends
        // with no cape worn.
        out = run("/cape nope_cape", "/capes none");
        assertTrue(out.contains("[chat] [SkyMe] No cape called \"nope_cape\"") && out.contains("[chat] [SkyMe] You are not wearing a cape"), out);
    }

    @Test
    void capesCommandOpensThePicker() {
        String out = run("/skyme capes", "tick", "render");
        assertTrue(out.contains("CapesScreen") && out.contains("[render]   Capes"), out);
        run("close");
    }

    @Test
    void customRankRestylesYourRank() {
        // Tag and pluses are set by separate commands and combine into one rank text.
        String out = run("/customrank tag HERO", "/customrank pluses ++");
        assertTrue(out.contains("Your rank now shows as [HERO++] Player"), out);
        // Turning the custom rank off leaves the rank plain for later tests.
        out = run("/skyme customrank off");
        assertTrue(out.contains("Custom rank off"), out);
    }

    @Test
    void heldItemIsDyedByCommand() {
        String out = run("location SKYBLOCK hub",
                "slot 0 leather_chestplate#FARM_SUIT_CHESTPLATE@4f1b3c2a-0000-4000-8000-000000000001 &aFarm Suit Chestplate",
                "/skyme custom dyeColor ff0000");
        assertTrue(out.contains("[chat] [SkyMe] Dye colour applied to the held item"), out);
        // With no colour given, the dye is removed again, undoing the previous step.
        out = run("/skyme custom dyeColor");
        assertTrue(out.contains("[chat] [SkyMe] Dye colour removed from the held item"), out);
    }

    @Test
    void customizationRefusesBadInput() {
        // Without an @ part the item has no UUID, so it is refused before the option is looked at.
        String out = run("location SKYBLOCK hub", "slot 0 leather_chestplate#FARM_SUIT_CHESTPLATE &aFarm Suit Chestplate", "/skyme custom armorTrim");
        assertTrue(out.contains("[chat] [SkyMe] The held item has no UUID, so it cannot be customized"), out);
        // A three-digit hex such as fff is rejected, not expanded.
        out = run("/skyme custom dyeColor fff");
        assertTrue(out.contains("[chat] A hex colour has 6 digits, not 3"), out);
        // Empties the slot so the chestplate is not held in later tests.
        run("slot 0 air");
    }

    @Test
    void fontsCommandOpensTheFontList() {
        String out = run("/skyme fonts", "tick", "render");
        assertTrue(out.contains("FontsScreen") && out.contains("[render]   Installed Fonts"), out);
        run("close");
    }

    @Test
    void soundsCommandOpensTheSoundManager() {
        String out = run("/skyme sounds", "tick", "render");
        assertTrue(out.contains("SoundManagerScreen") && out.contains("[render]   Presets"), out);
        run("close");
    }

    @Test
    void barsCommandOpensTheBarLayout() {
        String out = run("/skyme bars", "tick", "render");
        assertTrue(out.contains("StatusBarsConfigScreen") && out.contains("[render]   HEALTH (LAYER1)"), out);
        run("close");
    }

    @Test
    void statusBarsShowTheActionBarStats() {
        // The action bar carries health, defense and mana; after 3 ticks the bars render the
        // current values 1234 and 456 from it.
        String out = run("location SKYBLOCK hub", "actionbar &c1234/1500❤     &a350&a❈ Defense     &b456/600✎ Mana", "tick 3", "render");
        assertTrue(out.contains("[render]   1234") && out.contains("[render]   456"), out);
    }

    @Test
    void toggleSprintKeyShowsItsState() {
        // Each press of the key flips the state, so a second press shows Off.
        String out = run("location SKYBLOCK hub", "key toggleSprint", "render");
        assertTrue(out.contains("[render]   Toggle Sprint: On"), out);
        out = run("key toggleSprint", "render");
        assertTrue(out.contains("[render]   Toggle Sprint: Off"), out);
    }
}
