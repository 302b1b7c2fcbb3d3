package dev.altevo.skyme.features.items.tooltip;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.util.item.ItemsItemUtils;
import dev.altevo.skyme.util.price.PriceService;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The information tooltip additions. Each {@code add*} appends its own lines directly, and only when
 * the relevant information is known.
 */
public final class InfoTooltips {
    /**
     * Skyblocker's pet rarities by tier index. The index in this list is the tier component of the
     * pet's NEU item name.
     */
    private static final List<String> SKYBLOCKER_RARITIES = List.of(
        "COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY", "MYTHIC", "DIVINE", "SPECIAL", "VERY_SPECIAL", "ULTIMATE",
        "ADMIN", "UNKNOWN");

    /**
     * Nothing for this utility class to do when instantiated.
     */
    private InfoTooltips() {
        // This intentionally does nothing.
    }

    /*
     * Adds the age and progress of items that have an age stored in their custom data.
     */

    private static final List<String> EVOLUTION_ITEMS = List.of(
        "DARK_CACAO_TRUFFLE", "MOBY_DUCK", "ROSEWATER_FLASK", "NOT_VERY_MOLDY_BREAD", "DISCRITE",
        "NEW_BOTTLE_OF_JYRRE", "TRAINING_WEIGHTS");

    /**
     * Adds the progress of an evolving item. If not an evolving item, stops.
     * <p>
     * The first switch picks the custom data key that holds the seconds held for the item, the second
     * one picks the seconds the item needs to reach. The line then shows the age in hours, the total in
     * hours and the percentage.
     *
     * @param itemStack the hovered item
     * @param lines     the collected tooltip lines to extend
     */
    static void addEvolvingItemProgress(ItemStack itemStack, List<Component> lines) {
        String itemId = ItemsItemUtils.getItemId(itemStack);
        // Items outside the evolving list add no line, and so does an empty item ID, which is
        // never in the list.
        if (!EVOLUTION_ITEMS.contains(itemId)) {
            return;
        }
        int timeCollected;
        CompoundTag customData = dev.altevo.skyme.util.item.ItemsItemUtils.getCustomData(itemStack);
        switch (itemId) {
            // Each of these items keeps its seconds under its own key. A missing key reads as 0,
            // so the line still shows an age of 0.0.
            case "DISCRITE" -> timeCollected = customData.getIntOr("rift_discrite_seconds", 0);
            case "NEW_BOTTLE_OF_JYRRE" -> timeCollected = customData.getIntOr("bottle_of_jyrre_seconds", 0);
            case "TRAINING_WEIGHTS" -> timeCollected = customData.getIntOr("trainingWeightsHeldTime", 0);
            default -> timeCollected = customData.getIntOr("seconds_held", 0);
        }

        // Both totals are seconds. 330000 / 3600 is about 91.7 hours and 1080000 / 3600 is 300
        // hours.
        int totalSeconds = switch (itemId) {
            case "TRAINING_WEIGHTS" -> 330000; // 91.6666667 hours
            default -> 1080000; // 300 hours
        };

        // Age as held/total hours followed by the percentage.
        lines.add(line(
            Component.literal("Age:").withStyle(ChatFormatting.GRAY),
            Component.empty()
                .append(Component.literal(String.format("%3.1f", timeCollected / 3600.0f)).withStyle(ChatFormatting.RED))
                .append(Component.literal("/").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(String.format("%3.1fh ", totalSeconds / 3600.0f)).withStyle(ChatFormatting.RED))
                .append(Component.literal("(").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(String.format("%2.1f%%", 100.0 * timeCollected / totalSeconds)).withStyle(ChatFormatting.RED))
                .append(Component.literal(")").withStyle(ChatFormatting.GRAY))));
    }

    /*
     * Adds George's sell value for a pet without exp.
     */

    static void addGeorgePrice(ItemStack itemStack, List<Component> lines) {
        JsonObject petInfo = getPetInfo(itemStack);
        if (petInfo == null) {
            return;
        }
        // getPetInfo already read exp successfully, so this call cannot throw.
        if (exp(petInfo) > 0) {
            return; // only pets without exp get George's price.
        }
        // Without George data, the warning runs and no line is added.
        if (!PriceService.hasData(PriceService.Source.GEORGE)) {
            PriceService.nullWarning();
            return;
        }
        double price = PriceService.georgePrice(petNeuName(petInfo));
        // A negative price adds no line.
        if (price < 0) {
            return;
        }
        lines.add(line(
            Component.literal("Pet Sell Price:").withStyle(ChatFormatting.YELLOW),
            PriceTooltips.getCoinsMessage(price, 1)));
    }

    /**
     * Retrieves the {@code petInfo} JSON object of a {@code PET} item, null if it's not a pet or it can't
     * be parsed.
     * @param itemStack The SkyBlock item being hovered by the mouse.
     * @return The pet info JSON object.
     */
    private static @Nullable JsonObject getPetInfo(ItemStack itemStack) {
        CompoundTag customData = dev.altevo.skyme.util.item.ItemsItemUtils.getCustomData(itemStack);
        // A missing id reads as "", so items without one are not pets.
        if (!customData.getStringOr("id", "").equals("PET")) {
            return null;
        }

        String petInfoString = customData.getStringOr("petInfo", "");
        if (petInfoString.isEmpty()) {
            return null;
        }

        try {
            // getAsJsonObject throws when the JSON is not an object, and the catch below turns
            // that into null.
            JsonObject petInfo = JsonParser.parseString(petInfoString).getAsJsonObject();
            JsonElement type = petInfo.get("type");
            JsonElement tier = petInfo.get("tier");
            // petNeuName calls getAsString on type and tier, so both must be present primitives.
            if (type == null || !type.isJsonPrimitive() || tier == null || !tier.isJsonPrimitive()) {
                return null;
            }
            // Rejecting unlisted tiers means the indexOf in petNeuName is never -1.
            if (!SKYBLOCKER_RARITIES.contains(tier.getAsString())) {
                return null;
            }
            // An unreadable exp value throws here, rejecting the pet info.
            exp(petInfo);
            return petInfo;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a pet's {@code exp} field, defaulting to 0.
     * @param petInfo The pet info JSON object.
     * @return The pet's exp.
     */
    private static double exp(JsonObject petInfo) {
        JsonElement exp = petInfo.get("exp");
        // getAsDouble throws on a non-numeric exp, which getPetInfo relies on to reject the pet.
        return exp == null ? 0 : exp.getAsDouble();
    }

    /**
     * Builds George's NEU name from a pet info JSON object.
     * @param petInfo The pet info JSON object.
     * @return The NEU name.
     */
    private static String petNeuName(JsonObject petInfo) {
        // A type of "BEE" with tier "EPIC" gives "BEE;3", because EPIC is at index 3 of the rarity
        // list.
        return petInfo.get("type").getAsString() + ";" + SKYBLOCKER_RARITIES.indexOf(petInfo.get("tier").getAsString());
    }

    /*
     * Adds the Dungeon quality and floor tier.
     */

    private static final ChatFormatting[] MAXED = {ChatFormatting.RED, ChatFormatting.BOLD};
    private static final ChatFormatting[] NOT_MAXED = {ChatFormatting.BLUE};

    /**
     * Adds the Dungeon Quality and Floor Tier lines.
     * <p>
     * This pulls the dungeon quality from the item's custom data, using the value of the stat boost
     * percentage. If at 50, it is formatted in red and bold, otherwise in blue. If the item has a tier
     * value, a second line shows the floor tier, converted into a readable format by
     * {@link #getItemTierFloor(int)}. If the number isn't known, it shows "Unknown".
     * @param itemStack the hovered item
     * @param lines the collected tooltip lines to extend
     */
    static void addDungeonQuality(ItemStack itemStack, List<Component> lines) {
        CompoundTag data = dev.altevo.skyme.util.item.ItemsItemUtils.getCustomData(itemStack);

        // Only items with a quality get lines. An item_tier without a quality adds nothing.
        if (!data.contains("baseStatBoostPercentage")) return;

        int dungeonQuality = data.getIntOr("baseStatBoostPercentage", 0);
        // Only exactly 50 counts as maxed, so any other value shows in blue. The floor tier line
        // reuses this colour.
        ChatFormatting[] color = dungeonQuality == 50 ? MAXED : NOT_MAXED;
        lines.add(line(
            Component.literal("Item Quality:").withStyle(color),
            Component.literal(dungeonQuality + "/50").withStyle(color)));
        if (data.contains("item_tier")) {
            int itemTier = data.getIntOr("item_tier", 0);
            lines.add(line(
                Component.literal("Floor Tier:").withStyle(color),
                Component.literal(itemTier + " (" + getItemTierFloor(itemTier) + ")").withStyle(color)));
        }
    }

    /**
     * This takes in the item tier from the dungeon item stats and returns a string representing what
     * dungeon tier it corresponds to.
     * @param itemTier the numerical (int) value representing the floor the item is from
     * @return a String representing the floor/master mode floor this item originates from
     */
    private static String getItemTierFloor(int itemTier) {
        // For example, tier 4 shows as "4 (F4/M1)". Values outside 0 to 10 show "Unknown".
        return switch (itemTier) {
            case 0 -> "E";
            case 1 -> "F1";
            case 2 -> "F2";
            case 3 -> "F3";
            case 4 -> "F4/M1";
            case 5 -> "F5/M2";
            case 6 -> "F6/M3";
            case 7 -> "F7/M4";
            case 8 -> "M5";
            case 9 -> "M6";
            case 10 -> "M7";
            default -> "Unknown";
        };
    }

    /*
     * Adds the date the item was obtained using its timestamp.
     */

    // Formats the date so it can be displayed in a more descriptive format.
    private static final DateTimeFormatter OBTAINED_DATE_FORMATTER = DateTimeFormatter
            .ofPattern("MMMM d, yyyy").withZone(ZoneId.systemDefault()).localizedBy(Locale.ENGLISH);

    // The string timestamp is in a different format and therefore needs its own formatter. It is also in UTC
    // rather than your local time. The time is omitted from the formatted string.
    private static final DateTimeFormatter OLD_OBTAINED_DATE_FORMAT = DateTimeFormatter.ofPattern("M/d/yy h:m a").withZone(ZoneId.of("UTC")).localizedBy(Locale.ENGLISH);

    /**
     * Adds the formatted date when the item was obtained to the tooltip.
     * <p>
     * Fetches the value to display from the getTimestamp function and adds it as a line when present.
     */
    static void addObtainedDate(ItemStack itemStack, List<Component> lines) {
        String timestamp = getTimestamp(itemStack);
        // An empty string means there is no timestamp or it could not be parsed.
        if (!timestamp.isEmpty()) {
            lines.add(line(
                Component.literal("Obtained:").withStyle(ChatFormatting.LIGHT_PURPLE),
                Component.literal(timestamp).withStyle(ChatFormatting.RED)));
        }
    }

    /**
     * Retrieves the timestamp from the given item as a {@link java.time.temporal.TemporalAccessor}.
     * @return the timestamp as a TemporalAccessor
     */
    private static @Nullable TemporalAccessor getTimestampInternal(ItemStack itemStack) {
        CompoundTag extraAttributes = dev.altevo.skyme.util.item.ItemsItemUtils.getCustomData(itemStack);
        // case null covers items without a timestamp. A long is epoch milliseconds, and a string
        // uses the older format.
        return switch (extraAttributes.get("timestamp")) {
            case LongTag timestamp -> {
                long ms = timestamp.value();
                yield Instant.ofEpochMilli(ms);
            }
            case StringTag timestamp -> {
                String ts = timestamp.value();
                try {
                    // The parser's UTC zone lets Instant.from in getLongTimestamp resolve the
                    // parsed string to an instant.
                    yield OLD_OBTAINED_DATE_FORMAT.parse(ts);
                } catch (DateTimeParseException exception) {
                    SkyMe.LOGGER.error("[SkyMe] Obtained date: failed to parse date: {}", ts, exception);
                    // An unparsable string is logged and then handled as if no timestamp were
                    // present.
                    yield null;
                }
            }
            case null, default -> null;
        };
    }

    /**
     * Retrieves the timestamp from the given item as a formatted string
     * @return a formatted string for the timestamp, or an empty string if the {@link #getTimestampInternal(ItemStack)} method returns null
     */
    public static String getTimestamp(ItemStack itemStack) {
        TemporalAccessor intermediate = getTimestampInternal(itemStack);
        // The formatter renders in the system zone, so a UTC string timestamp can show a different
        // day than it was written with.
        return intermediate != null ? OBTAINED_DATE_FORMATTER.format(intermediate) : "";
    }

    /**
     * Retrieves the timestamp from the given item as epoch milliseconds
     * @return a long value of the timestamp, or 0 if the {@link #getTimestampInternal(ItemStack)} method returns null
     */
    public static long getLongTimestamp(ItemStack itemStack) {
        TemporalAccessor intermediate = getTimestampInternal(itemStack);
        // Items without a readable timestamp give 0.
        return intermediate != null ? Instant.from(intermediate).toEpochMilli() : 0L;
    }

    /**
     * Builds a tooltip line from a prefix and a value, separated by a space.
     * @param prefix the prefix, including its trailing colon
     * @param value the line's value
     * @return the value line
     */
    static Component line(Component prefix, Component value) {
        // For example, "Age:" and "5.0" become "Age: 5.0".
        return Component.empty().append(prefix).append(" ").append(value);
    }
}
