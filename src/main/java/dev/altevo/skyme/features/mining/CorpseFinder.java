/*
 * Finds corpses in the Glacite Mineshaft and draws each with a box and beacon beam. Corpses come
 * in two ways: checkIfCorpse, called when an armor stand's data or equipment changes, and onChat,
 * which reads coordinates from chat lines. Both feed one map keyed by block position, where the
 * first type seen for a position wins. The map is cleared on every level change.
 */
package dev.altevo.skyme.features.mining;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.mining.skyhanni.ShCorpseType;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.util.CommandLinks;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;

/**
 * Glacite Mineshaft corpse finder: an armor stand wearing a corpse helmet is a corpse; each one is
 * marked in its type's colour, can be shared with the party, and corpses the party posts in chat
 * are marked too.
 */
public final class CorpseFinder {
    /**
     * Insertion ordered; cleared on each level change so corpses don't carry over into the next
     * world.
     */
    private static final Map<BlockPos, ShCorpseType> corpses = new LinkedHashMap<>();

    private CorpseFinder() {}

    public static void init() {
        WorldRender.init();
        WorldRender.register(CorpseFinder::extractRendering);
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> corpses.clear());
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (!overlay) onChat(message.getString());
        });
    }

    private static boolean enabled() {
        return MiningUtil.config().glacite.enableCorpseFinder && MiningUtil.isInGlaciteMineshaft();
    }

    /** An entity's data or equipment changed: a corpse armor stand is marked once. */
    public static void checkIfCorpse(Entity entity) {
        if (!enabled() || !(entity instanceof ArmorStand stand)) return;
        // The helmet's internal name picks the type; any other helmet gives null and the stand is
        // ignored.
        ShCorpseType type = ShCorpseType.fromHelmet(MiscItems.internalName(stand.getItemBySlot(EquipmentSlot.HEAD)));
        if (type == null) return;
        // The marked block is the one above the stand's own block.
        BlockPos pos = stand.blockPosition().above();
        // putIfAbsent makes the share offer appear once per corpse, however often the stand
        // updates.
        if (corpses.putIfAbsent(pos, type) != null) return;
        if (MiningUtil.config().glacite.corpseShareButton) {
            // Clicking sends a party line such as "/pc Lapis Corpse x: 10, y: 20, z: 30", the form
            // onChat reads back.
            String share = "/pc " + type.type + " Corpse x: " + pos.getX() + ", y: " + pos.getY() + ", z: " + pos.getZ();
            SkyMe.message(Component.translatable("skyme.mining.corpseFinder.found", type.displayName)
                    .append(" ").append(Component.literal("[Share]").withStyle(style -> style
                            .withColor(ChatFormatting.AQUA).withClickEvent(CommandLinks.click(share)))));
        }
    }

    /** "Lapis Corpse x: 10, y: 20, z: 30" style lines from the party mark that corpse. */
    static void onChat(String text) {
        // Does nothing unless both the finder and chat parsing are on and the player is in the
        // mineshaft.
        if (!enabled() || !MiningUtil.config().glacite.enableParsingChatCorpseFinder) return;
        String plain = ChatFormatting.stripFormatting(text);
        // Lines without a colon can't hold coordinates in this form and are skipped early.
        if (plain == null || !plain.contains(":")) return;
        for (ShCorpseType type : ShCorpseType.values()) {
            // The first type named in the line decides; the method returns after it whether
            // coordinates were found or not.
            if (!plain.contains(type.type + " Corpse")) continue;
            // Only the text after the first colon is searched, so a sender name in front is passed
            // over.
            Matcher matcher = DwarvenLocationsManager.COORDS_PATTERN.matcher(plain.split(":", 2)[1]);
            if (matcher.find()) {
                // A position already marked keeps its first type.
                corpses.putIfAbsent(new BlockPos(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                        Integer.parseInt(matcher.group(3))), type);
            }
            return;
        }
    }

    private static void extractRendering(WorldRender render) {
        if (!enabled()) return;
        corpses.forEach((pos, type) -> {
            // The second character of displayName is read as its formatting code; when that format
            // has no colour, the box is white.
            Integer color = ChatFormatting.getByCode(type.displayName.charAt(1)).getColor();
            render.submitFilledBoxWithBeaconBeam(pos, WorldRender.rgb(color == null ? 0xFFFFFF : color), 0.5f, true);
        });
    }
}
