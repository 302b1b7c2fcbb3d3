// Stand-in for Minecraft's Scoreboard (game not available here): objectives, the objective shown in each slot, scores per holder, and teams.
package net.minecraft.world.scores;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;

public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<DisplaySlot, Objective> displayObjectives = new EnumMap<>(DisplaySlot.class);
    private final Map<String, Map<Objective, PlayerScoreEntry>> scores = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByName = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new LinkedHashMap<>();

    // Objectives and scores

    public Objective addObjective(String name, Component displayName, NumberFormat numberFormat) {
        // Adding an objective under a name already in use silently replaces the old one in this
        // stub, unlike Minecraft's Scoreboard, which throws IllegalArgumentException.
        Objective objective = new Objective(this, name, displayName, numberFormat);
        objectives.put(name, objective);
        return objective;
    }

    public void removeObjective(Objective objective) {
        objectives.remove(objective.getName());
        displayObjectives.values().removeIf(shown -> shown == objective);
        for (Map<Objective, PlayerScoreEntry> held : scores.values()) {
            held.remove(objective);
        }
        scores.values().removeIf(Map::isEmpty);
    }

    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    public void setDisplayObjective(DisplaySlot slot, Objective objective) {
        if (objective == null) {
            displayObjectives.remove(slot);
        } else {
            displayObjectives.put(slot, objective);
        }
    }

    public Objective getDisplayObjective(DisplaySlot slot) {
        return displayObjectives.get(slot);
    }

    /** Sets a holder's score in an objective, with optional display text in place of the holder's name. */
    public void setScore(String owner, Objective objective, int value, Component display) {
        scores.computeIfAbsent(owner, key -> new LinkedHashMap<>()).put(objective, new PlayerScoreEntry(owner, value, display, null));
    }

    public void resetSinglePlayerScore(String owner, Objective objective) {
        Map<Objective, PlayerScoreEntry> held = scores.get(owner);
        if (held != null) {
            held.remove(objective);
            if (held.isEmpty()) scores.remove(owner);
        }
    }

    public Collection<ScoreHolder> getTrackedPlayers() {
        List<ScoreHolder> holders = new ArrayList<>();
        for (String owner : scores.keySet()) {
            holders.add(ScoreHolder.forNameOnly(owner));
        }
        return holders;
    }

    public Collection<PlayerScoreEntry> listPlayerScores(Objective objective) {
        List<PlayerScoreEntry> entries = new ArrayList<>();
        for (Map<Objective, PlayerScoreEntry> held : scores.values()) {
            PlayerScoreEntry entry = held.get(objective);
            if (entry != null) entries.add(entry);
        }
        return entries;
    }

    public Object2IntMap<Objective> listPlayerScores(ScoreHolder holder) {
        Object2IntMap<Objective> values = new Object2IntLinkedOpenHashMap<>();
        Map<Objective, PlayerScoreEntry> held = scores.get(holder.getScoreboardName());
        if (held != null) {
            held.forEach((objective, entry) -> values.put(objective, entry.value()));
        }
        return values;
    }

    // Teams

    public PlayerTeam addPlayerTeam(String name) {
        // A name already in use gets a fresh team that replaces the old one in this stub, unlike
        // Minecraft's Scoreboard, which logs a warning and returns the existing team.
        PlayerTeam team = new PlayerTeam(this, name);
        teamsByName.put(name, team);
        return team;
    }

    public PlayerTeam getPlayerTeam(String name) {
        return teamsByName.get(name);
    }

    public void removePlayerTeam(PlayerTeam team) {
        teamsByName.remove(team.getName());
        for (String player : List.copyOf(team.getPlayers())) {
            teamsByPlayer.remove(player);
        }
    }

    public boolean addPlayerToTeam(String playerName, PlayerTeam team) {
        PlayerTeam previous = teamsByPlayer.get(playerName);
        if (previous != null) {
            removePlayerFromTeam(playerName, previous);
        }
        teamsByPlayer.put(playerName, team);
        return team.getPlayers().add(playerName);
    }

    public void removePlayerFromTeam(String playerName, PlayerTeam team) {
        if (teamsByPlayer.get(playerName) != team) {
            throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.getName() + "'.");
        }
        teamsByPlayer.remove(playerName);
        team.getPlayers().remove(playerName);
    }

    public PlayerTeam getPlayersTeam(String playerName) {
        return teamsByPlayer.get(playerName);
    }
}
