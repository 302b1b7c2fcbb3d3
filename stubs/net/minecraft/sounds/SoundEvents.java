// Stand-in for Minecraft's SoundEvents (game not available here): the game sounds the mod plays; note block and horse sounds come as holders.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class SoundEvents {
    public static final SoundEvent ALLAY_AMBIENT_WITHOUT_ITEM = register("allay_ambient_without_item");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("amethyst_block_chime");
    public static final SoundEvent AMETHYST_BLOCK_HIT = register("amethyst_block_hit");
    public static final SoundEvent AMETHYST_CLUSTER_BREAK = register("amethyst_cluster_break");
    public static final SoundEvent ANVIL_LAND = register("anvil_land");
    public static final SoundEvent ARROW_HIT_PLAYER = register("arrow_hit_player");
    public static final SoundEvent AXE_STRIP = register("axe_strip");
    public static final SoundEvent BEACON_ACTIVATE = register("beacon_activate");
    public static final SoundEvent BEACON_POWER_SELECT = register("beacon_power_select");
    public static final SoundEvent BELL_BLOCK = register("bell_block");
    public static final SoundEvent BLAZE_SHOOT = register("blaze_shoot");
    public static final SoundEvent BOOK_PAGE_TURN = register("book_page_turn");
    public static final SoundEvent BOOK_PUT = register("book_put");
    public static final SoundEvent BUBBLE_COLUMN_UPWARDS_AMBIENT = register("bubble_column_upwards_ambient");
    public static final SoundEvent CHEST_CLOSE = register("chest_close");
    public static final SoundEvent CHEST_LOCKED = register("chest_locked");
    public static final SoundEvent CHEST_OPEN = register("chest_open");
    public static final SoundEvent CROSSBOW_LOADING_END = register("crossbow_loading_end");
    public static final SoundEvent CROSSBOW_SHOOT = register("crossbow_shoot");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = register("enchantment_table_use");
    public static final SoundEvent ENDERMAN_AMBIENT = register("enderman_ambient");
    public static final SoundEvent ENDERMAN_DEATH = register("enderman_death");
    public static final SoundEvent ENDERMAN_HURT = register("enderman_hurt");
    public static final SoundEvent ENDERMAN_SCREAM = register("enderman_scream");
    public static final SoundEvent ENDERMAN_STARE = register("enderman_stare");
    public static final SoundEvent ENDERMAN_TELEPORT = register("enderman_teleport");
    public static final SoundEvent ENDER_CHEST_OPEN = register("ender_chest_open");
    public static final SoundEvent ENDER_DRAGON_FLAP = register("ender_dragon_flap");
    public static final SoundEvent EVOKER_FANGS_ATTACK = register("evoker_fangs_attack");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = register("experience_orb_pickup");
    public static final SoundEvent FIRECHARGE_USE = register("firecharge_use");
    public static final SoundEvent FIREWORK_ROCKET_BLAST = register("firework_rocket_blast");
    public static final SoundEvent FIREWORK_ROCKET_LARGE_BLAST = register("firework_rocket_large_blast");
    public static final SoundEvent FIREWORK_ROCKET_LAUNCH = register("firework_rocket_launch");
    public static final SoundEvent FIREWORK_ROCKET_TWINKLE = register("firework_rocket_twinkle");
    public static final SoundEvent FIRE_AMBIENT = register("fire_ambient");
    public static final SoundEvent FIRE_EXTINGUISH = register("fire_extinguish");
    public static final SoundEvent FISHING_BOBBER_SPLASH = register("fishing_bobber_splash");
    public static final SoundEvent FISH_SWIM = register("fish_swim");
    public static final SoundEvent GENERIC_EXPLODE = register("generic_explode");
    public static final SoundEvent GLASS_BREAK = register("glass_break");
    public static final SoundEvent GLASS_HIT = register("glass_hit");
    public static final SoundEvent GLASS_PLACE = register("glass_place");
    public static final Holder.Reference<SoundEvent> HORSE_ARMOR = registerForHolder("horse_armor");
    public static final Holder.Reference<SoundEvent> HORSE_SADDLE = registerForHolder("horse_saddle");
    public static final SoundEvent IRON_DOOR_CLOSE = register("iron_door_close");
    public static final SoundEvent IRON_DOOR_OPEN = register("iron_door_open");
    public static final SoundEvent IRON_GOLEM_ATTACK = register("iron_golem_attack");
    public static final SoundEvent ITEM_BREAK = register("item_break");
    public static final SoundEvent ITEM_PICKUP = register("item_pickup");
    public static final SoundEvent LAVA_AMBIENT = register("lava_ambient");
    public static final SoundEvent LAVA_EXTINGUISH = register("lava_extinguish");
    public static final SoundEvent LAVA_POP = register("lava_pop");
    public static final SoundEvent LEVER_CLICK = register("lever_click");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BANJO = registerForHolder("note_block_banjo");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BASEDRUM = registerForHolder("note_block_basedrum");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BASS = registerForHolder("note_block_bass");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BELL = registerForHolder("note_block_bell");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BIT = registerForHolder("note_block_bit");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_CHIME = registerForHolder("note_block_chime");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_COW_BELL = registerForHolder("note_block_cow_bell");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_DIDGERIDOO = registerForHolder("note_block_didgeridoo");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_HAT = registerForHolder("note_block_hat");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_PLING = registerForHolder("note_block_pling");
    public static final SoundEvent PLAYER_ATTACK_NODAMAGE = register("player_attack_nodamage");
    public static final SoundEvent PLAYER_ATTACK_STRONG = register("player_attack_strong");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = register("player_attack_sweep");
    public static final SoundEvent PLAYER_LEVELUP = register("player_levelup");
    public static final SoundEvent PLAYER_SPLASH = register("player_splash");
    public static final SoundEvent PLAYER_SPLASH_HIGH_SPEED = register("player_splash_high_speed");
    public static final SoundEvent POWDER_SNOW_PLACE = register("powder_snow_place");
    public static final SoundEvent PUFFER_FISH_BLOW_OUT = register("puffer_fish_blow_out");
    public static final SoundEvent SHIELD_BLOCK = register("shield_block");
    public static final SoundEvent SILVERFISH_AMBIENT = register("silverfish_ambient");
    public static final SoundEvent SILVERFISH_DEATH = register("silverfish_death");
    public static final SoundEvent SILVERFISH_STEP = register("silverfish_step");
    public static final SoundEvent SLIME_JUMP = register("slime_jump");
    public static final SoundEvent SLIME_SQUISH = register("slime_squish");
    public static final SoundEvent SLIME_SQUISH_SMALL = register("slime_squish_small");
    public static final SoundEvent TOTEM_USE = register("totem_use");
    public static final SoundEvent UI_BUTTON_CLICK = register("ui_button_click");
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = register("ui_toast_challenge_complete");
    public static final SoundEvent VILLAGER_WORK_CARTOGRAPHER = register("villager_work_cartographer");
    public static final SoundEvent WARDEN_HEARTBEAT = register("warden_heartbeat");
    public static final SoundEvent WITHER_BREAK_BLOCK = register("wither_break_block");
    public static final SoundEvent WITHER_DEATH = register("wither_death");
    public static final SoundEvent WOODEN_DOOR_OPEN = register("wooden_door_open");
    public static final SoundEvent WOOD_BREAK = register("wood_break");
    public static final SoundEvent WOOD_HIT = register("wood_hit");
    public static final SoundEvent WOOD_PLACE = register("wood_place");

    private SoundEvents() {
    }

    private static SoundEvent register(String path) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(path));
    }

    private static Holder.Reference<SoundEvent> registerForHolder(String path) {
        SoundEvent sound = register(path);
        return Holder.Reference.of(ResourceKey.create(Registries.SOUND_EVENT, sound.location()), sound);
    }
}
