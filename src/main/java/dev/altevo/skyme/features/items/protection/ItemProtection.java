/*
 * Guards SkyBlock items against being dropped, sold, salvaged, put into item frames or consumed,
 * using persisted sets of item UUIDs and SkyBlock ids plus config rules for starred and
 * rarity-upgraded items. init loads ProtectionData, registers the protect key, a /skyme
 * protectItem command and Fabric use and tooltip callbacks, so it must run before any public hook,
 * since protectKey is assigned there. Toggling goes through handleKeyPressed, which edits the
 * shared ProtectionData sets and saves them. getProtectType is the classifier shared by tooltips,
 * overlays, slot clicks and drops, while isItemProtected looks only at the UUID set.
 */
package dev.altevo.skyme.features.items.protection;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.ItemsConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.items.ItemsChatState;
import dev.altevo.skyme.features.items.ItemsErrors;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemsItemUtils;

import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

import static org.lwjgl.glfw.GLFW.GLFW_KEY_P;

public final class ItemProtection {

    /**
     * Reasons an item counts as protected; getProtectType tests UUID, then SkyblockID, Starred,
     * RarityUpgraded and HypixelBullshit, and returns None when nothing matches.
     */
    public enum ProtectType {
        UUID,
        SkyblockID,
        Starred,
        RarityUpgraded,
        None,
        HypixelBullshit
    }


    public static final KeyMapping.Category KEY_CATEGORY = KeyMapping.Category.register(SkyMe.id("items"));
    public static final Identifier ITEM_PROTECTION_TEX = SkyMe.id("items/item_protection");
    /**
     * Stays null until init runs, and onHandleKeybinds and onContainerKeyPressed dereference it.
     */
    public static KeyMapping protectKey;

    private ItemProtection() {
    }


    /**
     * Slot id that container menus use for a click outside the window, which drops the carried
     * stack.
     */
    private static final int OUT_OF_BOUNDS_SLOT = -999;
    private static final Component NO_UUID_TEXT = Component.translatable("skyme.items.protection.noItemUuid").withStyle(ChatFormatting.RED);
    private static final Component UNABLE_TO_PROTECT_TEXT = Component.translatable("skyme.items.protection.unableToProtect").withStyle(ChatFormatting.RED);
    private static final Component ENABLE_FEATURE_TEXT = Component.translatable("skyme.items.protection.enableFeature").withStyle(ChatFormatting.RED);
    private static final Component ENABLE_ID_TEXT = Component.translatable("skyme.items.protection.enableSkyblockId").withStyle(ChatFormatting.RED);
    /**
     * SkyBlock ids whose use is cancelled when protectValuableConsumables is on, matched against
     * ItemsItemUtils.getItemId.
     */
    private static final Set<String> PROTECTED_CONSUMABLES = Set.of(
            "NEW_BOTTLE_OF_JYRRE",
            "DARK_CACAO_TRUFFLE",
            "DISCRITE",
            "MOBY_DUCK",
            "ROSEWATER_FLASK"
    );

    public static void init() {
        // Loaded first so the callbacks registered below read persisted sets from
        // ProtectionData.get().
        ProtectionData.load();
        protectKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.skyme.items.protectItem",
                GLFW_KEY_P,
                KEY_CATEGORY
        ));
        LockSlots.init();

        ClientTickEvents.END_CLIENT_TICK.register((client) -> {
            // The lock-slot key is drained at the end of every tick so its queued clicks never
            // pile up and fire later.
            while (LockSlots.lockSlotKey.consumeClick()) {
                // discard queued presses
            }
        });

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(ClientCommands.literal("skyme")
                .then(ClientCommands.literal("protectItem")
                        .executes(context -> {
                            // Does nothing without a player but still returns 1, which Brigadier
                            // treats as success.
                            if (context.getSource().getPlayer() != null) onProtectCommand(context.getSource().getPlayer());
                            return 1;
                        })
                )));

        // Blocks placing an item into an empty item frame, only on the client side, on SkyBlock
        // and in the "dynamic" or "garden" mode; frames that already hold an item always pass.
        UseEntityCallback.EVENT.register((player, level, interactionHand, entity, entityHitResult) -> {
            if (!level.isClientSide() || !config().enabled || !SkyblockState.isOnSkyblock()) return InteractionResult.PASS;
            final String mode = SkyblockState.mode();
            if (!mode.equals("dynamic") && !mode.equals("garden")) return InteractionResult.PASS;

            if (entity instanceof ItemFrame itemFrame) {
                if (!itemFrame.getItem().isEmpty()) return InteractionResult.PASS;
                // FAIL cancels the interaction; isItemProtected covers only UUID-protected items,
                // so starred or id-protected items can still go into frames.
                if (isItemProtected(player.getItemInHand(interactionHand))) return InteractionResult.FAIL;
            }
            return InteractionResult.PASS;
        });
        // Item use and block use share one check, so a listed consumable is also blocked while
        // aiming at a block.
        UseItemCallback.EVENT.register((player, level, interactionHand) -> onConsumableUse(player, level, interactionHand));
        UseBlockCallback.EVENT.register((player, level, interactionHand, blockHitResult) -> onConsumableUse(player, level, interactionHand));
        ItemTooltipCallback.EVENT.register((item, tooltipContext, tooltipFlag, lines) -> {
            // Tooltips can be built off the client thread; those calls are skipped entirely.
            if (!Minecraft.getInstance().isSameThread()) return;
            try {
                if (!config().enabled || !active() || item.isEmpty() || lines.isEmpty()) return;

                if (!(Minecraft.getInstance().gui.screen() instanceof AbstractContainerScreen<?>)) return;

                final ProtectType protectType = getProtectType(item);
                if (protectType != ProtectType.None) {
                    // Index 1 places the line right under the item name; the lines.isEmpty() check
                    // above keeps that index valid.
                    lines.add(1, Component.literal("§aProtected by SkyMe §7(" + protectType.name() + ")"));
                }
            } catch (final Exception e) {
                // Errors are logged and swallowed so one bad item cannot break tooltip rendering.
                ItemsErrors.log("Item protection tooltip failed", e);
            }
        });
    }

    /**
     * Handles the protect key while no screen is open, toggling the main-hand item once per queued
     * click; container screens use onContainerKeyPressed instead.
     */
    public static void onHandleKeybinds(final Minecraft mc) {
        if (mc.player == null || mc.gui.screen() != null || !SkyblockState.isOnSkyblock() || !active()) return;
        boolean pressedProtectKey = false;
        // Clicks are consumed even when the feature is disabled, so they do not replay once it is
        // enabled.
        while (protectKey.consumeClick()) {
            pressedProtectKey = true;
            if (config().enabled) {
                handleKeyPressed(mc.player.getMainHandItem());
            }
        }

        // Only matters when the protect key is bound to the same key as advancements.
        if (pressedProtectKey && config().enabled && protectKey.same(mc.options.keyAdvancements)) {
            // swallow the shared key so the advancements screen does not open
            while (mc.options.keyAdvancements.consumeClick()) {

            }
        }
    }

    public static void onProtectCommand(final LocalPlayer player) {
        if (config().enabled) {
            handleKeyPressed(player.getMainHandItem());
        } else {
            player.sendSystemMessage(SkyMe.prefix().append(ENABLE_FEATURE_TEXT));
        }
    }

    /**
     * FAIL only on the client-side level; server-side calls always pass.
     */
    private static InteractionResult onConsumableUse(final Player player, final Level level, final InteractionHand hand) {
        if (level.isClientSide() && isProtectedConsumable(player.getItemInHand(hand))) {
            return InteractionResult.FAIL;
        }
        return InteractionResult.PASS;
    }

    public static boolean isProtectedConsumable(final ItemStack item) {
        // An item with no SkyBlock id yields an empty string and is never treated as a protected
        // consumable.
        if (!config().protectValuableConsumables || !SkyblockState.isOnSkyblock() || !active()) return false;
        final String id = ItemsItemUtils.getItemId(item);
        return !id.isEmpty() && PROTECTED_CONSUMABLES.contains(id);
    }

    static ItemsConfig.Protection config() {
        return SkyMeConfigManager.get().items.protection;
    }

    static boolean active() {
        return SkyblockState.skyblockFeaturesActive();
    }


    /**
     * Items without a UUID are never protected here, so SkyBlock-id protection does not reach the
     * item-frame, icon or outside-click checks that use this method.
     */
    public static boolean isItemProtected(final @Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty() || !config().enabled) return false;
        final String itemUUID = ItemsItemUtils.getItemUuid(stack);
        return !itemUUID.isEmpty() && ProtectionData.get().uuids.contains(itemUUID);
    }


    /**
     * The first matching rule wins: a starred item whose UUID is also stored reports UUID, not
     * Starred.
     */
    public static ProtectType getProtectType(final ItemStack item) {
        if (item.isEmpty() || !config().enabled) return ProtectType.None;
        final ItemsConfig.Protection protection = config();
        final String uuid = ItemsItemUtils.getItemUuid(item);


        if (!uuid.isBlank() && ProtectionData.get().uuids.contains(uuid)) return ProtectType.UUID;

        if (protection.protectSkyblockId) {
            final String itemId = NoammItemId.of(item);
            if (!itemId.isBlank() && ProtectionData.get().ids.contains(itemId)) return ProtectType.SkyblockID;
        }

        final CompoundTag data = ItemsItemUtils.getCustomData(item);
        final String displayName = ChatFormatting.stripFormatting(item.getHoverName().getString());
        // Either custom data upgrade_level above 0 or a ✪ in the unformatted name counts; the null
        // check guards the stripFormatting result.
        if (protection.protectStarred && (data.getIntOr("upgrade_level", 0) > 0 || displayName != null && displayName.contains("✪"))) {
            return ProtectType.Starred;
        }
        if (protection.protectRecombobulated && data.getIntOr("rarity_upgrades", 0) > 0) {
            return ProtectType.RarityUpgraded;
        }
        // quiver_arrow is stored as a string, and anything other than "true" (any case) parses as
        // false; such arrows are flagged unless the stack is the one in hotbar slot 8.
        if (Boolean.parseBoolean(data.getStringOr("quiver_arrow", "false")) && !inLastHotbarSlot(item)) {
            return ProtectType.HypixelBullshit;
        }
        return ProtectType.None;
    }

    private static boolean inLastHotbarSlot(final ItemStack item) {
        final LocalPlayer player = Minecraft.getInstance().player;
        // Slot 8 is the last hotbar slot; == compares identity, so only that exact stack object
        // matches, not an equal copy.
        return player != null && player.getInventory().getItem(8) == item;
    }

    /**
     * Toggles protection by UUID when the item has one, otherwise by SkyBlock id. Example: an item
     * with a blank UUID, id "X" and protectSkyblockId off gets the ENABLE_ID message and nothing
     * is stored; with it on, "X" is added to data.ids.
     */
    public static void handleKeyPressed(final ItemStack item) {
        final LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;

        if (!active()) {
            player.sendSystemMessage(SkyMe.prefix().append(UNABLE_TO_PROTECT_TEXT));
            return;
        }

        if (item.isEmpty()) {
            player.sendSystemMessage(SkyMe.prefix().append(NO_UUID_TEXT));
            return;
        }

        final boolean notify = config().notifyOnToggle;
        final ProtectionData.Data data = ProtectionData.get();
        final String uuid = ItemsItemUtils.getItemUuid(item);
        final String itemId = NoammItemId.of(item);
        final boolean useUuid = !uuid.isBlank();


        if (!useUuid && itemId.isBlank()) {
            player.sendSystemMessage(SkyMe.prefix().append(NO_UUID_TEXT));
            return;
        }

        if (!useUuid && !config().protectSkyblockId) {
            player.sendSystemMessage(SkyMe.prefix().append(ENABLE_ID_TEXT));
            return;
        }

        final Set<String> values = useUuid ? data.uuids : data.ids;
        final String target = useUuid ? uuid : itemId;

        // remove returns true only if the value was present, so a second press on the same item
        // unprotects it.
        if (values.remove(target)) {
            if (notify) {
                player.sendSystemMessage(SkyMe.prefix().append(Component.translatable("skyme.items.protection.removed", item.getHoverName())));
            }
        } else {
            values.add(target);
            if (notify) {
                player.sendSystemMessage(SkyMe.prefix().append(Component.translatable("skyme.items.protection.added", item.getHoverName())
                        .append(" ").append(Component.translatable("skyme.items.protection.added.safer").withStyle(ChatFormatting.ITALIC))));
            }
        }
        // Saved after both adding and removing, so every toggle is persisted at once.
        ProtectionData.save();
    }

    static void notifyBlocked() {
        if (config().notifyOnBlocked && Minecraft.getInstance().player != null) {
            Minecraft.getInstance().player.sendSystemMessage(SkyMe.prefix().append(Component.translatable("skyme.items.protection.blocked").withStyle(ChatFormatting.RED)));
        }
    }

    /**
     * Returns true when the protect key toggled the hovered item and otherwise defers to
     * LockSlots; null means no player or features inactive.
     */
    public static @Nullable Boolean onContainerKeyPressed(final AbstractContainerScreen<?> screen, final @Nullable Slot focusedSlot, final KeyEvent input) {
        final Minecraft client = Minecraft.getInstance();
        if (client.player == null || !active()) return null;

        // Escape and a protect key that shares the inventory key's binding are left alone so
        // closing the screen still works.
        if (config().enabled && protectKey.matches(input) && !input.isEscape() && !client.options.keyInventory.matches(input)
                && focusedSlot != null && !focusedSlot.getItem().isEmpty()) {
            handleKeyPressed(focusedSlot.getItem());
            return true;
        }

        return LockSlots.onKeyPressed(focusedSlot, input);
    }

    /**
     * Works in two stages. First, any protection type blocks throws and outside clicks, clicks on
     * a valid slot while a noamm sell menu is open, and every click on a HypixelBullshit item.
     * Then, for a UUID-protected hovered item only, it blocks throws, salvage, trade, auction and
     * dungeon chest menus, and NPC sell menus except for their sell or buyback button.
     */
    public static boolean shouldCancelSlotClick(final AbstractContainerScreen<?> screen, final @Nullable Slot focusedSlot, final int slotId, final int button, final ContainerInput slotActionType) {
        if (!config().enabled || !active() || Minecraft.getInstance().player == null) return false;

        final AbstractContainerMenu handler = screen.getMenu();
        final String title = screen.getTitle().getString();

        // Handles a carried UUID-protected stack dropped outside the window before the general
        // check.
        if (slotId == OUT_OF_BOUNDS_SLOT && isItemProtected(handler.getCarried())) {
            notifyBlocked();
            return true;
        }

        // Carried stack for an outside click, the slot's stack for a valid index, EMPTY for
        // anything else such as -1 or an index past the end.
        final ItemStack checkedItem = slotId == OUT_OF_BOUNDS_SLOT ? handler.getCarried() : (slotId >= 0 && slotId < handler.slots.size() ? handler.slots.get(slotId).getItem() : ItemStack.EMPTY);
        if (!checkedItem.isEmpty()) {
            final ProtectType protectType = getProtectType(checkedItem);
            if (protectType != ProtectType.None) {
                final boolean throwOrOutside = slotActionType == ContainerInput.THROW || slotId == OUT_OF_BOUNDS_SLOT;
                // Any valid index counts here, including the player-inventory slots at the end of
                // the menu.
                final boolean noammSellItem = isNoammSellMenu(handler) && slotId >= 0 && slotId < handler.slots.size();
                if (throwOrOutside || noammSellItem || protectType == ProtectType.HypixelBullshit) {
                    notifyBlocked();
                    return true;
                }
            }
        }

        // The second stage uses the hovered slot rather than slotId and only UUID protection.
        if (focusedSlot == null || !isItemProtected(focusedSlot.getItem())) return false;

        // Titles are compared exactly as shown, including the two spaces after "You"; "Chest"
        // blocks only while in a dungeon.
        final boolean shouldBlock = slotActionType == ContainerInput.THROW
                || title.equals("Salvage Items")
                || title.startsWith("You  ") || title.endsWith("Auction House") || title.equals("Create Auction") || title.equals("Create BIN Auction")
                || (SkyblockState.isInDungeon() && title.equals("Chest"))
                || (handler instanceof ChestMenu && !isNpcSellButton(focusedSlot) && isNpcSellMenu(handler));

        if (shouldBlock) notifyBlocked();
        return shouldBlock;
    }

    /**
     * Scans every slot, player inventory included, for a stack named "Sell Item" or "Sell
     * Inventory" or one with a lore line containing "buyback".
     */
    public static boolean isNpcSellMenu(final AbstractContainerMenu handler) {
        for (final Slot slot : handler.slots) {
            final ItemStack stack = slot.getItem();
            if (stack.isEmpty()) continue;
            final String name = stack.getHoverName().getString();
            if (name.equals("Sell Item") || name.equals("Sell Inventory")) return true;
            if (ItemsItemUtils.getLoreLineIf(stack, line -> line.contains("buyback")) != null) return true;
        }
        return false;
    }

    /**
     * Same test for a single slot, letting the sell or buyback button itself be clicked inside a
     * sell menu.
     */
    public static boolean isNpcSellButton(final Slot slot) {
        final String name = slot.getItem().getHoverName().getString();
        return name.equals("Sell Item") || name.equals("Sell Inventory") || ItemsItemUtils.getLoreLineIf(slot.getItem(), line -> line.contains("buyback")) != null;
    }

    /**
     * Stricter than isNpcSellMenu: only the first 54 slots, a six-row chest, and only a hopper
     * whose name contains "Sell Item" or lore with "Click to buyback".
     */
    private static boolean isNoammSellMenu(final AbstractContainerMenu handler) {
        final List<Slot> slots = handler.slots;
        for (int i = 0; i < Math.min(54, slots.size()); i++) {
            final ItemStack stack = slots.get(i).getItem();
            if (stack.isEmpty()) continue;
            final boolean hopperSell = stack.is(net.minecraft.world.item.Items.HOPPER) && stack.getHoverName().getString().contains("Sell Item");
            final boolean buyback = ItemsItemUtils.getLoreLineIf(stack, line -> line.contains("Click to buyback")) != null;
            if (hopperSell || buyback) return true;
        }
        return false;
    }

    public static void drawSlotIcon(final GuiGraphicsExtractor context, final ItemStack stack, final int x, final int y) {
        if (!active() || !config().showProtectedIcon) return;
        // UUID-protected items only; the sprite covers the full 16x16 slot at x, y.
        if (isItemProtected(stack)) context.blitSprite(RenderPipelines.GUI_TEXTURED, ITEM_PROTECTION_TEX, x, y, 16, 16);
    }

    /**
     * Marks items protected for any reason except None and HypixelBullshit with a small "P" scaled
     * to 75% and offset 1 pixel into the slot; push and pop keep that transform off later drawing.
     */
    public static void drawSlotOverlay(final GuiGraphicsExtractor context, final ItemStack stack, final int x, final int y) {
        if (!active() || !config().showOtherProtected || stack.isEmpty()) return;
        final ProtectType type = getProtectType(stack);
        if (type == ProtectType.None || type == ProtectType.HypixelBullshit) return;
        context.pose().pushMatrix();
        context.pose().translate(x + 1, y + 1);
        context.pose().scale(0.75f, 0.75f);
        context.text(Minecraft.getInstance().font, "§aP", 0, 0, -1, true);
        context.pose().popMatrix();
    }

    /**
     * Example: a UUID-protected item may drop only when allowDroppingInDungeons is on and a
     * Skyblocker dungeon has started; a starred item may drop whenever a noamm dungeon run is
     * active; everything else is blocked with a notice.
     */
    public static boolean shouldCancelDrop(final ItemStack stack) {
        if (!config().enabled || !active() || stack.isEmpty()) return false;
        final ProtectType type = getProtectType(stack);
        if (type == ProtectType.None) return false;

        if (type == ProtectType.UUID) {
            if (config().allowDroppingInDungeons && ItemsChatState.isSkyblockerDungeonStarted()) return false;
        } else if (ItemsChatState.isNoammDungeonRunActive()) {
            return false;
        }
        notifyBlocked();
        return true;
    }

}
