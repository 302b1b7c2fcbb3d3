package dev.altevo.skyme;

import static dev.altevo.skyme.LauncherRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.altevo.skyme.config.OwnRiskMenu;
import dev.altevo.skyme.config.SkyMeConfigScreen;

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

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** The mod's texts as the player reads them: settings and messages show words, never a lang key. */
class LangJobsTest {
    private static final Pattern RAW_KEY = Pattern.compile("\\b(?:skyme|key\\.skyme|waypointer|misc)\\.[\\w.@]*\\w");

    @Test
    void settingsShowNoRawKey() {
        run("location SKYBLOCK hub");
        Set<String> raw = new TreeSet<>();
        // The settings the hub's tiles open, and its Own Risk menu.
        for (YetAnotherConfigLib config : List.of(((YACLScreen) SkyMeConfigScreen.create(null)).config, OwnRiskMenu.build())) {
            check(config.title(), raw);
            walk(config, raw);
        }
        assertEquals(Set.of(), raw);
    }

    private static void walk(YetAnotherConfigLib config, Set<String> raw) {
        for (ConfigCategory category : config.categories()) {
            check(category.name(), raw);
            check(category.tooltip(), raw);
            for (OptionGroup group : category.groups()) {
                check(group.name(), raw);
                check(group.description().text(), raw);
                for (Option<?> option : group.options()) walk(option, raw);
                if (group instanceof Option<?> list) walk(list, raw);
            }
        }
    }

    private static <T> void walk(Option<T> option, Set<String> raw) {
        check(option.name(), raw);
        check(option.description().text(), raw);
        if (option instanceof ButtonOption button) check(button.text(), raw);
        check(option.controller().formatValue(), raw);
        T before = option.pendingValue();
        if (before instanceof Enum<?> value) {
            for (Object constant : value.getDeclaringClass().getEnumConstants()) {
                @SuppressWarnings("unchecked") T each = (T) constant;
                option.requestSet(each);
                check(option.controller().formatValue(), raw);
            }
            option.requestSet(before);
        }
    }

    private static void check(Component text, Set<String> raw) {
        if (text == null) return;
        Matcher key = RAW_KEY.matcher(text.getString());
        while (key.find()) raw.add(key.group());
    }
}
