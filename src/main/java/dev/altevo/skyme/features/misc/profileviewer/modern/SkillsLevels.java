package dev.altevo.skyme.features.misc.profileviewer.modern;

import dev.altevo.skyme.features.misc.profileviewer.utils.LevelFinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// A skill's level thresholds, discovered by asking LevelFinder rather than restating its
// tables: stepping the XP to each next level's start reveals exactly where it sits
final class SkillsLevels {
    private static final Map<String, long[]> CACHE = new ConcurrentHashMap<>();

    private SkillsLevels() { }

    // The XP each level begins at, index i being level i
    static long[] thresholds(String skillName) {
        // Each skill name is walked once, and later calls reuse the cached array.
        return CACHE.computeIfAbsent(skillName, SkillsLevels::walk);
    }

    private static long[] walk(String skillName) {
        List<Long> levels = new ArrayList<>();
        long xp = 0;
        // The guard ends the walk should a table ever never cap out
        for (int guard = 0; guard < 256; guard++) {
            LevelFinder.LevelInfo info = LevelFinder.getLevelInfo(skillName, xp);
            // The walk stops if the stepped XP lands on any level other than the next one
            // expected.
            if (info.level != levels.size()) {
                break;
            }
            levels.add(xp);
            // A full bar or no next requirement means the top level was reached.
            if (info.fill >= 1.0 || info.nextLevelXP <= 0) {
                break;
            }
            // Step to where the next level begins
            xp = xp - info.levelXP + info.nextLevelXP;
        }
        long[] out = new long[levels.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = levels.get(i);
        }
        return out;
    }
}
