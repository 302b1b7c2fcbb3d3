// Stand-in for Minecraft's PlayerTeam (game not available here): a scoreboard team: its members, prefix, suffix and colour.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class PlayerTeam {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Component playerPrefix = Component.empty();
    private Component playerSuffix = Component.empty();
    private TeamColor color;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    /** The name between the team's prefix and suffix, in the team's colour; the bare name without a team. */
    public static MutableComponent formatNameForTeam(PlayerTeam team, Component name) {
        if (team == null) {
            return name.copy();
        }
        // Only the name takes the team colour here; the game colours the whole prefix, name and
        // suffix unless they set their own style.
        MutableComponent formatted = Component.empty().append(team.playerPrefix);
        MutableComponent coloured = name.copy();
        if (team.color != null) {
            coloured = coloured.withStyle(team.color.formatting());
        }
        return formatted.append(coloured).append(team.playerSuffix);
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public String getName() {
        return name;
    }

    public Collection<String> getPlayers() {
        return players;
    }

    public Component getPlayerPrefix() {
        return playerPrefix;
    }

    /**
     * Unlike the game, these setters send no team-change notice to the scoreboard.
     */
    public void setPlayerPrefix(Component prefix) {
        this.playerPrefix = prefix == null ? Component.empty() : prefix;
    }

    public Component getPlayerSuffix() {
        return playerSuffix;
    }

    public void setPlayerSuffix(Component suffix) {
        this.playerSuffix = suffix == null ? Component.empty() : suffix;
    }

    public Optional<TeamColor> getColor() {
        return Optional.ofNullable(color);
    }

    public void setColor(TeamColor color) {
        this.color = color;
    }
}
