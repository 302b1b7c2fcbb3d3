/*
 * Registers a client-side `/skyme custom` command tree with four subcommands. Each one reads the
 * player's main-hand item, checks that it qualifies, and adds or removes an entry keyed by the
 * item's uuid in the armor customization config. Each handler runs the same gates in order
 * (SkyBlock features active, right kind of item, non-empty uuid) before touching the config. A
 * missing argument, passed as Integer.MIN_VALUE or null, means remove; supplied arguments mean
 * store, and all writes go through update. Every handler returns 1 even on failure and reports
 * problems as chat messages.
 */
package dev.altevo.skyme.features.customization;

import static dev.altevo.skyme.config.SkyMeConfigManager.update;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommands.argument;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommands.literal;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.ArmorCustomizationConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.SkyblockState;

import java.util.Base64;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * {@code /skyme custom} --- tags the held item with a customization.
 */
public final class CustomizationCommands {
    private CustomizationCommands() {
    }

    /**
     * Nothing is registered until this runs, because the command tree is only built when the
     * Fabric callback invokes register.
     */
    static void init() {
        ClientCommandRegistrationCallback.EVENT.register(CustomizationCommands::register);
    }

    private static void register(CommandDispatcher<FabricClientCommandSource> dispatcher, CommandBuildContext registryAccess) {
        // Bare dyeColor passes Integer.MIN_VALUE as a remove marker, which HexColorArgument can
        // never produce. animatedDye needs hex1, hex2, duration (0.1 to 10) and cycleBack
        // together, while delay is optional and defaults to 0. armorTrim with only a material
        // reaches the handler with a null pattern. helmetTexture uses a greedy string, so the rest
        // of the line, spaces included, becomes the texture.
        dispatcher.register(literal("skyme")
                .then(literal("custom")
                        .then(literal("dyeColor")
                                .executes(ctx -> customizeDyeColor(ctx.getSource(), Integer.MIN_VALUE))
                                .then(argument("hexCode", new HexColorArgument())
                                        .executes(ctx -> customizeDyeColor(ctx.getSource(), ctx.getArgument("hexCode", Integer.class)))
                                )
                        )
                        .then(literal("animatedDye")
                                .executes(ctx -> customizeAnimatedDye(ctx.getSource(), Integer.MIN_VALUE, Integer.MIN_VALUE, 0f, false, 0f))
                                .then(argument("hex1", new HexColorArgument())
                                        .then(argument("hex2", new HexColorArgument())
                                                .then(argument("duration", FloatArgumentType.floatArg(0.1f, 10f))
                                                        .then(argument("cycleBack", BoolArgumentType.bool())
                                                                .executes(ctx -> customizeAnimatedDye(ctx.getSource(), ctx.getArgument("hex1", Integer.class), ctx.getArgument("hex2", Integer.class), FloatArgumentType.getFloat(ctx, "duration"), BoolArgumentType.getBool(ctx, "cycleBack"), 0f))
                                                                .then(argument("delay", FloatArgumentType.floatArg(0f))
                                                                        .executes(ctx -> customizeAnimatedDye(ctx.getSource(), ctx.getArgument("hex1", Integer.class), ctx.getArgument("hex2", Integer.class), FloatArgumentType.getFloat(ctx, "duration"), BoolArgumentType.getBool(ctx, "cycleBack"), FloatArgumentType.getFloat(ctx, "delay")))
                                                                )
                                                        )
                                                )
                                        )
                                )
                        )
                        .then(literal("armorTrim")
                                .executes(ctx -> customizeTrim(ctx.getSource(), null, null))
                                .then(argument("material", IdentifierArgument.id())
                                        .suggests(idSuggestions(Registries.TRIM_MATERIAL))
                                        .executes(ctx -> customizeTrim(ctx.getSource(), ctx.getArgument("material", Identifier.class), null))
                                        .then(argument("pattern", IdentifierArgument.id())
                                                .suggests(idSuggestions(Registries.TRIM_PATTERN))
                                                .executes(ctx -> customizeTrim(ctx.getSource(), ctx.getArgument("material", Identifier.class), ctx.getArgument("pattern", Identifier.class)))
                                        )
                                )
                        )
                        .then(literal("helmetTexture")
                                .executes(ctx -> customizeHelmet(ctx.getSource(), null))
                                .then(argument("texture", StringArgumentType.greedyString())
                                        .executes(ctx -> customizeHelmet(ctx.getSource(), StringArgumentType.getString(ctx, "texture")))
                                )
                        )
                )
        );
    }

    /** Every registry entry as a suggestion. */
    private static SuggestionProvider<FabricClientCommandSource> idSuggestions(ResourceKey<? extends Registry<?>> registry) {
        // Fills the builder with every element id of the given registry, so trim material and
        // pattern arguments complete from registered entries.
        return (ctx, suggestionsBuilder) -> ctx.getSource().suggestRegistryElements(registry, SharedSuggestionProvider.ElementSuggestionType.ELEMENTS, suggestionsBuilder, ctx);
    }

    private static ArmorCustomizationConfig config() {
        // Reads the current config only to test for an existing entry; changes are made through
        // update instead.
        return SkyMeConfigManager.get().armorCustomization;
    }

    private static void feedback(FabricClientCommandSource source, String key) {
        source.sendFeedback(SkyMe.prefix().append(Component.translatable(key)));
    }

    private static void error(FabricClientCommandSource source, String key) {
        // Same shape as feedback but styled red and sent through sendError, so failures stand out
        // in chat.
        source.sendError(SkyMe.prefix().append(Component.translatable(key).withStyle(ChatFormatting.RED)));
    }

    private static int customizeDyeColor(FabricClientCommandSource source, int color) {
        ItemStack itemStack = source.getPlayer().getMainHandItem();
        if (!SkyblockState.skyblockFeaturesActive() || itemStack == null) {
            error(source, "skyme.custom.unable");
            return 1;
        }

        // Membership in the cauldron dye-removal tag is what counts as dyeable here.
        if (!itemStack.is(ItemTags.CAULDRON_CAN_REMOVE_DYE)) {
            error(source, "skyme.custom.notDyeable");
            return 1;
        }

        // Entries are keyed by this uuid, so an item without one cannot be customized and is
        // rejected before any config change.
        String uuid = ArmorCustomization.uuid(itemStack);
        if (uuid.isEmpty()) {
            error(source, "skyme.custom.noItemUuid");
            return 1;
        }

        // Only the bare subcommand passes this marker, so it always means "clear the colour for
        // this item".
        if (color == Integer.MIN_VALUE) {
            if (config().customDyeColors.containsKey(uuid)) {
                // Removal happens only when an entry exists, letting the player be told whether
                // anything was actually cleared.
                update(config -> config.armorCustomization.customDyeColors.remove(uuid));
                feedback(source, "skyme.custom.dyeColor.removed");
            } else {
                feedback(source, "skyme.custom.dyeColor.neverHad");
            }
        } else {
            // put replaces any earlier colour stored for the same item uuid.
            update(config -> config.armorCustomization.customDyeColors.put(uuid, color));
            feedback(source, "skyme.custom.dyeColor.added");
        }
        return 1;
    }

    private static int customizeAnimatedDye(FabricClientCommandSource source, int bottomColor, int topColor, float duration, boolean cycleBack, float delayUntil) {
        ItemStack itemStack = source.getPlayer().getMainHandItem();
        // An empty hand is rejected here along with a null stack and inactive features.
        if (!SkyblockState.skyblockFeaturesActive() || itemStack == null || itemStack.isEmpty()) {
            error(source, "skyme.custom.unable");
            return 1;
        }

        if (!itemStack.is(ItemTags.CAULDRON_CAN_REMOVE_DYE)) {
            error(source, "skyme.custom.notDyeable");
            return 1;
        }

        String uuid = ArmorCustomization.uuid(itemStack);
        if (uuid.isEmpty()) {
            error(source, "skyme.custom.noItemUuid");
            return 1;
        }

        // The tree supplies either both colours or neither, so both being the marker means the
        // bare animatedDye subcommand was used.
        if (bottomColor == Integer.MIN_VALUE && topColor == Integer.MIN_VALUE) {
            if (config().customAnimatedDyes.containsKey(uuid)) {
                update(config -> config.armorCustomization.customAnimatedDyes.remove(uuid));
                feedback(source, "skyme.custom.animatedDye.removed");
            } else {
                error(source, "skyme.custom.animatedDye.neverHad");
            }
        } else {
            // Builds a two-stop gradient with bottomColor at position 0.0 and topColor at 1.0.
            // Note the constructor order: keyframes, cycleBack, delay, then duration. Example:
            // `animatedDye FF0000 0000FF 2 true` stores red at 0, blue at 1, cycleBack true, delay
            // 0, duration 2.
            ArmorCustomizationConfig.AnimatedDye dye = new ArmorCustomizationConfig.AnimatedDye(
                    List.of(
                            new ArmorCustomizationConfig.Keyframe(bottomColor, 0.0f),
                            new ArmorCustomizationConfig.Keyframe(topColor, 1.0f)),
                    cycleBack,
                    delayUntil,
                    duration);
            update(config -> config.armorCustomization.customAnimatedDyes.put(uuid, dye));
            feedback(source, "skyme.custom.animatedDye.added");
        }
        return 1;
    }

    private static int customizeTrim(FabricClientCommandSource source, @Nullable Identifier material, @Nullable Identifier pattern) {
        ItemStack itemStack = source.getPlayer().getMainHandItem();
        if (!SkyblockState.skyblockFeaturesActive() || itemStack == null) {
            error(source, "skyme.custom.unable");
            return 1;
        }
        // Only items in the trimmable-armor tag can receive a trim.
        if (!itemStack.is(ItemTags.TRIMMABLE_ARMOR)) {
            error(source, "skyme.custom.notArmor");
            return 1;
        }
        String uuid = ArmorCustomization.uuid(itemStack);
        if (uuid.isEmpty()) {
            error(source, "skyme.custom.noItemUuid");
            return 1;
        }
        // Both arguments absent means the bare armorTrim subcommand, which clears any stored trim.
        if (material == null && pattern == null) {
            if (config().customArmorTrims.containsKey(uuid)) {
                update(config -> config.armorCustomization.customArmorTrims.remove(uuid));
                feedback(source, "skyme.custom.armorTrim.removed");
            } else {
                feedback(source, "skyme.custom.armorTrim.neverHad");
            }
            return 1;
        }
        // Reached when only a material is given, since the tree never supplies a pattern without a
        // material.
        if (material == null || pattern == null) {
            error(source, "skyme.custom.armorTrim.invalid");
            return 1;
        }
        // Identifiers are stored as their string form, such as namespace:path, for both material
        // and pattern.
        ArmorCustomizationConfig.ArmorTrimId id = new ArmorCustomizationConfig.ArmorTrimId(material.toString(), pattern.toString());
        // A pair that ArmorCustomization cannot resolve is refused, so this command only stores
        // trims that resolve.
        if (ArmorCustomization.resolveTrim(id) == null) {
            error(source, "skyme.custom.armorTrim.invalid");
            return 1;
        }
        update(config -> config.armorCustomization.customArmorTrims.put(uuid, id));
        feedback(source, "skyme.custom.armorTrim.added");
        return 1;
    }

    private static int customizeHelmet(FabricClientCommandSource source, @Nullable String value) {
        ItemStack itemStack = source.getPlayer().getMainHandItem();
        if (!SkyblockState.skyblockFeaturesActive() || itemStack == null) {
            error(source, "skyme.custom.unable");
            return 1;
        }
        // Only items that ArmorCustomization.isHelmet accepts can receive a texture.
        if (!ArmorCustomization.isHelmet(itemStack)) {
            error(source, "skyme.custom.notHead");
            return 1;
        }
        String uuid = ArmorCustomization.uuid(itemStack);
        if (uuid.isEmpty()) {
            error(source, "skyme.custom.noItemUuid");
            return 1;
        }
        if (value == null) {
            if (config().customHelmetTextures.containsKey(uuid)) {
                update(config -> config.armorCustomization.customHelmetTextures.remove(uuid));
                feedback(source, "skyme.custom.helmetTexture.removed");
            } else {
                feedback(source, "skyme.custom.helmetTexture.neverHad");
            }
            return 1;
        }
        // Trimming drops surrounding whitespace that the greedy argument may have captured.
        String texture = value.trim();
        try {
            // The decoded bytes are discarded. This only checks that the text is valid for the
            // basic Base64 decoder, and an IllegalArgumentException rejects it.
            Base64.getDecoder().decode(texture);
        } catch (IllegalArgumentException ignored) {
            error(source, "skyme.custom.helmetTexture.invalid");
            return 1;
        }
        // The trimmed Base64 string itself is stored, not the decoded bytes.
        update(config -> config.armorCustomization.customHelmetTextures.put(uuid, texture));
        feedback(source, "skyme.custom.helmetTexture.added");
        return 1;
    }

    /** Parses {@code FFFFFF} (or {@code 0xFFFFFF}) into an RGB int. */
    static final class HexColorArgument implements ArgumentType<Integer> {
        /**
         * The length reported is taken after any 0x prefix has been removed, so `0xFFF` reports 3.
         */
        private static final DynamicCommandExceptionType WRONG_INPUT_WIDTH = new DynamicCommandExceptionType(
                arg -> Component.translatable("skyme.custom.hex.length", ((String) arg).length())
        );
        /**
         * Reports the first character that is not a hex digit.
         */
        private static final DynamicCommandExceptionType INVALID_CHARACTER = new DynamicCommandExceptionType(
                arg -> Component.translatable("skyme.custom.hex.char", (String) arg)
        );

        /**
         * Throwing CommandSyntaxException lets Brigadier show the message and mark the argument as
         * invalid while the command is typed.
         */
        @Override
        public Integer parse(StringReader stringReader) throws CommandSyntaxException {
            // readString accepts either a quoted string or an unquoted run of Brigadier's allowed
            // characters, which include letters and digits.
            String input = stringReader.readString();
            // Lower-casing makes the prefix check accept both 0x and 0X.
            if (input.toLowerCase(Locale.ENGLISH).startsWith("0x")) {
                input = input.substring(2);
            }
            if (input.length() != 6) {
                throw WRONG_INPUT_WIDTH.create(input);
            }
            // Every character is validated first, so the decode below always receives exactly six
            // hex digits and cannot throw NumberFormatException.
            for (int i = 0; i < input.length(); i++) {
                char character = input.charAt(i);
                if ((character >= '0' && character <= '9') || (character >= 'a' && character <= 'f') || (character >= 'A' && character <= 'F')) {
                    continue;
                }
                throw INVALID_CHARACTER.create(String.valueOf(character));
            }
            // The # prefix makes Integer.decode read the digits as hex. For example, FF8000 gives
            // 16744448, and results stay within 0 to 16777215.
            return Integer.decode("#" + input);
        }
    }
}
