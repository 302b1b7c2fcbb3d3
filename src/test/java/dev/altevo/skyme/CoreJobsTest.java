/*
 * Drives core jobs through the launcher, and calls the config manager, config screen, HUD presets
 * and UI pack directly where no launcher line reaches them. Config tests swap the stored
 * skyme.json for a given text through withStoredConfig. That helper saves and flushes first, then
 * restores the file and reloads it. File checks poll because saving happens on a background
 * writer.
 */
package dev.altevo.skyme;

import static dev.altevo.skyme.LauncherRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.config.SkyMeConfigScreen;
import dev.altevo.skyme.hud.HudPresets;
import dev.altevo.skyme.ui.SkyMeUiPack;

import dev.isxander.yacl3.gui.YACLScreen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Core jobs (settings, HUD, titles, API keys, patch notes, SkyBlock detection), driven from the launcher. */
class CoreJobsTest {

    @Test
    void apiKeyTestReportsEveryKeyAndTheServer() throws InterruptedException {
        String out = run("/skyme apikey test");
        // The test runs off the client thread; its lines reach chat on a later input.
        for (int i = 0; i < 100 && !out.contains("SkyMe API server"); i++) {
            Thread.sleep(100);
            out += run("tick");
        }
        // In the test run no key is set and the API server cannot be reached.
        assertTrue(out.contains("Primary: not set") && out.contains("Development: not set"), out);
        assertTrue(out.contains("SkyMe API server (used while you have no key): unreachable"), out);
    }

    @Test
    void uiCommandSwitchesTheStyleAndSavesIt() throws Exception {
        // The style starts as SkyMe, so the first switch gives Classic and the second puts it
        // back.
        String out = run("/skyme ui");
        assertTrue(out.contains("UI style switched to Classic"), out);
        assertTrue(savedConfigContains("\"uiStyle\": \"CLASSIC\""));
        out = run("/skyme ui");
        assertTrue(out.contains("UI style switched to SkyMe"), out);
        assertTrue(savedConfigContains("\"uiStyle\": \"SKYME\""));
    }

    /** The config is written by a background writer, so the file is read until it shows the change. */
    private static boolean savedConfigContains(String text) throws IOException, InterruptedException {
        // Read after the launcher started, which sets the run folder, whichever test class ran first.
        Path config = Path.of(System.getProperty("skyme.runDir", "run"), "config", "skyme.json");
        // 50 tries 100 ms apart give the writer about 5 seconds; returning false after that lets
        // the caller's assert fail.
        for (int i = 0; i < 50; i++) {
            if (Files.exists(config) && Files.readString(config).contains(text)) return true;
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    void unreadableConfigIsKeptBesideTheNewOne() throws Throwable {
        // The text is cut-off JSON, so loading it fails; saving must then keep that text as
        // skyme.json.broken beside the new file.
        withStoredConfig("{\"general\": [", () -> {
            SkyMeConfigManager.save();
            SkyMeConfigManager.flush();
            assertEquals("{\"general\": [", Files.readString(storedConfig().resolveSibling("skyme.json.broken")));
        });
    }

    @Test
    void settingsSaveWithAStoredConfigMissingItsToolsSection() throws Throwable {
        withStoredConfig("{\"general\": {\"defaultsVersion\": 10}, \"auctionBazaar\": {\"tools\": null}}",
                () -> assertDoesNotThrow(((YACLScreen) SkyMeConfigScreen.create(null))::finishOrSave));
    }

    /** Loads the given text as the stored config, runs the check, then puts back the file and config as they were. */
    private static void withStoredConfig(String text, Executable check) throws Throwable {
        // The tick makes sure the launcher has started and set the run folder before storedConfig
        // reads it; the save and flush leave a file to copy.
        run("tick");
        SkyMeConfigManager.save();
        SkyMeConfigManager.flush();
        Path config = storedConfig();
        String before = Files.readString(config);
        try {
            Files.writeString(config, text);
            SkyMeConfigManager.load();
            check.execute();
        } finally {
            // Flushes before writing back so no pending save lands over the restored text; the
            // broken copy is deleted so the next test starts without it.
            SkyMeConfigManager.flush();
            Files.writeString(config, before);
            SkyMeConfigManager.load();
            Files.deleteIfExists(config.resolveSibling("skyme.json.broken"));
        }
    }

    private static Path storedConfig() {
        return Path.of(System.getProperty("skyme.runDir", "run"), "config", "skyme.json");
    }

    @Test
    void unreadablePresetsAreKeptWhenAPresetIsSaved() throws Exception {
        run("tick");
        // A fresh temp folder keeps the malformed presets away from the run's own file.
        Path file = Files.createTempDirectory("skyme-presets").resolve("hud_presets.json");
        Files.writeString(file, "{\"presets\": [");
        HudPresets.useFileForTesting(file);
        try {
            // Saving a preset over the unreadable file must first keep its text as
            // hud_presets.json.broken.
            HudPresets.saveNew("Mine");
            assertEquals("{\"presets\": [", Files.readString(file.resolveSibling("hud_presets.json.broken")));
        } finally {
            // Null puts the presets back on their normal file.
            HudPresets.useFileForTesting(null);
        }
    }

    @Test
    void guiAndHudCommandsOpenTheHudEditor() {
        // Both /skyme gui and /hud must open the HUD editor; each is closed before the next.
        assertTrue(run("/skyme gui", "tick", "screen").contains("[screen] dev.altevo.skyme.hud.HudEditorScreen"));
        run("close");
        assertTrue(run("/hud", "tick", "screen").contains("[screen] dev.altevo.skyme.hud.HudEditorScreen"));
        run("close");
    }

    @Test
    void skyblockIsDetectedFromTheLocationPacket() {
        // In the lobby SkyBlock is false and the Reminders line is not drawn; the hub location
        // turns both on.
        String out = run("location LOBBY", "/skyme status", "render");
        assertTrue(out.contains("SkyBlock: false"), out);
        assertFalse(out.contains("Reminders"), out);
        out = run("location SKYBLOCK hub", "/skyme status", "render");
        assertTrue(out.contains("SkyBlock: true | mode: hub | SkyBlock features active: true"), out);
        assertTrue(out.contains("Reminders"), out);
    }

    @Test
    void alertTitlesShowAndTimeOut() {
        String out = run("location SKYBLOCK hub", "chat &cThe Water Hydra has come to test your strength.", "render");
        assertTrue(out.contains("Legendary Sea Creature"), out);
        // 200 ticks are enough for the alert title to time out.
        out = run("tick 200", "render");
        assertFalse(out.contains("Legendary Sea Creature"), out);
    }

    @Test
    void patchNotesListTheInstalledVersion() {
        String out = run("/skyme patchnotes", "tick", "screen", "render");
        assertTrue(out.contains("[screen] dev.altevo.skyme.ui.patchnotes.PatchNotesScreen"), out);
        assertTrue(out.contains("v" + SkyMe.VERSION) && out.contains("Installed") && out.contains("Added 3"), out);
        run("close");
    }

    @Test
    void uiPackTintsOnlyGreyPixels() {
        // A grey pixel is tinted while pure red is left unchanged; tintDark with a true flag maps
        // white to another colour, and zero stays zero.
        assertEquals(0xFFC6C9CE, SkyMeUiPack.tint(0xFFC8C8C8));
        assertEquals(0xFFFF0000, SkyMeUiPack.tint(0xFFFF0000));
        assertEquals(0xFF1E232B, SkyMeUiPack.tintDark(0xFFC6C6C6, false));
        assertEquals(0xFF55CDFC, SkyMeUiPack.tintDark(0xFFFFFFFF, true));
        assertEquals(0, SkyMeUiPack.tintDark(0, true));
    }
}
