package dev.altevo.skyme.util;

import com.mojang.brigadier.Command;

import dev.altevo.skyme.SkyMe;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

/**
 * Runs tasks after some delay (counted in game ticks), and sends commands
 * with a minimum gap between them.
 */
public final class Scheduler {
  private static final List<Task> TASKS = new ArrayList<>();
  private static final List<Task> PENDING = new ArrayList<>();
  // Minimum time between two sent commands.
  private static final long COMMAND_COOLDOWN_MS = 250;
  private static long tick = 0;
  private static Screen screenToOpen;
  private static long lastCommandMillis = 0;
  public static final long MAX_AUTOMATIC_DELAY_MS = 3000;

  private Scheduler() {
  }

  public static void init() {
    ClientTickEvents.END_CLIENT_TICK.register(client -> {
      ++tick;

      if (screenToOpen != null) {
        // A chat screen with no player is dropped, not retried.
        if (!(screenToOpen instanceof ChatScreen) || client.player != null) {
          client.gui.setScreen(screenToOpen);
        }
        screenToOpen = null;
      }

      // Only PENDING is touched from other threads. TASKS changes only here, so a task that
      // schedules another one does not change the list being iterated, and the new task runs on a
      // later tick.
      synchronized (PENDING) {
        TASKS.addAll(PENDING);
        PENDING.clear();
      }
      TASKS.removeIf(task -> {
        if (task.runAt > tick) {
          return false;
        }
        try {
          task.runnable.run();
        } catch (Exception e) {
          SkyMe.LOGGER.error("[SkyMe] Scheduled task failed", e);
        }
        return true;
      });
    });
  }

  /**
   * Runs {@code runnable} after {@code delayTicks} game ticks, at least one
   * (20 ticks is about 1 second).
   */
  public static void schedule(Runnable runnable, int delayTicks) {
    synchronized (PENDING) {
      // The delay is clamped to 1, so a task scheduled on the tick thread runs on the next tick at
      // the earliest.
      PENDING.add(new Task(runnable, tick + Math.max(delayTicks, 1)));
    }
  }

  /**
   * Opens the screen at the end of the next client tick. A chat screen is
   * skipped while there is no player.
   */
  public static void queueOpenScreen(Screen screenToOpen) {
    // Only the newest queued screen is opened.
    Scheduler.screenToOpen = screenToOpen;
  }

  public static Command<FabricClientCommandSource> openScreenCommand(Supplier<Screen> supplier) {
    return context -> {
      queueOpenScreen(supplier.get());
      return 1;
    };
  }

  /**
   * Sends a command, queueing it if one was sent too recently.
   */
  public static void sendCommand(String command) {
    long now = System.currentTimeMillis();
    long wait = lastCommandMillis + COMMAND_COOLDOWN_MS - now;
    if (wait > 0) {
      // A queued command takes the next free slot, one cooldown after the previous one. For
      // example, last sent at 1000 and now 1100 gives a wait of 150 ms, which is 3 ticks, and the
      // slot becomes 1250.
      lastCommandMillis += COMMAND_COOLDOWN_MS;
      // A tick is 50 ms at 20 ticks per second. Rounding up keeps the delay from being shorter
      // than the wait.
      schedule(() -> sendCommandNow(command), (int) Math.ceil(wait / 50.0));
      return;
    }
    lastCommandMillis = now;
    sendCommandNow(command);
  }

  public static void resetCommandCooldownForTesting() {
    lastCommandMillis = 0;
  }

  /**
   * Sends a command that was triggered automatically. It is dropped if it
   * would go out more than {@link #MAX_AUTOMATIC_DELAY_MS} after
   * {@code createdAtMillis}.
   */
  public static void sendAutomaticCommand(String command, long createdAtMillis) {
    long now = System.currentTimeMillis();
    if (now - createdAtMillis > MAX_AUTOMATIC_DELAY_MS) {
      SkyMe.LOGGER.info("[SkyMe] Dropped a late automatic message ({} ms): {}", now - createdAtMillis, command);
      return;
    }
    long wait = lastCommandMillis + COMMAND_COOLDOWN_MS - now;
    if (wait > 0) {
      // A command dropped here does not take a slot.
      if (now + wait - createdAtMillis > MAX_AUTOMATIC_DELAY_MS) {
        SkyMe.LOGGER.info("[SkyMe] Dropped an automatic message that would be sent too late: {}", command);
        return;
      }
      lastCommandMillis += COMMAND_COOLDOWN_MS;
      schedule(() -> {
        // Ticks can run late, so the age is checked again when the task runs.
        if (System.currentTimeMillis() - createdAtMillis <= MAX_AUTOMATIC_DELAY_MS) {
          sendCommandNow(command);
        }
      }, (int) Math.ceil(wait / 50.0));
      return;
    }
    lastCommandMillis = now;
    sendCommandNow(command);
  }

  public static @Nullable Consumer<String> commandSinkForTesting = null;

  private static void sendCommandNow(String command) {
    if (commandSinkForTesting != null) {
      commandSinkForTesting.accept(command);
      return;
    }
    Minecraft client = Minecraft.getInstance();
    if (client.player == null) {
      SkyMe.LOGGER.warn("[SkyMe] Tried to send a command while the player is null: {}", command);
      return;
    }
    client.player.connection.sendCommand(command);
  }

  private record Task(Runnable runnable, long runAt) {
  }
}
