/*
 * Draws how many candies a pet item has used, in red, near the top-right of its inventory slot.
 * init registers a filter that trims the repo's pets constant down to max levels and a reload
 * callback that rebuilds maxLevels from it. At render time the stack's petInfo JSON is parsed
 * through a small LRU cache. The level in the hover name is compared with the type's max level to
 * hide maxed pets when that option is on. textForTesting repeats the same checks and returns the
 * string instead of drawing it.
 */
package dev.altevo.skyme.features.misc.pet;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.config.MiscConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.util.SkyblockState;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** How many pet candies were used on a pet, on its inventory slot. */
public final class PetCandyUsedDisplay {
    /** The repo constant providing each pet type's max level. */
    static final String PETS_CONSTANT = "pets";

    private static final Gson GSON = new Gson();
    /** A pet's display name carries its level: {@code [Lvl 42]}. */
    private static final Pattern PET_LEVEL = Pattern.compile("\\[Lvl (?<level>\\d+)]");
    /** Text scale. */
    private static final float SCALE = 0.9f;

    /** Pet type (upper case) → max level, from the repo's {@code pets} constant. */
    private static volatile Map<String, Integer> maxLevels = Map.of();

    /**
     * {@code petInfo} JSON → parsed data, so a pet is parsed once instead of on every frame.
     * Holds at most 256 entries.
     */
    private static final Map<String, PetInfoData> CACHE = new LinkedHashMap<>(64, 0.75F, true) {
        // The map is built in access order, so get moves an entry to the end and the eldest is the
        // least recently used; the 257th entry evicts it.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, PetInfoData> eldest) {
            return size() > 256;
        }
    };

    private PetCandyUsedDisplay() {
    }

    public static void init() {
        MiscRepo.registerNeuConstant(PETS_CONSTANT, PetCandyUsedDisplay::extractMaxLevels);
        MiscRepo.init();
        // Until reload runs, maxLevels is empty and every type defaults to 100.
        MiscRepo.onReload(PetCandyUsedDisplay::reload);
    }

    /** Keep only the max levels, in the same shape the repo uses. */
    private static JsonObject extractMaxLevels(JsonElement json) {
        JsonObject maxLevels = new JsonObject();
        // {"custom_pet_leveling":{"X":{"max_level":200,"xp":5}}} becomes
        // {"custom_pet_leveling":{"X":{"max_level":200}}}; types lacking max_level are dropped.
        if (json.isJsonObject() && json.getAsJsonObject().get("custom_pet_leveling") instanceof JsonObject leveling)
            for (Map.Entry<String, JsonElement> entry : leveling.entrySet())
                if (entry.getValue() instanceof JsonObject type && type.get("max_level") != null) {
                    JsonObject trimmed = new JsonObject();
                    trimmed.add("max_level", type.get("max_level"));
                    maxLevels.add(entry.getKey(), trimmed);
                }
        JsonObject result = new JsonObject();
        result.add("custom_pet_leveling", maxLevels);
        return result;
    }

    private static void reload() {
        JsonObject json = MiscRepo.getConstant(PETS_CONSTANT);
        // A missing constant or section keeps the previous map.
        if (json == null
                || !(json.get("custom_pet_leveling") instanceof JsonObject leveling)) return;
        // A new map is built, then the volatile field is swapped, so readers see either the old or
        // the new map whole.
        Map<String, Integer> fresh = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : leveling.entrySet())
            if (entry.getValue() instanceof JsonObject type && type.get("max_level") != null)
                fresh.put(entry.getKey(), type.get("max_level").getAsInt());
        maxLevels = fresh;
    }

    static MiscConfig.PetCandy config() {
        return SkyMeConfigManager.get().misc.petCandy;
    }

    public static void onRenderItemOverlayPost(GuiGraphicsExtractor graphics, ItemStack stack, int x, int y) {
        if (!SkyblockState.skyblockFeaturesActive() || !config().showCandy) return;
        // Only single items are handled; stacks of more are skipped.
        if (stack == null || stack.getCount() != 1) return;

        PetInfoData petInfo = petInfo(stack);
        if (petInfo == null) return;
        // A pet named "[Lvl 100] ..." whose type has no entry equals the default 100 and is
        // hidden.
        if (config().hideOnMaxed && petLevel(stack) == maxPetLevel(petInfo)) return;
        int candyUsed = petInfo.candyUsed;
        if (candyUsed == 0) return;

        // Drawn with its left edge at x + 13 minus the unscaled width; at 0.9 scale the text ends
        // slightly left of x + 13.
        drawSlotText(graphics, Minecraft.getInstance().font, x + 13, y + 1, "§c" + candyUsed);
    }

    /**
     * The candy text for {@code stack}, or {@code null} when nothing is shown. Mirrors
     * {@link #onRenderItemOverlayPost}.
     */
    @Nullable
    public static String textForTesting(ItemStack stack) {
        if (!SkyblockState.skyblockFeaturesActive() || !config().showCandy || stack.getCount() != 1) return null;
        PetInfoData petInfo = petInfo(stack);
        if (petInfo == null) return null;
        if (config().hideOnMaxed && petLevel(stack) == maxPetLevel(petInfo)) return null;
        int candyUsed = petInfo.candyUsed;
        return candyUsed == 0 ? null : "§c" + candyUsed;
    }

    private static @Nullable PetInfoData petInfo(ItemStack stack) {
        // A missing petInfo key gives "", meaning no pet.
        String json = MiscItems.customData(stack).getStringOr("petInfo", "");
        if (json.isEmpty()) return null;
        // Keyed by the raw JSON string, so identical petInfo shares one parse.
        PetInfoData cached = CACHE.get(json);
        if (cached != null) return cached;
        try {
            PetInfoData parsed = GSON.fromJson(json, PetInfoData.class);
            // Null results and parse failures are not cached and get parsed again on the next
            // call.
            if (parsed != null) CACHE.put(json, parsed);
            return parsed;
        } catch (Exception e) {
            return null;
        }
    }

    private static int petLevel(ItemStack stack) {
        Matcher matcher = PET_LEVEL.matcher(stack.getHoverName().getString());
        // Uses the first "[Lvl N]" found; a name without one counts as level 1.
        return matcher.find() ? Integer.parseInt(matcher.group("level")) : 1;
    }

    private static int maxPetLevel(PetInfoData petInfo) {
        // Only the pet type is uppercased, so a type maps to a level only if its repo key is
        // already upper case; a null type looks up "".
        String type = petInfo.type != null ? petInfo.type.toUpperCase(Locale.ROOT) : "";
        // Types without an entry default to 100.
        return maxLevels.getOrDefault(type, 100);
    }

    private static void drawSlotText(GuiGraphicsExtractor graphics, Font font, int x, int y, String text) {
        // Push and pop keep the translate and scale from reaching later drawing.
        graphics.pose().pushMatrix();
        graphics.pose().translate(x - font.width(text), y);
        graphics.pose().scale(SCALE, SCALE);
        // Opaque white with shadow as the base; the text's own colour code overrides it.
        graphics.text(font, text, 0, 0, 0xFFFFFFFF, true);
        graphics.pose().popMatrix();
    }
}
