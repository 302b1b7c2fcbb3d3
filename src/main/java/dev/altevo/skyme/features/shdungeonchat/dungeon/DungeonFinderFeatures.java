/*
 * Decorates Party Finder group items, which are recognised by a hover name ending in "'s Party" on
 * a screen titled "Party Finder". The background pass fills each group's slot with the colour that
 * tint derives from its cleaned lore. The tip pass returns either the letters of the missing
 * classes or the floor taken from the lore. Both read member lines with the MEMBER pattern and
 * read the config on every call, so setting changes apply on the next frame. No state is kept
 * between calls.
 */
package dev.altevo.skyme.features.shdungeonchat.dungeon;

import dev.altevo.skyme.features.dungeons.core.DungeonClass;
import dev.altevo.skyme.features.dungeons.secrets.DungeonPlayerManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.shdungeonchat.ShDungeonChat;
import dev.altevo.skyme.features.shdungeonchat.ShDungeonChatConfig;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The Party Finder list: each group is tinted by what its lore says (red when you may not join, orange
 * for paid carries, blue for groups of friends or guild members, grey when a member is under the chosen
 * class level, purple when your class is already taken) and tipped with its floor number or the classes
 * it still lacks; class levels can be shown in their level colour.
 */
public final class DungeonFinderFeatures {
    /**
     * Matches a whole lore line like "Name: Mage (42)", with optional whitespace around it,
     * letters only for the class and decimal digits for the level.
     */
    private static final Pattern MEMBER = Pattern.compile("^\\s*(?<name>\\w{1,16}): (?<class>[A-Za-z]+) \\((?<level>\\d+)\\)\\s*$");
    /**
     * Used with find(), so the text may sit anywhere on the line; "Floor: Floor VII" and "Floor:
     * VII" both give "VII", and "Floor: Entrance" gives "Entrance".
     */
    private static final Pattern FLOOR = Pattern.compile("Floor: (?:Floor )?(?<floor>[IVX]+|Entrance)");

    private DungeonFinderFeatures() {
    }

    private static ShDungeonChatConfig.PartyFinder config() {
        return ShDungeonChat.config().dungeon.partyFinder;
    }

    public static void init() {
    }

    private static boolean inPartyFinder(AbstractContainerScreen<?> screen) {
        return screen.getTitle().getString().strip().equals("Party Finder");
    }

    /** A class level in its level colour (grey when colouring is off). */
    public static Component levelComponent(int level) {
        // With colouring on, the colour string returned by classLevelColor is put before the
        // number in one literal; with it off, the plain number is styled grey.
        return config().coloredClassLevel ? Component.literal(ShDungeonApi.classLevelColor(level) + level)
                : Component.literal(String.valueOf(level)).withStyle(ChatFormatting.GRAY);
    }

    private static boolean isGroup(ItemStack stack) {
        return stack.getHoverName().getString().endsWith("'s Party");
    }

    /** The tint of a group from its lore, or 0 for none. */
    static int tint(List<String> lore) {
        // All lore lines are joined and lower-cased once, so each phrase check below is a single
        // case-insensitive contains.
        String all = String.join("\n", lore).toLowerCase(Locale.ROOT);
        // The rules run in order (ineligible, paid carry, non-pug, low class level, own class
        // taken), and the first one that applies returns, so a group gets only one tint.
        if (config().markIneligibleGroups && (all.contains("requires") && all.contains("you do not meet") || all.contains("you don't meet"))) {
            return 0x80FF5555;
        }
        if (config().markPaidCarries && all.contains("carry")) return 0x80FFAA00;
        if (config().markNonPugs && (all.contains("friends") || all.contains("guild") || all.contains("no pug"))) return 0x8055AAFF;
        // The classes seen here are kept for the own-class check after the loop.
        List<DungeonClass> classes = new ArrayList<>();
        for (String line : lore) {
            Matcher member = MEMBER.matcher(line);
            if (!member.matches()) continue;
            classes.add(DungeonClass.from(member.group("class")));
            // A member below the threshold returns at once, so later members are not read; a
            // threshold of 0 or less turns this off. With threshold 30, the line "Name: Tank (25)"
            // gives the grey tint.
            if (config().markBelowClassLevel > 0 && Integer.parseInt(member.group("level")) < config().markBelowClassLevel) return 0x80555555;
        }
        if (config().markMissingClass) {
            var player = Minecraft.getInstance().player;
            // Without a local player the class is UNKNOWN, and UNKNOWN never marks a group.
            DungeonClass own = player == null ? DungeonClass.UNKNOWN : DungeonPlayerManager.getClassFromPlayer(player);
            if (own != DungeonClass.UNKNOWN && classes.contains(own)) return 0x80AA00AA;
        }
        return 0;
    }

    public static void extractBackground(GuiGraphicsExtractor graphics, AbstractContainerScreen<?> screen) {
        if (!inPartyFinder(screen)) return;
        for (Slot slot : screen.getMenu().slots) {
            ItemStack stack = slot.getItem();
            if (stack.isEmpty() || !isGroup(stack)) continue;
            int colour = tint(MiscItems.cleanLore(stack));
            // 0 means no rule matched, so nothing is drawn for that slot.
            if (colour != 0) graphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, colour);
        }
    }

    /** The floor number, or the first letters of the classes the group lacks; null for other items. */
    public static @Nullable String inventoryItemTip(Slot slot) {
        ItemStack stack = slot.getItem();
        if (stack.isEmpty() || !isGroup(stack)) return null;
        List<String> lore = MiscItems.cleanLore(stack);
        if (config().showMissingClasses) {
            // Starts from all five classes and removes each class named in a member line. A new
            // EnumSet per call keeps calls independent, and it iterates in the enum's declaration
            // order.
            Set<DungeonClass> missing = EnumSet.of(DungeonClass.HEALER, DungeonClass.MAGE, DungeonClass.BERSERK, DungeonClass.ARCHER, DungeonClass.TANK);
            for (String line : lore) {
                Matcher member = MEMBER.matcher(line);
                if (member.matches()) missing.remove(DungeonClass.from(member.group("class")));
            }
            // No letters when all five classes are missing (no member line parsed) or none are, so
            // the floor tip can show instead. For example, members Mage and Tank leave Healer,
            // Berserk and Archer, and the tip shows the first character of each of those display
            // names in red.
            if (!missing.isEmpty() && missing.size() < 5) {
                StringBuilder letters = new StringBuilder("§c");
                for (DungeonClass dungeonClass : missing) letters.append(dungeonClass.displayName().charAt(0));
                return letters.toString();
            }
        }
        if (config().floorAsStackSize) {
            for (String line : lore) {
                Matcher floor = FLOOR.matcher(line);
                // The first lore line with a floor returns; a numeral beyond VII, such as X, gives
                // "?".
                if (floor.find()) return "§e" + switch (floor.group("floor")) {
                    case "Entrance" -> "E";
                    case "I" -> "1";
                    case "II" -> "2";
                    case "III" -> "3";
                    case "IV" -> "4";
                    case "V" -> "5";
                    case "VI" -> "6";
                    case "VII" -> "7";
                    default -> "?";
                };
            }
        }
        // Reached when both options are off or no lore line matched.
        return null;
    }

    public static void onInventoryClose() {
    }
}
