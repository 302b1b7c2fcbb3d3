package dev.altevo.skyme.features.dungeons.livid;

import com.mojang.authlib.properties.Property;

import dev.altevo.skyme.config.DungeonsExtraConfig;
import dev.altevo.skyme.features.dungeon.DungeonState;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.render.WorldRender;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * During the floor-5 boss, finds the real Livid from the ceiling wool colour, caches its entity id,
 * and renders a tracer and its HP above it.
 */
public final class LividSolver {
    private LividSolver() {}

    /**
     * Map.of throws at class initialisation if two entries share a block, so every wool colour
     * must appear once.
     */
    private static final Map<Block, String> LIVID_MAP = Map.of(
            Blocks.WOOL.green(), "Frog Livid",
            Blocks.WOOL.purple(), "Purple Livid",
            Blocks.WOOL.gray(), "Doctor Livid",
            Blocks.WOOL.blue(), "Scream Livid",
            Blocks.WOOL.lime(), "Smile Livid",
            Blocks.WOOL.red(), "Hockey Livid",
            Blocks.WOOL.magenta(), "Crossed Livid",
            Blocks.WOOL.yellow(), "Arcade Livid",
            Blocks.WOOL.white(), "Vendetta Livid");

    /**
     * The ceiling wool block whose colour names the real Livid, plus fallback positions checked in
     * order when it isn't a known wool block.
     */
    private static final BlockPos CEILING_WOOL_BLOCK = new BlockPos(5, 108, 40);
    private static final BlockPos[] CEILING_WOOL_FALLBACKS = {
            new BlockPos(5, 110, 42), new BlockPos(5, 108, 43), new BlockPos(6, 109, 43)};

    /** Expected skin texture hash of each Livid. */
    private static final Map<String, String> LIVID_SKINS = Map.of(
            "Vendetta Livid", "fa04c8c887e398d3320d395057c87b1e02b795b10bbb38f7e2a8cfbfc078a168",
            "Hockey Livid", "a116dbabd76957a500db8f346470d796473f24557f7f9d3f4e2ac3f7c8439ea3",
            "Purple Livid", "2f05fb4bdb5780778fe4461283eddfab7273b96d467547e8bca7ec101357e66f",
            "Arcade Livid", "31cc6408e5a268e6ceb2f8b9afb6eefd4a94b7eb47883826bd6c354fc3dca973",
            "Crossed Livid", "7f1abfd071751115fa1000c9d76d10973ff32773146cd1406864baaf37816e9a",
            "Smile Livid", "4c3c02488e63b5e67584aa9776d5ea56baa6965a733a68f700ca8b088911a2b7",
            "Doctor Livid", "448e43f842f316651e51a5797caa32bfa9de81a8c2384bd6c0d1c47c44803c91",
            "Scream Livid", "6108854394c80fed418958287de581209fd69fff3e63cb3c881c34bfa818c9e",
            "Frog Livid", "9bff4d659d985e51f421955ac87704a9b6122cb6a169d9b048cdd6ab1e1b0b57");

    /** Each Livid's colour, after its ceiling wool. */
    private static final Map<String, ChatFormatting> LIVID_COLOURS = Map.of(
            "Frog Livid", ChatFormatting.DARK_GREEN, "Purple Livid", ChatFormatting.DARK_PURPLE,
            "Doctor Livid", ChatFormatting.GRAY, "Scream Livid", ChatFormatting.BLUE,
            "Smile Livid", ChatFormatting.GREEN, "Hockey Livid", ChatFormatting.RED,
            "Crossed Livid", ChatFormatting.LIGHT_PURPLE, "Arcade Livid", ChatFormatting.YELLOW,
            "Vendetta Livid", ChatFormatting.WHITE);

    /** Matched against the decoded textures JSON, capture group = hash. */
    private static final Pattern TEXTURE_HASH = Pattern.compile("texture/([0-9a-f]+)");

    private static final NavigableMap<Long, Character> SUFFIXES = new TreeMap<>();

    static {
        // The largest key, 10^18, still fits in a long, so every positive long finds a suffix.
        SUFFIXES.put(1_000_000_000_000_000_000L, 'e');
        SUFFIXES.put(1_000_000_000_000_000L, 'p');
        SUFFIXES.put(1_000_000_000_000L, 't');
        SUFFIXES.put(1_000_000_000L, 'b');
        SUFFIXES.put(1_000_000L, 'm');
        SUFFIXES.put(1_000L, 'k');
    }

    private static @Nullable Integer lividId = null;
    private static @Nullable String lividName = null;
    /** Whether the real Livid was told (party chat, title) in this boss fight. */
    private static boolean announced = false;

    public static void init() {
        ClientTickEvents.START_CLIENT_TICK.register(minecraft -> DungeonsUtil.safe("livid solver", () -> onTick(minecraft)));
        WorldRender.register(LividSolver::extractRendering);
        // A new level or connection => the cached id can't be valid anymore.
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((m, l) -> {
            lividId = null;
            announced = false;
        });
        ClientPlayConnectionEvents.JOIN.register((listener, sender, m) -> lividId = null);
    }

    private static DungeonsExtraConfig.LividSolver config() {
        return DungeonsUtil.config().lividSolver;
    }

    private static boolean enabled() {
        return config().enabled && SkyblockState.skyblockFeaturesActive();
    }

    /** The real Livid's entity id for the highlight feature, or null when disabled or unknown. */
    public static @Nullable Integer getLividId() {
        // Even while a cached id exists, callers see null when the feature is off.
        return enabled() ? lividId : null;
    }

    public static int getHighlightColor() {
        return config().highlightColor;
    }

    /** The real Livid's glow and box colour: the custom colour, or the Livid's own. */
    public static int lividColour() {
        DungeonsExtraConfig.Livid livid = DungeonsUtil.config().livid;
        ChatFormatting colour = lividName == null ? null : LIVID_COLOURS.get(lividName);
        return livid.enableSolidColor || colour == null ? livid.customColor : colour.getColor();
    }

    /** Tells the real Livid's colour once per boss fight: in party chat and as a title, as configured. */
    private static void announce(String target) {
        DungeonsExtraConfig.Livid livid = DungeonsUtil.config().livid;
        ChatFormatting colour = LIVID_COLOURS.get(target);
        announced = true;
        String word = StringUtils.capitalize(colour.getName().replace('_', ' '));
        if (livid.enableLividColorText) DungeonsUtil.sendPartyMessage(livid.lividColorText.replace("[color]", word));
        if (livid.enableLividColorTitle) TitleContainer.addTitle(new Title(Component.literal(target).withStyle(colour)), 40);
    }

    /**
     * Keeps the cached id while it still points at a live, matching Livid; otherwise picks the best
     * match among players: a live name/skin match over a dead one over nothing.
     */
    private static void onTick(Minecraft minecraft) {
        if (!enabled()) return;
        ClientLevel level = minecraft.level;
        if (level == null) return;
        if (!DungeonState.isInBoss() || (DungeonState.floor() != 5)) {
            return;
        }

        String targetLivid = targetLivid(level);
        // When no known wool is found, this returns before the cache is touched, so the last id
        // stays in place.
        if (targetLivid == null) return;
        lividName = targetLivid;

        // Only a cached Livid that is alive, still present and still a full match skips the
        // rescan.
        AbstractClientPlayer cached = livid(level, lividId);
        if (cached != null && !cached.isRemoved() && !cached.isDeadOrDying()
                && matchRank(cached, targetLivid) == 2) {
            return;
        }
        // Cleared before the scan so the id stays null if no candidate matches.
        lividId = null;
        int bestRank = 0;
        for (Entity entity : level.entitiesForRendering()) {
            // The local player is skipped so their own profile can never be chosen.
            if (!(entity instanceof AbstractClientPlayer player)
                    || player == minecraft.player || player.isRemoved()) {
                continue;
            }
            int rank = matchRank(player, targetLivid);
            if (rank == 0) continue;
            // A dead match ranks below any live one, so a live Livid found later in the loop
            // replaces it.
            if (player.isDeadOrDying()) rank = 1;
            // The comparison is strict, so among equal ranks the first entity found wins.
            if (rank > bestRank) {
                bestRank = rank;
                lividId = player.getId();
            }
        }
        if (lividId != null && !announced) announce(targetLivid);
    }

    /** Ceiling wool block first, then the fallbacks. */
    private static @Nullable String targetLivid(ClientLevel level) {
        String fromWool = LIVID_MAP.get(level.getBlockState(CEILING_WOOL_BLOCK).getBlock());
        for (int i = 0; fromWool == null && i < CEILING_WOOL_FALLBACKS.length; i++) {
            fromWool = LIVID_MAP.get(level.getBlockState(CEILING_WOOL_FALLBACKS[i]).getBlock());
        }
        return fromWool;
    }

    /** 2 = the real Livid (by name, else by its skin); 0 = not a Livid candidate. */
    private static int matchRank(AbstractClientPlayer player, String targetLivid) {
        // matchRank only ever returns 0 or 2. The rank of 1 for a dead match is set by the caller.
        if (player.getGameProfile().name().equals(targetLivid)) return 2;
        String expectedSkin = LIVID_SKINS.get(targetLivid);
        return (expectedSkin != null && expectedSkin.equals(skinHash(player))) ? 2 : 0;
    }

    /** The player's skin hash pulled out of its profile textures property (base64 JSON). */
    private static @Nullable String skinHash(AbstractClientPlayer player) {
        try {
            for (Property property : player.getGameProfile().properties().get("textures")) {
                String json = new String(Base64.getDecoder().decode(property.value()), StandardCharsets.UTF_8);
                Matcher matcher = TEXTURE_HASH.matcher(json);
                if (matcher.find()) return matcher.group(1);
            }
        } catch (IllegalArgumentException ignored) {
            // Malformed property => no hash; the name match still stands.
        }
        return null;
    }

    /** The drawn real Livid, or null. */
    public static @Nullable AbstractClientPlayer drawnLividForTesting() {
        Minecraft minecraft = Minecraft.getInstance();
        if (!enabled() || minecraft.level == null) return null;
        AbstractClientPlayer livid = livid(minecraft.level, lividId);
        return (livid == null || livid.isDeadOrDying()) ? null : livid;
    }

    private static void extractRendering(WorldRender render) {
        if (!enabled()) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        AbstractClientPlayer livid = livid(minecraft.level, lividId);
        if (livid == null || livid.isDeadOrDying()) return;

        // Interpolated by the partial tick so the tracer and label follow the entity smoothly.
        Vec3 pos = renderVec(livid);
        if (config().tracer) {
            render.submitLineFromCursor(pos.add(0, 0.9, 0), WorldRender.rgb(config().tracerColor), 1f, 2.5f);
        }
        if (DungeonsUtil.config().livid.enableLividColorBoundingBox) {
            render.submitOutlinedBox(livid.getBoundingBox().move(pos.subtract(livid.position())), WorldRender.rgb(lividColour()), 1f, true);
        }
        if (config().showHp) {
            // The health is truncated to a whole number before it is abbreviated.
            render.submitText(
                    Component.literal(colorCodeByPercent(livid.getHealth(), livid.getMaxHealth()) + format((long) livid.getHealth())),
                    pos.add(0, 3.0, 0), 1.5f, false);
        }
    }

    /** Resolves the id to a player in the level, or null if it is unset or no longer a player. */
    private static @Nullable AbstractClientPlayer livid(ClientLevel level, @Nullable Integer id) {
        // An id whose entity is gone or is not a player resolves to null, so callers check for
        // null instead of the id.
        return (id != null && level.getEntity(id) instanceof AbstractClientPlayer player) ? player : null;
    }

    /** The entity position lerped between its previous and current tick by the partial tick. */
    private static Vec3 renderVec(net.minecraft.world.entity.Entity entity) {
        // A partial tick of 0 gives the previous tick's position, and 1 gives the current one.
        float pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true);
        return new Vec3(
                entity.xo + (entity.getX() - entity.xo) * pt,
                entity.yo + (entity.getY() - entity.yo) * pt,
                entity.zo + (entity.getZ() - entity.zo) * pt);
    }

    /** >75% green, >50% yellow, >25% gold, else red. */
    static String colorCodeByPercent(float health, float maxHealth) {
        // Raising maxHealth to at least 1 avoids dividing by zero. Clamping health keeps the
        // percentage within 0..100.
        maxHealth = Math.max(maxHealth, 1f);
        health = Math.clamp(health, 0f, maxHealth);
        // The bounds are strict, so exactly 75% is yellow. For example, 30 of 40 HP gives 75.
        float threshold = (health / maxHealth * 100f);
        if (threshold > 75f) return "§a";
        if (threshold > 50f) return "§e";
        if (threshold > 25f) return "§6";
        return "§c";
    }

    /** Abbreviates with k/m/b/t/p/e suffixes, using the greatest suffix key <= value. */
    static String format(long value) {
        // Long.MIN_VALUE has no positive counterpart, so negating it would overflow. It is nudged
        // up by one first, which changes nothing once the value is abbreviated.
        if (value == Long.MIN_VALUE) return format(Long.MIN_VALUE + 1);
        if (value < 0) return "-" + format(-value);
        if (value < 1000) return Long.toString(value);
        // This is never null here, because value is at least 1000 and 1000 is the smallest key.
        Map.Entry<Long, Character> e = SUFFIXES.floorEntry(value);
        long divideBy = e.getKey();
        char suffix = e.getValue();
        // Keeps one digit below the suffix unit. For example, 12_345 gives floor key 1_000 and
        // divides by 100, so truncated is 123. Digits are cut off, not rounded, so 1_999 gives 19.
        long truncated = value / (divideBy / 10); //the number part of the output
        // A decimal is shown only below 100 units and only if the last kept digit is non-zero. So
        // 15 becomes "1.5k", 10 becomes "1k", and 123 becomes "12k".
        boolean hasDecimal = (truncated < 100) && ((double) truncated / 10 != truncated / 10);
        return hasDecimal ? (truncated / 10d) + "" + suffix : (truncated / 10) + "" + suffix;
    }
}
