/*
 * Registers the client command "termsim" and turns its arguments into an open terminal simulator
 * screen. The command tree has a bare form, a numeric ping form and a terminal-name form with an
 * optional ping, and each branch calls openStart or openTerminal with -1 when no ping was typed.
 * Both handlers resolve the ping first, then hand the screen opening to Minecraft.schedule.
 * simulator maps each TerminalType to its simulator screen, and openRandomTerminal reuses that
 * mapping.
 */
package dev.altevo.skyme.features.dungeons.termsim;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.dungeons.f7.TerminalType;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

// /termsim [ping] opens the terminal picker. /termsim <terminal> [ping] opens
// one directly (tab-completes terminal names). Registered as a regular Brigadier command.
public final class TerminalSimulator {
    private TerminalSimulator() {
    }

    public static void init() {
        // The explicit ping arguments are bounded to 0..2000, so a typed ping can never be
        // negative and never collides with the -1 sentinel used by the bare branches.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) ->
                dispatcher.register(ClientCommands.literal("termsim")
                        .executes(c -> openStart(c, -1L))
                        .then(ClientCommands.argument("ping", LongArgumentType.longArg(0, 2000))
                                .executes(c -> openStart(c, LongArgumentType.getLong(c, "ping"))))
                        .then(ClientCommands.argument("terminal", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // Suggestions are the lower-cased enum names, for example
                                    // "starts_with"; openTerminal upper-cases the typed word back
                                    // so it matches valueOf.
                                    for (TerminalType t : TerminalType.values()) {
                                        b.suggest(t.name().toLowerCase(Locale.ROOT));
                                    }
                                    return b.buildFuture();
                                })
                                .executes(c -> openTerminal(c, -1L))
                                .then(ClientCommands.argument("ping", LongArgumentType.longArg(0, 2000))
                                        .executes(c -> openTerminal(c, LongArgumentType.getLong(c, "ping")))))));
    }

    // Explicit ping wins; -1 falls back to the configured default.
    private static long ping(long requested) {
        // Any negative value, not only -1, takes the configured ping; a typed 0 is kept and means
        // clicks are applied without delay.
        return requested >= 0
                ? requested
                : SkyMeConfigManager.get().dungeonsExtra.terminalSimulator.ping;
    }

    /**
     * The context is unused; the return value 1 is the Brigadier success count.
     */
    private static int openStart(CommandContext<FabricClientCommandSource> _context, long requestedPing) {
        long ping = ping(requestedPing);
        // The ping is resolved here, at command time, and captured by the scheduled task, so the
        // config is read before the screen opens.
        Minecraft.getInstance().schedule(() -> new StartScreen().open(ping));
        return 1;
    }

    private static int openTerminal(CommandContext<FabricClientCommandSource> context, long requestedPing) {
        // Locale.ROOT keeps the case mapping independent of the user's locale, so enum lookup
        // behaves the same everywhere.
        String name = StringArgumentType.getString(context, "terminal").toUpperCase(Locale.ROOT);
        TerminalType type;
        // valueOf throws for names that are not constants; that is turned into a chat message and
        // a result of 0, and no screen is opened.
        try {
            type = TerminalType.valueOf(name);
        } catch (IllegalArgumentException e) {
            SkyMe.message(Component.literal("§cUnknown terminal: " + name.toLowerCase(Locale.ROOT)));
            return 0;
        }
        long ping = ping(requestedPing);
        Minecraft.getInstance().schedule(() -> simulator(type).open(ping));
        return 1;
    }

    public static TermSimScreen simulator(TerminalType type) {
        // A switch expression over the enum must be exhaustive, so adding a TerminalType without a
        // case here stops compilation.
        TermSimScreen simulator = switch (type) {
            case PANES -> new PanesSim();
            case RUBIX -> new RubixSim();
            case NUMBERS -> new NumbersSim();
            case STARTS_WITH -> new StartsWithSim();
            case SELECT -> new SelectAllSim();
            case MELODY -> new MelodySim();
        };
        return simulator;
    }

    // Opens a uniformly random terminal, melody excluded.
    public static void openRandomTerminal(long ping) {
        // MELODY is not in this list, so each of the five listed types is picked with probability
        // 1/5.
        List<TerminalType> terms = List.of(
                TerminalType.PANES, TerminalType.RUBIX, TerminalType.NUMBERS,
                TerminalType.STARTS_WITH, TerminalType.SELECT);
        // Unlike the command handlers, this opens the screen immediately on the calling thread
        // instead of going through Minecraft.schedule.
        simulator(terms.get(ThreadLocalRandom.current().nextInt(terms.size()))).open(ping);
    }
}
