/*
 * Defines eight terminal constants, each holding its sequence number, name, chat colour code, RGB
 * colour, place description and world position, with helpers for a block-centred point and a
 * colour-prefixed name.
 */
package dev.altevo.skyme.features.rift.village.kloon;

import net.minecraft.world.phys.Vec3;

/**
 * The eight Kloon terminals, listed by their order, each with its colour, place and block position.
 */
public enum KloonTerminal {

    /**
     * The order value is declaration position plus one, so RED is 1 and PINK is 8, whereas
     * ordinal() gives 0 and 7.
     */
    RED(1, "Red", "§c", 0xFF5555, "Gunther's Basement", new Vec3(-69, 65, -63)),
    ORANGE(2, "Orange", "§6", 0xFFAA00, "Alchemist's Hut", new Vec3(-44, 71, -62)),
    YELLOW(3, "Yellow", "§e", 0xFFFF55, "Infested House (Cat's House)", new Vec3(-39, 71, -95)),
    GREEN(4, "Green", "§a", 0x55FF55, "Next to Plumber Joe", new Vec3(-62, 71, -83)),
    AQUA(5, "Aqua", "§b", 0x55FFFF, "Next to Dreadfarm Water Tower", new Vec3(-33, 70, -134.5)),
    BLUE(6, "Blue", "§9", 0x5555FF, "Sorcerer Okron's House", new Vec3(-66.5, 72, -119)),
    PURPLE(7, "Purple", "§5", 0xAA00AA, "Mirrorverse House", new Vec3(-89, 73, -115)),
    PINK(8, "Pink", "§d", 0xFF55FF, "Next to Joey Mcpizza", new Vec3(-110, 73, -107));

    public final int order;
    public final String displayName;
    public final String chatColor;
    /**
     * Packed as 0xRRGGBB with no alpha byte, e.g. 0xFF5555 for RED.
     */
    public final int rgb;
    public final String place;
    public final Vec3 location;

    KloonTerminal(int order, String displayName, String chatColor, int rgb, String place, Vec3 location) {
        this.order = order;
        this.displayName = displayName;
        this.chatColor = chatColor;
        this.rgb = rgb;
        this.place = place;
        this.location = location;
    }

    /** The horizontal block centre of the terminal's location. */
    public Vec3 center() {
        // Shifts x and z by half a block and keeps y, so RED's (-69, 65, -63) becomes (-68.5, 65,
        // -62.5), and AQUA's z of -134.5 becomes -134.0.
        return location.add(0.5, 0, 0.5);
    }

    public String coloredName() {
        // The Minecraft section-sign code prefixes the name so it renders in that colour, e.g.
        // "§cRed".
        return chatColor + displayName;
    }
}
