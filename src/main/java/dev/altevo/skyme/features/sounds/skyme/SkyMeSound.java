/*
 * Lists every alert sound the mod can play, each with a group for the settings screen, a supplier
 * for a preview sample and that sample's pitch. Each sound also has a volume percentage and a mute
 * flag, both kept in the shared config. Most entries store their percent in the config's
 * sounds.volumes map, keyed by their lowercase id. Entries built with a getter and setter pair
 * read and write their own config field instead. Every entry's mute state lives in the shared
 * sounds.muted set. factor() combines mute and percent into one multiplier, which
 * SkyMeSounds.factor returns for instances that are not previews.
 */
package dev.altevo.skyme.features.sounds.skyme;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

import org.jspecify.annotations.Nullable;

public enum SkyMeSound {

    /**
     * The float after each supplier is the pitch used for the preview sample, not a volume. This
     * entry passes a getter and setter, so its percent is read from and written to chat.pingVolume
     * rather than the sounds.volumes map.
     */
    CHAT_PING(Group.CHAT, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 1.6F,
            () -> SkyMeConfigManager.get().chat.pingVolume, v -> SkyMeConfigManager.get().chat.pingVolume = v),
    CHAT_DELETE_SIZZLE(Group.CHAT, () -> SoundEvents.LAVA_EXTINGUISH, 1.0F),
    SCAM_WARNING(Group.CHAT, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 1.2F),
    /**
     * Like CHAT_PING, this entry is backed by its own config field, fishing.alertSoundVolume, so
     * setPercent never writes it into the shared map.
     */
    FISHING_REEL_ALERT(Group.FISHING, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.1F,
            () -> SkyMeConfigManager.get().fishing.alertSoundVolume, v -> SkyMeConfigManager.get().fishing.alertSoundVolume = v),
    SEA_CREATURE_TIMER(Group.FISHING, () -> SoundEvents.ARROW_HIT_PLAYER, 0.1F),
    SEA_CREATURE_RARITY(Group.FISHING, () -> SoundEvents.ARROW_HIT_PLAYER, 0.1F),
    SEA_CREATURE_CAP(Group.FISHING, () -> SoundEvents.ARROW_HIT_PLAYER, 0.1F),
    RARE_CATCH(Group.FISHING, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F),
    LOW_BAIT(Group.FISHING, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.1F),
    GOLDEN_FISH_ROD(Group.FISHING, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 1.0F),
    BARN_TIMER(Group.FISHING, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 1.0F),
    LEGENDARY_SEA_CREATURE(Group.FISHING, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.5F),
    FISHING_ARMOR_ALERT(Group.FISHING, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F),
    BAIT_SACK_DISABLED_ALERT(Group.FISHING, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F),
    SACK_FULL_ALERT(Group.FISHING, () -> SoundEvents.CHEST_OPEN, 0.5F),
    /**
     * Unlike the vanilla constants, this supplier builds a new SoundEvent from a mod-namespaced id
     * each time sample() calls it.
     */
    DUNGEON_SCORE(Group.DUNGEONS, () -> SoundEvent.createVariableRangeEvent(SkyMe.id("dungeon.score_alert")), 0.1F),
    CLASS_DUPLICATE(Group.DUNGEONS, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.1F),
    KEY_OBTAINED(Group.DUNGEONS, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.1F),
    ROOM_CLEARED(Group.DUNGEONS, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.1F),
    BOULDER_NO_SOLUTION(Group.DUNGEONS, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.1F),
    GUARDIAN_PET_CHECK(Group.MISC, () -> SoundEvents.NOTE_BLOCK_BASS.value(), 0.7F),
    EXPERIMENT_MAX_CLICKS(Group.MISC, () -> SoundEvents.PLAYER_LEVELUP, 1.0F),
    TRINITY_FOUND(Group.DUNGEONS, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.1F),
    RARE_ROOM(Group.DUNGEONS, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.1F),
    TEAMMATE_LOW_HEALTH(Group.DUNGEONS, () -> SoundEvents.ANVIL_LAND, 1.0F),
    TERMINAL_SIMULATOR(Group.DUNGEONS, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F),
    SECRET_CHIME(Group.DUNGEONS, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F),
    CHEST_ANIMATION(Group.DUNGEONS, () -> SoundEvents.ITEM_PICKUP, 2.0F),
    ARROW_WARNING(Group.COMBAT, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.1F),
    SLAYER_BOSS_SPAWN(Group.SLAYER, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.1F),
    SLAYER_MINIBOSS(Group.SLAYER, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.1F),
    SLAYER_PERSONAL_BEST(Group.SLAYER, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.1F),
    BOSS_APPROACH(Group.SLAYER, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.5F),
    BLAZE_FIRE_PILLAR(Group.SLAYER, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.1F),
    BLAZE_DAGGER(Group.SLAYER, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 1.5F),
    VOIDGLOOM_YANG_GLYPH(Group.SLAYER, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 0.1F),
    SPECIAL_ZEALOT(Group.SLAYER, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.5F),
    SUMMONING_EYE(Group.SLAYER, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.5F),
    VAMPIRE_TWIN_CLAWS(Group.SLAYER, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.1F),
    VAMPIRE_STAKE(Group.SLAYER, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.1F),
    VAMPIRE_MANIA(Group.SLAYER, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.1F),
    VAMPIRE_MELON(Group.SLAYER, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.1F),
    VAMPIRE_HOLY_ICE(Group.SLAYER, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 2.0F),
    RIFT_KILL_ZONE(Group.COMBAT, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.0F),
    GUMMY_WARNING(Group.SLAYER, () -> SoundEvents.ANVIL_LAND, 0.5F),
    KUUDRA_DANGER(Group.COMBAT, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.1F),
    KUUDRA_ARROW_POISON(Group.COMBAT, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.1F),
    DEPLOYABLE_REMOVED(Group.COMBAT, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.1F),
    BROOD_MOTHER(Group.COMBAT, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.5F),
    BAL_BOSS(Group.COMBAT, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.5F),
    FLARE_EXPIRE(Group.COMBAT, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 1.0F),
    METAL_DETECTOR(Group.MINING, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F),
    RARE_CORPSE(Group.MINING, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 1.0F),
    CRYSTAL_PLACES_FOUND(Group.MINING, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.1F),
    DUPLICATE_LOBBY(Group.MINING, () -> SoundEvents.NOTE_BLOCK_BASS.value(), 1.0F),
    COMMISSION_COMPLETE(Group.MINING, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 1.4F),
    PICKOBULUS_READY(Group.MINING, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 2.0F),
    SCATHA_PRE_SPAWN(Group.MINING, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.5F),
    SCATHA_STONEWORM_SPAWN(Group.MINING, () -> SoundEvents.PLAYER_LEVELUP, 0.5F),
    SCATHA_SPAWN(Group.MINING, () -> SoundEvents.PLAYER_LEVELUP, 0.8F),
    SCATHA_PET_DROP(Group.MINING, () -> SoundEvents.WITHER_DEATH, 0.8F),
    SCATHA_COOLDOWN_END(Group.MINING, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 0.75F),
    SCATHA_WARNING(Group.MINING, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 0.5F),
    SCATHA_HIGH_HEAT(Group.MINING, () -> SoundEvents.FIRECHARGE_USE, 1.0F),
    SCATHA_TUNNEL_VISION(Group.MINING, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F),
    SCATHA_GOBLIN(Group.MINING, () -> SoundEvents.PLAYER_LEVELUP, 1.25F),
    SCATHA_JERRY(Group.MINING, () -> SoundEvents.PLAYER_LEVELUP, 1.5F),
    SCATHA_ANTI_SLEEP(Group.MINING, () -> SoundEvents.BELL_BLOCK, 1.0F),
    SCATHA_ACHIEVEMENT(Group.MINING, () -> SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0F),
    SPECIAL_EFFECTS(Group.ITEMS, () -> SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0F),
    FULL_INVENTORY(Group.ITEMS, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.5F),
    LOCK_SLOTS(Group.ITEMS, () -> SoundEvents.NOTE_BLOCK_BASS.value(), 0.5F),
    DROP_CONFIRMATION(Group.ITEMS, () -> SoundEvents.NOTE_BLOCK_BASS.value(), 0.5F),
    BACKPACK_OPENING(Group.ITEMS, () -> SoundEvents.HORSE_ARMOR.value(), 1.0F),
    SUPER_CRAFTING_WASTE(Group.ITEMS, () -> SoundEvents.ENDERMAN_TELEPORT, 0.5F),
    REFORGE_HELPER(Group.ITEMS, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F),
    REFORGE_FILTER(Group.ITEMS, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.1F),
    ITEM_LIST(Group.ITEMS, () -> SoundEvents.BOOK_PAGE_TURN, 1.0F),
    QUICK_NAV_CHIME(Group.ITEMS, () -> SoundEvents.NOTE_BLOCK_CHIME.value(), 1.0F),
    MINION_FULL(Group.MISC, () -> SoundEvents.ITEM_PICKUP, 1.0F),
    MINION_STOPPED(Group.MISC, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F),
    NO_BITS(Group.MISC, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 0.6F),
    GOD_POTION_ALERT(Group.MISC, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 0.8F),
    BOOSTER_COOKIE_ALERT(Group.MISC, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 1.2F),
    NON_GOD_POT_EXPIRE(Group.MISC, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 1.0F),
    FORGE_DONE(Group.MISC, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 1.4F),
    KAT_DONE(Group.MISC, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 1.6F),
    EVENT_SOON(Group.MISC, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 0.9F),
    ENCHANTED_CLOCK(Group.MISC, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 1.0F),
    KICK_DURATION(Group.MISC, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F),
    TREVOR(Group.MISC, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F),
    JACOB_CONTEST_WARNING(Group.MISC, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 1.0F),
    CROP_MILESTONE_WARNING(Group.MISC, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 1.0F),
    PEST_COOLDOWN_WARNING(Group.MISC, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 1.0F),
    GREENHOUSE_GROWTH_STAGE(Group.MISC, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 1.0F),
    TOTEM_OF_CORRUPTION(Group.MISC, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.5F),
    STEP_RINGS(Group.MISC, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 1.5F);

    /**
     * A percent equal to this is never stored in the volumes map for map-backed entries. It is
     * also the value percent() falls back to, and gives a factor of 1.0.
     */
    public static final int DEFAULT_PERCENT = 100;
    /**
     * Upper bound applied by setPercent and used as the slider's maximum, so factor() can reach at
     * most 2.0.
     */
    public static final int MAX_PERCENT = 200;

    /**
     * Used to build the group label that appears in tooltips and in search matching.
     */
    public final Group group;
    public final float samplePitch;

    /**
     * Held as a supplier so the SoundEvent is fetched only when sample() is called, not while the
     * enum constants are initialized.
     */
    private final Supplier<SoundEvent> sample;

    /**
     * When non-null, percent() reads through this instead of the volumes map. Each constant passes
     * either both getter and setter or neither.
     */
    @Nullable
    private final IntSupplier getter;

    /**
     * When non-null, setPercent hands the clamped value here and skips the map entirely.
     */
    @Nullable
    private final IntConsumer setter;

    /**
     * Used by entries whose percent lives in the shared volumes map. It passes null for both
     * accessors.
     */
    SkyMeSound(Group group, Supplier<SoundEvent> sample, float samplePitch) {
        this(group, sample, samplePitch, null, null);
    }

    SkyMeSound(Group group, Supplier<SoundEvent> sample, float samplePitch,
               @Nullable IntSupplier getter, @Nullable IntConsumer setter) {
        this.group = group;
        this.sample = sample;
        this.samplePitch = samplePitch;
        this.getter = getter;
        this.setter = setter;
    }

    /**
     * Lowercases the constant name, for example CHAT_PING becomes "chat_ping". This string is the
     * volumes map key, the muted set entry, the translation key suffix, and part of the resource
     * id in SkyMeSoundData.
     */
    public String id() {
        return name().toLowerCase();
    }

    public Component label() {
        return Component.translatable(labelKey());
    }

    /**
     * For example, CHAT_PING yields "skyme.sounds.skyme.chat_ping".
     */
    public String labelKey() {
        return "skyme.sounds.skyme." + id();
    }

    /**
     * Calls the supplier on each use, so any entry whose supplier builds a new event returns a
     * fresh one every time.
     */
    public SoundEvent sample() {
        return this.sample.get();
    }

    /**
     * Entries with a getter read their dedicated field. Others look up their id in the map, and a
     * missing key counts as 100, so removing a key and storing 100 read back the same.
     */
    public int percent() {
        return this.getter != null ? this.getter.getAsInt()
                : SkyMeConfigManager.get().sounds.volumes.getOrDefault(id(), DEFAULT_PERCENT);
    }

    /**
     * The value is clamped before either path, for example 250 becomes 200 and -5 becomes 0. For
     * map-backed entries, a clamped value of exactly 100 deletes the key instead of storing it, so
     * the map only holds non-default percentages.
     */
    public void setPercent(int percent) {
        int clamped = Math.clamp(percent, 0, MAX_PERCENT);
        if (this.setter != null) { this.setter.accept(clamped); return; }
        if (clamped == DEFAULT_PERCENT) {
            SkyMeConfigManager.get().sounds.volumes.remove(id());
        } else {
            SkyMeConfigManager.get().sounds.volumes.put(id(), clamped);
        }
    }

    /**
     * Mute is tracked separately from percent, so muting leaves the stored percentage intact. This
     * is true even for entries backed by their own config field.
     */
    public boolean muted() {
        return SkyMeConfigManager.get().sounds.muted.contains(id());
    }

    /**
     * Only the shared muted set changes. The percent is untouched, so unmuting brings back the
     * previous volume.
     */
    public void setMuted(boolean muted) {
        if (muted) {
            SkyMeConfigManager.get().sounds.muted.add(id());
        } else {
            SkyMeConfigManager.get().sounds.muted.remove(id());
        }
    }

    /**
     * A muted sound gives 0 whatever its percent. An unmuted sound at 150 gives 1.5, and one at 0
     * also gives 0 without being muted.
     */
    public float factor() {
        return muted() ? 0.0F : percent() / 100.0F;
    }

    /**
     * Categories used only for labels here. Each one's translation key is built from its lowercase
     * name, for example "skyme.sounds.skyme.group.fishing".
     */
    public enum Group {
        CHAT, FISHING, DUNGEONS, SLAYER, COMBAT, MINING, ITEMS, MISC;

        public Component label() {
            return Component.translatable("skyme.sounds.skyme.group." + name().toLowerCase());
        }
    }
}
