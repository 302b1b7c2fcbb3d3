package dev.altevo.skyme.features.chat.rules;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.chat.patches.ChatPatchesHooks;
import dev.altevo.skyme.features.sounds.SoundControl;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.mixin.ChatComponentAccessor;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.sounds.SoundEvent;

import org.jspecify.annotations.Nullable;

/**
 * The rule engine: matches each incoming message against the list-ordered
 * {@link ChatRule}s and applies the first one that matches.
 */
public final class ChatRules {
  private ChatRules() {
  }

  private static final SoundEvent PING_SOUND = SoundEvent.createVariableRangeEvent(SkyMe.id("chat.rule_ping"));
  // Debounce the ping noise, so a burst of matching messages doesn't stack
  // identical sounds.
  private static final long PING_DEBOUNCE_MILLIS = 150;
  /**
   * The recent-message buffer holds at most this many entries, newest first. Every access locks
   * RECENT, and recent() hands out a copy.
   */
  private static final int RECENT_LIMIT = 60;
  private static final Deque<RecentMessage> RECENT = new ArrayDeque<>();
  private static long lastPing = 0;
  /**
   * The window on both sides of a hidden message. A blank line arriving up to 250 ms after it is
   * dropped, and one shown up to 250 ms before it is taken back out of chat.
   */
  private static final long BLANK_LINE_MILLIS = 250;
  private static long lastHiddenAt = 0;
  private static @Nullable Component lastBlank = null;
  private static long lastBlankAt = 0;

  private static SkyMeConfig.Chat config() {
    return SkyMeConfigManager.get().chat;
  }

  /**
   * A message after rule evaluation, kept in the recent-message buffer.
   */
  public record RecentMessage(Component message, String raw, String formatted, @Nullable String rule) {
  }

  /**
   * Runs the rules over one incoming chat message.
   *
   * @return the message to display, or {@code null} when a {@link ChatRule.Action#HIDE} rule swallowed it
   */
  public static @Nullable Component onMessage(Component component) {
    try {
      // A blank line arriving right after a hidden message is dropped along with it.
      boolean blank = component.getString().isBlank();
      long now = System.currentTimeMillis();
      if (blank && now - lastHiddenAt <= BLANK_LINE_MILLIS && active()) {
        return null;
      }
      // With rules inactive, an empty rule list still yields the raw and formatted text, so the
      // recent buffer keeps recording messages.
      Outcome outcome = apply(component, active() ? config().chatRules : List.of());
      remember(new RecentMessage(component, outcome.raw, outcome.formatted,
          outcome.rule == null ? null : outcome.rule.name));
      if (outcome.ping) {
        ping();
      }
      if (outcome.shown == null) {
        // Hidden: start the window for a following blank line and pull back a blank line that came
        // just before.
        lastHiddenAt = now;
        removeBlankLineBefore(now);
      } else if (blank) {
        // A shown blank line becomes the candidate for removal if the next message is hidden.
        lastBlank = outcome.shown;
        lastBlankAt = now;
      } else {
        // Any other shown message ends the window, so a later blank line is kept.
        lastHiddenAt = 0;
      }
      return outcome.shown;
    } catch (Exception e) {
      // A bad rule must never take the chat listener down with it; show the message untouched.
      if (!loggedError) {
        loggedError = true;
        SkyMe.LOGGER.error("[SkyMe] Chat rules failed (further errors are not logged)", e);
      }
      return component;
    }
  }

  // One shared flag so a persistently broken rule can't spam a stack trace per message.
  private static boolean loggedError = false;

  /**
   * Removes the blank line shown just before the hidden message, if it is
   * still the newest line in chat.
   */
  private static void removeBlankLineBefore(long now) {
    Component blank = lastBlank;
    // Cleared up front so one remembered blank line is removed at most once.
    lastBlank = null;
    if (blank == null || now - lastBlankAt > BLANK_LINE_MILLIS) {
      return; // no blank line, or one too old to belong to what we just hid
    }
    ChatComponent chat = Minecraft.getInstance().gui.hud.getChat();
    List<GuiMessage> all = ((ChatComponentAccessor) chat).skyme$getAllMessages();
    // The first entry is treated as the newest line. If anything else was added since, the line is
    // left alone.
    if (all.isEmpty() || !ChatPatchesHooks.isMessage(all.getFirst().content(), blank)) {
      return; // the blank line is no longer the newest line
    }
    GuiMessage head = all.getFirst();
    // Matches by identity, so only that exact line goes, never another equal blank line.
    ChatPatchesHooks.removeMessages(chat, line -> line == head, 1);
    chat.resetChatScroll();
  }

  /** Rules only run on SkyBlock, unless they are enabled everywhere. */
  public static boolean active() {
    return config().chatRulesEnabled
        && (SkyblockState.isOnSkyblock() || config().chatRulesEverywhere);
  }

  /**
   * The result of running the rule list over one message.
   */
  public record Outcome(@Nullable Component shown, boolean ping, @Nullable ChatRule rule, String raw,
                        String formatted) {
  }

  /**
   * Applies {@code rules} to {@code component} in list order; the first
   * enabled-and-matching rule wins. The {@link ChatRule.Format#FORMATTED} view
   * is built at most once.
   *
   * @return the shown message (or {@code null} to hide it), whether to ping the
   *         player, plus the matching rule and the raw and formatted text
   */
  public static Outcome apply(Component component, List<ChatRule> rules) {
    String raw = raw(component);
    @Nullable String formatted = null;
    for (ChatRule rule : rules) {
      if (!rule.enabled) {
        continue;
      }
      // The formatted view is built lazily. A rule that runs before it exists is matched with ""
      // as its formatted text.
      if (rule.format == ChatRule.Format.FORMATTED && formatted == null) {
        formatted = formatted(component);
      }
      if (!rule.matches(raw, formatted == null ? "" : formatted)) {
        continue;
      }
      // Every Outcome carries the formatted text, so it is built here if no rule needed it yet.
      if (formatted == null) {
        formatted = formatted(component);
      }
      return switch (rule.action) {
        case HIDE -> new Outcome(null, false, rule, raw, formatted);
        case PING -> new Outcome(component, true, rule, raw, formatted);
        // A replacement pings only when the rule's replacementPing flag is set.
        case REPLACE -> new Outcome(toComponent(rule.replacement, rule.replacementFormat), rule.replacementPing,
            rule, raw, formatted);
      };
    }
    return new Outcome(component, false, null, raw, formatted == null ? formatted(component) : formatted);
  }

  /** The message as plain text, color codes removed. */
  public static String raw(Component component) {
    String stripped = ChatFormatting.stripFormatting(component.getString());
    // A null from stripFormatting counts as an empty message.
    return stripped == null ? "" : stripped.strip();
  }

  /**
   * The message as a flat {@code &}-coded string (no {@code §}), for
   * {@link ChatRule.Format#FORMATTED} rules. Style codes are written whenever
   * the style changes.
   */
  public static String formatted(Component component) {
    StringBuilder builder = new StringBuilder();
    // A one-element array, because the visitor lambda cannot reassign a local.
    String[] lastCodes = {""};
    component.visit((style, text) -> {
      // Empty segments are skipped so they never emit style codes.
      if (text.isEmpty()) {
        return Optional.empty();
      }
      String codes = codes(style);
      if (!codes.equals(lastCodes[0])) {
        // A color code already resets the style; `&r` is only needed when the
        // new style has no color.
        builder.append(style.getColor() == null && !lastCodes[0].isEmpty() ? "&r" + codes : codes);
        lastCodes[0] = codes;
      }
      builder.append(normalizeCodes(text));
      return Optional.empty();
    }, Style.EMPTY);
    // Trim leading and trailing whitespace, keeping the style codes at the edges.
    return builder.toString()
        .replaceAll("^((?:&[0-9a-fk-or]|&#[0-9A-F]{6})*)\\s+", "$1")
        .replaceAll("\\s+((?:&[0-9a-fk-or])*)$", "$1");
  }

  /** The codes that establish one style on a fresh reset. */
  private static String codes(Style style) {
    StringBuilder codes = new StringBuilder();
    TextColor color = style.getColor();
    if (color != null) {
      ChatFormatting legacy = legacyColor(color);
      // A vanilla shade gives its letter ("§c" minus the "§"). Any other RGB gives a hex code, for
      // example 0x12AB34 becomes "&#12AB34".
      codes.append(legacy != null
          ? "&" + legacy.toString().substring(1)
          : "&#" + "%06X".formatted(color.getValue() & 0xFFFFFF));
    }
    // Written in the order k, l, m, n, o after the color, so equal styles always yield equal
    // strings.
    if (style.isObfuscated()) {
      codes.append("&k");
    }
    if (style.isBold()) {
      codes.append("&l");
    }
    if (style.isStrikethrough()) {
      codes.append("&m");
    }
    if (style.isUnderlined()) {
      codes.append("&n");
    }
    if (style.isItalic()) {
      codes.append("&o");
    }
    return codes.toString();
  }

  /** The named color for an exact vanilla shade, so common colors stay readable codes. */
  private static @Nullable ChatFormatting legacyColor(TextColor color) {
    int rgb = color.getValue() & 0xFFFFFF;
    for (ChatFormatting format : ChatFormatting.values()) {
      TextColor legacy = TextColor.fromLegacyFormat(format);
      // Format codes such as BOLD have no color and return null, so they are skipped. The first
      // color with that RGB wins.
      if (legacy != null && (legacy.getValue() & 0xFFFFFF) == rgb) {
        return format;
      }
    }
    return null;
  }

  /** Real {@code §} characters become {@code &}. */
  public static String normalizeCodes(String text) {
    // Once converted, a literal "§" and "&" in the text look the same to FORMATTED rules.
    return text.replace('§', '&');
  }

  /** A replacement's {@code &x} codes become chat formatting, unless the format is raw. */
  public static Component toComponent(String replacement, ChatRule.Format format) {
    if (format == ChatRule.Format.RAW) {
      return Component.literal(replacement);
    }
    // Only an "&" followed by a code character becomes "§". In "a & b" it stays literal.
    return Component.literal(replacement.replaceAll("&(?=[0-9a-fk-orA-FK-OR])", "§"));
  }

  private static void remember(RecentMessage message) {
    synchronized (RECENT) {
      RECENT.addFirst(message);
      while (RECENT.size() > RECENT_LIMIT) {
        RECENT.removeLast();
      }
    }
  }

  /** The last processed messages, newest first. */
  public static List<RecentMessage> recent() {
    synchronized (RECENT) {
      return new ArrayList<>(RECENT);
    }
  }

  /** Plays the rule-ping sound, debounced. */
  public static void ping() {
    long now = System.currentTimeMillis();
    // lastPing moves forward even when the volume is zero, so the debounce still applies.
    if (now - lastPing < PING_DEBOUNCE_MILLIS) {
      return;
    }
    lastPing = now;
    // The volume is a percentage. At zero or below nothing is queued at all.
    float volume = config().pingVolume / 100f;
    if (volume <= 0f) {
      return;
    }
    Minecraft client = Minecraft.getInstance();
    // Sounds must be played on the client thread. Active sound control already scales CHAT_PING
    // by this setting, so the volume is passed on only when it is off.
    client.execute(() -> SkyMeSounds.play(SkyMeSound.CHAT_PING,
        () -> client.getSoundManager().play(SimpleSoundInstance.forUI(PING_SOUND, 1.6f, SoundControl.active() ? 1 : volume))));
  }

  /** Saves the edited list to the config. */
  public static void save(List<ChatRule> rules) {
    // Copied so later edits to the caller's list do not reach the config until it is saved again.
    config().chatRules = new ArrayList<>(rules);
    SkyMeConfigManager.save();
  }
}
