/*
 * Coalesces text-file saves per path onto one background daemon thread, so a path written several
 * times before its task runs is saved once, with the newest text. write records the latest text in
 * PENDING and queues a task only when the path had no entry; that task removes and writes whatever
 * entry is there then. flush waits by queueing an empty task behind earlier ones, which works
 * because the single thread runs tasks in order. After shutdown begins, or when called on the save
 * thread itself, write saves synchronously, and init must run to hook the client-stopping event.
 */
package dev.altevo.skyme.util;

import dev.altevo.skyme.SkyMe;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Writes files on a background thread so disk work never freezes the game.
 * Saves are debounced: if a file is written twice in quick succession, only
 * the newest version is written.
 */
public final class AsyncFileWriter {
  /**
   * One thread keeps tasks in submission order, which flush relies on, and as a daemon it does not
   * keep the JVM alive.
   */
  private static final ExecutorService IO = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "SkyMe file saves");
    thread.setDaemon(true);
    return thread;
  });
  private static final Map<Path, PendingWrite> PENDING = new HashMap<>();
  private static final Object WRITE_LOCK = new Object();
  private static volatile boolean stopping = false;
  private static volatile @Nullable Thread ioThread;

  private AsyncFileWriter() {
  }

  public static void init() {
    Identifier firstPhase = SkyMe.id("save_files_first");
    Identifier lastPhase = SkyMe.id("save_files_last");
    ClientLifecycleEvents.CLIENT_STOPPING.addPhaseOrdering(firstPhase, Event.DEFAULT_PHASE);
    ClientLifecycleEvents.CLIENT_STOPPING.addPhaseOrdering(Event.DEFAULT_PHASE, lastPhase);
    ClientLifecycleEvents.CLIENT_STOPPING.register(firstPhase, client -> {
      stopping = true;
      flush();
    });
    ClientLifecycleEvents.CLIENT_STOPPING.register(lastPhase, client -> flush());
    Runtime.getRuntime().addShutdownHook(new Thread(() -> flush(10L, TimeUnit.SECONDS), "SkyMe file saves shutdown"));
  }

  public static void write(Path path, String text, String errorMessage) {
    // On the save thread flush returns at once, since waiting there for its own queue would never
    // finish.
    if (stopping || Thread.currentThread() == ioThread) {
      flush();
      writeNow(path, text, errorMessage);
      return;
    }
    synchronized (PENDING) {
      // A non-null previous entry means a task is already queued, and it will pick up this newer
      // text.
      if (PENDING.put(path, new PendingWrite(text, errorMessage)) != null) {
        return;
      }
    }
    IO.execute(() -> {
      ioThread = Thread.currentThread();
      PendingWrite write;
      synchronized (PENDING) {
        write = PENDING.remove(path);
      }
      if (write != null) {
        writeNow(path, write.text(), write.errorMessage());
      }
    });
  }

  public static void flush() {
    flush(0L, TimeUnit.MILLISECONDS);
  }

  private static void flush(long timeout, TimeUnit unit) {
    // A future submitted from the executor's only thread could never run while that thread waits
    // on it.
    if (Thread.currentThread() == ioThread) {
      return;
    }
    try {
      Future<?> future = IO.submit(() -> {
      });
      if (timeout > 0L) {
        future.get(timeout, unit);
      } else {
        future.get();
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (Exception e) {
      SkyMe.LOGGER.error("[SkyMe] Waiting for the save files failed", e);
    }
  }

  private static void writeNow(Path path, String text, String errorMessage) {
    synchronized (WRITE_LOCK) {
      try {
        Files.createDirectories(path.getParent());
        // Writing to a sibling such as config.json.tmp and then moving it atomically means the
        // target is replaced whole, never left half-written.
        Path tmpPath = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(tmpPath, text, StandardCharsets.UTF_8);
        Files.move(tmpPath, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      } catch (Exception e) {
        SkyMe.LOGGER.error(errorMessage, e);
      }
    }
  }

  private record PendingWrite(String text, String errorMessage) {
  }
}
