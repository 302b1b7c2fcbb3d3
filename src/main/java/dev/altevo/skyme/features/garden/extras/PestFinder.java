/*
 * Turns the infested-plot list from GardenPests into a clickable HUD, world outlines and labels,
 * and end-of-infestation actions. init wires three entry points: onUpdate runs on each pest
 * update, lines feeds the HUD (which is also gated by shown), and render draws every frame.
 * lastTotal carries the previous pest total between updates, and shownAt holds the last moment the
 * display was visible.
 */
package dev.altevo.skyme.features.garden.extras;

import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Pest finder: the infested plots and their pest counts in a HUD (clicking a line teleports there),
 * their borders and names drawn in the world, and a title when the last pest is gone.
 */
public final class PestFinder {
    /**
     * Side length of a plot in blocks. Each outline spans this distance on X and Z from the plot's
     * minimum corner, between Y 66 and 120.
     */
    static final double PLOT_SIZE = 96;

    private static int lastTotal = 0;
    private static long shownAt = 0;

    private PestFinder() {
    }

    static GardenExtrasConfig.PestFinder config() {
        return GardenExtras.config().pestFinder;
    }

    public static void init() {
        GardenPests.onUpdate(PestFinder::onUpdate);
        new CombatHud("garden_pest_finder", "skyme.garden.hud.pestFinder", PestFinder::lines,
                () -> List.of(CombatHud.Line.of("§6Pests"), CombatHud.Line.of(" §bPlot 5§7: §c2 pests")),
                () -> config().showDisplay, PestFinder::shown, true, true, 1.0f, 10, 160);
        WorldRender.register(PestFinder::render);
    }

    static boolean shown() {
        if (!GardenExtras.inGarden()) return false;
        return switch (config().whenToShow) {
            case ALWAYS -> true;
            case BOTH -> GardenExtras.hasVacuumInHand() || GardenExtras.hasLassoInHand();
            case ONLY_WITH_VACUUM_IN_HAND -> GardenExtras.hasVacuumInHand();
            case ONLY_WITH_LASSO_IN_HAND -> GardenExtras.hasLassoInHand();
        };
    }

    static void onUpdate() {
        int total = 0;
        for (GardenPests.Plot plot : GardenPests.getInfestedPlots()) total += plot.pests;
        // The title and the garden warp fire only on the step from some pests to none. Because
        // lastTotal starts at 0, a first update that already reads 0 triggers neither.
        if (total == 0 && lastTotal > 0 && config().noPestTitle) {
            TitleContainer.addTitle(new Title(Component.literal("§aNo pests left!")), 40);
        }
        if (total == 0 && lastTotal > 0 && config().backToGarden) dev.altevo.skyme.util.Scheduler.sendCommand("warp garden");
        lastTotal = total;
    }

    static List<CombatHud.Line> lines() {
        List<GardenPests.Plot> infested = GardenPests.getInfestedPlots();
        // With no infested plots there are no lines at all, so the header is dropped as well.
        if (infested.isEmpty()) return List.of();
        List<CombatHud.Line> lines = new ArrayList<>();
        lines.add(CombatHud.Line.of("§6Pests"));
        for (GardenPests.Plot plot : infested) {
            // For example, plot 5 with 1 pest and an inaccurate count gives " §bPlot 5§7: §c1+
            // pest". The plural s is added for every count except 1.
            String text = " §bPlot " + plot.name() + "§7: §c" + plot.pests + (plot.isPestCountInaccurate ? "+" : "") + " pest" + (plot.pests == 1 ? "" : "s");
            lines.add(CombatHud.Line.clickable(text, List.of("§eClick to teleport"), () -> teleport(plot)));
        }
        return lines;
    }

    /** Teleports to the plot, unless the player already stands in it (and "always teleport" is off). */
    static void teleport(GardenPests.Plot plot) {
        if (plot.isPlayerInside() && !config().alwaysTp) return;
        dev.altevo.skyme.util.Scheduler.sendCommand("plottp " + plot.teleportName());
    }

    private static void render(WorldRender render) {
        if (!config().showPlotInWorld || !GardenExtras.inGarden()) return;
        // The borders stay for showBorderForSeconds after the item that shows them leaves the hand.
        boolean showing = shown();
        // shownAt is refreshed on every shown frame, so the cutoff is showBorderForSeconds × 1000
        // ms after the last one; for example, 3 seconds gives 3000 ms. shownAt starts at 0, so
        // before the first shown frame the gap is already exceeded.
        if (showing) shownAt = System.currentTimeMillis();
        else if (System.currentTimeMillis() - shownAt > config().showBorderForSeconds * 1000L) return;
        // NAME draws no outlines and BORDER draws no labels; any other value draws both. Labels
        // are also limited to shown frames, so only the outlines linger.
        boolean border = config().visibilityType != GardenExtrasConfig.VisibilityType.NAME;
        boolean name = showing && config().visibilityType != GardenExtrasConfig.VisibilityType.BORDER;
        for (GardenPests.Plot plot : GardenPests.getInfestedPlots()) {
            if (border) {
                render.submitOutlinedBox(new AABB(plot.minX, 66, plot.minZ, plot.minX + PLOT_SIZE, 120, plot.minZ + PLOT_SIZE),
                        WorldRender.rgb(0xFF5555), 1f, 2f, false);
            }
            if (name) {
                render.submitText(Component.literal("§c" + plot.pests + " pests §7- §bPlot " + plot.name()),
                        new Vec3(plot.middle.x, 80, plot.middle.z), 4f, true);
            }
        }
    }
}
