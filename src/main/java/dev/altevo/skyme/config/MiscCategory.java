/*
 * Builds the "Misc" category of the YACL settings screen from two SkyMeConfig objects. Each option
 * takes its binding default from initial.misc once, when the category is built. Its getter and
 * setter reach edited.misc through suppliers, so they act on whatever object that field holds at
 * the moment they run. A fixed set of groups is built inline, mostly through the shared bool and
 * color helpers. Then groups supplied by per-feature option classes are appended in a fixed order,
 * and that call order is the order the groups appear in.
 */
package dev.altevo.skyme.config;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.altevo.skyme.features.misc.attribute.AttributeOptions;
import dev.altevo.skyme.features.misc.bits.BitsOptions;
import dev.altevo.skyme.features.misc.buffs.BuffAlertsOptions;
import dev.altevo.skyme.features.misc.commands.CommandsOptions;
import dev.altevo.skyme.features.misc.discord.DiscordOptions;
import dev.altevo.skyme.features.misc.effects.EffectsOptions;
import dev.altevo.skyme.features.misc.events.MiscEventsOptions;
import dev.altevo.skyme.features.misc.hannimisc.HanniMiscOptions;
import dev.altevo.skyme.features.misc.hudqol.HudQolOptions;
import dev.altevo.skyme.features.misc.menus.MenusOptions;
import dev.altevo.skyme.features.misc.minion.MinionsOptions;
import dev.altevo.skyme.features.misc.party.PartyCommandsOptions;
import dev.altevo.skyme.features.misc.pickuplog.PickupLogOptions;
import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerOptions;
import dev.altevo.skyme.features.misc.quiver.QuiverOptions;
import dev.altevo.skyme.features.misc.reminders.RemindersOptions;
import dev.altevo.skyme.features.misc.sbachat.SbaChatOptions;
import dev.altevo.skyme.features.misc.spotify.SpotifyOptions;
import dev.altevo.skyme.features.misc.totem.TotemOfCorruptionOptions;
import dev.altevo.skyme.features.misc.trevor.TrevorOptions;
import dev.altevo.skyme.features.misc.warnings.WarningsOptions;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundOptions;

import java.awt.Color;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class MiscCategory {
    private MiscCategory() {}

    /**
     * initial supplies the value each binding treats as its default, and edited is what the screen
     * reads and changes. Inside the inline chain below, the lowBaitAmount slider is limited to
     * 1..100 in steps of 1. The slotClick option labels each enum constant with
     * "skyme.misc.equipmentsInInventory.slotClick." plus the constant name. The
     * SkyMeSoundOptions.volume entries are built from a sound constant alone and take no binding
     * to misc.
     */
    public static ConfigCategory create(SkyMeConfig initial, SkyMeConfig edited) {
        // Read right away, so initial.misc must be non-null here; the values read from it are
        // fixed at this point.
        MiscConfig misc = initial.misc;
        // A supplier instead of a captured reference, so a MiscConfig object swapped into
        // edited.misc after the screen is built is still the one the bindings read and write.
        Supplier<MiscConfig> editedMisc = () -> edited.misc;
        // Inline groups use translation keys of the form "skyme.misc.<group>", matching the
        // "skyme.misc." prefix that bool and color add to their option keys.
        ConfigCategory.Builder builder = ConfigCategory.createBuilder()
                .name(Component.translatable("skyme.misc"))
                .group(OptionGroup.createBuilder().name(Component.translatable("skyme.misc.petDisplay"))
                        .option(bool("petDisplay.enabled", misc.petDisplay.enabled,
                                () -> editedMisc.get().petDisplay.enabled, v -> editedMisc.get().petDisplay.enabled = v))
                        .option(color("petDisplay.color", misc.petDisplay.color,
                                () -> editedMisc.get().petDisplay.color, v -> editedMisc.get().petDisplay.color = v))
                        .build())
                .group(OptionGroup.createBuilder().name(Component.translatable("skyme.misc.remainingBaits"))
                        .option(bool("remainingBaits.enabled", misc.remainingBaits.enabled,
                                () -> editedMisc.get().remainingBaits.enabled, v -> editedMisc.get().remainingBaits.enabled = v))
                        .option(color("remainingBaits.color", misc.remainingBaits.color,
                                () -> editedMisc.get().remainingBaits.color, v -> editedMisc.get().remainingBaits.color = v))
                        .option(bool("remainingBaits.lowBaitWarning", misc.remainingBaits.lowBaitWarning,
                                () -> editedMisc.get().remainingBaits.lowBaitWarning, v -> editedMisc.get().remainingBaits.lowBaitWarning = v))
                        .option(SkyMeSoundOptions.volume(SkyMeSound.LOW_BAIT))
                        .option(Option.<Integer>createBuilder().name(Component.translatable("skyme.misc.remainingBaits.lowBaitAmount"))
                                .description(OptionDescription.of(Component.translatable("skyme.misc.remainingBaits.lowBaitAmount.@Tooltip")))
                                .binding(misc.remainingBaits.lowBaitAmount, () -> editedMisc.get().remainingBaits.lowBaitAmount,
                                        v -> editedMisc.get().remainingBaits.lowBaitAmount = v)
                                .controller(o -> IntegerSliderControllerBuilder.create(o).range(1, 100).step(1))
                                .build())
                        .build())
                .group(OptionGroup.createBuilder().name(Component.translatable("skyme.misc.rareCatches"))
                        .option(bool("rareCatches.alertOwnCatches", misc.rareCatches.alertOwnCatches,
                                () -> editedMisc.get().rareCatches.alertOwnCatches, v -> editedMisc.get().rareCatches.alertOwnCatches = v))
                        .option(bool("rareCatches.announceRareInParty", misc.rareCatches.announceRareInParty,
                                () -> editedMisc.get().rareCatches.announceRareInParty, v -> editedMisc.get().rareCatches.announceRareInParty = v))
                        .option(bool("rareCatches.creatureName", misc.rareCatches.creatureName,
                                () -> editedMisc.get().rareCatches.creatureName, v -> editedMisc.get().rareCatches.creatureName = v))
                        .option(bool("rareCatches.playSound", misc.rareCatches.playSound,
                                () -> editedMisc.get().rareCatches.playSound, v -> editedMisc.get().rareCatches.playSound = v))
                        .option(SkyMeSoundOptions.volume(SkyMeSound.RARE_CATCH))
                        .build())
                .group(OptionGroup.createBuilder().name(Component.translatable("skyme.misc.zealotColor"))
                        .option(bool("zealotColor.enabled", misc.zealotColor.enabled,
                                () -> editedMisc.get().zealotColor.enabled, v -> editedMisc.get().zealotColor.enabled = v))
                        .option(color("zealotColor.color", misc.zealotColor.color,
                                () -> editedMisc.get().zealotColor.color, v -> editedMisc.get().zealotColor.color = v))
                        .build())
                .group(OptionGroup.createBuilder().name(Component.translatable("skyme.misc.enderChestColor"))
                        .option(bool("enderChestColor.enabled", misc.enderChestColor.enabled,
                                () -> editedMisc.get().enderChestColor.enabled, v -> editedMisc.get().enderChestColor.enabled = v))
                        .option(color("enderChestColor.color", misc.enderChestColor.color,
                                () -> editedMisc.get().enderChestColor.color, v -> editedMisc.get().enderChestColor.color = v))
                        .build())
                .group(OptionGroup.createBuilder().name(Component.translatable("skyme.misc.entityHiding"))
                        .option(bool("entityHiding.hideBones", misc.entityHiding.hideBones,
                                () -> editedMisc.get().entityHiding.hideBones, v -> editedMisc.get().entityHiding.hideBones = v))
                        .option(bool("entityHiding.hideOtherPlayersPresents", misc.entityHiding.hideOtherPlayersPresents,
                                () -> editedMisc.get().entityHiding.hideOtherPlayersPresents, v -> editedMisc.get().entityHiding.hideOtherPlayersPresents = v))
                        .option(bool("entityHiding.hidePlayersNearNpcs", misc.entityHiding.hidePlayersNearNpcs,
                                () -> editedMisc.get().entityHiding.hidePlayersNearNpcs, v -> editedMisc.get().entityHiding.hidePlayersNearNpcs = v))
                        .build())
                .group(OptionGroup.createBuilder().name(Component.translatable("skyme.misc.hideHealthBar"))
                        .option(bool("hideHealthBar.enabled", misc.hideHealthBar.enabled,
                                () -> editedMisc.get().hideHealthBar.enabled, v -> editedMisc.get().hideHealthBar.enabled = v))
                        .option(bool("hideHealthBar.hideOnlyOutsideRift", misc.hideHealthBar.hideOnlyOutsideRift,
                                () -> editedMisc.get().hideHealthBar.hideOnlyOutsideRift, v -> editedMisc.get().hideHealthBar.hideOnlyOutsideRift = v))
                        .build())
                .group(OptionGroup.createBuilder().name(Component.translatable("skyme.misc.modHider"))
                        .option(bool("modHider.enabled", misc.modHider.enabled,
                                () -> editedMisc.get().modHider.enabled, v -> editedMisc.get().modHider.enabled = v))
                        .build())
                .group(OptionGroup.createBuilder().name(Component.translatable("skyme.misc.inventory"))
                        .option(bool("backpackOpeningSound", misc.backpackOpeningSound,
                                () -> editedMisc.get().backpackOpeningSound, v -> editedMisc.get().backpackOpeningSound = v))
                        .option(SkyMeSoundOptions.volume(SkyMeSound.BACKPACK_OPENING))
                        .option(bool("equipmentsInInventory.enabled", misc.equipmentsInInventory.enabled,
                                () -> editedMisc.get().equipmentsInInventory.enabled, v -> editedMisc.get().equipmentsInInventory.enabled = v))
                        .option(bool("equipmentsInInventory.petPanel", misc.equipmentsInInventory.petPanel,
                                () -> editedMisc.get().equipmentsInInventory.petPanel, v -> editedMisc.get().equipmentsInInventory.petPanel = v))
                        .option(Option.<MiscConfig.SlotClick>createBuilder()
                                .name(RiskMarker.name("skyme.misc.equipmentsInInventory.slotClick"))
                                .description(RiskMarker.description("skyme.misc.equipmentsInInventory.slotClick"))
                                .binding(misc.equipmentsInInventory.slotClick,
                                        () -> editedMisc.get().equipmentsInInventory.slotClick,
                                        v -> editedMisc.get().equipmentsInInventory.slotClick = v)
                                .controller(o -> EnumControllerBuilder.create(o).enumClass(MiscConfig.SlotClick.class)
                                        .formatValue(v -> Component.translatable("skyme.misc.equipmentsInInventory.slotClick." + v.name())))
                                .build())
                        .build())
                .group(OptionGroup.createBuilder().name(Component.translatable("skyme.misc.tabComplete"))
                        .option(bool("tabCompleteWarps", misc.tabCompleteWarps,
                                () -> editedMisc.get().tabCompleteWarps, v -> editedMisc.get().tabCompleteWarps = v))
                        .option(bool("tabCompleteShowItem", misc.tabCompleteShowItem,
                                () -> editedMisc.get().tabCompleteShowItem, v -> editedMisc.get().tabCompleteShowItem = v))
                        .option(bool("tabCompleteCall", misc.tabCompleteCall,
                                () -> editedMisc.get().tabCompleteCall, v -> editedMisc.get().tabCompleteCall = v))
                        .option(bool("keybindSearch", misc.keybindSearch,
                                () -> editedMisc.get().keybindSearch, v -> editedMisc.get().keybindSearch = v))
                        .build())
                .group(OptionGroup.createBuilder().name(Component.translatable("skyme.misc.petCandy"))
                        .option(bool("petCandy.showCandy", misc.petCandy.showCandy,
                                () -> editedMisc.get().petCandy.showCandy, v -> editedMisc.get().petCandy.showCandy = v))
                        .option(bool("petCandy.hideOnMaxed", misc.petCandy.hideOnMaxed,
                                () -> editedMisc.get().petCandy.hideOnMaxed, v -> editedMisc.get().petCandy.hideOnMaxed = v))
                        .build());
        // The feature option classes each take their own sub-config for defaults plus a supplier
        // of the edited one, and return groups that are added one by one in the order returned.
        for (OptionGroup g : ProfileViewerOptions.groups(misc.profileViewer, () -> edited.misc.profileViewer)) builder.group(g);
        for (OptionGroup g : CommandsOptions.groups(misc.commands, () -> edited.misc.commands)) builder.group(g);
        for (OptionGroup g : BitsOptions.groups(misc.bits, () -> edited.misc.bits)) builder.group(g);
        // BuffAlertsOptions gives back a single group, not a collection, so it is added directly.
        builder.group(BuffAlertsOptions.group(misc.buffAlerts, () -> edited.misc.buffAlerts));
        for (OptionGroup g : EffectsOptions.groups(misc.effects, () -> edited.misc.effects)) builder.group(g);
        for (OptionGroup g : RemindersOptions.groups(misc.reminders, () -> edited.misc.reminders)) builder.group(g);
        // Built inline instead of through bool because its keys live under "skyme.activityProfit"
        // rather than "skyme.misc.", and it uses plain translatable names instead of RiskMarker.
        // Its setters write through edited.misc directly, not through the editedMisc supplier.
        builder.group(OptionGroup.createBuilder().name(Component.translatable("skyme.activityProfit"))
                .description(OptionDescription.of(Component.translatable("skyme.activityProfit.@Tooltip")))
                .option(Option.<Boolean>createBuilder().name(Component.translatable("skyme.activityProfit.enabled"))
                        .description(OptionDescription.of(Component.translatable("skyme.activityProfit.enabled.@Tooltip")))
                        .binding(misc.activityProfit.enabled, () -> edited.misc.activityProfit.enabled, v -> edited.misc.activityProfit.enabled = v)
                        .controller(o -> BooleanControllerBuilder.create(o).coloured(true)).build())
                .option(Option.<Boolean>createBuilder().name(Component.translatable("skyme.activityProfit.farmingFortune"))
                        .description(OptionDescription.of(Component.translatable("skyme.activityProfit.farmingFortune.@Tooltip")))
                        .binding(misc.activityProfit.farmingFortune, () -> edited.misc.activityProfit.farmingFortune, v -> edited.misc.activityProfit.farmingFortune = v)
                        .controller(o -> BooleanControllerBuilder.create(o).coloured(true)).build())
                .build());
        // Added after the activity profit group, so the menus groups appear below it.
        for (OptionGroup g : MenusOptions.groups(misc.menus, () -> edited.misc.menus)) builder.group(g);
        for (OptionGroup g : PickupLogOptions.groups(misc.pickupLog, () -> edited.misc.pickupLog)) builder.group(g);
        for (OptionGroup g : WarningsOptions.groups(misc.warnings, () -> edited.misc.warnings)) builder.group(g);
        // Given the whole MiscConfig and the editedMisc supplier instead of one sub-section, so
        // its options can bind fields that sit directly on MiscConfig.
        for (OptionGroup g : SbaChatOptions.groups(misc, editedMisc)) builder.group(g);
        for (OptionGroup g : DiscordOptions.groups(misc.discord, () -> edited.misc.discord)) builder.group(g);
        // Spotify supplies one group, added directly like buff alerts.
        builder.group(SpotifyOptions.group(misc.spotify, () -> edited.misc.spotify));
        for (OptionGroup g : TotemOfCorruptionOptions.groups(misc.totemOfCorruption, () -> edited.misc.totemOfCorruption)) builder.group(g);
        for (OptionGroup g : PartyCommandsOptions.groups(misc.partyCommands, () -> edited.misc.partyCommands)) builder.group(g);
        for (OptionGroup g : QuiverOptions.groups(misc.quiver, () -> edited.misc.quiver)) builder.group(g);
        // The arrow warnings group comes from QuiverOptions but binds a separate arrowWarnings
        // section of the config, not misc.quiver.
        builder.group(QuiverOptions.arrowWarnings(misc.arrowWarnings, () -> edited.misc.arrowWarnings));
        for (OptionGroup g : AttributeOptions.groups(misc.attribute, () -> edited.misc.attribute)) builder.group(g);
        for (OptionGroup g : HanniMiscOptions.groups(misc.hanniMisc, () -> edited.misc.hanniMisc)) builder.group(g);
        for (OptionGroup g : TrevorOptions.groups(misc.trevor, () -> edited.misc.trevor)) builder.group(g);
        for (OptionGroup g : MinionsOptions.groups(misc.minions, () -> edited.misc.minions)) builder.group(g);
        for (OptionGroup g : MiscEventsOptions.groups(misc.events, () -> edited.misc.events)) builder.group(g);
        for (OptionGroup g : HudQolOptions.groups(misc.hudQol, () -> edited.misc.hudQol)) builder.group(g);
        // Groups appear in exactly the order the calls above add them.
        return builder.build();
    }

    /**
     * Builds a coloured on/off toggle whose key is prefixed with "skyme.misc.", e.g.
     * "petDisplay.enabled" becomes "skyme.misc.petDisplay.enabled". The name and description both
     * come from RiskMarker using that full key. value is only the default for the binding; get and
     * set carry the live state.
     */
    static Option<Boolean> bool(String key, boolean value, Supplier<Boolean> get, Consumer<Boolean> set) {
        return Option.<Boolean>createBuilder()
                .name(RiskMarker.name("skyme.misc." + key))
                .description(RiskMarker.description("skyme.misc." + key))
                .binding(value, get, set)
                .controller(o -> BooleanControllerBuilder.create(o).coloured(true))
                .build();
    }

    /**
     * Shows an int colour field as a java.awt.Color. The stored int and the getter's value are
     * read as ARGB, alpha included, and get must not return null, because auto-unboxing for the
     * Color constructor would throw. The setter ORs in 0xFF000000, which forces the alpha byte to
     * opaque: a picked red with RGB 0xFF0000 is stored as 0xFFFF0000. The controller hides alpha
     * editing to match. The tooltip key is the full key plus ".@Tooltip", without RiskMarker.
     */
    static Option<Color> color(String key, int value, Supplier<Integer> get, Consumer<Integer> set) {
        return Option.<Color>createBuilder()
                .name(Component.translatable("skyme.misc." + key))
                .description(OptionDescription.of(Component.translatable("skyme.misc." + key + ".@Tooltip")))
                .binding(new Color(value, true), () -> new Color(get.get(), true),
                        v -> set.accept(v.getRGB() | 0xFF000000))
                .controller(o -> ColorControllerBuilder.create(o).allowAlpha(false))
                .build();
    }
}
