/*
 * Builds the YACL option groups for the party-command settings. Each option reads its default from
 * a fixed defaults instance and reads and writes the current value through a supplier that is
 * called on every access. Edits therefore land on whatever config instance the supplier returns at
 * that moment. Only the five boolean command toggles and the reverse message are exposed, all in
 * one "commands" group.
 */
package dev.altevo.skyme.features.misc.party;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.StringControllerBuilder;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * YACL groups for {@link PartyCommandsConfig}.
 */
public final class PartyCommandsOptions {

    /**
     * Every option name is KEY plus the option key, and its tooltip is that key plus ".@Tooltip".
     */
    private static final String KEY = "skyme.misc.party.";

    private PartyCommandsOptions() {
    }

    /**
     * The defaults are read once while the groups are built, but the live supplier is called
     * inside each getter and setter. The reverse-message setter stores "" when given null, so the
     * field is never set to null through this screen.
     */
    public static List<OptionGroup> groups(PartyCommandsConfig defaults, Supplier<PartyCommandsConfig> live) {
        // The returned list is immutable and holds a single group.
        return List.of(
                OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "group.commands"))
                        .option(bool("shortCommands", defaults.shortCommands, () -> live.get().shortCommands, v -> live.get().shortCommands = v))
                        .option(bool("acceptLastInvite", defaults.acceptLastInvite, () -> live.get().acceptLastInvite, v -> live.get().acceptLastInvite = v))
                        .option(bool("partyKickReason", defaults.partyKickReason, () -> live.get().partyKickReason, v -> live.get().partyKickReason = v))
                        .option(bool("joinShortcuts", defaults.joinShortcuts, () -> live.get().joinShortcuts, v -> live.get().joinShortcuts = v))
                        .option(bool("reversePtCommand", defaults.reversePtCommand, () -> live.get().reversePtCommand, v -> live.get().reversePtCommand = v))
                        .option(Option.<String>createBuilder()
                                .name(Component.translatable(KEY + "reversePtMessage"))
                                .description(OptionDescription.of(Component.translatable(KEY + "reversePtMessage.@Tooltip")))
                                .binding(defaults.reversePtMessage, () -> live.get().reversePtMessage, v -> live.get().reversePtMessage = v == null ? "" : v)
                                .controller(StringControllerBuilder::create)
                                .build())
                        .build());
    }

    /**
     * The key k names both the label and the tooltip. The coloured boolean controller is shared by
     * all five toggles, so changing it here changes every one of them.
     */
    private static Option<Boolean> bool(String k, boolean dv, java.util.function.Supplier<Boolean> get, java.util.function.Consumer<Boolean> set) {
        return Option.<Boolean>createBuilder()
                .name(Component.translatable(KEY + k))
                .description(OptionDescription.of(Component.translatable(KEY + k + ".@Tooltip")))
                .binding(dv, get, set)
                .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                .build();
    }
}
