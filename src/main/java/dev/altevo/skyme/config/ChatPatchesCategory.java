/*
 * Builds the YACL settings category for the chatPatches section of SkyMeConfig. Each option takes
 * its default from `config.chatPatches` as it is when the category is built, but reads and writes
 * through a supplier that looks up `source.chatPatches` on every call, so the getters and setters
 * follow whatever object that field holds at the time. The private helpers bool, slider, string
 * and color wrap YACL builders with translation keys under KEY and a description that may carry a
 * preview image. Button options run ChatLog operations or reloadConfig, which re-parses the
 * chatPatches section of skyme.json.
 */
package dev.altevo.skyme.config;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.LabelOption;
import dev.isxander.yacl3.api.ListOption;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionFlag;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.StringControllerBuilder;
import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.chat.patches.ChatLog;
import dev.altevo.skyme.features.chat.patches.ChatPatches;
import dev.altevo.skyme.features.chat.patches.ChatPatchesConfig;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundOptions;

import java.awt.Color;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

public final class ChatPatchesCategory {
	/**
	 * Prefix for every translation key built here, e.g. key "timeColor" becomes
	 * "skyme.config.chatPatches.timeColor" and its tooltip
	 * "skyme.config.chatPatches.timeColor.@Tooltip".
	 */
	private static final String KEY = "skyme.config.chatPatches.";
	// Recomputes the chat layout after options that affect message rendering are applied
	private static final OptionFlag RESCALE_CHAT = minecraft -> minecraft.gui.hud.getChat().rescaleChat();

	private ChatPatchesCategory() {
	}

	/**
	 * `config` supplies each option's default value and `source` supplies the live values the
	 * options read and write; both may be the same object.
	 */
	public static ConfigCategory create(SkyMeConfig config, SkyMeConfig source) {
		ChatPatchesConfig chatPatches = config.chatPatches;
		// Reads the field at each call instead of capturing the object, so a `source.chatPatches`
		// replaced after the screen is built is still the one written to.
		Supplier<ChatPatchesConfig> supplier = () -> source.chatPatches;
		// The category tooltip key depends on ChatPatches.active(), evaluated once when the
		// category is built.
		ConfigCategory.Builder builder = ConfigCategory.createBuilder()
				.name(Component.translatable("skyme.config.chatPatches"))
				.tooltip(Component.translatable(ChatPatches.active()
						? "skyme.config.chatPatches.@Tooltip"
						: "skyme.config.chatPatches.originalInstalled"));

		// Of the two string options, only timeDate is checked as a date format; timeFormat is
		// stored without either check.
		builder.group(group("time",
				bool("time", chatPatches.time, () -> supplier.get().time, value -> supplier.get().time = value),
				bool("timeSystemMessages", chatPatches.timeSystemMessages, () -> supplier.get().timeSystemMessages,
						value -> supplier.get().timeSystemMessages = value),
				string("timeDate", chatPatches.timeDate, () -> supplier.get().timeDate,
						timeDate -> supplier.get().timeDate = timeDate, false, true),
				string("timeFormat", chatPatches.timeFormat, () -> supplier.get().timeFormat,
						timeFormat -> supplier.get().timeFormat = timeFormat, false, false),
				color("timeColor", chatPatches.timeColor, () -> supplier.get().timeColor, value -> supplier.get().timeColor = value)));

		// hoverFormat is rejected unless it contains "$", while hoverDate must be a valid date
		// format.
		builder.group(group("hover",
				bool("hover", chatPatches.hover, () -> supplier.get().hover, value -> supplier.get().hover = value),
				string("hoverDate", chatPatches.hoverDate, () -> supplier.get().hoverDate,
						hoverDate -> supplier.get().hoverDate = hoverDate, false, true),
				string("hoverFormat", chatPatches.hoverFormat, () -> supplier.get().hoverFormat,
						hoverFormat -> supplier.get().hoverFormat = hoverFormat, true, false),
				color("hoverColor", chatPatches.hoverColor, () -> supplier.get().hoverColor, value -> supplier.get().hoverColor = value)));

		// Every counter option carries RESCALE_CHAT so the chat layout is recomputed when the
		// change is applied.
		builder.group(group("counter",
				bool("counter", chatPatches.counter, () -> supplier.get().counter, value -> supplier.get().counter = value, RESCALE_CHAT),
				string("counterFormat", chatPatches.counterFormat, () -> supplier.get().counterFormat,
						counterFormat -> supplier.get().counterFormat = counterFormat, true, false, RESCALE_CHAT),
				color("counterColor", chatPatches.counterColor, () -> supplier.get().counterColor,
						value -> supplier.get().counterColor = value, RESCALE_CHAT),
				bool("counterCheckStyle", chatPatches.counterCheckStyle, () -> supplier.get().counterCheckStyle,
						value -> supplier.get().counterCheckStyle = value, RESCALE_CHAT)));

		// The default list is copied so edits in the screen do not alter `config`'s list, and the
		// setter stores a fresh copy of the edited list. Availability reads `counter` only once,
		// at build time, so toggling counter does not enable or disable this list until the
		// category is built again.
		builder.group(ListOption.<String>createBuilder()
						.name(Component.translatable("skyme.config.chatPatches.counterDividerList"))
						.description(description("counterDividerList"))
						.binding(new ArrayList<>(chatPatches.counterDividerList), () -> supplier.get().counterDividerList,
								list -> supplier.get().counterDividerList = new ArrayList<>(list))
						.controller(StringControllerBuilder::create)
						.initial("")
						.available(supplier.get().counter)
						.collapsed(true)
						.build());

		// Built by hand instead of through group() so its description can carry a click event that
		// opens a page; compactDistance ranges over 0 to 50 in steps of 1.
		builder.group(OptionGroup.createBuilder()
				.name(Component.translatable("skyme.config.chatPatches.group.compact"))
				.description(OptionDescription.of(Component.translatable("skyme.config.chatPatches.group.compact.@Tooltip")
						.withStyle(style -> style.withClickEvent(new ClickEvent.OpenUrl(URI.create("https://modrinth.com/mod/compact-chat"))))))
				.option(bool("compactChat", chatPatches.compactChat, () -> supplier.get().compactChat,
						value -> supplier.get().compactChat = value, RESCALE_CHAT))
				.option(slider("compactDistance", chatPatches.compactDistance, () -> supplier.get().compactDistance,
						value -> supplier.get().compactDistance = value, 0, 50, 1, RESCALE_CHAT))
				.build());

		builder.group(group("boundary",
				bool("boundary", chatPatches.boundary, () -> supplier.get().boundary, value -> supplier.get().boundary = value),
				string("boundaryFormat", chatPatches.boundaryFormat, () -> supplier.get().boundaryFormat,
						boundaryFormat -> supplier.get().boundaryFormat = boundaryFormat, true, false),
				color("boundaryColor", chatPatches.boundaryColor, () -> supplier.get().boundaryColor,
						value -> supplier.get().boundaryColor = value)));

		// The save interval slider runs from 0 to 180 in steps of 5.
		builder.group(group("chatlog",
				bool("chatlog", chatPatches.chatlog, () -> supplier.get().chatlog, value -> supplier.get().chatlog = value),
				slider("chatlogSaveInterval", chatPatches.chatlogSaveInterval, () -> supplier.get().chatlogSaveInterval,
						value -> supplier.get().chatlogSaveInterval = value, 0, 180, 5)));

		// Each button's number argument fills its label: -1 means no argument, while
		// historyCount() and messageCount() are read once here, so the shown counts stay as they
		// were when the category was built.
		builder.group(OptionGroup.createBuilder()
				.name(Component.translatable("skyme.config.chatPatches.group.chatlog.actions"))
				.description(OptionDescription.of(Component.translatable("skyme.config.chatPatches.group.chatlog.actions.@Tooltip")))
				.option((Option<?>) action("chatlogClear", -1, () -> {
					// Clearing both stores in sequence: history first, then messages.
					ChatLog.clearHistory();
					ChatLog.clearMessages();
				}))
				.option((Option<?>) action("chatlogClearHistory", ChatLog.historyCount(), ChatLog::clearHistory))
				.option((Option<?>) action("chatlogClearMessages", ChatLog.messageCount(), ChatLog::clearMessages))
				.option((Option<?>) action("chatlogLoad", -1, () -> ChatLog.load(true)))
				.option((Option<?>) action("chatlogSave", -1, ChatLog::serialize))
				.option((Option<?>) action("chatlogBackup", -1, ChatLog::backup))
				.option((Option<?>) action("chatlogOpenFolder", -1, () -> Util.getPlatform().openPath(ChatLog.PATH.getParent())))
				.collapsed(true)
				.build());

		// chatMaxMessages moves in steps of 16 from 16 to 100000, so it never falls below 16;
		// width and height run from 0 to 600, and shift from 0 to 100.
		builder.group(group("chat",
				slider("chatMaxMessages", chatPatches.chatMaxMessages, () -> supplier.get().chatMaxMessages,
						value -> supplier.get().chatMaxMessages = value, 16, 100000, 16),
				slider("chatWidth", chatPatches.chatWidth, () -> supplier.get().chatWidth,
						value -> supplier.get().chatWidth = value, 0, 600, 1),
				slider("chatHeight", chatPatches.chatHeight, () -> supplier.get().chatHeight,
						value -> supplier.get().chatHeight = value, 0, 600, 1),
				slider("chatShift", chatPatches.chatShift, () -> supplier.get().chatShift,
						value -> supplier.get().chatShift = value, 0, 100, 1),
				bool("dynamicChatShift", chatPatches.dynamicChatShift, () -> supplier.get().dynamicChatShift,
						value -> supplier.get().dynamicChatShift = value),
				bool("vanillaClearing", chatPatches.vanillaClearing, () -> supplier.get().vanillaClearing,
						value -> supplier.get().vanillaClearing = value),
				bool("chatHidePacket", chatPatches.chatHidePacket, () -> supplier.get().chatHidePacket,
						value -> supplier.get().chatHidePacket = value),
				bool("messageDrafting", chatPatches.messageDrafting, () -> supplier.get().messageDrafting,
						value -> supplier.get().messageDrafting = value),
				unavailable(bool("onlyInvasiveDrafting", chatPatches.onlyInvasiveDrafting, () -> supplier.get().onlyInvasiveDrafting,
						value -> supplier.get().onlyInvasiveDrafting = value))));

		builder.group(group("name",
				bool("name", chatPatches.name, () -> supplier.get().name, value -> supplier.get().name = value),
				string("nameFormat", chatPatches.nameFormat, () -> supplier.get().nameFormat,
						nameFormat -> supplier.get().nameFormat = nameFormat, true, false),
				color("nameColor", chatPatches.nameColor, () -> supplier.get().nameColor, value -> supplier.get().nameColor = value)));

		// Mixes chatPatches options with a volume option for the deletion sizzle sound taken from
		// SkyMeSoundOptions.
		builder.group(group("context",
				bool("contextMenu", chatPatches.contextMenu, () -> supplier.get().contextMenu,
						value -> supplier.get().contextMenu = value),
				bool("contextDeletionWarning", chatPatches.contextDeletionWarning,
						() -> supplier.get().contextDeletionWarning, value -> supplier.get().contextDeletionWarning = value),
				bool("contextDeletionSizzle", chatPatches.contextDeletionSizzle,
						() -> supplier.get().contextDeletionSizzle, value -> supplier.get().contextDeletionSizzle = value),
				SkyMeSoundOptions.volume(SkyMeSound.CHAT_DELETE_SIZZLE),
				color("contextOutlineColor", chatPatches.contextOutlineColor,
						() -> supplier.get().contextOutlineColor, value -> supplier.get().contextOutlineColor = value),
				string("contextReplyFormat", chatPatches.contextReplyFormat,
						() -> supplier.get().contextReplyFormat, contextReplyFormat -> supplier.get().contextReplyFormat = contextReplyFormat, true, false),
				string("contextTimeFormat", chatPatches.contextTimeFormat,
						() -> supplier.get().contextTimeFormat, contextTimeFormat -> supplier.get().contextTimeFormat = contextTimeFormat, false, true)));

		builder.group(group("search",
				bool("search", chatPatches.search, () -> supplier.get().search, value -> supplier.get().search = value),
				bool("searchDrafting", chatPatches.searchDrafting, () -> supplier.get().searchDrafting,
						value -> supplier.get().searchDrafting = value),
				bool("searchPrefix", chatPatches.searchPrefix, () -> supplier.get().searchPrefix,
						value -> supplier.get().searchPrefix = value),
				bool("searchEmptyShowsFullChat", chatPatches.searchEmptyShowsFullChat,
						() -> supplier.get().searchEmptyShowsFullChat, value -> supplier.get().searchEmptyShowsFullChat = value)));

		// Collapsed help group: a reload button, one setting, and labels that open a reference
		// page when clicked.
		builder.group(OptionGroup.createBuilder()
				.name(Component.translatable("skyme.config.chatPatches.group.help"))
				.description(OptionDescription.of(Component.translatable("skyme.config.chatPatches.group.help.@Tooltip")))
				.option((Option<?>) action("help.reloadConfig", -1, ChatPatchesCategory::reloadConfig))
				.option(bool("logMessageStructures", chatPatches.logMessageStructures, () -> supplier.get().logMessageStructures,
						value -> supplier.get().logMessageStructures = value))
				.option((Option<?>) label("help.dateFormat", "https://docs.oracle.com/javase/7/docs/api/java/text/SimpleDateFormat.html"))
				.option((Option<?>) label("help.formatCodes", "https://minecraft.wiki/w/Formatting_codes"))
				.option((Option<?>) label("help.faq", "https://chatpatches.example/#faq"))
				.option((Option<?>) label("help.regex", "https://docs.oracle.com/javase/7/docs/api/java/util/regex/Pattern.html"))
				.option((Option<?>) label("help.regexTester", "https://regex101.com/"))
				.collapsed(true)
				.build());

		return builder.build();
	}

	/**
	 * Re-reads only the chatPatches section of skyme.json in the Fabric config directory, after
	 * calling SkyMeConfigManager.flush(). It returns without changes if the file is missing, the
	 * root is not a JSON object, or the key is absent. Any exception during reading or parsing is
	 * logged as a warning and the current settings stay in place.
	 */
	private static void reloadConfig() {
		Path configFile = FabricLoader.getInstance().getConfigDir().resolve("skyme.json");
		SkyMeConfigManager.flush();

		if (!Files.exists(configFile)) {
			return;
		}

		try (Reader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
			JsonElement element = JsonParser.parseReader(reader);
			if (!element.isJsonObject() || !element.getAsJsonObject().has("chatPatches")) {
				return;
			}

			// Gson maps the section onto a new ChatPatchesConfig; the result passes through
			// fillNulls before it replaces the live chatPatches field.
			ChatPatchesConfig chatPatches = new Gson().fromJson(element.getAsJsonObject().get("chatPatches"), ChatPatchesConfig.class);
			SkyMeConfigManager.get().chatPatches = ChatPatchesConfig.fillNulls(chatPatches);
		} catch (Exception exception) {
			SkyMe.LOGGER.warn("[SkyMe] Could not reload the Chat Patches settings", exception);
		}
	}

	/**
	 * Names the group from KEY + "group." + key, e.g. "time" gives
	 * "skyme.config.chatPatches.group.time", and adds the options in argument order.
	 */
	private static OptionGroup group(String key, Option<?>... options) {
		OptionGroup.Builder builder = OptionGroup.createBuilder().name(Component.translatable(KEY + "group." + key));
		for (Option<?> option : options) {
			builder.option(option);
		}
		return builder.build();
	}

	/**
	 * The tooltip text always comes from the key's ".@Tooltip" entry; an image is added only when
	 * a matching resource exists.
	 */
	private static OptionDescription description(String key) {
		OptionDescription.Builder builder = OptionDescription.createBuilder().text(Component.translatable(KEY + key + ".@Tooltip"));
		// Converts camelCase to snake_case by putting "_" before each capital and lowercasing with
		// Locale.ROOT, e.g. "chatlogSaveInterval" becomes
		// "textures/chatpatches/preview/chatlog_save_interval.webp".
		Identifier preview = SkyMe.id("textures/chatpatches/preview/" + key.replaceAll("([A-Z])", "_$1").toLowerCase(Locale.ROOT) + ".webp");

		// Any Throwable from the lookup or image setup is logged and swallowed, so the option
		// still gets a text-only description.
		try {
			if (Minecraft.getInstance().getResourceManager().getResource(preview).isPresent()) {
				builder.webpImage(preview);
			}
		} catch (Throwable throwable) {
			ChatPatches.LOGGER.error("An error occurred while trying to use '{}':", preview, throwable);
		}

		return builder.build();
	}

	/**
	 * Boolean toggle drawn with the coloured on/off style; any flags passed run when the value is
	 * applied.
	 */
	private static Option<Boolean> bool(String key, boolean defaultValue, Supplier<Boolean> binding, Consumer<Boolean> setter, OptionFlag... flags) {
		return Option.<Boolean>createBuilder()
				.name(Component.translatable(KEY + key))
				.description(description(key))
				.binding(defaultValue, binding, setter)
				.controller(option -> BooleanControllerBuilder.create(option).coloured(true))
				.flag(flags)
				.build();
	}

	/**
	 * `min`, `max` and `step` go straight to the slider controller.
	 */
	private static Option<Integer> slider(String key, int defaultValue, Supplier<Integer> binding, Consumer<Integer> setter, int min, int max, int step, OptionFlag... flags) {
		return Option.<Integer>createBuilder()
				.name(Component.translatable(KEY + key))
				.description(description(key))
				.binding(defaultValue, binding, setter)
				.controller(option -> IntegerSliderControllerBuilder.create(option).range(min, max).step(step))
				.flag(flags)
				.build();
	}

	/**
	 * Text option whose setter may refuse a value. When refused, a warning is logged and the
	 * setter is never called, so the stored value is unchanged.
	 */
	private static Option<String> string(String key, String defaultValue, Supplier<String> binding, Consumer<String> setter, boolean requireConstraint, boolean validateFormat, OptionFlag... flags) {
		return Option.<String>createBuilder()
				.name(Component.translatable(KEY + key))
				.description(description(key))
				.binding(defaultValue, binding, value -> {
					// A null value is treated as the empty string, so the checks below never see
					// null.
					String string = value == null ? "" : value;
					// When required, the value must contain "$", e.g. "[$]" is stored but "[x]" is
					// discarded.
					if (requireConstraint && !string.contains("$")) {
						ChatPatches.LOGGER.warn("'{}' constraints ignored, discarding value - Format string '{}' is missing constraint '{}'", key, string, "$");
						return;
					}

					// Date-format check runs only after the "$" check passes, so a value failing
					// both logs only the first warning.
					if (validateFormat && !ChatPatchesConfig.validDateFormat(string)) {
						ChatPatches.LOGGER.warn("'{}' constraints ignored, discarding value - Invalid SimpleDateFormat '{}'", key, string);
						return;
					}

					setter.accept(string);
				})
				.controller(StringControllerBuilder::create)
				.flag(flags)
				.build();
	}

	/**
	 * The stored int is masked to its low 24 bits on both read and write, e.g. a stored 0xFF123456
	 * shows as RGB 0x123456, and picking that colour writes back 0x00123456 because getRGB's
	 * opaque alpha byte is cleared. Color(int) also ignores the top byte of the default.
	 */
	private static Option<Color> color(String key, int defaultValue, Supplier<Integer> binding, Consumer<Integer> setter, OptionFlag... flags) {
		return Option.<Color>createBuilder()
				.name(Component.translatable(KEY + key))
				.description(description(key))
				.binding(new Color(defaultValue), () -> new Color(binding.get() & 0x00FFFFFF), color -> setter.accept(color.getRGB() & 0x00FFFFFF))
				.controller(option -> ColorControllerBuilder.create(option).allowAlpha(false))
				.flag(flags)
				.build();
	}

	/**
	 * Disables the option after building it and returns the same instance, so it can wrap an
	 * option inline.
	 */
	private static <T> Option<T> unavailable(Option<T> option) {
		option.setAvailable(false);
		return option;
	}

	/**
	 * A negative `value` gives a label with no arguments; any other value is passed as the single
	 * translation argument. The screen passed to the action is ignored.
	 */
	private static ButtonOption action(String key, int value, Runnable action) {
		return ButtonOption.createBuilder()
				.name(value < 0 ? Component.translatable(KEY + key) : Component.translatable(KEY + key, value))
				.description(description(key))
				.action(screen -> action.run())
				.build();
	}

	/**
	 * Label text that opens `url` when clicked; URI.create throws at build time if the string is
	 * not a valid URI.
	 */
	private static LabelOption label(String key, String url) {
		return LabelOption.create(Component.translatable(KEY + key)
				.withStyle(style -> style.withClickEvent(new ClickEvent.OpenUrl(URI.create(url)))));
	}
}
