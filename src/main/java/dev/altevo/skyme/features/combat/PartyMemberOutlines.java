package dev.altevo.skyme.features.combat;

import dev.altevo.skyme.config.CombatConfig;
import dev.altevo.skyme.features.dungeons.glow.MobGlowAdder;
import dev.altevo.skyme.features.misc.party.PartyApi;
import dev.altevo.skyme.util.SkyblockState;

import net.minecraft.client.player.RemotePlayer;
import net.minecraft.world.entity.Entity;

/**
 * Outlines players who are in your party, using the {@link MobGlowAdder} glow with the configured
 * colour. Party membership comes from {@link PartyApi}.
 */
public final class PartyMemberOutlines extends MobGlowAdder {
    private PartyMemberOutlines() {
    }

    public static void init() {
        new PartyMemberOutlines();
    }

    private static CombatConfig.PartyMembers config() {
        return Combat.config().partyMembers;
    }

    @Override
    public int computeColour(Entity entity) {
        // Matched by display name against PartyApi; only RemotePlayer qualifies, so the local
        // player is never outlined.
        if (entity instanceof RemotePlayer player && PartyApi.partyMembers().contains(player.getName().getString())) {
            return config().outlineColor;
        }
        // 0 for anyone who is not a listed party member.
        return 0;
    }

    @Override
    public boolean isEnabled() {
        // Runs outside Dungeons only.
        return config().enabled && SkyblockState.skyblockFeaturesActive() && !SkyblockState.isInDungeon();
    }
}
