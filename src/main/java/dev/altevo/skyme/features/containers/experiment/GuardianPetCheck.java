package dev.altevo.skyme.features.containers.experiment;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.fishing.PetTracker;
import dev.altevo.skyme.features.misc.pet.PetManager;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.util.SkyblockState;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

public final class GuardianPetCheck {
    private static final String TABLE_MENU = "Experimentation Table";
    private static final String TABLE_TEXTURE =
            "e529abc8830953f4d91edfff24695a9f62758fa4c51b29ac246c3749eaae89b3";
    private static final String GUARDIAN = "GUARDIAN";

    /** How long the silence command keeps the feature quiet. */
    public static final long SILENCE_MILLIS = 30L * 60_000L;
    private static final long WARN_COOLDOWN_MILLIS = 1_000L;
    private static final long MENU_WARN_COOLDOWN_MILLIS = 60_000L;

    /** The pet state the decision needs. */
    public enum PetState {
        /** The active pet is a Guardian - never block. */
        GUARDIAN,
        /** Any other pet is active - block. */
        OTHER,
        /** The tracked pet is confirmed gone - block. */
        NONE,
        /** No active pet is known - never block. */
        UNKNOWN
    }

    /** Millisecond clock; replaceable so tests can drive the time the cooldowns read. */
    private static LongSupplier clock = System::currentTimeMillis;

    /** Resolves the current pet state; replaceable for the same reason. */
    private static Supplier<PetState> petState = GuardianPetCheck::currentPetState;

    /** Absolute timestamp until which nothing is said, set by the silence command. */
    private static long silencedUntil = 0L;

    /**
     * Half of Long.MIN_VALUE makes the first warning pass: now minus this cannot overflow, whereas
     * now minus Long.MIN_VALUE would wrap negative and suppress it.
     */
    private static long lastWarn = Long.MIN_VALUE / 2;
    private static long lastMenuWarn = Long.MIN_VALUE / 2;
    private static int warnings = 0;

    /** Whether the Unknown state has already explained itself this session. */
    private static boolean unknownHinted = false;

    private GuardianPetCheck() {}

    /**
     * Registers the entity hook, the block hook, the menu hook and the {@code /skyme guardianCheck continue} command.
     * The menu hook is a fallback for opens the world hooks missed.
     */
    public static void init() {
        // Client side only; FAIL cancels the interaction, PASS lets other handlers decide.
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) ->
                level.isClientSide() && isTable(entity) && stopsClick() ? InteractionResult.FAIL : InteractionResult.PASS);
        // isTableAt runs before stopsClick, so block clicks away from a table never warn.
        UseBlockCallback.EVENT.register((player, level, hand, hit) ->
                level.isClientSide() && isTableAt(level, hit.getBlockPos()) && stopsClick()
                        ? InteractionResult.FAIL : InteractionResult.PASS);
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            // Exact title match; a renamed or prefixed title bypasses this fallback.
            if (TABLE_MENU.equals(screen.getTitle().getString())) onMenuOpened();
        });
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) ->
                dispatcher.register(ClientCommands.literal("skyme")
                        .then(ClientCommands.literal("guardianCheck")
                                .then(ClientCommands.literal("continue").executes(ctx -> {
                                    silence();
                                    return 1;
                                })))));
    }

    /** The whole decision. Unknown answers false. */
    public static boolean shouldStop() {
        if (!SkyMeConfigManager.get().containers.experiments.guardianPetCheck) return false;
        if (!SkyblockState.skyblockFeaturesActive()) return false;
        // silencedUntil starts at 0, so with a wall clock the feature begins unsilenced.
        if (clock.getAsLong() < silencedUntil) return false;
        PetState state = petState.get();
        return state == PetState.OTHER || state == PetState.NONE;
    }

    /**
     * Production resolver. The tracker is asked first; the skyblock-id manager is only consulted
     * when the tracker names no pet.
     */
    static PetState currentPetState() {
        // Checked first, so a confirmed-gone pet is NONE whatever name the tracker or the manager
        // would still report.
        if (PetTracker.noPetKnown()) return PetState.NONE;
        String tracked = PetTracker.currentPetName();
        // The tracker name is trimmed and compared case-insensitively; the manager id below must
        // equal GUARDIAN exactly.
        if (tracked != null) return tracked.trim().equalsIgnoreCase("Guardian") ? PetState.GUARDIAN : PetState.OTHER;
        String manager = PetManager.activePetType();
        if (manager != null) return manager.equals(GUARDIAN) ? PetState.GUARDIAN : PetState.OTHER;
        return PetState.UNKNOWN;
    }

    /**
     * Swallows a blocked click; the caller returns FAIL when this is true. The warning itself is
     * rate-limited. Returns true even while warnings are suppressed.
     */
    public static boolean stopsClick() {
        if (!shouldStop()) return false;
        long now = clock.getAsLong();
        // Only the message is rate-limited; inside the cooldown the click is still swallowed
        // because true is returned below.
        if (now - lastWarn >= WARN_COOLDOWN_MILLIS) {
            lastWarn = now;
            warn();
        }
        return true;
    }

    /** Fallback for opens the entity and block hooks missed; warns only, cannot veto an open. */
    private static void onMenuOpened() {
        // The hint is only considered when nothing is blocked, so it never accompanies a warning.
        if (!shouldStop()) {
            hintUnknown();
            return;
        }
        long now = clock.getAsLong();
        // The menu has its own, longer cooldown, independent of the click cooldown, so a
        // world-hook warning does not mute it.
        if (now - lastMenuWarn < MENU_WARN_COOLDOWN_MILLIS) return;
        lastMenuWarn = now;
        warn();
    }

    /** Tells the player, once per session, that the check is standing down because the pet is unknown. */
    private static void hintUnknown() {
        if (unknownHinted) return;
        // These repeat the gates of shouldStop, so the hint stays quiet when the feature is off,
        // outside Skyblock or silenced.
        if (!SkyMeConfigManager.get().containers.experiments.guardianPetCheck) return;
        if (!SkyblockState.skyblockFeaturesActive()) return;
        if (clock.getAsLong() < silencedUntil) return;
        if (petState.get() != PetState.UNKNOWN) return;
        // Set before messaging; nothing but the testing reset clears it, so it fires at most once
        // per session.
        unknownHinted = true;
        SkyMe.message(Component.translatable("skyme.containers.guardianCheck.unknown").withStyle(ChatFormatting.GRAY));
    }

    /** The {@code /skyme guardianCheck continue} handler: silence the feature for thirty minutes. */
    public static void silence() {
        // Counts from now rather than adding to any remaining time: 1,800,000 ms after the latest
        // call.
        silencedUntil = clock.getAsLong() + SILENCE_MILLIS;
        SkyMe.message(Component.translatable("skyme.containers.guardianCheck.silenced")
                .withStyle(ChatFormatting.GRAY));
    }

    private static void warn() {
        // Counts only warnings that got past a cooldown, from clicks and menu opens alike.
        warnings++;
        SkyMeSounds.play(SkyMeSound.GUARDIAN_PET_CHECK, () ->
                Minecraft.getInstance().getSoundManager().play(
                        SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BASS.value(), 0.7f)));
        Component warning = Component.translatable("skyme.containers.guardianCheck.warning")
                .withStyle(ChatFormatting.RED)
                .append(" ")
                .append(Component.translatable("skyme.containers.guardianCheck.continue")
                        .withStyle(style -> style.withColor(ChatFormatting.YELLOW)
                                .withClickEvent(new ClickEvent.RunCommand("/skyme guardianCheck continue"))
                                .withHoverEvent(new HoverEvent.ShowText(
                                        Component.translatable("skyme.containers.guardianCheck.continue.hover")))));
        SkyMe.message(warning);
    }

    /** Recognizes the table's armour stand by the texture blob on its head. */
    public static boolean isTable(Entity entity) {
        return entity instanceof ArmorStand stand
                && stand.hasItemInSlot(EquipmentSlot.HEAD)
                && isTableTexture(DungeonsUtil.getHeadTexture(stand.getItemBySlot(EquipmentSlot.HEAD)));
    }

    /** Finds any experiment table stand near the clicked block. */
    public static boolean isTableAt(Level level, BlockPos pos) {
        if (!SkyMeConfigManager.get().containers.experiments.guardianPetCheck) return false;
        if (!SkyblockState.skyblockFeaturesActive()) return false;
        // The block's 1×1×1 box grown by 1.5 sideways and 2.5 vertically gives a 4×6×4 search
        // region.
        return !level.getEntitiesOfClass(ArmorStand.class,
                new AABB(pos).inflate(1.5, 2.5, 1.5),
                GuardianPetCheck::isTable).isEmpty();
    }

    /** Substring match on the decoded blob, not equality. */
    static boolean isTableTexture(String headValue) {
        // An empty head value never matches, so no decode is attempted.
        if (headValue.isEmpty()) return false;
        try {
            // Substring, not equality, because the decoded value is a larger text that merely
            // contains the hash; malformed Base64 throws IllegalArgumentException and counts as no
            // match.
            return new String(Base64.getDecoder().decode(headValue), StandardCharsets.UTF_8).contains(TABLE_TEXTURE);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /*====================================== TESTING HELPERS ======================================*/

    /** Test-only: replace the clock / pet reader and reset all state so tests stay independent. */
    public static void setUpForTesting(@Nullable LongSupplier clockSupplier,
                                       @Nullable Supplier<@Nullable String> petNameSupplier) {
        // Null restores the system clock, and a null pet supplier restores the production
        // resolver.
        clock = clockSupplier != null ? clockSupplier : System::currentTimeMillis;
        petState = petNameSupplier == null ? GuardianPetCheck::currentPetState
                : () -> {
                    String name = petNameSupplier.get();
                    if (name == null) return PetState.UNKNOWN;
                    // In the test supplier, null means UNKNOWN and the literal "NONE" means the
                    // pet is gone.
                    if (name.equals("NONE")) return PetState.NONE;
                    return name.equals(GUARDIAN) ? PetState.GUARDIAN : PetState.OTHER;
                };
        silencedUntil = 0L;
        lastWarn = Long.MIN_VALUE / 2;
        lastMenuWarn = Long.MIN_VALUE / 2;
        warnings = 0;
        unknownHinted = false;
    }

    /** Test-only: the production resolver. */
    public static PetState currentPetStateForTesting() {
        return currentPetState();
    }

    /** Test-only: how many rate-limited warnings went through. */
    public static int warningsForTesting() {
        return warnings;
    }
}
