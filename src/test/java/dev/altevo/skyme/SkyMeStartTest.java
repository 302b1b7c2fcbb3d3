package dev.altevo.skyme;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.fabricmc.loader.impl.launch.Launcher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Starts the mod as the launcher does (entrypoints, client start, world join), then drives it by typed lines. */
class SkyMeStartTest {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("skyme.runDir", Files.createTempDirectory("skyme-run").toString());
        launcher = new Launcher(new PrintStream(OUT, true, StandardCharsets.UTF_8));
        launcher.start();
    }

    private static String run(String... lines) {
        OUT.reset();
        for (String line : lines) launcher.handle(line);
        return OUT.toString(StandardCharsets.UTF_8);
    }

    @Test
    void statusCommandReportsVersionAndLocation() {
        String out = run("/skyme status");
        assertTrue(out.contains("v" + SkyMe.VERSION + " | Hypixel: false | SkyBlock: false"), out);
    }

    @Test
    void skymeCommandOpensTheHub() {
        String out = run("/skyme", "tick", "screen", "render");
        assertTrue(out.contains("[screen] dev.altevo.skyme.ui.home.SkyMeHomeScreen"), out);
        assertTrue(out.contains("Mining"), out);
        run("close");
    }
}
