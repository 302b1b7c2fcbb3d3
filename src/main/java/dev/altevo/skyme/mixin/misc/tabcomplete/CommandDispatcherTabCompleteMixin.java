package dev.altevo.skyme.mixin.misc.tabcomplete;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.altevo.skyme.features.misc.hannimisc.HanniCommands;
import dev.altevo.skyme.features.misc.party.PartyCommands;
import dev.altevo.skyme.features.misc.tabcomplete.TabCompletion;
import dev.altevo.skyme.features.misc.tabcomplete.WarpTabComplete;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Intercepts {@code CommandDispatcher.getCompletionSuggestions} to add SkyMe tab-completion for
 * party names, warp destinations and other commands. Falls through to vanilla for everything else.
 *
 * <p>The second captured {@code String} local is the command text up to the cursor. The first of
 * {@link PartyCommands}, {@link HanniCommands}, {@link WarpTabComplete} and {@link TabCompletion} that returns suggestions
 * replaces the vanilla result; the suggestions complete the last space-separated word.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
@Mixin(value = CommandDispatcher.class, remap = false)
public abstract class CommandDispatcherTabCompleteMixin<S> {

    // Injected at the toLowerCase call, after the captured locals are set; setting a return value
    // skips vanilla's suggestion gathering.
    @Inject(method = "getCompletionSuggestions(Lcom/mojang/brigadier/ParseResults;I)Ljava/util/concurrent/CompletableFuture;",
            at = @At(value = "INVOKE", target = "Ljava/lang/String;toLowerCase(Ljava/util/Locale;)Ljava/lang/String;"),
            cancellable = true)
    private void skyme$warpTabComplete(ParseResults<S> parseResults,
                                       int cursor,
                                       CallbackInfoReturnable<CompletableFuture<Suggestions>> cir,
                                       @Local(ordinal = 1) String command) {
        // Only arguments are completed here, never the command name itself.
        if (!command.contains(" ")) return;

        // null means "not mine, try the next source"; an empty list still replaces vanilla and
        // shows no suggestions.
        List<String> partyNames = PartyCommands.partyNameSuggestions(command);
        if (partyNames != null) {
            // Suggestions replace the last word only. For example, "p kick Al" has its last space
            // at 6, so the range starts at 7 and "Al" is replaced.
            int spaceIdx = command.lastIndexOf(' ');
            SuggestionsBuilder partyBuilder = new SuggestionsBuilder(command, spaceIdx + 1);
            for (String name : partyNames) partyBuilder.suggest(name);
            cir.setReturnValue(partyBuilder.buildFuture());
            return;
        }

        // The warp, misc and player sources read the typed text with its leading slash.
        String typed = command.startsWith("/") ? command : "/" + command;
        List<String> hanniNames = HanniCommands.suggestions(typed);
        if (hanniNames != null) {
            int spaceIdx = command.lastIndexOf(' ');
            SuggestionsBuilder hanniBuilder = new SuggestionsBuilder(command, spaceIdx + 1);
            for (String name : hanniNames) hanniBuilder.suggest(name);
            cir.setReturnValue(hanniBuilder.buildFuture());
            return;
        }

        // An empty list is passed as the existing suggestions.
        List<String> warpNames = WarpTabComplete.suggestions(typed, List.of());
        if (warpNames != null) {
            int spaceIdx = command.lastIndexOf(' ');
            SuggestionsBuilder warpBuilder = new SuggestionsBuilder(command, spaceIdx + 1);
            for (String name : warpNames) warpBuilder.suggest(name);
            cir.setReturnValue(warpBuilder.buildFuture());
            return;
        }

        // Last fallback; if it also returns null, vanilla completion runs as usual.
        List<String> misc = TabCompletion.post(typed, List.of());
        if (misc != null) {
            int spaceIdx = command.lastIndexOf(' ');
            SuggestionsBuilder miscBuilder = new SuggestionsBuilder(command, spaceIdx + 1);
            for (String name : misc) miscBuilder.suggest(name);
            cir.setReturnValue(miscBuilder.buildFuture());
        }
    }
}
