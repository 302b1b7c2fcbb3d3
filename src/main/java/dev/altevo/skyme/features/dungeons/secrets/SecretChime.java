package dev.altevo.skyme.features.dungeons.secrets;

import dev.altevo.skyme.config.DungeonsExtraConfig;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;

import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.item.ItemEntity;

/**
 * Plays a configured sound when a secret is discovered: bat death, a secret item pickup, or a secret-block
 * click (except levers in the water puzzle room). Registered on {@link SecretActions}; also owns the block
 * sound mute checks.
 */
public final class SecretChime implements SecretActions.Listener {

    /**
     * Names must match exactly once formatting codes are stripped and the label is trimmed.
     */
    static final Set<String> SECRET_ITEM_NAMES = Set.of(
            "Defuse Kit", "Dungeon Chest Key", "Decoy", "Trap",
            "Inflatable Jerry", "Spirit Leap", "Training Weights", "Treasure Talisman");
    /**
     * Compared with the current room's name by exact, case-sensitive equality.
     */
    static final String WATER_ROOM = "water-puzzle";

    /**
     * Harp note pitches used to identify
     * chest sounds
     */
    private static final Set<Float> CHEST_HARP_PITCHES =
            Set.of(0.7936508F, 0.8888889F, 1.0F, 1.0952381F, 1.1904762F);

    /**
     * Counts every playSound call, from any caller, and is never reset.
     */
    private static int playedForTesting = 0;

    private SecretChime() {
    }

    /**
     * Registers this chimer with {@link SecretActions}.
     */
    public static void init() {
        SecretActions.register(new SecretChime());
    }

    private static DungeonsExtraConfig.SecretChime config() {
        return DungeonsUtil.config().secretChime;
    }

    private static boolean isEnabled() {
        return SecretActions.active() && config().enabled;
    }

    /**
     * True when the player is in the water puzzle room.
     */
    static boolean inWaterRoom() {
        Room room = DungeonManager.getCurrentRoom();
        return room != null && WATER_ROOM.equals(room.getName());
    }

    @Override
    public void onBlockClick(BlockPos pos, SecretActions.BlockType type) {
        if (!isEnabled()) return;
        // Only levers are silenced in the water room. Chests and essence there still chime.
        if (inWaterRoom() && type == SecretActions.BlockType.LEVER) return;
        playSound();
    }

    @Override
    public void onBatDeath(AmbientCreature bat) {
        if (DungeonsUtil.config().sendBatMessage) DungeonsUtil.sendPartyMessage("Bat dead!");
        if (isEnabled()) playSound();
    }

    @Override
    public void onItemPickup(ItemEntity item) {
        if (!isEnabled()) return;
        String label = item.getItem().getHoverName().getString();
        if (isSecretItem(label)) playSound();
    }

    /**
     * Whether an item name marks a secret item.
     */
    static boolean isSecretItem(String label) {
        String plain = ChatFormatting.stripFormatting(label);
        // A null label gives null here and is rejected.
        if (plain == null) return false;
        String trimmed = plain.trim();
        // Any label beginning with "Healing VIII" counts, whatever follows it.
        return SECRET_ITEM_NAMES.contains(trimmed) || trimmed.startsWith("Healing VIII");
    }

    /**
     * Whether the mute config silences a block sound.
     */
    public static boolean shouldMute(String soundKey, float volume, float pitch) {
        DungeonsExtraConfig.SecretChime chime = config();
        // Skips the key comparisons entirely when neither mute option is on.
        if (!chime.muteChestSound && !chime.muteLeverSound) return false;
        if (chime.muteChestSound && isChestSound(soundKey, volume, pitch)) return true;
        return chime.muteLeverSound && isLeverSound(soundKey, volume, pitch);
    }

    /**
     * True for the Minecraft sound patterns that identify a chest flourish.
     */
    static boolean isChestSound(String soundKey, float volume, float pitch) {
        return switch (soundKey) {
            // Matching uses exact float equality, so a chest opening at any other volume is not
            // muted. The pitch set is also compared through Float.equals, so the match is exact.
            case "block.chest.open" -> volume == 0.5F;
            case "block.note_block.harp" -> volume == 1.0F && CHEST_HARP_PITCHES.contains(pitch);
            default -> false;
        };
    }

    /**
     * True for the Minecraft sound patterns that identify a lever click.
     */
    static boolean isLeverSound(String soundKey, float volume, float pitch) {
        return switch (soundKey) {
            // A lever click matches only at volume 1 or 2 with this exact pitch. An anvil break at
            // this pitch is also treated as a lever sound.
            case "block.lever.click" -> (volume == 1.0F || volume == 2.0F) && pitch == 0.4920635F;
            case "block.anvil.break" -> volume == 1.0F && pitch == 1.6984127F;
            default -> false;
        };
    }

    /**
     * Plays the configured chime sound at the configured pitch through the UI channel.
     */
    public static void playSound() {
        playedForTesting++;
        Minecraft client = Minecraft.getInstance();
        SoundEvent sound = soundEvent(config().soundName);
        // The configured pitch is clamped to 0.5 to 2.0, so 3.0 plays at 2.0 and 0.1 plays at 0.5.
        float pitch = Math.clamp(config().soundPitch, 0.5F, 2.0F);
        SkyMeSounds.play(SkyMeSound.SECRET_CHIME, () ->
                client.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, 1.0F)));
    }

    /**
     * Resolves a sound id to its event, falling back to the experience-orb pickup chime.
     */
    static SoundEvent soundEvent(String soundName) {
        // The name is trimmed and lowercased first, so " Block.Note_Block.Bell " resolves like
        // "block.note_block.bell".
        Identifier id = soundName == null ? null : Identifier.tryParse(soundName.trim().toLowerCase(Locale.ROOT));
        // A null or unparseable name falls back to the experience-orb pickup sound.
        if (id == null) return SoundEvents.EXPERIENCE_ORB_PICKUP;
        // A well-formed id missing from the registry still yields an event for that id instead of
        // the fallback.
        return BuiltInRegistries.SOUND_EVENT.getOptional(id)
                .orElseGet(() -> SoundEvent.createVariableRangeEvent(id));
    }

    public static int playedForTesting() {
        return playedForTesting;
    }

    public static boolean isSecretItemForTesting(String label) {
        return isSecretItem(label);
    }
}
