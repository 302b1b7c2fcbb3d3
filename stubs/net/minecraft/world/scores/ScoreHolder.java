// Stand-in for Minecraft's ScoreHolder (game not available here): a name that holds scores.
package net.minecraft.world.scores;

public interface ScoreHolder {
    String getScoreboardName();

    static ScoreHolder forNameOnly(String name) {
        return () -> name;
    }
}
