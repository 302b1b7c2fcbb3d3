/*
 * Marks tab list text as changed when a player joins or leaves a scoreboard team, or when a team
 * is removed. Team membership can change how tab entries are displayed.
 */
package dev.altevo.skyme.mixin.misc.tablist;

import dev.altevo.skyme.util.TabListText;

import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Scoreboard.class)
public abstract class TabListTeamChangeMixin {
    /**
     * addPlayerToTeam returns a boolean, which is why this injector takes a returnable callback.
     * The returned value is neither inspected nor altered.
     */
    @Inject(method = "addPlayerToTeam", at = @At("HEAD"))
    private void skyme$teamJoined(String playerName, PlayerTeam team, CallbackInfoReturnable<Boolean> cir) {
        TabListText.markChanged();
    }

    /**
     * The full descriptor pins this injection to the two-argument overload of
     * removePlayerFromTeam.
     */
    @Inject(method = "removePlayerFromTeam(Ljava/lang/String;Lnet/minecraft/world/scores/PlayerTeam;)V", at = @At("HEAD"))
    private void skyme$teamLeft(String playerName, PlayerTeam team, CallbackInfo ci) {
        TabListText.markChanged();
    }

    @Inject(method = "removePlayerTeam", at = @At("HEAD"))
    private void skyme$teamRemoved(PlayerTeam team, CallbackInfo ci) {
        TabListText.markChanged();
    }
}
