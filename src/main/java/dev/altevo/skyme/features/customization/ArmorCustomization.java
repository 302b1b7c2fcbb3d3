package dev.altevo.skyme.features.customization;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.ArmorCustomizationConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.customization.screen.CustomizeScreen;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemUtils;
import dev.altevo.skyme.util.repo.NeuItemStacks;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import it.unimi.dsi.fastutil.Pair;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ARGB;
import net.minecraft.util.Util;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.minecraft.world.item.equipment.trim.ArmorTrim;

import org.jspecify.annotations.Nullable;

/**
 * Per-piece Skyblock item customizations keyed on the item uuid: dye colours (static or
 * animated), armor trims, helmet skins, item and armor models, "Item As" items, names and
 * glint overrides, plus the shared looks from {@link ItemLooks}.
 *
 * <p>Every hook leaves the item as it is when Skyblock features aren't active.
 */
public final class ArmorCustomization {

    private static final Identifier PLAYER_HEAD_MODEL = Identifier.withDefaultNamespace("player_head");

    public static final String SPACE_HELMET = "skyme:space_helmet";
    public static final Identifier SPACE_HELMET_MODEL = Identifier.withDefaultNamespace("red_stained_glass");
    private static final long SPACE_STEP_MILLIS = 250;
    private static final Identifier[] SPACE_GLASS = Stream.of("red", "orange", "yellow", "lime", "green", "cyan", "light_blue", "blue", "purple", "magenta", "pink")
            .map(c -> Identifier.withDefaultNamespace(c + "_stained_glass")).toArray(Identifier[]::new);

    /**
     * Holds only trims that resolved. Ids that fail to parse or resolve are looked up again on
     * every call.
     */
    private static final Map<ArmorCustomizationConfig.ArmorTrimId, ArmorTrim> TRIMS_CACHE = new Object2ObjectOpenHashMap<>();


    /**
     * Never cleared, so it holds one entry per distinct texture string used.
     */
    private static final Map<String, ResolvableProfile> PROFILE_CACHE = new Object2ObjectOpenHashMap<>();

    /**
     * Null results live inside the Pair, because this map cannot hold null values itself.
     */
    private static final Map<String, Pair<JsonElement, @Nullable Component>> NAME_CACHE = new ConcurrentHashMap<>();

    private static @Nullable RegistryAccess trimRegistries;

    private ArmorCustomization() {
    }


    public static void init() {
        importFromSkyblocker();
        importScreenDataFromSkyblocker();
        CustomArmorAnimatedDyes.init();
        ItemLooks.init();
        CustomizationCommands.init();
        CustomItemNames.init();
        CustomHelmetTextures.init();
        CustomAnimatedHelmetTextures.init();
        RepoDyeColors.init();
        SkyblockItemModels.init();
        Larper.init();
        LarpRuneEffects.init();
        LarpFlares.init();
        CustomizeScreen.initThings();

        // The NEU repo is only needed while a feature that reads its item stacks is in use.
        NeuRepoManager.addDemand(() -> config().showCustomizeButton || config().larperMode
                || !config().customAnimatedHelmetTextures.isEmpty() || !config().customItemModel.isEmpty()
                || !config().customItemAs.isEmpty() || ItemLooks.any());

        // Resolved trims belong to the server's registries, so they are dropped on disconnect.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            TRIMS_CACHE.clear();
            trimRegistries = null;
        });
    }

    public static ArmorCustomizationConfig config() { return SkyMeConfigManager.get().armorCustomization; }

    /**
     * The stack's Skyblock item uuid, "" when it isn't a Skyblock item.
     */
    public static String uuid(ItemStack stack) {
        return ItemUtils.getItemUuid(stack);
    }

    /**
     * The dye colour a piece renders with: a shared look, an animated dye, a static dye, or
     * the dyed colour of its custom item; {@code fallbackBakedColor} otherwise or off Skyblock.
     */
    public static int dyeColor(ItemStack stack, int fallbackBakedColor) {
        var cfg = config();
        // Nothing that could change the colour is configured -> vanilla.
        if (cfg.customAnimatedDyes.isEmpty() && cfg.customDyeColors.isEmpty()
                && cfg.customItemAs.isEmpty() && !ItemLooks.any()) return fallbackBakedColor;
        if (!SkyblockState.skyblockFeaturesActive()) return fallbackBakedColor;
        var uuid = uuid(stack);
        if (uuid.isEmpty()) return fallbackBakedColor;

        // A shared look replaces the piece's own config entirely.
        var look = ItemLooks.shared(uuid);
        if (look != null) {
            // An animated look dye outranks everything else in the look.
            if (look.anim() != null) return ARGB.opaque(CustomArmorAnimatedDyes.animateColorTransition(look.anim()));

            // A static dye outranks the dyed colour of the look's custom item.
            return look.dye() != null ? ARGB.opaque(look.dye())
                    : lookColor(stack, look.model(), look.item(), fallbackBakedColor);
        }

        // A piece's own animated dye outranks its static dye, and both outrank the "Item As"
        // colour.
        var dye = cfg.customAnimatedDyes.get(uuid);
        if (dye != null) return ARGB.opaque(CustomArmorAnimatedDyes.animateColorTransition(dye));

        var colour = cfg.customDyeColors.get(uuid);
        if (colour != null) return ARGB.opaque(colour);

        return lookColor(stack, cfg.customItemModel.get(uuid), cfg.customItemAs.get(uuid), fallbackBakedColor);
    }

    /**
     * The dye colour of a custom item: an "Item As" piece without a custom model takes its
     * repo stack's dyed colour, unless a dye is pending in {@code CUSTOM_DATA:dye_item};
     * otherwise the fallback.
     */
    private static int lookColor(ItemStack stack, @Nullable String model, @Nullable String item, int fallback) {
        // A custom model, no "Item As" item, or a pending dye_item all leave the fallback colour.
        // For the pending dye_item, wornArmor carries the stack's own dye instead.
        if (model != null || item == null || !ItemUtils.getCustomData(stack).getStringOr("dye_item", "").isEmpty()) return fallback;
        var source = repoItem(item);
        // the repo stack's dyed colour, made opaque
        var dyed = source == null ? null : source.get(DataComponents.DYED_COLOR);
        return dyed == null ? fallback : ARGB.opaque(dyed.rgb());
    }

    /**
     * The stack to render in an armor slot. When, on Skyblock, the stated stack of the same
     * item has no uuid but the baked stack has one, the baked stack is kept (with the stated
     * stack's dye), so its customizations still apply; otherwise {@code stated} is returned.
     */
    public static ItemStack keepCustomizedArmor(EquipmentSlot slot, ItemStack baked, ItemStack stated) {
        // Only the same armor item in an armor slot, both stacks non-empty, is a candidate for
        // keeping the baked stack.
        if (!slot.isArmor() || stated.isEmpty() || baked.isEmpty() || !stated.is(baked.getItem())) return stated;
        // A stated stack with its own uuid, or play off Skyblock, is used as given.
        if (!uuid(stated).isEmpty() || !SkyblockState.skyblockFeaturesActive()) return stated;
        var uuid = uuid(baked);
        if (uuid.isEmpty()) return stated;
        // A stated stack with lore keeps itself unless the piece carries a customization.
        var lore = stated.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines();
        // Lore on the stated stack means it carries its own data. The baked stack wins only when
        // the piece has a customization or a shared look.
        if (!lore.isEmpty() && !isCustomized(uuid) && ItemLooks.shared(uuid) == null) return stated;

        // Copy the baked stack rather than mutating it, taking over the stated stack's dye.
        var skinned = baked.copy();
        var dyed = stated.get(DataComponents.DYED_COLOR);
        // The stated stack's dye is used even when it is absent, so the baked dye is never kept.
        if (dyed != null) skinned.set(DataComponents.DYED_COLOR, dyed);
        else skinned.remove(DataComponents.DYED_COLOR);
        return skinned;
    }

    /** True when the piece carries any stored customization. */
    public static boolean isCustomized(String uuid) {
        var cfg = config();
        return cfg.customDyeColors.containsKey(uuid) || cfg.customAnimatedDyes.containsKey(uuid) || cfg.customArmorTrims.containsKey(uuid)
                || cfg.customHelmetTextures.containsKey(uuid) || cfg.customAnimatedHelmetTextures.containsKey(uuid)
                || cfg.customArmorModel.containsKey(uuid) || cfg.customItemModel.containsKey(uuid)
                || cfg.customItemNames.containsKey(uuid) || cfg.customGlint.containsKey(uuid)
                || cfg.customRunes.containsKey(uuid) || cfg.customDyeIds.containsKey(uuid)
                || cfg.customRarities.containsKey(uuid) || cfg.customRecombs.containsKey(uuid)
                || cfg.customItemAs.containsKey(uuid);
    }

    /**
     * Resolves the trim an armor piece should render with.
     *
     * <p>Returns the fallback when the piece has no configured trim, the trim ids don't
     * resolve against this server's registries, or not on Skyblock.
     */
    public static @Nullable ArmorTrim trim(ItemStack stack, @Nullable ArmorTrim fallback) {
        var cfg = config();
        // No trim map and no shared looks means the fallback, without reading the uuid.
        if ((cfg.customArmorTrims.isEmpty() && !ItemLooks.any()) || !SkyblockState.skyblockFeaturesActive()) return fallback;
        var uuid = uuid(stack);
        if (uuid.isEmpty()) return fallback;

        var look = ItemLooks.shared(uuid);
        // A shared look hides the piece's own trim, even when the look has no trim.
        var id = look != null ? look.trim() : cfg.customArmorTrims.get(uuid);
        if (id == null) return fallback;

        var trim = resolveTrim(id);
        return trim != null ? trim : fallback;
    }

    /** Whether the stack renders as head armor. */
    public static boolean isArmorHelmet(ItemStack stack) {
       return HumanoidArmorLayer.shouldRender(stack,EquipmentSlot.HEAD);
    }

    /** Whether the stack is a player head, head armor, or has a "... HELMET" lore line. */
    public static boolean isHelmet(ItemStack stack) {
        // The leading space keeps words that merely end in "HELMET" from matching.
        return stack.is(Items.PLAYER_HEAD) || isArmorHelmet(stack) || ItemUtils.getLoreLineIf(stack, line -> line.contains(" HELMET")) != null;
    }


    /**
     * The custom skin a helmet that isn't a player head should render with, or null.
     */
    public static @Nullable ResolvableProfile helmetSkin(ItemStack stack) {
        // Player heads are excluded, since they already use the player-head model. Their profile
        // still goes through profile().
        return noHelmetSkins() || stack.is(Items.PLAYER_HEAD) ? null : profile(stack, null);
    }

    /**
     * The cycling space-helmet glass for the current time.
     */
    private static Identifier spaceGlass() {
        // Picks a colour by elapsed time: with 11 colours and 250 ms steps the cycle repeats every
        // 2750 ms. For example, at 1000 ms, 1000 / 250 = 4 and 4 % 11 = 4, which is the fifth
        // entry, green.
        return SPACE_GLASS[(int) (Util.getMillis() / SPACE_STEP_MILLIS % SPACE_GLASS.length)];
    }

    /**
     * The model identifier a Skyblock piece renders as, or null when it has none: its custom
     * model, else the model of its "Item As" item from the repo.
     */
    private static @Nullable String customModel(ItemStack stack) {
        var uuid = uuid(stack);
        if (uuid.isEmpty()) return null;

        var look = ItemLooks.shared(uuid);
        var model = look != null ? look.model() : config().customItemModel.get(uuid);
        if (model != null) return model;

        var target = look != null ? look.item() : config().customItemAs.get(uuid);
        // This "Item As" id maps to the internal space-helmet marker instead of a repo item.
        if ("DCTR_SPACE_HELM".equals(target)) return SPACE_HELMET;

        // Item As renders the borrowed item's model
        var repo = repoItem(target);
        var fromRepo = repo == null ? null : repo.get(DataComponents.ITEM_MODEL);
        // The repo model is returned as an identifier string, and itemModel parses it back.
        return fromRepo == null ? null : fromRepo.toString();
    }

    /** The "Item As" item id for a piece, from its shared look or the config, or null. */
    public static @Nullable String itemAs(String uuid) {
        var look = ItemLooks.shared(uuid);
        return look != null ? look.item() : config().customItemAs.get(uuid);
    }

    /** An "Item As" item's repo stack, null off-repo / unresolved / no custom item. */
    private static @Nullable ItemStack repoItem(@Nullable String id) {
        return id == null ? null : NeuItemStacks.getItemStack(id);
    }

    /** True when this piece renders as the space helmet, by custom model or "Item As". */
    public static boolean isSpaceHelmet(ItemStack stack) {
        // Without models, "Item As" items or looks, no piece can be the space helmet.
        if ((config().customItemModel.isEmpty() && config().customItemAs.isEmpty() && !ItemLooks.any()) || !SkyblockState.skyblockFeaturesActive()) return false;
        return SPACE_HELMET.equals(customModel(stack));
    }

    /** The item a piece renders as: the custom model's item (empty when it names no item),
     * otherwise the "Item As" repo stack, plus whether the custom model chose it. */
    private record LookItem(ItemStack stack, boolean fromModel) {}

    private static @Nullable LookItem lookItem(ItemStack stack) {
        var cfg = config();
        // Empty stacks, and configs with neither models nor "Item As" items nor looks, skip the
        // uuid lookup.
        if (stack.isEmpty() || (cfg.customItemModel.isEmpty() && cfg.customItemAs.isEmpty() && !ItemLooks.any()) || !SkyblockState.skyblockFeaturesActive()) return null;
        var uuid = uuid(stack);
        if (uuid.isEmpty()) return null;

        var look = ItemLooks.shared(uuid);
        var model = look != null ? look.model() : cfg.customItemModel.get(uuid);
        if (model != null) {
            // The space helmet has its own glass redirect.
            if (SPACE_HELMET.equals(model)) return null;
            var id = Identifier.tryParse(model);
            // A model that doesn't parse or names no registered item becomes an empty stack.
            // wornOnHead treats that as worn on the head.
            var item = id != null ? BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR) : Items.AIR;
            return new LookItem(item == Items.AIR ? ItemStack.EMPTY : item.getDefaultInstance(), true);
        }

        // The space helmet id is not a repo item.
        var target = look != null ? look.item() : cfg.customItemAs.get(uuid);
        // The space helmet id is never looked up in the repo.
        var item = "DCTR_SPACE_HELM".equals(target) ? null : repoItem(target);
        return item == null || item.isEmpty() ? null : new LookItem(item, false);
    }

    /** True when the piece, by its custom model or "Item As" item, is worn on the head as a
     * plain item rather than as a player head or head armor. */
    public static boolean wornOnHead(ItemStack stack) {
        if (isSpaceHelmet(stack)) return true;
        var look = lookItem(stack);
        if (look == null) return false;
        var item = look.stack();
        // An empty look stack counts as worn on the head.
        if (item.isEmpty()) return true; // a model without a registered item
        // Player heads and head armor render through their own layers, so they are not worn as
        // plain items.
        if (item.is(Items.PLAYER_HEAD) || HumanoidArmorLayer.shouldRender(item, EquipmentSlot.HEAD)) return false;
        // a custom model naming the piece's own item changes nothing
        return !look.fromModel() || !item.is(stack.getItem());
    }

    /**
     * The armor piece a remodelled piece wears in this slot, carrying the stack's custom data,
     * trim and glint (and its dye where it applies), or null when there is none.
     */
    public static @Nullable ItemStack wornArmor(ItemStack stack, EquipmentSlot slot) {
        var look = lookItem(stack);
        // A look item that this slot wouldn't render as armor yields nothing.
        if (look == null || look.stack().isEmpty() || !HumanoidArmorLayer.shouldRender(look.stack(), slot)) return null;
        // A custom model naming the piece's own item changes nothing, so no separate armor is
        // worn.
        if (look.fromModel() && look.stack().is(stack.getItem())) return null;

        // Repo stacks are shared instances, so they are copied; a model's default instance is already fresh.
        var armor = look.fromModel() ? look.stack() : look.stack().copy();
        // Carries the custom data over so lookups keyed on it see the same piece on the worn
        // armor.
        armor.set(DataComponents.CUSTOM_DATA, stack.get(DataComponents.CUSTOM_DATA));
        // The stack's own dye applies to custom models and to pieces with a pending dye_item.
        if (look.fromModel() || !ItemUtils.getCustomData(stack).getStringOr("dye_item", "").isEmpty()) {
            var dyed = stack.get(DataComponents.DYED_COLOR);
            if (dyed != null) armor.set(DataComponents.DYED_COLOR, dyed);
            else armor.remove(DataComponents.DYED_COLOR);
        }
        var trim = stack.get(DataComponents.TRIM);
        if (trim != null) armor.set(DataComponents.TRIM, trim);
        // Pins the glint to the original stack's current glint, whatever the borrowed item's
        // default is.
        armor.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, stack.hasFoil());
        return armor;
    }

    private static boolean noHelmetSkins() {
        var cfg = config();
        return cfg.customHelmetTextures.isEmpty() && cfg.customAnimatedHelmetTextures.isEmpty()
                && cfg.customItemAs.isEmpty() && !ItemLooks.any();
    }

    /**
     * The profile a head piece renders with: its custom texture, its animated texture, then
     * the profile of an "Item As" player head; {@code fallback} otherwise or off Skyblock.
     */
    public static @Nullable ResolvableProfile profile(ItemStack stack, @Nullable ResolvableProfile fallback) {
        // The head texture outranks the animated texture, which outranks an "Item As" player head.
        if (noHelmetSkins() || !SkyblockState.skyblockFeaturesActive()) return fallback;
        var uuid = uuid(stack);
        if (uuid.isEmpty()) return fallback;

        var look = ItemLooks.shared(uuid);
        var skin = look != null ? look.head() : config().customHelmetTextures.get(uuid);
        if (skin != null) return getProfile(skin);

        var animated = look != null ? look.headAnim() : config().customAnimatedHelmetTextures.get(uuid);
        // A null animation result falls through to the "Item As" head.
        var animProfile = animated != null ? CustomAnimatedHelmetTextures.animateHeadTexture(animated) : null;
        if (animProfile != null) return animProfile;

        // custom-item player heads carry their own resolved ResolvableProfile
        var model = look != null ? look.model() : config().customItemModel.get(uuid);
        // The repo head is consulted only when no custom model is set. A non-head repo item yields
        // the fallback.
        var repo = model == null ? repoItem(look != null ? look.item() : config().customItemAs.get(uuid)) : null;
        var fromRepo = repo != null && repo.is(Items.PLAYER_HEAD) ? repo.get(DataComponents.PROFILE) : null;
        return fromRepo != null ? fromRepo : fallback;
    }

    /**
     * Applies a per-piece enchantment glint override: true forces the glint, false
     * suppresses it, absent falls back to {@code fallback}, as it does off Skyblock.
     */
    public static @Nullable Boolean glint(ItemStack stack, @Nullable Boolean fallback) {
        var cfg = config();
        if ((cfg.customGlint.isEmpty() && !ItemLooks.any()) || !SkyblockState.skyblockFeaturesActive()) return fallback;
        var uuid = uuid(stack);
        if (uuid.isEmpty()) return fallback;

        var look = ItemLooks.shared(uuid);
        // A shared look's glint choice, including absent, hides the piece's own.
        var glint = look != null ? look.glint() : cfg.customGlint.get(uuid);
        return glint != null ? glint : fallback;
    }

    /**
     * The item hover name to render: a per-piece custom name, or {@code fallback} when none is
     * set or off Skyblock.
     */
    public static Component hoverName(ItemStack stack, Component fallback) {
        var cfg = config();
        if ((cfg.customItemNames.isEmpty() && !ItemLooks.any()) || !SkyblockState.skyblockFeaturesActive()) return fallback;
        var uuid = uuid(stack);
        if (uuid.isEmpty()) return fallback;

        var look = ItemLooks.shared(uuid);
        // A shared look's name hides the piece's own name, even when the look has none.
        var name = look != null ? look.name() : itemName(uuid);
        return name != null ? name : fallback;
    }

    /**
     * The item model to render. Only an {@link Identifier} {@code source} is replaced: a helmet
     * skin renders as a player head, a custom model or "Item As" item swaps in its model, the
     * space helmet cycles its glass; anything else passes through.
     */
    public static Object itemModel(ItemStack stack, Object source) {
        var cfg = config();
        // Only Identifier sources are replaced. Anything else returns before any config or
        // Skyblock check.
        if (!(source instanceof Identifier)) return source;

        // A helmet skin outranks any model swap.
        if (helmetSkin(stack) != null) return PLAYER_HEAD_MODEL;

        if ((cfg.customItemModel.isEmpty() && cfg.customItemAs.isEmpty() && !ItemLooks.any()) || !SkyblockState.skyblockFeaturesActive()) return source;

        var model = customModel(stack);
        // The space helmet has no model of its own. It shows the glass for the current time slot.
        if (SPACE_HELMET.equals(model)) return spaceGlass();
        // A model id that doesn't parse leaves the source model.
        var id = model != null ? Identifier.tryParse(model) : null;
        return id != null ? id : source;
    }

    /** The equipment asset an armor piece renders with: its custom armor model, or {@code fallback}. */
    public static ResourceKey<EquipmentAsset> armorModel(ItemStack stack, ResourceKey<EquipmentAsset> fallback) {
        var cfg = config();
        if ((cfg.customArmorModel.isEmpty() && !ItemLooks.any()) || !SkyblockState.skyblockFeaturesActive()) return fallback;
        var uuid = uuid(stack);
        if (uuid.isEmpty()) return fallback;

        var look = ItemLooks.shared(uuid);
        // A model id that doesn't parse gives the fallback asset.
        var model = look != null ? look.armor() : cfg.customArmorModel.get(uuid);
        var id = model != null ? Identifier.tryParse(model) : null;
        // Parsed ids are keyed under the equipment-asset root, so they name an equipment asset.
        return id == null ? fallback : ResourceKey.create(EquipmentAssets.ROOT_ID, id);
    }

    /** The cached {@link ResolvableProfile} for a custom helmet texture, minted on first use. */
    public static ResolvableProfile getProfile(String texture) {
        // Each texture gets a stable name-based UUID; the cache reuses the profile.
        return PROFILE_CACHE.computeIfAbsent(texture, key -> ResolvableProfile.createResolved(
                new GameProfile(UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)), "custom", ItemUtils.propertyMapWithTexture(key))));
    }

    /** Resolves stored trim ids against the current server registries, cached until the registries change. */
    public static @Nullable ArmorTrim resolveTrim(ArmorCustomizationConfig.ArmorTrimId id) {
        var client = Minecraft.getInstance();
        var regs = client.getConnection() != null ? client.getConnection().registryAccess() : null;
        // Without a connection there are no registries to resolve against. The cache is left as it
        // is.
        if (regs == null) return null;
        // Compares by reference. Any new RegistryAccess instance, such as one from a new
        // connection, empties the cache before the lookup, so trims from one server are never
        // returned on another.
        if (regs != trimRegistries) { TRIMS_CACHE.clear(); trimRegistries = regs; }

        var cached = TRIMS_CACHE.get(id);
        if (cached != null) return cached;

        var material = Identifier.tryParse(id.material());
        var pattern = Identifier.tryParse(id.pattern());
        // Unparsable ids return null without touching the cache.
        if (material == null || pattern == null) return null;

        var materials = regs.lookupOrThrow(Registries.TRIM_MATERIAL);
        var patterns = regs.lookupOrThrow(Registries.TRIM_PATTERN);
        var trimMaterial = materials.get(ResourceKey.create(Registries.TRIM_MATERIAL, material)).orElse(null);
        var trimPattern = patterns.get(ResourceKey.create(Registries.TRIM_PATTERN, pattern)).orElse(null);
        // Ids missing from this server's registries also stay uncached, so they resolve once the
        // server provides them.
        if (trimMaterial == null || trimPattern == null) return null;

        var trim = new ArmorTrim(trimMaterial, trimPattern);
        TRIMS_CACHE.put(id, trim);
        return trim;
    }

    // Custom item names round trip through component JSON.
    public static @Nullable Component itemName(String uuid) {
        var json = config().customItemNames.get(uuid);
        if (json == null) return null;

        // re-parse only when the stored element changes (a rename swaps in a new one)
        var cached = NAME_CACHE.get(uuid);
        // Compares by reference, not by content. A rename must store a new JsonElement for the
        // name to be re-parsed. An element changed in place would keep the old parsed component.
        if (cached != null && cached.left() == json) return cached.right();

        var parsed = ComponentSerialization.CODEC.parse(jsonOps(), json).resultOrPartial(error -> SkyMe.LOGGER.warn("[SkyMe] Bad custom item name for {}: {}", uuid, error)).orElse(null);
        // Failed parses are cached too, as a null right side. A bad name is then logged once per
        // stored element instead of on every call.
        NAME_CACHE.put(uuid, Pair.of(json, parsed));

        return parsed;
    }

    // Set or clear a per-piece custom name, persisted as JSON.
    public static void setItemName(String uuid, @Nullable Component name) {
        if (name == null) {
            // The cached parse is left behind. itemName returns null before reading it because the
            // stored entry is gone.
            config().customItemNames.remove(uuid);
            return;
        }

        // When encoding fails, any earlier name for the piece stays in place.
        ComponentSerialization.CODEC.encodeStart(jsonOps(), name).resultOrPartial(error -> SkyMe.LOGGER.warn("[SkyMe] Couldn't save custom item name: {}", error)).ifPresent(json -> config().customItemNames.put(uuid, json));
    }

    // Name serialization uses the server's registry context when connected.
    private static DynamicOps<JsonElement> jsonOps() {
        var client = Minecraft.getInstance();
        // Without a connection, plain JsonOps is used, with no registry context.
        return client == null || client.getConnection() == null ? JsonOps.INSTANCE : client.getConnection().registryAccess().createSerializationContext(JsonOps.INSTANCE);
    }

    /**
     * One-shot import of dye colours, animated dyes, armor trims and helmet textures from
     * Skyblocker's {@code skyblocker.json} (only read, never written). Existing entries are
     * kept; a bad file logs and gives up.
     */
    static void importFromSkyblocker() {
        var cfg = config();
        if (cfg.importedFromSkyblocker) return;

        var file = FabricLoader.getInstance().getConfigDir().resolve("skyblocker.json");
        if (Files.isRegularFile(file)) {
            try (var reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                var root = JsonParser.parseReader(reader);
                // Only a root object with an object "general" is imported. Anything else counts as
                // done and logs nothing.
                if (root.isJsonObject() && root.getAsJsonObject().get("general") instanceof JsonObject general) {
                    applySkyblocker(general, cfg);
                    SkyMe.LOGGER.info("[SkyMe] Imported {} dye colours, {} animated dyes, {} armor trims and {} helmet textures from Skyblocker", cfg.customDyeColors.size(), cfg.customAnimatedDyes.size(), cfg.customArmorTrims.size(), cfg.customHelmetTextures.size());
                }
            } catch (Exception e) {
                SkyMe.LOGGER.warn("[SkyMe] Could not import Skyblocker's armor customizations", e);
            }
        }

        // Set even when the file is missing, unreadable or has no "general" object, so the import
        // is tried only once. save() persists the flag.
        cfg.importedFromSkyblocker = true;
        SkyMeConfigManager.save();
    }

    /**
     * One-shot import of Skyblocker's customize-button setting, item names, glint choices,
     * item models, armor models and animated helmet textures. Existing entries are kept;
     * a bad file logs and the flag is still set.
     */
    static void importScreenDataFromSkyblocker() {
        var cfg = config();
        if (cfg.importedScreenDataFromSkyblocker) return;

        var file = FabricLoader.getInstance().getConfigDir().resolve("skyblocker.json");
        if (Files.isRegularFile(file)) {
            try (var reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                var root = JsonParser.parseReader(reader);
                if (root instanceof JsonObject rootObj) {
                    applySkyblockerScreenData(rootObj, cfg);
                    SkyMe.LOGGER.info("[SkyMe] Imported {} item names, {} glint overrides, {} item models, {} armor models and {} animated helmets from Skyblocker", cfg.customItemNames.size(), cfg.customGlint.size(), cfg.customItemModel.size(), cfg.customArmorModel.size(), cfg.customAnimatedHelmetTextures.size());
                }
            } catch (Exception e) {
                SkyMe.LOGGER.warn("[SkyMe] Could not import Skyblocker's item customizations", e);
            }
        }

        // Set even after a failure, so this import also runs only once.
        cfg.importedScreenDataFromSkyblocker = true;
        SkyMeConfigManager.save();
    }

    /** Merges Skyblocker's screen data from its config root, skipping invalid entries and never overwriting. */
    public static void applySkyblockerScreenData(JsonObject root, ArmorCustomizationConfig cfg) {
        if (root.get("uiAndVisuals") instanceof JsonObject ui
                && ui.get("showCustomizeButton") instanceof JsonElement button && button.isJsonPrimitive()) {
            // Unlike the map entries, this overwrites the current setting instead of keeping it.
            cfg.showCustomizeButton = button.getAsBoolean();
        }

        if (root.get("general") instanceof JsonObject general) {
            if (general.get("customItemNames") instanceof JsonObject names) {
                for (var entry : names.entrySet()) {
                    // only names that parse as components
                    if (ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, entry.getValue()).result().isPresent()) {
                        cfg.customItemNames.putIfAbsent(entry.getKey(), entry.getValue());
                    }
                }
            }

            if (general.get("customGlint") instanceof JsonObject glints) {
                for (var entry : glints.entrySet()) {
                    if (entry.getValue().isJsonPrimitive()) cfg.customGlint.putIfAbsent(entry.getKey(), entry.getValue().getAsBoolean());
                }
            }

            copyIds(general, "customItemModel", cfg.customItemModel);
            copyIds(general, "customArmorModel", cfg.customArmorModel);

            if (general.get("customAnimatedHelmetTextures") instanceof JsonObject animated) {
                for (var entry : animated.entrySet()) {
                    if (entry.getValue().isJsonPrimitive() && !entry.getValue().getAsString().isEmpty()) {
                        cfg.customAnimatedHelmetTextures.putIfAbsent(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
        }
    }

    // Copies the string entries of an object that parse as identifiers.
    private static void copyIds(JsonObject general, String key, Map<String, String> target) {
        if (general.get(key) instanceof JsonObject ids) {
            for (var entry : ids.entrySet()) {
                if (entry.getValue().isJsonPrimitive() && Identifier.tryParse(entry.getValue().getAsString()) != null) {
                    target.putIfAbsent(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }
    }

    /** Merges Skyblocker's armor customizations from its "general" object, never overwriting. */
    public static void applySkyblocker(JsonObject general, ArmorCustomizationConfig cfg) {
        var gson = new Gson();
        if (general.get("customDyeColors") instanceof JsonObject colors) {
            for (var entry : colors.entrySet()) {
                // getAsInt on a non-numeric string primitive throws. That ends the whole import in
                // importFromSkyblocker, and entries merged before the throw stay merged.
                if (entry.getValue().isJsonPrimitive()) cfg.customDyeColors.putIfAbsent(entry.getKey(), entry.getValue().getAsInt());
            }
        }

        if (general.get("customAnimatedDyes") instanceof JsonObject animated) {
            for (var entry : animated.entrySet()) {
                // A value that doesn't fit AnimatedDye throws here and ends the import the same
                // way.
                var dye = gson.fromJson(entry.getValue(), ArmorCustomizationConfig.AnimatedDye.class);
                // fewer than two keyframes or no duration can't animate
                if (dye != null && dye.keyframes() != null && dye.keyframes().size() >= 2 && dye.duration() > 0) {
                    cfg.customAnimatedDyes.putIfAbsent(entry.getKey(), dye);
                }
            }
        }

        if (general.get("customArmorTrims") instanceof JsonObject trims) {
            for (var entry : trims.entrySet()) {
                if (entry.getValue() instanceof JsonObject trim && trim.has("material") && trim.has("pattern")) {
                    // getAsString on a non-primitive material or pattern throws and ends the
                    // import the same way.
                    cfg.customArmorTrims.putIfAbsent(entry.getKey(), new ArmorCustomizationConfig.ArmorTrimId(trim.get("material").getAsString(), trim.get("pattern").getAsString()));
                }
            }
        }

        if (general.get("customHelmetTextures") instanceof JsonObject skins) {
            for (var entry : skins.entrySet()) {
                if (entry.getValue().isJsonPrimitive() && !entry.getValue().getAsString().isEmpty()) {
                    cfg.customHelmetTextures.putIfAbsent(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }
    }
}
