/*
 * Checks that the mod's settings, chat messages, market page, spawn alert and key-binding
 * categories show translated words rather than raw language keys. settingsShowNoRawKey walks every
 * category, group and option of two config trees, and the walk helpers feed each text through
 * check. Each text is matched against RAW_KEY, and the matches are collected in a sorted set. The
 * other tests read launcher output or rendered screens, and they restore every config field they
 * change.
 */
package dev.altevo.skyme;

import static dev.altevo.skyme.LauncherRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.altevo.skyme.config.OwnRiskMenu;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.config.SkyMeConfigScreen;
import dev.altevo.skyme.features.mining.scatha.ScathaFarming;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.gui.YACLScreen;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.options.controls.KeyBindsList;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** The mod's texts as the player reads them: settings and messages show words, never a lang key. */
class LangJobsTest {
    /**
     * The lookbehind stops a match from starting inside a longer dotted word, and the final \w
     * stops the match at a trailing full stop: "See skyme.config.title." yields
     * "skyme.config.title".
     */
    private static final Pattern RAW_KEY = Pattern.compile("(?<![\\w.])(?:skyme|key\\.skyme|waypointer|misc)\\.[\\w.@]*\\w");

    @Test
    void settingsShowNoRawKey() {
        run("location SKYBLOCK hub");
        Set<String> raw = new TreeSet<>();
        // The settings the hub's tiles open, and its Own Risk menu.
        for (YetAnotherConfigLib config : List.of(((YACLScreen) SkyMeConfigScreen.create(null)).config, OwnRiskMenu.build())) {
            check(config.title(), raw);
            walk(config, raw);
        }
        // Comparing with an empty set makes a failure list every raw key found, sorted and without
        // duplicates.
        assertEquals(Set.of(), raw);
    }

    @Test
    void messagesSayWhatTheyMean() {
        // The waypoint type a command sets, named in chat.
        var dungeons = SkyMeConfigManager.get().dungeonsExtra;
        // The command below changes the shared config, so the old waypoint type is kept to put
        // back.
        var type = dungeons.customWaypoints.waypointType;
        try {
            assertTrue(run("location SKYBLOCK dungeon", "/skyme dungeonwaypoints type secret")
                    .contains("Waypoint type changed to: Secret"));
        } finally {
            dungeons.customWaypoints.waypointType = type;
        }
        // The market page's range tabs and price buttons.
        String market = run("location SKYBLOCK hub", "/skyme market Hyperion", "tick", "render");
        // Closes the market screen before the checks, so it is closed even when one of them fails.
        run("close");
        for (String text : List.of("1 day", "7 days", "30 days", "90 days", "Change (7 days)", "Middle", "Buy", "Sell")) {
            assertTrue(market.contains("[render]   " + text), market);
        }
        assertFalse(RAW_KEY.matcher(market).find(), market);
        // The Scatha spawn alert's title.
        ScathaFarming.config().scathaSpawnAlert = true;
        try {
            String out = run("location SKYBLOCK crystal_hollows", "tick", "entity armor_stand 3 0 3 &c[Lv5] &cScatha &a10&c/10❤", "tick 5", "render");
            // The regex keeps only the id in the "[launcher] entity <id> armor_stand" line, so the
            // Scatha stand is removed.
            run("entity remove " + out.replaceAll("(?s).*\\[launcher] entity (\\d+) armor_stand.*", "$1"));
            assertTrue(out.contains("Scatha spawned!"), out);
        } finally {
            ScathaFarming.config().scathaSpawnAlert = false;
        }
    }

    @Test
    void keyBindsScreenNamesTheModsKeyCategories() {
        run("tick");
        KeyBindsScreen screen = new KeyBindsScreen(null, Minecraft.getInstance().options);
        Minecraft.getInstance().gui.setScreen(screen);
        String out = "";
        try {
            KeyBindsList list = (KeyBindsList) screen.children().stream().filter(KeyBindsList.class::isInstance).findFirst().orElseThrow();
            // The list draws only the rows in view, so it is read a page at a time.
            for (double at = 0; at < list.maxScrollAmount() + list.getHeight(); at += list.getHeight()) {
                list.setScrollAmount(at);
                out += run("render");
            }
        } finally {
            run("close");
        }
        // The newline after each name makes "SkyMe" match only the whole row, not the start of
        // "SkyMe: Item Protection".
        assertTrue(out.contains("[render]   SkyMe\n") && out.contains("[render]   SkyMe: Item Protection\n"), out);
        assertFalse(out.contains("key.category."), out);
    }

    private static void walk(YetAnotherConfigLib config, Set<String> raw) {
        for (ConfigCategory category : config.categories()) {
            check(category.name(), raw);
            check(category.tooltip(), raw);
            for (OptionGroup group : category.groups()) {
                check(group.name(), raw);
                check(group.description().text(), raw);
                for (Option<?> option : group.options()) walk(option, raw);
                // A group that is itself an option, such as a list option, is also checked as an
                // option.
                if (group instanceof Option<?> list) walk(list, raw);
            }
        }
    }

    /**
     * Checks an option's name, description, button text and formatted value; for an enum value it
     * formats every constant in turn.
     */
    private static <T> void walk(Option<T> option, Set<String> raw) {
        check(option.name(), raw);
        check(option.description().text(), raw);
        if (option instanceof ButtonOption button) check(button.text(), raw);
        check(option.controller().formatValue(), raw);
        T before = option.pendingValue();
        if (before instanceof Enum<?> value) {
            for (Object constant : value.getDeclaringClass().getEnumConstants()) {
                @SuppressWarnings("unchecked") T each = (T) constant;
                // Sets each enum constant as the pending value so formatValue can be checked for
                // every choice, not just the current one.
                option.requestSet(each);
                check(option.controller().formatValue(), raw);
            }
            // Puts the original pending value back, so the walk leaves the option as it found it.
            option.requestSet(before);
        }
    }

    private static void check(Component text, Set<String> raw) {
        // A null text has nothing to check, so it is skipped.
        if (text == null) return;
        Matcher key = RAW_KEY.matcher(text.getString());
        while (key.find()) raw.add(key.group());
    }
}
