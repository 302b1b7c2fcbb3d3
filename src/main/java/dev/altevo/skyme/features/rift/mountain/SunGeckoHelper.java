/*
 * Gathers the Sun Gecko fight's state from several event sources into shared static fields.
 * onActionBar fills health and maximum health, onScoreboardUpdate and onInventoryUpdated rebuild
 * the modifier set, and onMobSpawn sorts spawned bosses into real and fake sets. onChat, or
 * leaving the Time Chamber area, clears that state. display builds the HUD text from these fields
 * and glowColor colours the tracked bosses; init must run first to subscribe onMobSpawn and
 * register the HUD.
 */
package dev.altevo.skyme.features.rift.mountain;

import dev.altevo.skyme.features.combat.mobs.SkyblockMobs;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * Sun Gecko (Mountain Top Time Chamber): its health and combo from the action bar, the active
 * modifiers from the sidebar or the modifier menu, the fight's end from chat, shown in a HUD; the real
 * and fake bosses glow.
 */
final class SunGeckoHelper {
    static final Pattern SUN_GECKO_ACTION_BAR = Pattern.compile("^.*?(?<health>\\d+)/(?<max>\\d+)❤ Sun Gecko.*$");
    static final Pattern SUN_GECKO_ACTIVE_MODIFIERS = Pattern.compile("^(?:Active )?Modifiers?: (?<modifiers>.+)$");
    static final Pattern SUN_GECKO_CHAT_LINE = Pattern.compile("^\\s*(?:SUN GECKO (?:DOWN|DEFEATED)!|You (?:defeated|killed) the Sun Gecko!).*$");
    static final String REAL_NAME = "Sun Gecko";
    static final String FAKE_NAME = "Fake Sun Gecko";

    enum Modifier {
        TIME_SLOWED("Time Slowed"), EXTRA_HEALTH("Extra Health"), RUNIC("Runic"), COLLECTIVE("Collective"),
        REVIVAL("Revival"), CULMINATION("Culmination");

        final String display;

        Modifier(String display) {
            this.display = display;
        }

        static Modifier of(String text) {
            // Matching ignores case and surrounding spaces; unknown text gives null, which both
            // callers skip.
            for (Modifier modifier : values()) if (modifier.display.equalsIgnoreCase(text.strip())) return modifier;
            return null;
        }
    }

    /**
     * Set both by the area change and by a matching action bar, so the HUD can appear before the
     * area event arrives.
     */
    private static boolean inTimeChamber = false;
    private static String actionBar = "";
    /**
     * -1 means no fight is known; display stays empty until an action bar supplies a health value.
     */
    private static int health = -1;
    private static int maxHealth = -1;
    /**
     * An EnumSet, so modifiers are listed in declaration order whatever order they were read in.
     */
    private static final Set<Modifier> modifiers = EnumSet.noneOf(Modifier.class);
    private static final Set<Entity> real = new java.util.HashSet<>();
    private static final Set<Entity> fake = new java.util.HashSet<>();

    private SunGeckoHelper() {
    }

    static RiftMountainConfig.SunGecko config() {
        return RiftMountain.config().mountaintop.sunGecko;
    }

    static void init() {
        SkyblockMobs.onSpawn(mob -> RiftMountain.safe("sun gecko mob", () -> onMobSpawn(mob)));
        new RiftMountainHud("rift_sun_gecko", "skyme.rift.hud.sunGecko", SunGeckoHelper::lines,
                () -> List.of(dev.altevo.skyme.features.combat.CombatHud.Line.of("§6Sun Gecko: §a8/10❤")),
                () -> config().enabled, () -> inTimeChamber, true, 10, 200);
    }

    static List<dev.altevo.skyme.features.combat.CombatHud.Line> lines() {
        List<dev.altevo.skyme.features.combat.CombatHud.Line> lines = new ArrayList<>();
        for (String line : display()) lines.add(dev.altevo.skyme.features.combat.CombatHud.Line.of(line));
        return lines;
    }

    static List<String> display() {
        // Empty outside the chamber and once a fight has ended, because health is then back to -1.
        if (!inTimeChamber || health < 0) return List.of();
        List<String> lines = new ArrayList<>();
        lines.add("§6Sun Gecko: §a" + health + "§7/§a" + maxHealth + "§c❤");
        if (config().showModifiers && !modifiers.isEmpty()) {
            lines.add("§7Modifiers:");
            for (Modifier modifier : modifiers) lines.add(" §e" + modifier.display);
        }
        return lines;
    }

    static void resetForTesting() {
        inTimeChamber = false;
        actionBar = "";
        health = -1;
        maxHealth = -1;
        modifiers.clear();
        real.clear();
        fake.clear();
    }

    static void onScoreboardAreaChange(String area) {
        boolean now = area.contains("Time Chamber");
        // Leaving the chamber wipes all fight state through resetForTesting before the flag is
        // written.
        if (!now) resetForTesting();
        inTimeChamber = now;
    }

    static void onMobSpawn(SkyblockMobs.Mob mob) {
        if (mob.name.equals(FAKE_NAME)) fake.add(mob.baseEntity);
        else if (mob.name.equals(REAL_NAME)) real.add(mob.baseEntity);
    }

    static void onActionBar(String text) {
        Matcher matcher = SUN_GECKO_ACTION_BAR.matcher(MiscText.removeColor(text));
        if (!matcher.matches()) return;
        actionBar = text;
        // For "1200/1500❤ Sun Gecko", health becomes 1200 and maxHealth 1500. Colour codes are
        // stripped before matching so they cannot split the digits.
        health = Integer.parseInt(matcher.group("health"));
        maxHealth = Integer.parseInt(matcher.group("max"));
        inTimeChamber = true;
    }

    static void onChat(String message) {
        if (SUN_GECKO_CHAT_LINE.matcher(MiscText.removeColor(message)).matches()) {
            // Only health and the boss sets are cleared; modifiers stay until the next scoreboard
            // or menu read.
            health = -1;
            real.clear();
            fake.clear();
        }
    }

    static void onScoreboardUpdate(List<String> lines) {
        for (String line : lines) {
            Matcher matcher = SUN_GECKO_ACTIVE_MODIFIERS.matcher(MiscText.removeColor(line).strip());
            if (!matcher.matches()) continue;
            // The set is replaced only when a modifiers line is found. For example, "Active
            // Modifiers: Runic, Revival" leaves exactly RUNIC and REVIVAL.
            modifiers.clear();
            for (String part : matcher.group("modifiers").split(",")) {
                Modifier modifier = Modifier.of(part);
                if (modifier != null) modifiers.add(modifier);
            }
        }
    }

    static void onInventoryUpdated(String title, Map<Integer, ItemStack> items) {
        // Any menu whose title contains "modifier" replaces the set with the items whose name is a
        // modifier and whose lore has a line containing "ENABLED".
        if (!title.toLowerCase(Locale.ROOT).contains("modifier")) return;
        modifiers.clear();
        for (ItemStack stack : items.values()) {
            Modifier modifier = Modifier.of(MiscItems.cleanName(stack));
            if (modifier == null) continue;
            for (String line : MiscItems.cleanLore(stack)) {
                if (MiscText.removeColor(line).contains("ENABLED")) modifiers.add(modifier);
            }
        }
    }

    static void onTick() {
        // Dead entities are dropped each tick so the sets do not keep bosses that are no longer
        // alive.
        real.removeIf(entity -> !entity.isAlive());
        fake.removeIf(entity -> !entity.isAlive());
    }

    static int glowColor(Entity entity) {
        // The real-boss check comes first, so an entity found in both sets glows green.
        if (config().highlightRealBoss && real.contains(entity)) return 0xFF55FF55;
        if (config().highlightFakeBoss && fake.contains(entity)) return 0xFFFF5555;
        return 0;
    }

    static List<String> displayForTesting() {
        return display();
    }

    static String actionBarForTesting() {
        return actionBar;
    }

    static Set<Modifier> modifiersForTesting() {
        return modifiers;
    }

    static boolean inTimeChamberForTesting() {
        return inTimeChamber;
    }
}
