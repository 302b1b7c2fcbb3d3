package dev.altevo.skyme.features.customization;

import dev.altevo.skyme.features.combat.FlareDisplay;
import dev.altevo.skyme.features.items.ItemsErrors;
import dev.altevo.skyme.util.item.ItemUtils;
import dev.altevo.skyme.util.item.ItemsItemUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;

import org.jspecify.annotations.Nullable;

/**
 * Shows a flare stand deployed from a larped flare as the flare type it's pretending to be.
 */
public final class LarpFlares {
    /** How long after a larper was last seen holding a flare the match still counts. */
    private static final int HELD_TICKS = 100;
    /** How long after a flare spawns it stays eligible to be claimed. */
    private static final int NEW_TICKS = 60;

    /** Squared distance within which a bearer can claim a new flare. */
    private static final double DEPLOY_RANGE_SQR = 24.0 * 24.0;

    /**
     * Only players within 64 blocks of the local player (4096 squared) are watched.
     */
    private static final double WATCH_RANGE_SQR = 64.0 * 64.0;
    /**
     * The map keeps one hold per player. The offhand is remembered after the main hand, so it wins
     * when both hold larped flares.
     */
    private static final Map<UUID, Held> HELD = new HashMap<>();
    /**
     * The map is keyed by network id. The entity UUID is kept too because ids can be reused after
     * the stand is gone.
     */
    private static final Map<Integer, Shown> SHOWN = new HashMap<>();
    private static @Nullable ClientLevel lastLevel;
    private static int ticks;

    private LarpFlares() {
    }

    private record Held(String itemUuid, FlareDisplay.FlareType real, FlareDisplay.FlareType shown, int tick) {
    }

    private record Shown(UUID entity, FlareDisplay.FlareType type) {
    }

    /** Wires the tracker's events. */
    static void init() {
        // Exceptions are caught and logged so a failure here stays out of the shared tick event.
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
            try {
                tick(minecraft);
            } catch (RuntimeException e) {
                ItemsErrors.log("Larper Mode flares", e);
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
    }

    private static void clear() {
        HELD.clear();
        SHOWN.clear();
    }

    private static void tick(Minecraft minecraft) {
        ClientLevel level = minecraft.level;
        // Entity ids only mean something within one level, so switching or leaving the level drops
        // all state.
        if (level != lastLevel) {
            lastLevel = level;
            clear();
        }
        if (level == null || minecraft.player == null) {
            return;
        }

        ticks++;
        // Every 20 ticks, entries whose stand died or whose id now belongs to another entity are
        // dropped. This runs even while Larper is off.
        if (ticks % 20 == 0) {
            SHOWN.entrySet().removeIf(entry -> !isFlare(level.getEntity(entry.getKey()), entry.getValue()));
        }

        if (!Larper.enabled()) {
            // Holds are dropped while disabled so stale ones can't claim stands after re-enabling.
            // SHOWN is kept, but shown() returns null meanwhile.
            HELD.clear();
            return;
        }

        for (Player player : level.players()) {
            if (player.distanceToSqr(minecraft.player) > WATCH_RANGE_SQR) {
                continue;
            }
            remember(player, player.getMainHandItem());
            remember(player, player.getOffhandItem());
        }
        // A hold expires after 100 ticks without being seen again.
        HELD.values().removeIf(held -> ticks - held.tick() > HELD_TICKS);
        // With no candidate bearers, the entity scan is skipped.
        if (HELD.isEmpty()) {
            return;
        }

        for (Entity entity : level.entitiesForRendering()) {
            // Only stands at most 60 ticks old can be claimed.
            if (!(entity instanceof ArmorStand stand) || stand.tickCount > NEW_TICKS) {
                continue;
            }
            // Each stand is matched only once.
            if (SHOWN.containsKey(stand.getId())) {
                continue;
            }
            FlareDisplay.FlareType type = FlareDisplay.getFlareTypeForTexture(
                    ItemsItemUtils.getHeadTexture(stand.getItemBySlot(EquipmentSlot.HEAD)));
            if (type == null) {
                continue;
            }
            match(level, stand, type);
        }
    }

    /** Whether {@code shown} still tracks a live flare stand rather than whatever now has the id. */
    private static boolean isFlare(@Nullable Entity entity, Shown shown) {
        return entity instanceof ArmorStand && entity.isAlive() && entity.getUUID().equals(shown.entity());
    }

    /** Notes {@code player} holding a {@linkplain Larper#larp larped} flare. */
    private static void remember(Player player, ItemStack stack) {
        FlareDisplay.FlareType type = FlareDisplay.FlareType.byItemId(ItemUtils.getItemId(stack));
        if (type == null) {
            return;
        }
        Larper.Larp larp = Larper.larp(stack);
        FlareDisplay.FlareType shown = larp == null ? null : FlareDisplay.FlareType.byItemId(larp.asItem());
        // Only a flare larped as a different flare type is worth tracking.
        if (shown == null || shown == type) {
            return;
        }
        // Storing the current tick refreshes the hold on every tick the flare stays in hand.
        HELD.put(player.getUUID(), new Held(ArmorCustomization.uuid(stack), type, shown, ticks));
    }

    /**
     * Claims a newly spawned flare of {@code type} for the nearest larper who held one.
     *
     * <p>The bearer must no longer have <i>that exact item</i>, identified by SkyBlock UUID: a
     * flare that is still in hand hasn't been placed.
     */
    private static void match(ClientLevel level, ArmorStand stand, FlareDisplay.FlareType type) {
        UUID bearer = null;
        double closest = DEPLOY_RANGE_SQR;
        for (var entry : HELD.entrySet()) {
            Held held = entry.getValue();
            if (held.real() != type) {
                continue;
            }
            Player player = level.getPlayerByUUID(entry.getKey());
            // A flare that is still in hand hasn't been placed, so it can't be this stand.
            if (player == null || stillHas(player, held.itemUuid())) {
                continue;
            }
            double distance = player.distanceToSqr(stand);
            // The comparison is strict: a bearer at exactly 24 blocks (576 squared) doesn't
            // qualify. On a tie the first entry iterated wins.
            if (distance < closest) {
                bearer = entry.getKey();
                closest = distance;
            }
        }
        if (bearer == null) {
            return;
        }
        // Removing the bearer consumes the hold, so one larped flare disguises at most one stand.
        // The entry is non-null because bearer was taken from HELD.
        SHOWN.put(stand.getId(), new Shown(stand.getUUID(), HELD.remove(bearer).shown()));
    }

    /**
     * Whether {@code player} still has the item with this SkyBlock {@code uuid}.
     *
     * <p>For the local player the whole inventory is checked; for other players only their hands.
     */
    private static boolean stillHas(Player player, String uuid) {
        // For the local player the whole inventory is checked. For others only their hands are
        // checked.
        if (player == Minecraft.getInstance().player) {
            Inventory inventory = player.getInventory();
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                if (uuid.equals(ArmorCustomization.uuid(inventory.getItem(slot)))) {
                    return true;
                }
            }
            return false;
        }
        return uuid.equals(ArmorCustomization.uuid(player.getMainHandItem()))
                || uuid.equals(ArmorCustomization.uuid(player.getOffhandItem()));
    }

    /** The flare {@code entity} is impersonating under the larper, or {@code null}. */
    public static FlareDisplay.@Nullable FlareType shown(Entity entity) {
        if (SHOWN.isEmpty() || !Larper.enabled()) {
            return null;
        }
        Shown shown = SHOWN.get(entity.getId());
        // The UUID check stops a reused id from inheriting another stand's disguise.
        return shown != null && shown.entity().equals(entity.getUUID()) ? shown.type() : null;
    }

    /** The alias's texture profile for the stand's head slot, or {@code null}. */
    public static @Nullable ResolvableProfile head(Entity entity) {
        FlareDisplay.FlareType shown = entity instanceof ArmorStand ? shown(entity) : null;
        return shown == null ? null : ArmorCustomization.getProfile(shown.texture());
    }

    /** Drops all state, for unit tests. */
    public static void resetForTesting() {
        clear();
    }

    public static int shownForTesting() {
        return SHOWN.size();
    }
}
