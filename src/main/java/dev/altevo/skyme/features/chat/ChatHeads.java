package dev.altevo.skyme.features.chat;

import com.google.common.collect.MapMaker;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.chat.patches.ChatPatchesHooks;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.core.ClientAsset;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;

import org.jspecify.annotations.Nullable;

/**
 * Renders the sender's skin head to the left of the first line of their chat messages,
 * detected from the chat line's own text, so it works for every channel: Party, Guild,
 * Officer, Co-op, Private and Public.
 */
public final class ChatHeads {

    /**
     * Horizontal space reserved for the head, in pixels.
     */
    public static final int HEAD_OFFSET = 10;

    // The rank tag in front of a name.
    private static final String RANK =
            "\\[(?:VIP\\+?|MVP\\+{0,2}|YOUTUBE|ADMIN|GM|MOD|HELPER|OWNER|STAFF|PIG\\+{3}|INNIT|MOJANG|EVENTS|\u12de)] ";
    // A usable IGN, confined to 1 to 16 Minecraft username characters.
    private static final String NAME = "(?<name>[A-Za-z0-9_]{1,16})";
    // Symbols are constrained as 1-3 safe characters
    // (anything that is not a word character, whitespace, etc).
    private static final String SYMBOL = "[^\\w\\s:\\[\\]<>]{1,3}";
    // Island tags, confined so that they do not swallow the IGN of public messages.
    private static final String ISLAND = "(?:\\[✌] )?" + "(?:\\["
            + "(?!NPC]|BOSS]|STATUE]|SKULL]|CROWD]|SECURITY]|Lvl )" + "[^\\[\\]]{1,24}" + "] "
            + "(?=\\[|[A-Za-z0-9_]{1,16}: )" + ")?";

    // Group anchor.
    private static final Pattern CHANNEL = Pattern.compile("^(?:Party|Guild|Officer|Co-op) > (?:"
            + SYMBOL + " )?(?:"
            + RANK + ")?" + NAME + "(?: \\[[\\w ]{1,16}])?(?: " + SYMBOL + ")?: ");

    // Messages anchors.
    private static final Pattern DIRECT = Pattern.compile("^(?!From stash: )(?:From|To) "
            + "(?:\\[[\u12de\\w+]+] )?" + NAME + ": ");

    /**
     * Optional leading bracketed tag of one to four digits, optional symbol, island tag, rank,
     * name, a bracketed suffix of up to six characters, then a symbol and ": ". It is tried only
     * after VANILLA.
     */
    private static final Pattern PUBLIC = Pattern.compile("^(?:\\[\\d{1,4}[^\\w\\s\\]]?] )?(?:"
            + SYMBOL + " )?"
            + ISLAND
            + "(?:" + RANK + ")?" + NAME + "(?: \\[[\\w ]{1,6}])?(?: " + SYMBOL + ")?: ");

    // Blind check for vanilla (non-renamed) formatting.
    private static final Pattern VANILLA = Pattern.compile("^<" + NAME + "> ");

    // Owner per message, resolved once; weak keys let entries go with the chat history.
    private static final Map<GuiMessage, Optional<Owner>> OWNERS = new MapMaker().weakKeys().makeMap();
    /**
     * Lines that get a head. Only lines passed to markFirstLine or copyFirstLine are here, and
     * weak keys let them go with the chat.
     */
    private static final Set<GuiMessage.Line> FIRST_LINES =
            Collections.newSetFromMap(new MapMaker().weakKeys().makeMap());

    // Graphics of the chat render in progress, or null outside of it.
    @Nullable
    private static GuiGraphicsExtractor graphics;

    private ChatHeads() {
    }

    public static void init() {
    }

    public static boolean enabled() {
        return SkyMeConfigManager.get().chat.chatHeads;
    }

    /**
     * renderHead draws nothing while this is null.
     */
    public static void setGraphics(@Nullable GuiGraphicsExtractor graphics) {
        ChatHeads.graphics = graphics;
    }

    // Marks the first wrapped line of a message, where its head is drawn.
    public static void markFirstLine(GuiMessage.Line line) {
        FIRST_LINES.add(line);
    }

    // Carries the head mark from an original wrapped line to its replacement.
    public static void copyFirstLine(GuiMessage.Line original, GuiMessage.Line copy) {
        // Only an existing mark is copied, so an unmarked original leaves the copy unmarked.
        if (FIRST_LINES.contains(original)) {
            FIRST_LINES.add(copy);
        }
    }

    // Whether the message will render with a head.
    public static boolean hasHead(GuiMessage message) {
        // The config check comes first, so with the feature off no owner is parsed or cached.
        return enabled() && owner(message).isPresent();
    }

    // Which feed a message came through.
    public enum Channel {PARTY, GUILD, CO_OP, PRIVATE_FROM, PRIVATE_TO, PUBLIC}

    /**
     * A chat author, parsed from the message text. Shared with
     * {@link dev.altevo.skyme.features.chat.ChatPing ChatPing}, which reuses the channel and
     * author to decide its pings.
     *
     * @param channel the feed the message came through.
     * @param name    the author's name as written in the text.
     * @param body    everything after the {@code name: } prefix.
     */
    public record Sender(Channel channel, String name, String body) {}

    /**
     * Reads the channel, author and body off a plain-text chat line, without resolving any skin,
     * or {@code null} when the line carries no chat author.
     */
    public static @Nullable Sender sender(String message) {
        // Accepts null so that stripped text can be passed straight in.
        if (message == null) {
            return null;
        }
        Matcher matcher;
        final Channel channel;
        // CHANNEL and DIRECT take precedence. Only a line matching neither is tried as vanilla or
        // public chat.
        if ((matcher = CHANNEL.matcher(message)).find()) {
            // Officer lines start with neither prefix, so they count as GUILD.
            channel = message.startsWith("Party")
                    ? Channel.PARTY
                    : message.startsWith("Co-op")
                            ? Channel.CO_OP
                            : Channel.GUILD;
        } else if ((matcher = DIRECT.matcher(message)).find()) {
            channel = message.startsWith("From")
                    ? Channel.PRIVATE_FROM
                    : Channel.PRIVATE_TO;
        } else if ((matcher = VANILLA.matcher(message)).find()
                || (matcher = PUBLIC.matcher(message)).find()) {
            // Public lines only count when the author is in tab, so other lines with a colon
            // are not mistaken for chat.
            final var conn = Minecraft.getInstance().getConnection();
            if (conn == null || conn.getPlayerInfoIgnoreCase(matcher.group("name")) == null) {
                return null;
            }
            channel = Channel.PUBLIC;
        } else {
            return null;
        }
        // The body starts right after the ": " that ends the match, so "Party > Bob: hi" gives the
        // body "hi".
        return new Sender(channel, matcher.group("name"), message.substring(matcher.end()));
    }

    private static Optional<Owner> owner(GuiMessage message) {
        // Detection runs once per message. An empty result is cached too, so the message is not
        // parsed again even if its author later appears in tab.
        return OWNERS.computeIfAbsent(message, ChatHeads::detect);
    }

    /**
     * Uses the same patterns as sender, but channel and private authors get a head even when they
     * are not in tab.
     */
    private static Optional<Owner> detect(GuiMessage message) {
        // Client-side system messages have no author unless ChatPatchesHooks restored them.
        if (message.source() == GuiMessageSource.SYSTEM_CLIENT
                && !ChatPatchesHooks.isRestored(message)) {
            return Optional.empty();
        }

        final String text = ChatFormatting.stripFormatting(
                ChatPatchesHooks.messageText(message.content()));
        if (text == null) {
            return Optional.empty();
        }
        Matcher matcher;
        final boolean isPublic;
        if ((matcher = CHANNEL.matcher(text)).find()
                || (matcher = DIRECT.matcher(text)).find()) {
            isPublic = false;
        } else if ((matcher = VANILLA.matcher(text)).find()
                || (matcher = PUBLIC.matcher(text)).find()) {
            isPublic = true;
        } else {
            return Optional.empty();
        }

        final String name = matcher.group("name");
        final var conn = Minecraft.getInstance().getConnection();
        final PlayerInfo info = conn != null ? conn.getPlayerInfoIgnoreCase(name) : null;
        // A tab entry is used first. Otherwise the name is looked up through an unresolved
        // profile.
        if (info != null) {
            return Optional.of(new Owner(info, null));
        }
        if (isPublic) {
            return Optional.empty(); // Public authors must be in tab.
        }
        // Only CHANNEL and DIRECT authors reach this point.
        return Optional.of(new Owner(null, ResolvableProfile.createUnresolved(name)));
    }

    /**
     * Draws the sender's head left of the first line of their message, anchored to that
     * line's top edge.
     */
    public static void renderHead(GuiMessage.Line line, int y, float transparency) {
        // Reads the field once, so the null check and the draw use the same graphics.
        var graphics = ChatHeads.graphics;
        if (graphics == null || !FIRST_LINES.contains(line)) {
            return;
        }
        final Optional<Owner> owner = owner(line.parent());
        if (owner.isEmpty()) {
            return;
        }

        final PlayerSkin skin = owner.get().skin();
        if (!isRealSkin(skin)) {
            return; // Skip until the real skin is downloaded.
        }

        // 8 px face at the line's left edge.
        PlayerFaceExtractor.extractRenderState(graphics, skin,
                0, y, 8, ARGB.white(transparency));
    }

    // Whether the skin is a downloaded one rather than a default placeholder.
    public static boolean isRealSkin(PlayerSkin skin) {
        // Any body texture other than a downloaded one counts as a placeholder.
        return skin.body() instanceof ClientAsset.DownloadedTexture;
    }

    private record Owner(@Nullable PlayerInfo info, @Nullable ResolvableProfile profile) {
        /**
         * Looked up on every render rather than stored, so a skin that passes isRealSkin later
         * still gets drawn.
         */
        PlayerSkin skin() {
            return info != null
                    ? info.getSkin()
                    : Minecraft.getInstance().playerSkinRenderCache()
                            .getOrDefault(profile)
                            .playerSkin();
        }
    }
}
