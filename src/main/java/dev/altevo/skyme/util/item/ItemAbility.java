/*
 * Reads an item's lore into the abilities it lists, each with an optional cooldown in ticks.
 * getAbilities walks the lore lines once, strips formatting from each, and holds the ability being
 * read in two locals. An ability line flushes the one before it, and a cooldown line overwrites
 * the pending cooldown. The last pending ability is flushed after the loop.
 */
package dev.altevo.skyme.util.item;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.world.item.ItemStack;

/**
 * An ability an item's lore describes ("Ability: Name RIGHT CLICK"), with the cooldown the lore
 * gives it ("Cooldown: 4s"), in ticks.
 */
public record ItemAbility(String name, OptionalInt cooldown) {
    /**
     * The lazy name group stops before the optional trailing click word, so "Ability: Instant
     * Transmission RIGHT CLICK" gives the name "Instant Transmission". A line with no click word
     * keeps the whole remainder as the name.
     */
    private static final Pattern ABILITY = Pattern.compile(
            "^(?:Item )?Ability: (?<name>.+?)\\s*(?:(?:SNEAK )?(?:RIGHT|LEFT) CLICK|SNEAK)?$");
    /**
     * Whole or decimal seconds are accepted, so "Cooldown: 0.5s" rounds to 10 ticks.
     */
    private static final Pattern COOLDOWN = Pattern.compile("^Cooldown: (?<seconds>\\d+(?:\\.\\d+)?)s$");

    /** The abilities in lore order; a cooldown line belongs to the ability above it. */
    public static List<ItemAbility> getAbilities(ItemStack stack) {
        List<ItemAbility> abilities = new ArrayList<>();
        String name = null;
        OptionalInt cooldown = OptionalInt.empty();
        for (String raw : ItemUtils.getLoreStrings(stack)) {
            String stripped = ChatFormatting.stripFormatting(raw);
            // Falls back to the raw line when stripping returns null.
            String line = (stripped == null ? raw : stripped).strip();
            Matcher ability = ABILITY.matcher(line);
            if (ability.matches()) {
                // A new ability line closes the previous ability, whether or not it had a
                // cooldown.
                if (name != null) {
                    abilities.add(new ItemAbility(name, cooldown));
                }
                name = ability.group("name");
                // Reset here so a cooldown from the earlier ability never carries over to this
                // one.
                cooldown = OptionalInt.empty();
                continue;
            }
            Matcher cooldownLine = COOLDOWN.matcher(line);
            // Cooldown lines before any ability line are ignored, and when an ability has two, the
            // later one wins.
            if (name != null && cooldownLine.matches()) {
                // 20 ticks a second: "Cooldown: 4s" gives 80 ticks.
                cooldown = OptionalInt.of((int) Math.round(Double.parseDouble(cooldownLine.group("seconds")) * 20));
            }
        }
        // Flushes the last ability, which no following ability line closed.
        if (name != null) {
            abilities.add(new ItemAbility(name, cooldown));
        }
        return abilities;
    }
}
