/*
 * Garden feature settings, one nested section per feature with every switch on by default. After
 * parsing, fillNulls puts a default section back wherever one is null and hands the extras section
 * to its own filler. importFromSkyblocker copies only a subset of values from a SkyBlocker
 * "farming" JSON block onto the existing sections, falling back to each current value. Run
 * fillNulls before importing, because the import writes into the nested objects.
 */
package dev.altevo.skyme.features.garden;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.garden.extras.GardenExtrasConfig;

public class GardenConfig {
    /**
     * Starts false; nothing in this class sets it.
     */
    public boolean importedFromSkyblocker = false;
    public PestHighlighter pestHighlighter = new PestHighlighter();
    public PestTracers pestTracers = new PestTracers();
    public PlotsWidget plotsWidget = new PlotsWidget();
    public VisitorHelper visitorHelper = new VisitorHelper();
    public Greenhouse greenhouse = new Greenhouse();
    public GardenExtrasConfig extras = new GardenExtrasConfig();

    public static class PestHighlighter {
        public boolean enabled = true;
        public boolean vinylHighlighter = true;
        public boolean contestHighlighter = true;
        public boolean enableStereoHarmonyHelperForContest = true;
    }

    public static class PestTracers {
        public boolean enabled = true;
        public boolean distanceLabels = true;
    }

    public static class PlotsWidget {
        public boolean enabled = true;
        public boolean closeScreenOnPlotClick = true;
        /**
         * Screen position of the plots widget; both values can be overwritten by the import.
         */
        public int x = 0;
        public int y = 0;
    }

    public static class VisitorHelper {
        public boolean enabled = true;
        public boolean showInGardenOnly = true;
        public boolean showInStacks = true;
    }

    public static class Greenhouse {
        public boolean enabled = true;
        public boolean showMutationSlot = true;
        public boolean dnaSolver = true;
        public boolean dnaHideTooltips = true;
        public boolean phantomleafSolver = true;
        public boolean highlightHarvestableStatus = true;
        public boolean highlightWaterStatus = true;
        public boolean mutationsWebsite = true;
    }

    /**
     * Backfills any section missing from a parsed config with its defaults.
     */
    public static GardenConfig fillNulls(GardenConfig parsed) {
        // A single defaults instance supplies every missing section, each taking that instance's
        // fresh objects, and is returned as a whole when parsed is null.
        GardenConfig defaults = new GardenConfig();
        if (parsed == null) {
            return defaults;
        }
        // Only null sections are replaced; a present section keeps its parsed values even if some
        // fields came back as Java defaults.
        if (parsed.pestHighlighter == null) {
            parsed.pestHighlighter = defaults.pestHighlighter;
        }
        if (parsed.pestTracers == null) {
            parsed.pestTracers = defaults.pestTracers;
        }
        if (parsed.plotsWidget == null) {
            parsed.plotsWidget = defaults.plotsWidget;
        }
        if (parsed.visitorHelper == null) {
            parsed.visitorHelper = defaults.visitorHelper;
        }
        if (parsed.greenhouse == null) {
            parsed.greenhouse = defaults.greenhouse;
        }
        // Extras is always reassigned from its own filler, which also covers a null extras
        // section.
        parsed.extras = dev.altevo.skyme.features.garden.extras.GardenExtrasConfig.fillNulls(parsed.extras);
        return parsed;
    }

    /**
     * Migration of the SkyBlocker "farming" config block, read at the JsonObject level;
     * current values are kept where a key is missing.
     */
    public void importFromSkyblocker(JsonObject root) {
        // Each value below is read with the current field as its fallback, so a missing key keeps
        // the existing setting.
        JsonObject farming = dev.altevo.skyme.features.helpers.HelpersJson.object(root, "farming");

        JsonObject pestHighlighterJson = dev.altevo.skyme.features.helpers.HelpersJson.object(farming, "pestHighlighter");
        // Only these three highlighter flags are imported; the enabled switch is left as is.
        this.pestHighlighter.vinylHighlighter = dev.altevo.skyme.features.helpers.HelpersJson.bool(pestHighlighterJson, "vinylHighlighter", this.pestHighlighter.vinylHighlighter);
        this.pestHighlighter.contestHighlighter = dev.altevo.skyme.features.helpers.HelpersJson.bool(pestHighlighterJson, "contestHighlighter", this.pestHighlighter.contestHighlighter);
        this.pestHighlighter.enableStereoHarmonyHelperForContest = dev.altevo.skyme.features.helpers.HelpersJson.bool(pestHighlighterJson, "enableStereoHarmonyHelperForContest", this.pestHighlighter.enableStereoHarmonyHelperForContest);

        JsonObject plotsWidgetJson = dev.altevo.skyme.features.helpers.HelpersJson.object(farming, "plotsWidget");
        // With no "x" or "y" key in the JSON, the current position stays unchanged.
        this.plotsWidget.x = dev.altevo.skyme.features.helpers.HelpersJson.integer(plotsWidgetJson, "x", this.plotsWidget.x);
        this.plotsWidget.y = dev.altevo.skyme.features.helpers.HelpersJson.integer(plotsWidgetJson, "y", this.plotsWidget.y);

        JsonObject visitorHelperJson = dev.altevo.skyme.features.helpers.HelpersJson.object(farming, "visitorHelper");
        this.visitorHelper.showInGardenOnly = dev.altevo.skyme.features.helpers.HelpersJson.bool(visitorHelperJson, "showInGardenOnly", this.visitorHelper.showInGardenOnly);

        // Only showMutationSlot is taken from the greenhouse block; the pest tracer section is not
        // read at all.
        JsonObject greenhouseJson = dev.altevo.skyme.features.helpers.HelpersJson.object(farming, "greenhouse");
        this.greenhouse.showMutationSlot = dev.altevo.skyme.features.helpers.HelpersJson.bool(greenhouseJson, "showMutationSlot", this.greenhouse.showMutationSlot);
    }
}
