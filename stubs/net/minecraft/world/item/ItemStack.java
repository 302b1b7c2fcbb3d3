// Stand-in for the game's ItemStack (game not available here): an item, a count and the stack's data components (defaults of the item plus its own changes).
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentHolder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.ItemLike;

public class ItemStack implements DataComponentHolder {
    /** Reads {"id", "count", "components"} where components maps component ids to their encoded values. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Codec<ItemStack> CODEC = Codec.ofJson(json -> {
        JsonObject object = json.getAsJsonObject();
        Identifier id = Identifier.parse(object.get("id").getAsString());
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElseThrow(() -> new IllegalArgumentException("Unknown item: " + id));
        ItemStack stack = new ItemStack(item, object.has("count") ? object.get("count").getAsInt() : 1);
        if (object.has("components")) {
            for (var entry : object.getAsJsonObject("components").entrySet()) {
                DataComponentType type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.parse(entry.getKey()));
                if (type != null && type.codec() != null) {
                    type.codec().parse(com.mojang.serialization.JsonOps.INSTANCE, entry.getValue()).result()
                            .ifPresent(value -> stack.set(type, value));
                }
            }
        }
        return stack;
    }, stack -> {
        JsonObject object = new JsonObject();
        object.addProperty("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        object.addProperty("count", stack.getCount());
        JsonObject components = new JsonObject();
        stack.components.asPatch().entrySetView().forEach((type, value) -> {
            Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            if (id != null && value.isPresent() && type.codec() != null) {
                ((Codec) type.codec()).encodeStart(com.mojang.serialization.JsonOps.INSTANCE, value.get()).result()
                        .ifPresent(encoded -> components.add(id.toString(), (JsonElement) encoded));
            }
        });
        if (components.size() > 0) {
            object.add("components", components);
        }
        return object;
    });

    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private final PatchedDataComponentMap components;
    private int count;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item == null ? null : item.asItem(), count,
                new PatchedDataComponentMap(item == null ? DataComponentMap.EMPTY : item.asItem().components()));
    }

    public ItemStack(Holder<Item> item, int count, DataComponentPatch patch) {
        this(item.value(), count, PatchedDataComponentMap.fromPatch(item.value().components(), patch));
    }

    ItemStack(Holder<Item> item, int count, PatchedDataComponentMap components) {
        this(item.value(), count, components);
    }

    private ItemStack(Item item, int count, PatchedDataComponentMap components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public static boolean matches(ItemStack first, ItemStack second) {
        return first == second || first.getCount() == second.getCount() && isSameItemSameComponents(first, second);
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        if (!first.is(second.getItem())) {
            return false;
        }
        return first.isEmpty() && second.isEmpty() || Objects.equals(first.components, second.components);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return tag.contains(BuiltInRegistries.ITEM.getKey(getItem()));
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, components.copy());
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        copy.setCount(newCount);
        return copy;
    }

    @Override
    public DataComponentMap getComponents() {
        return isEmpty() ? DataComponentMap.EMPTY : components;
    }

    public <T> T set(DataComponentType<T> type, T value) {
        return components.set(type, value);
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        return components.remove(type);
    }

    public void applyComponents(DataComponentPatch patch) {
        components.applyPatch(patch);
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isDamageableItem() {
        // Unlike the game, an UNBREAKABLE component does not stop the stack from counting as
        // damageable here, so it still shows a bar while DAMAGE is above zero.
        return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        return getOrDefault(DataComponents.DAMAGE, 0);
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    public boolean isBarVisible() {
        return !isEmpty() && getItem().isBarVisible(this);
    }

    public int getBarWidth() {
        return getItem().getBarWidth(this);
    }

    public int getBarColor() {
        return getItem().getBarColor(this);
    }

    public boolean hasFoil() {
        Boolean glint = get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        if (glint != null) {
            return glint;
        }
        var enchantments = get(DataComponents.ENCHANTMENTS);
        return enchantments != null && !enchantments.isEmpty();
    }

    public Rarity getRarity() {
        // The stored rarity is returned as it is; the game raises it for enchanted stacks, so
        // common and uncommon become rare and rare becomes epic.
        return getOrDefault(DataComponents.RARITY, Rarity.COMMON);
    }

    /** The picture part of a tooltip (bundle contents and the like); items here have none. */
    public java.util.Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> getTooltipImage() {
        return java.util.Optional.empty();
    }

    public Component getCustomName() {
        return get(DataComponents.CUSTOM_NAME);
    }

    /** The custom name if set, else the item name. */
    public Component getHoverName() {
        Component custom = getCustomName();
        if (custom != null) {
            return custom;
        }
        Component name = get(DataComponents.ITEM_NAME);
        return name != null ? name : getItem().getName();
    }

    public Component getStyledHoverName() {
        MutableComponent name = Component.empty().append(getHoverName()).withStyle(getRarity().color());
        if (has(DataComponents.CUSTOM_NAME)) {
            name.withStyle(ChatFormatting.ITALIC);
        }
        return name;
    }

    public Component getDisplayName() {
        return Component.empty().append("[").append(getStyledHoverName()).append("]");
    }

    /** The name, each lore line and (advanced) the item id; then the tooltip listeners edit the list. */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        lines.add(getStyledHoverName());
        TooltipDisplay display = getOrDefault(DataComponents.TOOLTIP_DISPLAY, TooltipDisplay.DEFAULT);
        // Only lore is added here; the game's list also has enchantment, attribute modifier and
        // other component lines, and in advanced mode the durability and a component count.
        addToTooltip(DataComponents.LORE, context, display, lines::add, flag);
        if (flag.isAdvanced()) {
            lines.add(Component.literal(getItem().toString()).withStyle(ChatFormatting.DARK_GRAY));
        }
        ItemTooltipCallback.EVENT.invoker().getTooltip(this, context, flag, lines);
        return lines;
    }

    private <T> void addToTooltip(DataComponentType<T> type, Item.TooltipContext context, TooltipDisplay display,
            Consumer<Component> consumer, TooltipFlag flag) {
        if (!display.shows(type)) {
            return;
        }
        if (get(type) instanceof ItemLore lore) {
            lore.styledLines().forEach(consumer);
        }
    }

    /**
     * Empty here, unlike the game, which passes the tick on to the item.
     */
    public void inventoryTick(net.minecraft.world.level.Level level, net.minecraft.world.entity.Entity entity,
            net.minecraft.world.entity.EquipmentSlot slot) {
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
