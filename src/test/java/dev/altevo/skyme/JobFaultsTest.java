package dev.altevo.skyme;

import static dev.altevo.skyme.LauncherRun.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.altevo.skyme.features.combat.tracker.ItemTracker;
import dev.altevo.skyme.features.mining.skyhanni.CorpseTracker;
import dev.altevo.skyme.util.price.PriceService;

import net.fabricmc.loader.api.FabricLoader;

import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Faults seen when jobs were run (issue 21), each driven from the launcher or the handler its mixin calls. */
class JobFaultsTest {
    private static final String SKIP = "key key.skyme.superAnimations.skip";

    @Test
    void rngesusDropDuringASlayerQuestPlaysTheFinale() {
        PriceService.setNpcForTesting(new Object2DoubleOpenHashMap<>(Map.of("SCYTHE_BLADE", 5_000_000.0)));
        try {
            String out = run(SKIP, SKIP, SKIP, SKIP, "location SKYBLOCK combat_1", "sidebar SKYBLOCK|Slayer Quest|&cRevenant Horror IV|Slay the boss!", "tick 25",
                    "chat &d&lPRAY TO RNGESUS DROP! &6Scythe Blade", "tick", "render");
            assertTrue(out.contains("[render]   LIVE CAM"), out);
        } finally {
            PriceService.setNpcForTesting(null);
            run(SKIP, SKIP, SKIP, SKIP, "sidebar SKYBLOCK|Purse: 0", "location SKYBLOCK hub");
        }
    }

    @Test
    void navigationListsTheBundledNpcsMissingFromTheHubMap() throws IOException {
        // A hub route map with one place and none of the bundled NPCs, as the repo would leave in the run's config.
        run("location SKYBLOCK dynamic", "tick");
        Path map = FabricLoader.getInstance().getConfigDir().resolve("skyme/repo/island_graphs/HUB.json");
        Files.createDirectories(map.getParent());
        Files.writeString(map, "{\"0\": {\"Position\": \"-30:70:-80\", \"Name\": \"Village\", \"Tags\": [\"area\"]}}");
        try {
            String out = run("location SKYBLOCK hub", "position -30 70 -80", "tick", "/smnav");
            assertTrue(out.contains("Bazaar") && out.contains("Elizabeth"), out);
        } finally {
            Files.delete(map);
            run("location SKYBLOCK dynamic", "tick", "location SKYBLOCK hub", "tick");
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void corpseProfitShowsOnlyOnTheMiningIslands() {
        run(SKIP, SKIP, SKIP, SKIP, "location SKYBLOCK mineshaft", "tick");
        // The test totals stand for a known profile's stored corpse loot.
        var corpses = (ItemTracker<CorpseTracker.Data>) CorpseTracker.shownTracker();
        corpses.setTotalForTesting(new CorpseTracker.Data());
        try {
            assertTrue(run("tick", "render", "render").contains("Profit §7· §fCorpses"));
            String out = run("location SKYBLOCK hub", "tick", "render", "render");
            assertFalse(out.contains("Corpses"), out);
        } finally {
            corpses.setTotalForTesting(null);
        }
    }
}
