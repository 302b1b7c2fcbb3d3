/*
 * Holds ready-made head item stacks for profile viewer pages, each built once when the class loads
 * and shared by every caller. Most are textured heads made through a single helper. Two parallel
 * arrays pair eight of those stacks with display names by floor index, and both lookups clamp the
 * index so any integer returns an entry.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern;

import dev.altevo.skyme.features.misc.profileviewer.utils.ProfileViewerUtils;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class PvSkulls {

    /**
     * Static final fields, so each constant is one stack instance built at class load; every
     * caller gets that same object, and a change made to it would show everywhere it is drawn.
     */
    public static final ItemStack WATCHER = skull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlL2RhYThmYzhkZTY0MTdiNDhkNDhjODBiNDQzY2Y1MzI2ZTNkOWRhNGRiZTliMjVmY2Q0OTU0OWQ5NjE2OGZjMCJ9fX0=");
    public static final ItemStack BONZO = skull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzEyNzE2ZWNiZjViOGRhMDBiMDVmMzE2ZWM2YWY2MWU4YmQwMjgwNWIyMWViOGU0NDAxNTE0NjhkYzY1NjU0OWMifX19");
    public static final ItemStack SCARF = skull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzdkZTdiYmJkZjIyYmZlMTc5ODBkNGUyMDY4N2UzODZmMTFkNTllZTFkYjZmOGI0NzYyMzkxYjc5YTVhYzUzMmQifX19");
    public static final ItemStack PROFESSOR = skull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzk5NzFjZWU4YjgzM2E2MmZjMmE2MTJmMzUwMzQzN2ZkZjkzY2FkNjkyZDIxNmI4Y2Y5MGJiYjA1MzhjNDdkZDgifX19");
    public static final ItemStack THORN = skull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzhiNmE3MjEzOGQ2OWZiYmQyZmVhM2ZhMjUxY2FiZDg3MTUyZTRmMWM5N2U1Zjk4NmJmNjg1NTcxZGIzY2MwIn19fQ==");
    public static final ItemStack LIVID = skull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlL2MxMDA3YzViNzExNGFiZWM3MzQyMDZkNGZjNjEzZGE0ZjNhMGU5OWY3MWZmOTQ5Y2VkYWRjOTkwNzkxMzVhMGIifX19");
    public static final ItemStack SADAN = skull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlL2ZhMDZjYjBjNDcxYzFjOWJjMTY5YWYyNzBjZDQ2NmVhNzAxOTQ2Nzc2MDU2ZTQ3MmVjZGFlYjQ5ZjBmNGE0ZGMifX19");
    /**
     * Unlike the other heads, this one uses the plain vanilla wither skeleton skull item and needs
     * no texture string.
     */
    public static final ItemStack NECRON = new ItemStack(Items.WITHER_SKELETON_SKULL);
    public static final ItemStack CROESUS = skull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlL2FiOGU2M2FiYzBlYzJkMDI4OTAwMjg3YWM3ZTcxZGJmNDQ3ZWU3MDkxYzlmZjA3ODVmYTE5ZTg4MGIzMDgxNSJ9fX0=");
    public static final ItemStack MORT = skull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzliNTY4OTViOTY1OTg5NmFkNjQ3ZjU4NTk5MjM4YWY1MzJkNDZkYjljMWIwMzg5YjhiYmViNzA5OTlkYWIzM2QifX19");
    public static final ItemStack PIGGY_BANK = skull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzMyOThjZDI1NzAyN2Q2N2ExYmIyMGY3YTViYzMyOGEzZGViYjc4YTlkZmJmMWUxZTkyYWYyZjIzYWE2NDBkODkifX19");
    public static final ItemStack FAIRY_SOUL = skull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzI5OWVhMTIwYmQ4M2QwYzgxYTNjNDYyN2Y1YmNlMWIxMmZiMDNiY2I1Nzc3OWM2M2RjYzc3ZTNmNGFlOGE3OTMifX19");
    public static final ItemStack KUUDRA = skull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzJmNmM3YWEzMTU1NmExMjA4MGNjMzZlOGEyOGQxMTMyMjFlZWY4ZjczOGRjNDc1NjUyOWI1YjMyOGU4Mjk4MWEifX19");
    public static final ItemStack ESSENCE_WITHER = skull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlL2M0ZGI0YWRmYTliZjQ4ZmY1ZDQxNzA3YWUzNGVhNzhiZDIzNzE2NTlmY2Q4Y2Q4OTM0NzQ5YWY0Y2NlOWIifX19");
    public static final ItemStack ANITA = skull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzRkNGU5ZDJhOGM4OGQwZWZkNzUwZTg1MjczMmJhMDVmYTNmMzAyZTIwNGUyYmRjODhkYWQ2MDVlMjU1N2UyYTYifX19");
    public static final ItemStack FISHING_SACK = skull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlL2VlMjQ2OWRlN2Y3NWQyZTBhOGIzYjBjNzM0YTJiNDcwNzgyYjYwNGQxZmViMDE3MmI0YTcyYTc3Y2I1YmJkYTIifX19");
    public static final ItemStack HOPPITY = skull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlL2I3OWU3ZjMzNDFiNjcyZDlkZTY1NjRjYmFjYTA1MmE2YTcyM2VhNDY2YTJlNjZhZjM1YmExYmE4NTVmMGQ2OTIifX19");
    public static final ItemStack BACKPACK = skull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzYyZjNiM2EwNTQ4MWNkZTc3MjQwMDA1YzBkZGNlZTFjMDY5ZTU1MDRhNjJjZTA5Nzc4NzlmNTVhMzkzOTYxNDYifX19");
    public static final ItemStack ACCESSORY_BAG = skull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvOTYxYTkxOGMwYzQ5YmE4ZDA1M2U1MjJjYjkxYWJjNzQ2ODkzNjdiNGQ4YWEwNmJmYzFiYTkxNTQ3MzA5ODVmZiJ9fX0=");

    /**
     * Index is the floor number, with index 0 holding WATCHER and indices 1 to 7 holding BONZO
     * through NECRON; this order must match FLOOR_BOSS_NAMES entry for entry.
     */
    private static final ItemStack[] FLOOR_BOSSES = {
            WATCHER, BONZO, SCARF, PROFESSOR, THORN, LIVID, SADAN, NECRON};

    /**
     * Parallel to FLOOR_BOSSES: both arrays hold eight entries, and reordering one without the
     * other would pair icons with the wrong names.
     */
    private static final String[] FLOOR_BOSS_NAMES = {
            "The Watcher", "Bonzo", "Scarf", "The Professor",
            "Thorn", "Livid", "Sadan", "Necron"};

    /**
     * A private constructor means the class is only used through its static members.
     */
    private PvSkulls() {
    }

    /**
     * Out-of-range floors are clamped rather than rejected, so no array index exception can occur:
     * floor 3 gives PROFESSOR, -2 gives WATCHER and 12 gives NECRON.
     */
    public static ItemStack floorBoss(int floor) {
        return FLOOR_BOSSES[Math.clamp(floor, 0, FLOOR_BOSSES.length - 1)];
    }

    /**
     * Uses the same clamp as floorBoss so a name always matches its icon: floor 5 gives "Livid"
     * and 9 gives "Necron".
     */
    public static String floorBossName(int floor) {
        return FLOOR_BOSS_NAMES[Math.clamp(floor, 0, FLOOR_BOSS_NAMES.length - 1)];
    }

    /**
     * Every textured constant goes through this one helper, so changing how heads are built only
     * needs an edit here.
     */
    private static ItemStack skull(String texture) {
        return ProfileViewerUtils.createSkull(texture);
    }
}
