package dev.altevo.skyme.features.chat.customrank;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.chat.customrank.CustomRankConfig.RankColor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

import org.jspecify.annotations.Nullable;

/**
 * Custom rank · restyles the rank prefix in front of your own name so it shows a
 * rank of your choice. Purely client-side: only you see it.
 */
public final class CustomRank {
   public enum Where {
      CHAT,
      TAB,
      NAME_TAG
   }

   // Real rank prefixes recognised directly before your name.
   private static final Pattern REAL_TAG = Pattern.compile(
      "\\[(?:VIP\\+?|MVP\\+{0,2}|YOUTUBE|PIG\\+\\+\\+|INNIT|GM|ADMIN|OWNER|MOJANG|EVENTS|MCP|STAFF|\u12de)] $"
   );
   /**
    * "none" stands for no pluses. The other entries are stored as typed.
    */
   private static final List<String> PLUSES = List.of("none", "+", "++", "+++");

   private CustomRank() {
   }

   public static CustomRankConfig config() {
      return SkyMeConfigManager.get().chat.customRank;
   }

   public static void init() {
      // Registered on both roots: bare /customrank and /skyme customrank.
      ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
         dispatcher.register(command("customrank"));
         dispatcher.register(ClientCommands.literal("skyme").then(command("customrank")));
      });
   }

   /**
    * Your IGN - nullable before the session is up. Prefers the player's game profile,
    * falling back to the session user.
    */
   public static @Nullable String ownName() {
      Minecraft minecraft = Minecraft.getInstance();
      if (minecraft.player != null) {
         return minecraft.player.getGameProfile().name();
      }
      // getUser may be null before the session exists. In that case the name is unknown.
      return minecraft.getUser() == null ? null : minecraft.getUser().getName();
   }

   /** Whether the name tag over your own head is drawn in third person. */
   public static boolean showOwnNameTag() {
      CustomRankConfig config = config();
      // The tag is shown only when the feature and option are on and the camera is not in first
      // person.
      return config.enabled && config.showOwnNameTag && !Minecraft.getInstance().options.getCameraType().isFirstPerson();
   }

   /**
    * Restyles your own prefix in {@code text}. Returns {@code text} unchanged when
    * custom rank is off, your name is unknown or absent, or anything fails.
    */
   public static Component apply(Component text, Where where) {
      try {
         CustomRankConfig config = config();
         if (!config.enabled) {
            return text;
         }

         String name = ownName();
         if (name == null || name.isEmpty()) {
            return text;
         }
         String flat = text.getString();
         // A cheap reject before walking the component tree.
         if (!flat.contains(name)) {
            return text;
         }

         // Text with legacy colour codes is matched against a copy with the codes
         // resolved into styles, so the scan below sees the real colours.
         if (flat.indexOf('§') >= 0) {
            Component stripped = withoutLegacyCodes(text);
            // The scan runs on the stripped copy's own flat text, because removing the § codes
            // shifts every offset away from the original string.
            Component out = replace(stripped, stripped.getString(), name, where, config);
            // Identity is the "nothing changed" signal from replace. In that case the original
            // comes back, so its legacy codes are kept instead of the rebuilt copy.
            return out == stripped ? text : out;
         }

         return replace(text, flat, name, where, config);
      } catch (Exception exception) {
         SkyMe.LOGGER.error("[SkyMe] Custom rank failed", exception);
         return text;
      }
   }

   /**
    * A copy of {@code text} with any legacy {@code §} codes resolved into real
    * styles and the codes themselves REMOVED: {@code §r} resets to the segment's
    * inherited style.
    */
   static Component withoutLegacyCodes(Component text) {
      MutableComponent out = Component.empty();
      text.visit((style, segment) -> {
         Style current = style;
         StringBuilder run = new StringBuilder();
         for (int i = 0; i < segment.length(); i++) {
            char c = segment.charAt(i);
            // A lone § at the end, or § before a character that is no code, has no formatting. It
            // stays in the text as a literal character.
            ChatFormatting formatting = c == '§' && i + 1 < segment.length()
               ? ChatFormatting.getByCode(Character.toLowerCase(segment.charAt(i + 1)))
               : null;
            if (formatting == null) {
               run.append(c);
               continue;
            }
            if (!run.isEmpty()) {
               out.append(Component.literal(run.toString()).withStyle(current));
               run.setLength(0);
            }
            if (formatting == ChatFormatting.RESET) {
               current = style;
            } else if (formatting.ordinal() <= ChatFormatting.WHITE.ordinal()) {
               // Colour code: also clears the format flags.
               current = style.withColor(formatting).withBold(false).withItalic(false).withUnderlined(false).withStrikethrough(false).withObfuscated(false);
            } else {
               current = current.applyFormat(formatting);
            }
            // Skips the code character, which was already consumed with the §.
            i++;
         }
         if (!run.isEmpty()) {
            out.append(Component.literal(run.toString()).withStyle(current));
         }
         // An empty Optional keeps the visit going over every segment.
         return Optional.empty();
      }, Style.EMPTY);
      return out;
   }

   private static Component replace(Component text, String flat, String name, Where where, CustomRankConfig config) {
      // Flatten the leaves we may rebuild, in visit order, so a match can be mapped
      // back to the style in effect at any offset.
      List<String> pieces = new ArrayList<>();
      List<Style> styles = new ArrayList<>();
      text.visit((style, piece) -> {
         // Empty leaves are skipped so each stored piece covers at least one offset for styleAt.
         if (!piece.isEmpty()) {
            pieces.add(piece);
            styles.add(style);
         }
         return Optional.empty();
      }, Style.EMPTY);
      // Prefix sums of piece lengths, so piece i covers offsets[i] up to offsets[i + 1]. Example:
      // "[MVP+] " (7) and "Steve" (5) give {0, 7, 12}.
      int[] offsets = new int[pieces.size() + 1];
      for (int i = 0; i < pieces.size(); i++) {
         offsets[i + 1] = offsets[i] + pieces.get(i).length();
      }

      MutableComponent out = Component.empty();
      int cursor = 0;
      boolean touched = false;
      int at = flat.indexOf(name);
      while (at >= 0) {
         int end = at + name.length();
         // A substring of a longer name isn't you.
         if (isNameBoundary(flat, at - 1) && isNameBoundary(flat, end)) {
            // Only a real prefix directly before the name, after the previous match.
            Matcher real = REAL_TAG.matcher(flat).region(Math.max(cursor, at - 16), at);
            boolean hasReal = real.find();
            Style nameStyle = styleAt(styles, offsets, at);

            // Remember the real prefix and name colour that were seen.
            if (hasReal) {
               // strip drops the trailing space, so the tag is stored as "[MVP++]". That is the
               // same shape customTagText builds.
               learnReal(nameStyle.getColor(), real.group().strip(), config);
            }
            // In chat only a name with a real prefix or the learned real name colour
            // is restyled; tab and name tags always are.
            boolean restyle = switch (where) {
               case CHAT -> hasReal
                  || (config.realNameColor >= 0 && nameStyle.getColor() != null && nameStyle.getColor().getValue() == config.realNameColor);
               case TAB, NAME_TAG -> true;
            };
            if (restyle) {
               // With a real prefix, the text up to the prefix is kept and the prefix itself is
               // dropped. Otherwise the text is kept up to the name.
               int prefixStart = hasReal ? real.start() : at;
               appendRange(out, pieces, styles, offsets, cursor, prefixStart);
               // The real prefix is replaced by the custom tag; name tags get the
               // tag even without a real prefix.
               if (hasReal || where == Where.NAME_TAG) {
                  // The tag takes the full style at the prefix start, such as click and hover,
                  // with only the colour replaced.
                  appendTag(out, styleAt(styles, offsets, prefixStart), config);
               }
               // The name keeps its own style except for the colour.
               out.append(Component.literal(name).withStyle(nameStyle.withColor(config.nameColor.formatting)));
               // Later matches emit only from here on. The search below also resumes at end, so
               // overlapping matches are never considered.
               cursor = end;
               touched = true;
            }
         }
         // This advances past every occurrence, including skipped ones, so the loop always ends.
         at = flat.indexOf(name, end);
      }

      // Returning the same instance lets apply tell with == that nothing was restyled.
      if (!touched) {
         // Nothing came out different: hand back the ORIGINAL component untouched.
         return text;
      }
      // The rest of the text after the last restyled name.
      appendRange(out, pieces, styles, offsets, cursor, flat.length());
      return out;
   }

   /** Appends {@code [tag+++] } in the configured colours. */
   private static void appendTag(MutableComponent out, Style style, CustomRankConfig config) {
      if (config.tag.isEmpty()) {
         // This follows from customTagText also being "" for an empty tag, so nothing is learned
         // as or copied for it.
         return; // tag-less mode: no prefix is drawn
      }
      out.append(Component.literal("[").withStyle(style.withColor(config.color.formatting)));
      out.append(Component.literal(config.tag).withStyle(style.withColor(config.tagColor.formatting)));
      if (!config.plus.isEmpty()) {
         out.append(Component.literal(config.plus).withStyle(style.withColor(config.plusColor.formatting)));
      }
      out.append(Component.literal("] ").withStyle(style.withColor(config.color.formatting)));
   }

   /**
    * Remembers the real prefix and name colour; the custom prefix shape is never
    * learned, only genuine ranks are.
    */
   private static void learnReal(@Nullable TextColor color, String realTag, CustomRankConfig config) {
      // A seen prefix identical to the custom one is neither stored nor allowed to update the
      // colour. This keeps the custom rank from being recorded as the real one.
      if (realTag.equals(customTagText(config))) {
         return;
      }
      boolean changed = false;
      if (color != null && color.getValue() != config.realNameColor) {
         config.realNameColor = color.getValue();
         changed = true;
      }
      if (!realTag.equals(config.realTag)) {
         config.realTag = realTag;
         changed = true;
      }
      if (changed) {
         // Saves only on an actual change, since this runs for every matching name in every
         // message.
         SkyMeConfigManager.save();
      }
   }

   private static String customTagText(CustomRankConfig config) {
      return config.tag.isEmpty() ? "" : "[" + config.tag + config.plus + "]";
   }

   /**
    * Converts your own CUSTOM rank to the real one inside copied text. No-op unless
    * custom rank and the copy option are on and a custom tag is set; without a
    * learned real rank the custom prefix is simply dropped.
    */
   public static String forCopy(String text) {
      CustomRankConfig config = config();
      String own = ownName();
      if (!config.enabled || !config.copyRealRank || own == null || own.isEmpty() || config.tag.isEmpty()) {
         return text;
      }
      // Example: realTag "[VIP]" and name "Steve" turn "[MVP++] Steve" into "[VIP] Steve".
      // String.replace swaps every literal occurrence.
      String real = config.realTag == null || config.realTag.isEmpty() ? own : config.realTag + " " + own;
      return text.replace(customTagText(config) + " " + own, real);
   }

   private static boolean isNameBoundary(String flat, int index) {
      // An offset before the start or past the end counts as a boundary.
      if (index < 0 || index >= flat.length()) {
         return true;
      }
      char c = flat.charAt(index);
      return !Character.isLetterOrDigit(c) && c != '_';
   }

   private static Style styleAt(List<Style> styles, int[] offsets, int position) {
      for (int i = 0; i < styles.size(); i++) {
         // This picks the first piece whose end lies past the position. With offsets {0, 7, 12},
         // position 7 falls in piece 1.
         if (position < offsets[i + 1]) {
            return styles.get(i);
         }
      }
      // A position at or past the end takes the last style. No pieces at all gives Style.EMPTY.
      return styles.isEmpty() ? Style.EMPTY : styles.getLast();
   }

   private static void appendRange(MutableComponent out, List<String> pieces, List<Style> styles, int[] offsets, int start, int end) {
      // Stops early once the range is empty.
      for (int i = 0; i < pieces.size() && start < end; i++) {
         int from = offsets[i];
         int to = offsets[i + 1];
         if (to <= start || from >= end) {
            continue;
         }
         // The start and end are made relative to the piece. Example: piece 7..12 with range 9..20
         // gives substring(2, 5).
         int clippedFrom = Math.max(start, from) - from;
         int clippedTo = Math.min(end, to) - from;
         out.append(Component.literal(pieces.get(i).substring(clippedFrom, clippedTo)).withStyle(styles.get(i)));
      }
   }

   /** Your custom rank followed by your name, in the configured colours. */
   public static MutableComponent preview() {
      CustomRankConfig config = config();
      MutableComponent out = Component.empty();
      appendTag(out, Style.EMPTY, config);
      String own = ownName();
      return out.append(Component.literal(own == null ? "You" : own).withStyle(config.nameColor.formatting));
   }

   /** A one-click rank: sets the whole prefix (colours included) and switches custom rank on. */
   public static void usePreset(Preset preset) {
      CustomRankConfig config = config();
      config.tag = preset.tag();
      config.plus = preset.plus();
      config.color = preset.color();
      config.tagColor = preset.tagColor();
      config.plusColor = preset.plusColor();
      config.nameColor = preset.nameColor();
      // Nothing is saved here. The command path persists through changed.
      config.enabled = true;
   }

   public static @Nullable Preset preset(String key) {
      for (Preset preset : PRESETS) {
         if (preset.key().equalsIgnoreCase(key)) {
            return preset;
         }
      }
      return null;
   }

   /**
    * Sets the bracket colour; the tag and name colours follow when they matched the
    * old bracket colour.
    */
   public static void setColor(CustomRankConfig.RankColor picked) {
      CustomRankConfig config = config();
      // The follow checks compare against the old bracket colour, so color must be overwritten
      // last.
      if (config.tagColor == config.color) {
         config.tagColor = picked;
      }
      if (config.nameColor == config.color) {
         config.nameColor = picked;
      }
      config.color = picked;
   }

   private static LiteralArgumentBuilder<FabricClientCommandSource> command(String root) {
      return ClientCommands.literal(root)
         .executes(ctx -> run(CustomRank::status))
         .then(ClientCommands.literal("off").executes(ctx -> run(() -> {
            config().enabled = false;
            changed("§7Custom rank off: your real rank shows again.");
         })))
         .then(ClientCommands.literal("on").executes(ctx -> run(() -> {
            config().enabled = true;
            changed(null);
         })))
         .then(ClientCommands.literal("tag")
            .then(ClientCommands.argument("text", StringArgumentType.greedyString()).executes(ctx -> run(() -> {
               // Brackets and § are removed so the tag can't break the "[tag]" shape or carry
               // colour codes. The tag is then capped at 16 characters, so "[ABC]" becomes "ABC".
               String text = StringArgumentType.getString(ctx, "text").replace("[", "").replace("]", "").replace("§", "").strip();
               config().tag = text.length() > 16 ? text.substring(0, 16) : text;
               config().enabled = true;
               changed(null);
            }))))
         .then(ClientCommands.literal("notag").executes(ctx -> run(() -> {
            config().tag = "";
            config().enabled = true;
            changed(null);
         })))
         .then(ClientCommands.literal("pluses")
            .then(ClientCommands.argument("pluses", StringArgumentType.word())
               .suggests((ctx, suggestions) -> SharedSuggestionProvider.suggest(PLUSES, suggestions))
               .executes(ctx -> run(() -> {
                  String pluses = StringArgumentType.getString(ctx, "pluses");
                  // Suggestions don't restrict a word argument, so the value is checked against
                  // the list here.
                  if (!PLUSES.contains(pluses)) {
                     SkyMe.message(Component.literal("§cUse none, +, ++ or +++."));
                     return;
                  }
                  // "none" is the command word for no pluses and is stored as "".
                  config().plus = pluses.equals("none") ? "" : pluses;
                  config().enabled = true;
                  changed(null);
               }))))
         .then(ClientCommands.literal("color").then(colorArgument(CustomRank::setColor)))
         .then(ClientCommands.literal("tagcolor").then(colorArgument(picked -> config().tagColor = picked)))
         .then(ClientCommands.literal("plus").then(colorArgument(picked -> config().plusColor = picked)))
         .then(ClientCommands.literal("namecolor").then(colorArgument(picked -> config().nameColor = picked)))
         // Toggles your own name tag in third person.
         .then(ClientCommands.literal("nametag").executes(ctx -> run(() -> {
            config().showOwnNameTag = !config().showOwnNameTag;
            changed(config().showOwnNameTag ? "§7Your name tag shows above you in F5." : "§7Your name tag is hidden in F5 again.");
         })))
         // Any other word is looked up as a preset; unknown ones are rejected
         // before the config is touched.
         .then(ClientCommands.argument("rank", StringArgumentType.word())
            .suggests((ctx, suggestions) -> SharedSuggestionProvider.suggest(PRESETS.stream().map(Preset::key), suggestions))
            .executes(ctx -> run(() -> {
               Preset picked = preset(StringArgumentType.getString(ctx, "rank"));
               if (picked == null) {
                  SkyMe.message(Component.literal(
                     "§cUnknown rank. Pick one from §e/customrank§c, or make your own with §e/customrank tag <text>§c."));
                  return;
               }

               usePreset(picked);
               changed(null);
            })));
   }

   private static RequiredArgumentBuilder<FabricClientCommandSource, String> colorArgument(Consumer<CustomRankConfig.RankColor> apply) {
      return ClientCommands.argument("color", StringArgumentType.word())
         .suggests((ctx, suggestions) -> SharedSuggestionProvider.suggest(
            Arrays.stream(CustomRankConfig.RankColor.values()).map(CustomRankConfig.RankColor::key), suggestions))
         .executes(ctx -> run(() -> {
            CustomRankConfig.RankColor picked = CustomRankConfig.RankColor.byKey(StringArgumentType.getString(ctx, "color"));
            if (picked == null) {
               SkyMe.message(Component.literal("§cUnknown colour. Tab-complete to see all 16."));
               return;
            }

            apply.accept(picked);
            config().enabled = true;
            changed(null);
         }));
   }

   /**
    * Always returns 1, even when the body throws. Errors are logged rather than passed up to the
    * command dispatcher.
    */
   private static int run(Runnable command) {
      try {
         command.run();
      } catch (Exception exception) {
         SkyMe.LOGGER.error("[SkyMe] /customrank failed", exception);
      }
      return 1;
   }

   /** Persists once, and echoes the message (or the live preview) with the on/off switch. */
   private static void changed(@Nullable String reason) {
      // The config is saved before the echo, so the message reflects what was stored.
      SkyMeConfigManager.save();
      MutableComponent lead = reason != null
         ? Component.literal(reason)
         : Component.literal("§7Your rank now shows as ").append(preview()).append(Component.literal(" §8(only you see it)"));
      SkyMe.message(lead.append(" ").append(toggle()));
   }

   /** The on/off switch rendered click-to-flip: green on, red off. */
   public static Component toggle() {
      if (config().enabled) {
         return Component.literal("[ON]").withStyle(s -> s
            .withColor(ChatFormatting.GREEN)
            .withBold(true)
            .withClickEvent(new ClickEvent.RunCommand("/customrank off"))
            .withHoverEvent(new HoverEvent.ShowText(Component.literal("§eClick to turn your custom rank off: your real rank shows again."))));
      }
      return Component.literal("[OFF]").withStyle(s -> s
         .withColor(ChatFormatting.RED)
         .withBold(true)
         .withClickEvent(new ClickEvent.RunCommand("/customrank on"))
         .withHoverEvent(new HoverEvent.ShowText(Component.literal("§eClick to turn it back on as ").append(preview()))));
   }

   /** Bare {@code /customrank}: on/off, your rank, the clickable presets and plus colours, and the command summary. */
   private static void status() {
      CustomRankConfig config = config();
      MutableComponent out = Component.literal("§7Custom rank: ")
         .append(config.enabled ? preview() : Component.literal("§coff §7(your real rank shows)"))
         .append(" ")
         .append(toggle());

      // One click target per preset.
      out.append(Component.literal("\n§7Ranks: "));
      for (Preset preset : PRESETS) {
         MutableComponent label = Component.empty();
         // A preset with an empty tag is labelled "Default" rather than drawn as empty brackets.
         if (preset.tag().isEmpty()) {
            label.append(Component.literal("Default").withStyle(ChatFormatting.GRAY));
         } else {
            label.append(Component.literal("[").withStyle(preset.color().formatting))
               .append(Component.literal(preset.tag()).withStyle(preset.tagColor().formatting))
               .append(Component.literal(preset.plus()).withStyle(preset.plusColor().formatting))
               .append(Component.literal("]").withStyle(preset.color().formatting));
         }
         out.append(label.withStyle(s -> s
            .withClickEvent(new ClickEvent.RunCommand("/customrank " + preset.key()))
            .withHoverEvent(new HoverEvent.ShowText(Component.literal("§eShow your rank as " + preset.key())))));
         out.append(Component.literal(" "));
      }

      // Every colour on one line, each + painted in it.
      out.append(Component.literal("\n§7Plus colour: "));
      for (CustomRankConfig.RankColor color : CustomRankConfig.RankColor.values()) {
         out.append(Component.literal("+").withStyle(s -> s
            .withColor(color.formatting)
            .withBold(true)
            .withClickEvent(new ClickEvent.RunCommand("/customrank plus " + color.key()))
            .withHoverEvent(new HoverEvent.ShowText(Component.literal("§eMake your + " + color.label)))));
      }

      // The commands that aren't a button.
      out.append(Component.literal(
         "\n§8/customrank tag <text> · color · tagcolor · namecolor <colour> · pluses <none|+|++|+++> · nametag · off"));
      SkyMe.message(out);
   }

   /** A named rank preset: its tag, pluses and colours for bracket, tag, pluses and name. */
   public record Preset(String key, String tag, String plus,
      CustomRankConfig.RankColor color, CustomRankConfig.RankColor tagColor,
      CustomRankConfig.RankColor plusColor, CustomRankConfig.RankColor nameColor) {
   }

   /**
    * List order is the button order in status. Keys are matched case-insensitively and the first
    * match wins.
    */
   public static final List<Preset> PRESETS = List.of(
      // Nothing but your IGN, in gray.
      new Preset("default", "", "", RankColor.GRAY, RankColor.GRAY, RankColor.GRAY, RankColor.GRAY),
      new Preset("vip", "VIP", "", RankColor.GREEN, RankColor.GREEN, RankColor.GOLD, RankColor.GREEN),
      new Preset("vip+", "VIP", "+", RankColor.GREEN, RankColor.GREEN, RankColor.GOLD, RankColor.GREEN),
      new Preset("mvp", "MVP", "", RankColor.AQUA, RankColor.AQUA, RankColor.RED, RankColor.AQUA),
      new Preset("mvp+", "MVP", "+", RankColor.AQUA, RankColor.AQUA, RankColor.RED, RankColor.AQUA),
      new Preset("mvp++", "MVP", "++", RankColor.GOLD, RankColor.GOLD, RankColor.RED, RankColor.GOLD),
      new Preset("mvp++aqua", "MVP", "++", RankColor.AQUA, RankColor.AQUA, RankColor.RED, RankColor.AQUA),
      new Preset("youtube", "YOUTUBE", "", RankColor.RED, RankColor.WHITE, RankColor.RED, RankColor.RED),
      new Preset("pig+++", "PIG", "+++", RankColor.LIGHT_PURPLE, RankColor.LIGHT_PURPLE, RankColor.AQUA, RankColor.LIGHT_PURPLE),
      new Preset("innit", "INNIT", "", RankColor.LIGHT_PURPLE, RankColor.LIGHT_PURPLE, RankColor.LIGHT_PURPLE, RankColor.LIGHT_PURPLE),
      new Preset("staff", "\u12de", "", RankColor.RED, RankColor.GOLD, RankColor.RED, RankColor.RED),
      new Preset("gm", "GM", "", RankColor.DARK_GREEN, RankColor.DARK_GREEN, RankColor.DARK_GREEN, RankColor.DARK_GREEN),
      new Preset("admin", "ADMIN", "", RankColor.RED, RankColor.RED, RankColor.RED, RankColor.RED),
      new Preset("owner", "OWNER", "", RankColor.RED, RankColor.RED, RankColor.RED, RankColor.RED),
      new Preset("mojang", "MOJANG", "", RankColor.GOLD, RankColor.GOLD, RankColor.GOLD, RankColor.GOLD),
      new Preset("events", "EVENTS", "", RankColor.GOLD, RankColor.GOLD, RankColor.GOLD, RankColor.GOLD));
}
