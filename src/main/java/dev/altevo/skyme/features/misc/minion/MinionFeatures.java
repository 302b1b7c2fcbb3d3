/*
 * Ties each minion menu to a position in the world and keeps per-profile minion records keyed by
 * that position. A client-side use on an armour stand while on the private island stores the
 * stand's position. When a menu whose title matches MINION_TITLE then fully opens, that position
 * becomes the open minion, its record's name is set, the hopper profit is computed, and the OPEN
 * listeners receive the title and items. A per-tick check fires INVENTORY_CLOSE whenever the
 * tracked menu changes, and CLOSE once the minion title is no longer shown. Chat lines update the
 * open minion's record, and a world renderer draws names and emptied times above stored minions
 * within range.
 */
package dev.altevo.skyme.features.misc.minion;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The minions on the private island: which minion menu is open (matched to the armour stand the
 * player last clicked), the stored minions keyed by location with their names and last-emptied
 * times, names and emptied times drawn above them, the hopper profit of the open minion, and the
 * open / close events the other minion features listen to.
 */
public final class MinionFeatures {
    public static final String HOPPER_HUD_ID = "misc_minion_hopper_profit";
    /**
     * Applied with find(), so the title only has to contain a word-and-space name, "Minion" and a
     * roman tier.
     */
    static final Pattern MINION_TITLE = Pattern.compile("(?<name>[\\w ]+) Minion (?<tier>[IVX]+)");
    /**
     * Accepts both "ran out" and "run out", with or without "have", a trailing "!" and any text
     * after it.
     */
    static final Pattern EYEDROPS_RAN_OUT = Pattern.compile("Your Eye Drops? (?:have )?ran out!?.*|Your Eye Drops? (?:have )?run out!?.*");
    static final Pattern MINION_PLACE = Pattern.compile("You placed a minion! \\((?<count>\\d+)/(?<max>\\d+)\\)");
    static final Pattern MINION_PICKUP = Pattern.compile("You picked up a minion! You currently have (?<count>\\d+) out of a maximum of (?<max>\\d+) minions placed\\.");
    /**
     * Coin amounts may contain commas and dots.
     */
    static final Pattern MINION_COIN = Pattern.compile("You received (?<coins>[\\d,.]+) coins?!");
    static final Pattern MINION_UPGRADE = Pattern.compile("You have upgraded your Minion to Tier (?<tier>[IVX]+)");
    private static final Pattern HELD_COINS = Pattern.compile("Held Coins: (?<coins>[\\d,.]+)");
    /** Hopper slot of the minion menu. */
    private static final int HOPPER_SLOT = 28;

    static boolean minionInventoryOpen = false;
    /**
     * Survives between menus; reset only by a placement chat line or by the test hook.
     */
    private static @Nullable Vec3 lastClickedEntity = null;
    /**
     * Not cleared in checkClosed, so chat lines after the menu closes still resolve to the last
     * opened minion.
     */
    private static @Nullable Vec3 openMinion = null;
    private static @Nullable String openTitle = null;
    private static @Nullable String hopperDisplay = null;
    /**
     * The last fully opened menu of any kind, compared by identity in checkClosed.
     */
    private static MiscInventory.@Nullable Inventory lastInventory = null;

    private static final List<BiConsumer<String, Map<Integer, ItemStack>>> OPEN = new ArrayList<>();
    private static final List<Runnable> CLOSE = new ArrayList<>();
    private static final List<Consumer<MiscInventory.Inventory>> INVENTORY_CLOSE = new ArrayList<>();

    private MinionFeatures() {}

    public static void init() {
        UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            // PASS leaves the interaction itself unaffected; only the position is noted.
            if (level.isClientSide() && entity instanceof ArmorStand && isOnPrivateIsland()) lastClickedEntity = entity.position();
            return InteractionResult.PASS;
        });
        MiscInventory.onFullyOpened(inventory -> {
            // Stored before the title check, so close events fire for every menu and not just
            // minion menus.
            lastInventory = inventory;
            Matcher title = MINION_TITLE.matcher(inventory.title);
            if (!title.find() || !isOnPrivateIsland()) return;
            // The roman tier becomes a number, for example "XI" → 11.
            onOpen(inventory.title, title.group("name"), MiscText.romanToDecimal(title.group("tier")), inventory.items());
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> checkClosed());
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (overlay) return;
            try {
                onChat(MiscText.removeColor(message.getString()).trim());
            } catch (Exception exception) {
                SkyMe.LOGGER.error("[SkyMe] Minion chat handling failed", exception);
            }
        });
        HudManager.register(new HopperElement());
        WorldRender.register(MinionFeatures::render);
    }

    public static void onMinionOpen(BiConsumer<String, Map<Integer, ItemStack>> listener) {
        OPEN.add(listener);
    }

    public static void onMinionClose(Runnable listener) {
        CLOSE.add(listener);
    }

    public static void onInventoryClose(Consumer<MiscInventory.Inventory> listener) {
        INVENTORY_CLOSE.add(listener);
    }

    public static boolean isOnPrivateIsland() {
        // Only SkyBlock mode "dynamic" counts as the private island.
        return SkyblockState.isOnSkyblock() && SkyblockState.mode().equals("dynamic");
    }

    /** The open minion's storage key, or null. */
    public static @Nullable String openMinionKey() {
        return minionInventoryOpen && openMinion != null ? locationKey(openMinion) : null;
    }

    /** Where the open minion stands, or null. */
    public static @Nullable Vec3 openMinion() {
        return minionInventoryOpen ? openMinion : null;
    }

    /** The stored minions of this profile, keyed by location, or null without a profile. */
    public static @Nullable Map<String, MinionStorage.MinionData> minions() {
        var profile = MinionStorage.profileSpecific();
        return profile == null ? null : profile.minions;
    }

    static void onOpen(String title, String name, int tier, Map<Integer, ItemStack> items) {
        minionInventoryOpen = true;
        openTitle = title;
        // If no armour stand was used beforehand, openMinion is null and no record is created or
        // renamed.
        openMinion = lastClickedEntity;
        var minions = minions();
        if (openMinion != null && minions != null) {
            // A record is created the first time a minion at that position is opened.
            var data = minions.computeIfAbsent(locationKey(openMinion), _ -> new MinionStorage.MinionData());
            data.displayName = getMinionName(name, tier);
            MinionStorage.markDirty();
        }
        // hopperProfit looks up the record through openMinion, so it must run after openMinion is
        // assigned.
        hopperDisplay = hopperProfit(items.get(HOPPER_SLOT));
        for (var listener : OPEN) listener.accept(title, items);
    }

    /** Fires the close events once the tracked menu is gone. */
    static void checkClosed() {
        MiscInventory.Inventory current = MiscInventory.current();
        // An identity check, so switching straight from one menu to another also reports the old
        // menu as closed.
        if (lastInventory != null && current != lastInventory) {
            MiscInventory.Inventory closed = lastInventory;
            lastInventory = current;
            for (var listener : INVENTORY_CLOSE) listener.accept(closed);
        }
        if (!minionInventoryOpen) return;
        // The minion menu still counts as open while the current title equals the title it was
        // opened with.
        if (current != null && current.title.equals(openTitle)) return;
        minionInventoryOpen = false;
        openTitle = null;
        hopperDisplay = null;
        for (Runnable listener : CLOSE) listener.run();
    }

    static void onChat(String message) {
        Matcher matcher;
        var minions = minions();
        String key = openMinion == null ? null : locationKey(openMinion);
        if ((matcher = MINION_PICKUP.matcher(message)).matches()) {
            // Picking up the minion deletes its record.
            if (minions != null && key != null && minions.remove(key) != null) MinionStorage.markDirty();
        } else if (MINION_COIN.matcher(message).matches() || message.startsWith("You collected")) {
            // Emptying the hopper or collecting marks the minion emptied now.
            if (minions != null && key != null && minions.get(key) != null) {
                // lastClicked is the time shown as "Emptied ... ago" and the base of the hopper
                // profit rate.
                minions.get(key).lastClicked = System.currentTimeMillis();
                MinionStorage.markDirty();
            }
        } else if ((matcher = MINION_UPGRADE.matcher(message)).matches()) {
            if (minions != null && key != null && minions.get(key) != null) {
                var data = minions.get(key);
                // Swaps the trailing numeral for the new tier, for example "Cobblestone Minion V"
                // → "Cobblestone Minion XI"; this also works for tier-only names.
                data.displayName = data.displayName.replaceAll("[IVX]+$", matcher.group("tier"));
                MinionStorage.markDirty();
            }
        } else if (EYEDROPS_RAN_OUT.matcher(message).matches()) {
            TitleContainer.addTitle(new Title(Component.literal("§cEye Drops ran out!")), 60);
        } else if (MINION_PLACE.matcher(message).matches()) {
            // Forgets the clicked stand, so a newly placed minion's menu is not tied to the old
            // position.
            lastClickedEntity = null;
        }
    }

    /** "Cobblestone", 7 → "Cobblestone Minion VII", or just "VII" with the tier-only option. */
    static String getMinionName(String name, int tier) {
        String roman = toRoman(tier);
        return Minions.config().nameOnlyTier ? roman : name + " Minion " + roman;
    }

    /** "x:y:z" of the block the minion stands on. */
    static String locationKey(Vec3 position) {
        // Flooring rounds negatives down, for example (10.7, 64.0, -3.2) → "10:64:-4".
        return (int) Math.floor(position.x) + ":" + (int) Math.floor(position.y) + ":" + (int) Math.floor(position.z);
    }

    static @Nullable Vec3 parseLocation(String key) {
        String[] parts = key.split(":");
        if (parts.length != 3) return null;
        try {
            // Returns the block centre horizontally, for example "10:64:-4" → (10.5, 64, -3.5).
            // Keys that are malformed give null.
            return new Vec3(Integer.parseInt(parts[0]) + 0.5, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]) + 0.5);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /** "§eHopper: §6X coins/day" from the hopper's held coins and the time since the minion was emptied. */
    static @Nullable String hopperProfit(@Nullable ItemStack hopper) {
        if (hopper == null || hopper.isEmpty()) return null;
        double coins = -1;
        for (String line : MiscItems.cleanLore(hopper)) {
            Matcher matcher = HELD_COINS.matcher(line);
            // Commas are removed before parsing, so "1,234.5" → 1234.5; the last matching lore
            // line wins.
            if (matcher.find()) coins = Double.parseDouble(matcher.group("coins").replace(",", ""));
        }
        var minions = minions();
        String key = openMinion == null ? null : locationKey(openMinion);
        var data = minions == null || key == null ? null : minions.get(key);
        // -1 means no held-coins line was found; without a record or an emptied time, no rate is
        // given either.
        if (coins < 0 || data == null || data.lastClicked <= 0) return null;
        // Example: 50,000 coins, last emptied 12 hours ago → 0.5 days → 100,000 coins/day.
        double days = (System.currentTimeMillis() - data.lastClicked) / 86_400_000.0;
        // Skips the division when no time has passed, or when the stored time is in the future.
        if (days <= 0) return null;
        return "§eHopper: §6" + MiscText.shortFormat(coins / days) + " coins/day";
    }

    private static void render(WorldRender render) {
        if (!isOnPrivateIsland() || !Minions.config().nameDisplay) return;
        var player = Minecraft.getInstance().player;
        var minions = minions();
        if (player == null || minions == null) return;
        double range = Minions.config().displayDistance;
        for (var entry : minions.entrySet()) {
            Vec3 position = parseLocation(entry.getKey());
            // Keys that do not parse and minions beyond displayDistance are skipped.
            if (position == null || position.distanceTo(player.position()) > range) continue;
            var data = entry.getValue();
            render.submitText(Component.literal("§6" + data.displayName), position.add(0, 2.2, 0), true);
            if (data.lastClicked > 0) {
                render.submitText(Component.literal("§7Emptied " + MinionItemTracker.formatDuration(System.currentTimeMillis() - data.lastClicked) + " ago"),
                        position.add(0, 1.9, 0), true);
            }
        }
    }

    static String toRoman(int number) {
        // Builds the numeral greedily from the largest value down. Example: 14 → X + IV = "XIV"; 0
        // or a negative number gives "".
        int[] values = {10, 9, 5, 4, 1};
        String[] numerals = {"X", "IX", "V", "IV", "I"};
        StringBuilder roman = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            while (number >= values[i]) {
                roman.append(numerals[i]);
                number -= values[i];
            }
        }
        return roman.toString();
    }

    // ── Testing access ──

    static void resetForTesting() {
        minionInventoryOpen = false;
        lastClickedEntity = null;
        openMinion = null;
        openTitle = null;
        hopperDisplay = null;
        lastInventory = null;
    }

    static void setLastClickedEntityForTesting(@Nullable Vec3 position) {
        lastClickedEntity = position;
    }

    static @Nullable String displayForTesting() {
        return hopperDisplay;
    }

    /** HUD: the open minion's hopper profit. */
    private static final class HopperElement extends HudElement {
        HopperElement() {
            super(HOPPER_HUD_ID, Component.translatable("skyme.misc.hud.minionHopperProfit"));
        }

        private static String text(boolean preview) {
            // When no real value exists the placeholder is returned, though shouldRender then
            // hides it outside the preview.
            return hopperDisplay != null ? hopperDisplay : "§eHopper: §612.5k coins/day";
        }

        @Override
        public boolean isEnabled() {
            return Minions.config().hopperProfitDisplay;
        }

        @Override
        public boolean shouldRender() {
            return minionInventoryOpen && hopperDisplay != null;
        }

        @Override
        public int width(boolean preview) {
            return Minecraft.getInstance().font.width(text(preview));
        }

        @Override
        public int height(boolean preview) {
            return Minecraft.getInstance().font.lineHeight;
        }

        @Override
        public void render(GuiGraphicsExtractor graphics, boolean preview, float partialTick) {
            graphics.text(Minecraft.getInstance().font, text(preview), 0, 0, 0xFFFFFFFF, true);
        }

        @Override
        public int defaultX(int screenWidth, int screenHeight, int width) {
            // Centres the text horizontally.
            return screenWidth / 2 - width / 2;
        }

        @Override
        public int defaultY(int screenWidth, int screenHeight, int height) {
            return 20;
        }
    }
}
