/*
 * Reads Crystal Hollows container menus and copies the numbers they show into the current profile.
 * Each client tick, tick compares the open screen by identity with the one last seen, restarting
 * its tick count on any change (closing included), and on the counts listed in READ_AT passes the
 * title and slots to read. read picks a per-menu reader by stripped title; each reader edits the
 * profile from ScathaFarming.profile(), reports values through valueUpdated and calls
 * ScathaStorage.markDirty. The stats menu is read only while ScathaFarming.statsMenuUntil lies in
 * the future, and a successful read sets it to -1.
 */
package dev.altevo.skyme.features.mining.scatha;

import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.util.SkyblockState;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Reads the Crystal Hollows bestiary, stew, attribute and stats menus while they are open.
 * Each open screen is read at a few fixed tick counts, since its items fill in over time.
 */
public final class ScathaMenus {

    private ScathaMenus() {
    }

    /**
     * Tick counts since the screen appeared; once the count passes 100 the same screen is not read
     * again.
     */
    private static final int[] READ_AT = {4, 10, 20, 40, 60, 100};
    /**
     * Slot indexes in the bestiary menu: the item whose lore has the magic find line, the two kill
     * counters and the rank item.
     */
    private static final int BESTIARY_INFO = 4;
    private static final int BESTIARY_STONEWORMS = 21;
    private static final int BESTIARY_SCATHAS = 23;
    private static final int BESTIARY_RANK = 50;

    private static final String BESTIARY = "Crystal Hollows ➜ Stoneworm";
    /**
     * Matches a lore line such as "Kills: 1,234", capturing the digits with their commas.
     */
    private static final Pattern KILLS = Pattern.compile("^Kills: (?<kills>[\\d,]+)");

    /**
     * Finds the first number in a line, with optional comma groups and decimals, e.g. "+1,234.5
     * Magic Find" yields "1,234.5".
     */
    private static final Pattern NUMBER = Pattern.compile("(?<value>\\d[\\d,]*(?:\\.\\d+)?)");
    /**
     * Allows leading spaces and one optional non-space character before the stat name, so "  X Pet
     * Luck 1,050" gives stat "Pet Luck" and value "1,050".
     */
    private static final Pattern STAT_LINE = Pattern.compile("^\\s*\\S?\\s*(?<stat>Magic Find|Pet Luck) (?<value>[\\d,]+(?:\\.\\d+)?)");
    private static final List<String> ATTRIBUTES = List.of("Elusive Fortune", "Subterranean Fortune");

    /**
     * Last seen screen and the ticks counted since it appeared.
     */
    private static @Nullable Screen screen = null;
    private static int ticks = 0;

    static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> ScathaFarming.safe("menus", () -> tick(client)));
    }

    private static void tick(Minecraft client) {
        Screen open = client.gui.screen();
        // Runs before the container check, so closing a menu also resets the count for the next
        // one.
        if (open != screen) {
            screen = open;
            ticks = 0;
        }
        // The count advances only while a container screen is open and SkyBlock features are
        // active; otherwise it pauses.
        if (!(open instanceof AbstractContainerScreen<?> container) || !SkyblockState.skyblockFeaturesActive()) return;
        ticks++;
        boolean due = false;
        // due ends true exactly when ticks equals one of the READ_AT entries.
        for (int at : READ_AT) due |= at == ticks;
        if (!due) return;
        read(container.getTitle().getString(), container.getMenu().slots);
    }

    static void read(String rawTitle, List<Slot> slots) {
        // Formatting codes and outer spaces are removed before comparing; any title ending in
        // "Attribute Menu" counts as the attribute menu.
        String title = ChatFormatting.stripFormatting(rawTitle).strip();
        if (title.equals(BESTIARY)) readBestiary(slots);
        else if (title.equals("Witches Stew")) readStews(slots);
        else if (title.endsWith("Attribute Menu")) readAttributes(slots);
        else if (title.equals("Stats & Equipment") && ScathaFarming.statsMenuUntil > System.currentTimeMillis()) readStats(slots);
    }

    /**
     * An index past the end gives ItemStack.EMPTY, so smaller menus read as empty slots instead of
     * throwing.
     */
    private static ItemStack item(List<Slot> slots, int index) {
        return index < slots.size() ? slots.get(index).getItem() : ItemStack.EMPTY;
    }

    private static void readBestiary(List<Slot> slots) {
        ScathaStorage.ProfileData profile = ScathaFarming.profile();
        // Only the first lore line ending in "Magic Find" is used; the loop breaks after it even
        // when no number parses.
        for (String raw : MiscItems.cleanLore(item(slots, BESTIARY_INFO))) {
            String line = raw.strip();
            if (!line.endsWith("Magic Find")) continue;
            Float value = ScathaFarming.parseNumber(NUMBER.matcher(line));
            // A first reading is reported with -1 as the old value, and an unchanged value
            // triggers no update.
            if (value != null && !value.equals(profile.bestiaryMagicFind)) {
                ScathaFarming.valueUpdated("bestiaryMagicFind", profile.bestiaryMagicFind == null ? -1f : profile.bestiaryMagicFind, value);
                profile.bestiaryMagicFind = value;
                ScathaStorage.markDirty();
            }
            break;
        }
        Integer stoneworms = kills(item(slots, BESTIARY_STONEWORMS));
        if (stoneworms != null && stoneworms != profile.stonewormKills) {
            ScathaFarming.valueUpdated("stonewormKills", profile.stonewormKills, stoneworms);
            profile.stonewormKills = stoneworms;
            ScathaStorage.markDirty();
        }
        Integer scathas = kills(item(slots, BESTIARY_SCATHAS));
        if (scathas != null && scathas != profile.scathaKills) {
            // A jump of 10 or more kills makes the dry streak count unreliable.
            if (Math.abs(scathas - profile.scathaKills) >= 10) profile.dryStreakUnsure = true;
            ScathaFarming.valueUpdated("scathaKills", profile.scathaKills, scathas);
            profile.scathaKills = scathas;
            ScathaStorage.markDirty();
            // Achievements are refreshed only when the scatha kill count changes.
            ScathaAchievements.refresh();
        }
        for (String raw : MiscItems.cleanLore(item(slots, BESTIARY_RANK))) {
            String line = raw.strip();
            // The first line starting with "#" holds the rank, e.g. "#1,234" gives 1234; ranks
            // below 1 are ignored and decimals are dropped by intValue.
            if (!line.startsWith("#")) continue;
            Float rank = ScathaFarming.parseNumber(NUMBER.matcher(line));
            if (rank != null && rank >= 1 && rank.intValue() != profile.bestiaryRank) {
                ScathaFarming.valueUpdated("bestiaryRank", profile.bestiaryRank, rank);
                profile.bestiaryRank = rank.intValue();
                ScathaStorage.markDirty();
            }
            break;
        }
    }

    static @Nullable Integer kills(ItemStack stack) {
        for (String raw : MiscItems.cleanLore(stack)) {
            Matcher matcher = KILLS.matcher(raw.strip());
            // Commas are removed before parsing, so "Kills: 1,234" returns 1234; null means no
            // line matched.
            if (matcher.find()) return Integer.parseInt(matcher.group("kills").replace(",", ""));
        }
        return null;
    }

    private static void readStews(List<Slot> slots) {
        ScathaStorage.ProfileData profile = ScathaFarming.profile();
        float before = ScathaFarming.stewMagicFind(profile);
        for (int i = 0; i < 21; i++) {
            // Seven items per row with two slots skipped between rows: i = 0..6 map to slots
            // 10..16, i = 7 to 19, i = 14 to 28.
            ItemStack item = item(slots, 10 + i + (i / 7) * 2);
            Component name = item.get(DataComponents.CUSTOM_NAME);
            if (name == null) continue;
            String stew = ChatFormatting.stripFormatting(name.getString()).strip();
            // Only names listed in STEWS are touched; an eaten stew is added and any other is
            // removed, so the stored stews follow the menu.
            if (ScathaFarming.STEWS.contains(stew)) {
                boolean eaten = false;
                for (String raw : MiscItems.cleanLore(item)) {
                    if (raw.strip().equalsIgnoreCase("You've already eaten this stew!")) eaten = true;
                }
                if (eaten) profile.stews.add(stew);
                else profile.stews.remove(stew);
            }
        }
        // Marked dirty and reported every read, even when nothing changed, with stew magic find
        // before and after.
        ScathaStorage.markDirty();
        ScathaFarming.valueUpdated("stews", before, ScathaFarming.stewMagicFind(profile));
    }

    /** The attribute menu: items named "<Attribute> <Roman numeral>". */
    private static void readAttributes(List<Slot> slots) {
        ScathaStorage.ProfileData profile = ScathaFarming.profile();
        float before = ScathaFarming.attributeMagicFind(profile);
        // Same seven-wide layout over four rows, reaching slot 10 + 27 + 6 = 43 for i = 27.
        for (int i = 0; i < 28; i++) {
            Component name = item(slots, 10 + i + (i / 7) * 2).get(DataComponents.CUSTOM_NAME);
            if (name == null) continue;
            String attribute = ChatFormatting.stripFormatting(name.getString()).strip();
            for (String known : ATTRIBUTES) {
                if (!attribute.startsWith(known)) continue;
                // The level is the last word, e.g. "Elusive Fortune IV" gives 4; an unknown
                // numeral gives -1 and the stored level stays.
                int level = roman(attribute.substring(attribute.lastIndexOf(' ') + 1));
                if (level >= 1) profile.attributes.put(known, level);
            }
        }
        ScathaStorage.markDirty();
        ScathaFarming.valueUpdated("attributes", before, ScathaFarming.attributeMagicFind(profile));
    }

    static int roman(String text) {
        return switch (text) {
            case "I" -> 1;
            case "II" -> 2;
            case "III" -> 3;
            case "IV" -> 4;
            case "V" -> 5;
            case "VI" -> 6;
            case "VII" -> 7;
            case "VIII" -> 8;
            case "IX" -> 9;
            case "X" -> 10;
            default -> -1;
        };
    }

    // Magic find and pet luck from the lore of Stats & Equipment slot 25
    private static void readStats(List<Slot> slots) {
        ScathaStorage.ProfileData profile = ScathaFarming.profile();
        boolean found = false;
        for (String raw : MiscItems.cleanLore(item(slots, 25))) {
            // Lore is matched unstripped, since the pattern itself allows the leading spaces.
            Matcher matcher = STAT_LINE.matcher(raw);
            if (!matcher.find()) continue;
            float value = Float.parseFloat(matcher.group("value").replace(",", ""));
            found = true;
            if (matcher.group("stat").equals("Magic Find")) {
                // Each matching line is stored and reported even when unchanged; if a stat appears
                // twice the later line wins.
                ScathaFarming.valueUpdated("magicFind", profile.magicFind == null ? -1f : profile.magicFind, value);
                profile.magicFind = value;
            } else {
                ScathaFarming.valueUpdated("petLuck", profile.petLuck == null ? -1f : profile.petLuck, value);
                profile.petLuck = value;
            }
        }
        // With no match statsMenuUntil is kept, so later scheduled reads can still try; after a
        // match the stats menu is not read until it is set again.
        if (!found) return;
        ScathaFarming.statsMenuUntil = -1L;
        ScathaStorage.markDirty();
    }

    /** Test hook for reading a menu. */
    public static void readForTesting(String title, List<Slot> slots) {
        // Uses the same dispatch as the tick path, so the stats menu still needs statsMenuUntil in
        // the future.
        read(title, slots);
    }

    public static @Nullable Integer killsForTesting(ItemStack stack) {
        return kills(stack);
    }
}
