/*
 * Keeps one launcher for the whole test run, built and started on the first call, and feeds every
 * call's lines to that same instance. Whatever state earlier lines leave behind carries over to
 * later calls. Each call returns only the text printed while its own lines were handled.
 */
package dev.altevo.skyme;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.fabricmc.loader.impl.launch.Launcher;

/** The mod started once per test run, as the launcher starts it, with the typed lines its tests send. */
final class LauncherRun {
    /**
     * All launcher output lands here; run resets it before each batch, so one call never returns
     * text from an earlier one.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static Launcher launcher;

    private LauncherRun() {
    }

    /** Sends the lines in order and returns what the launcher printed for them. */
    static synchronized String run(String... lines) {
        if (launcher == null) {
            try {
                // Set before the launcher is built and started, so the run directory points at a
                // fresh temporary directory.
                System.setProperty("skyme.runDir", Files.createTempDirectory("skyme-run").toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            launcher = new Launcher(new PrintStream(OUT, true, StandardCharsets.UTF_8));
            launcher.start();
        }
        OUT.reset();
        // Lines are handled one after another in the given order; the synchronized method keeps
        // two callers' batches from interleaving.
        for (String line : lines) launcher.handle(line);
        return OUT.toString(StandardCharsets.UTF_8);
    }
}
