/*
 * Holds the islands-helper toggles as public mutable fields, with defaults set at construction and
 * grouped into nested sections for the Dojo, the Professor, the Carnival and the Great Spook
 * Event; the fog toggle sits at the top level. fillNulls patches any section left null, for
 * example by a JSON load that omitted it, with a freshly built default section.
 * importFromSkyblocker overwrites fields from a JSON tree laid out differently, passing each
 * field's current value to HelpersJson.bool as its fallback.
 */
package dev.altevo.skyme.features.helpers.islands;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.helpers.HelpersJson;

/**
 * Configuration for the islands helpers group.
 */
public class IslandHelpersConfig {
    /**
     * Every section is created at construction, so a new instance never has null sections;
     * fillNulls depends on this when it borrows sections from one.
     */
    public Dojo dojo = new Dojo();
    public boolean extendNetherFog = true;
    public TheProfessor theProfessor = new TheProfessor();
    public Carnival carnival = new Carnival();
    public GreatSpookEvent greatSpookEvent = new GreatSpookEvent();

    public static class Dojo {
        public boolean enableForceHelper = true;
        public boolean enableStaminaHelper = true;
        public boolean enableMasteryHelper = true;
        public boolean enableDisciplineHelper = true;
        public boolean enableSwiftnessHelper = true;
        public boolean enableControlHelper = true;
        public boolean enableTenacityHelper = true;
        /**
         * This is the only Dojo toggle that defaults to off, and importFromSkyblocker never reads
         * it, so an import leaves it unchanged.
         */
        public boolean measurePing = false;
    }

    public static class TheProfessor {
        public boolean fireFreezeStaffTimer = true;
        public boolean floor3GuardianHealthDisplay = true;
    }

    public static class Carnival {
        public boolean catchAFishHelper = true;
        public boolean zombieShootoutHelper = true;
    }

    public static class GreatSpookEvent {
        public boolean enableMathTeacherHelper = true;
    }

    /** Replace any null (absent-from-JSON) sections with defaults. */
    public static IslandHelpersConfig fillNulls(IslandHelpersConfig config) {
        // The new instance is the source of defaults: with null input it is returned whole,
        // otherwise only the four section objects are checked and copied over, since primitive
        // booleans cannot be null.
        IslandHelpersConfig defaults = new IslandHelpersConfig();
        if (config == null) return defaults;
        if (config.dojo == null) config.dojo = defaults.dojo;
        if (config.theProfessor == null) config.theProfessor = defaults.theProfessor;
        if (config.carnival == null) config.carnival = defaults.carnival;
        if (config.greatSpookEvent == null) config.greatSpookEvent = defaults.greatSpookEvent;
        return config;
    }

    /** Import settings from Skyblocker's config JSON sections. */
    public void importFromSkyblocker(JsonObject root) {
        // Each section lookup is fed straight into the next lookup and into bool, so the Dojo
        // flags come from crimsonIsle.dojo in the imported tree.
        JsonObject crimsonIsle = HelpersJson.object(root, "crimsonIsle");
        JsonObject dojo = HelpersJson.object(crimsonIsle, "dojo");
        this.dojo.enableForceHelper = HelpersJson.bool(dojo, "enableForceHelper", this.dojo.enableForceHelper);
        this.dojo.enableStaminaHelper = HelpersJson.bool(dojo, "enableStaminaHelper", this.dojo.enableStaminaHelper);
        this.dojo.enableMasteryHelper = HelpersJson.bool(dojo, "enableMasteryHelper", this.dojo.enableMasteryHelper);
        this.dojo.enableDisciplineHelper = HelpersJson.bool(dojo, "enableDisciplineHelper", this.dojo.enableDisciplineHelper);
        this.dojo.enableSwiftnessHelper = HelpersJson.bool(dojo, "enableSwiftnessHelper", this.dojo.enableSwiftnessHelper);
        this.dojo.enableControlHelper = HelpersJson.bool(dojo, "enableControlHelper", this.dojo.enableControlHelper);
        this.dojo.enableTenacityHelper = HelpersJson.bool(dojo, "enableTenacityHelper", this.dojo.enableTenacityHelper);

        // This flag is read from the crimsonIsle object itself, one level above the Dojo keys.
        this.extendNetherFog = HelpersJson.bool(crimsonIsle, "extendNetherFog", this.extendNetherFog);

        // The Professor settings come from dungeons.theProfessor, not from crimsonIsle, although
        // this config groups them with the island helpers.
        JsonObject theProfessor = HelpersJson.object(HelpersJson.object(root, "dungeons"), "theProfessor");
        this.theProfessor.fireFreezeStaffTimer = HelpersJson.bool(theProfessor, "fireFreezeStaffTimer", this.theProfessor.fireFreezeStaffTimer);
        this.theProfessor.floor3GuardianHealthDisplay = HelpersJson.bool(
                theProfessor, "floor3GuardianHealthDisplay", this.theProfessor.floor3GuardianHealthDisplay);

        // The carnival and greatSpookEvent sections are both looked up under the same helpers
        // object.
        JsonObject helpers = HelpersJson.object(root, "helpers");
        JsonObject carnival = HelpersJson.object(helpers, "carnival");
        this.carnival.catchAFishHelper = HelpersJson.bool(carnival, "catchAFishHelper", this.carnival.catchAFishHelper);
        this.carnival.zombieShootoutHelper = HelpersJson.bool(carnival, "zombieShootoutHelper", this.carnival.zombieShootoutHelper);
        this.greatSpookEvent.enableMathTeacherHelper = HelpersJson.bool(HelpersJson.object(helpers, "greatSpookEvent"),
                "enableMathTeacherHelper", this.greatSpookEvent.enableMathTeacherHelper);
    }
}
