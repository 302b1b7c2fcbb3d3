// Stand-in for the game's Util (game not available here): clock, shared executors, object set-up helper and the desktop "open" hook.
package net.minecraft.util;

import java.net.URI;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class Util {
    public static final UUID NIL_UUID = new UUID(0L, 0L);

    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(daemon("Worker"));
    private static final ExecutorService NON_CRITICAL_IO = Executors.newCachedThreadPool(daemon("IO"));

    private Util() {
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Milliseconds from a monotonic clock. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }

    public static ExecutorService nonCriticalIoPool() {
        return NON_CRITICAL_IO;
    }

    public static <T> T make(T object, Consumer<? super T> setUp) {
        setUp.accept(object);
        return object;
    }

    public static String getFilenameFormattedDateTime() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss"));
    }

    public static OS getPlatform() {
        // Always CURRENT here; the game's getPlatform reads the os.name property to choose the
        // operating system.
        return OS.CURRENT;
    }

    /** The desktop's "open with default program"; there is no desktop session here, so opening is only logged. */
    public enum OS {
        CURRENT;

        public void openUri(URI uri) {
            System.out.println("[open] " + uri);
        }

        public void openPath(Path path) {
            openUri(path.toUri());
        }
    }
}
