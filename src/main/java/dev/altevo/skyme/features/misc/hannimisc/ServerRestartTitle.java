/*
 * Shows a countdown title while a sidebar line reads "Server closing: m:ss". Each second, onSecond
 * drops a title that has expired or left TitleContainer, then refreshes its text and rescans the
 * scoreboard through check, which starts, restarts or stops the title. A level change stops the
 * title and records a switch time that lets a new countdown start unconditionally within
 * SWITCH_WINDOW_MS.
 */
package dev.altevo.skyme.features.misc.hannimisc;

import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.SkyblockState;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/// Shows a countdown title while the scoreboard reports the server closing.
public final class ServerRestartTitle {
  static final Pattern RESTARTING =
      Pattern.compile("Server closing: (?<minutes>\\d+):(?<seconds>\\d+) ?.*");

  private static @Nullable Title title = null;
  private static long endTime = 0;
  private static long switchedAt = 0;
  private static final long SWITCH_WINDOW_MS = 20_000;

  private ServerRestartTitle() {}

  static void init() {
    ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register(
        (client, level) -> onServerSwitch(System.currentTimeMillis()));
  }

  static void onServerSwitch(long now) {
    stop();
    switchedAt = now;
  }

  static void onSecond() {
    if (!HanniMisc.onSkyblock()) {
      return;
    }
    if (!HanniMisc.config().serverRestartTitle) {
      stop();
      return;
    }
    if (title != null && !alive()) {
      stop();
    }
    updateText();
    check(SkyblockState.scoreboard());
  }

  static void check(List<String> lines) {
    check(lines, System.currentTimeMillis());
  }

  static void check(List<String> lines, long now) {
    for (String line : lines) {
      Matcher match = RESTARTING.matcher(line.trim());
      if (!match.matches()) {
        continue;
      }
      // For example, "Server closing: 2:30" gives 150 seconds.
      long seconds = Long.parseLong(match.group("minutes")) * 60
          + Long.parseLong(match.group("seconds"));
      if (title != null) {
        // A shown title is kept if the end time is within 5 seconds of the current one, which
        // absorbs display drift; a larger gap restarts it.
        if (Math.abs(endTime - (now + seconds * 1_000)) <= 5_000) {
          return;
        }
        stop();
        start(seconds, now);
        return;
      }
      boolean freshServer = switchedAt > 0 && now - switchedAt < SWITCH_WINDOW_MS;
      // With no title shown, a countdown starts only soon after a switch, at two minutes or less,
      // or on whole 30-second marks (150 seconds starts it, 151 waits).
      if (freshServer || seconds <= 120 || seconds % 30 == 0) {
        start(seconds, now);
      }
      return;
    }
    // An empty scoreboard changes nothing. Otherwise a missing line ends the title, and the switch
    // mark survives only 3 seconds, so an early scoreboard without the line does not cancel it.
    if (!lines.isEmpty()) {
      stop();
      if (now - switchedAt > 3_000) {
        switchedAt = 0;
      }
    }
  }

  private static void start(long seconds, long now) {
    switchedAt = 0;
    endTime = now + seconds * 1_000;
    title = new Title(Component.empty());
    updateText();
    // The duration is in ticks at 20 per second, plus one extra second.
    TitleContainer.addTitle(title, (int) (seconds * 20) + 20);
  }

  private static boolean alive() {
    return title != null && TitleContainer.containsTitle(title)
        && System.currentTimeMillis() < endTime + 1_000;
  }

  private static void updateText() {
    if (title == null) {
      return;
    }
    // Rounded down and clamped at 0; for example, 1,999 ms left shows 1 second.
    long seconds = Math.max(0, (endTime - System.currentTimeMillis()) / 1_000);
    title.setText(
        Component.literal("§cServer Restart in §b" + HanniMisc.formatDuration(seconds * 1_000)));
  }

  private static void stop() {
    if (title != null) {
      TitleContainer.removeTitle(title);
    }
    title = null;
  }

  static @Nullable String currentTextForTesting() {
    return title == null ? null : title.getText().getString();
  }

  static void resetForTesting() {
    stop();
    switchedAt = 0;
  }
}
