/*
 * Rewrites a sidebar line of the form "Piggy: <coins>" into "Purse: <coins>", keeping the coins'
 * own styling; a mismatch, a disabled setting or any exception returns the line unchanged.
 */
package dev.altevo.skyme.features.misc.hannimisc;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/// Replaces the sidebar Piggy line with a Purse line, keeping the coin styling.
public final class PiggyScoreboard {
  static final Pattern PIGGY = Pattern.compile("(?:§.)*Piggy: (?<coins>.*)");

  private PiggyScoreboard() {}

  static void init() {}

  public static Component replace(Component source) {
    try {
      if (!HanniMisc.onSkyblock() || !HanniMisc.config().hidePiggyScoreboard) {
        return source;
      }
      Matcher match = PIGGY.matcher(source.getString());
      if (!match.matches()) {
        return source;
      }
      Component coins = styledSuffix(source, match.start("coins"));
      return coins == null ? source : Component.literal("Purse: ").append(coins);
    } catch (Exception ignored) {
      return source;
    }
  }

  /**
   * Counts characters across styled segments in the order getString joins them, so start maps into
   * the right segment. For example, with segments "Piggy: " and "1,234" and start 7, the first
   * segment is skipped and the second is copied whole with its style.
   */
  private static Component styledSuffix(Component source, int start) {
    MutableComponent result = Component.empty();
    final int[] seen = {0};
    source.visit((style, text) -> {
      int offset = Math.max(0, start - seen[0]);
      if (offset < text.length()) {
        result.append(Component.literal(text.substring(offset)).withStyle(style));
      }
      seen[0] += text.length();
      return Optional.empty();
    }, Style.EMPTY);
    return result.getString().isEmpty() ? null : result;
  }
}
