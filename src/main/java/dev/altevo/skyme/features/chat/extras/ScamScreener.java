/*
 * Runs on every received chat line. check finds a player sender from the line's prefix, skips
 * whitelisted and own names, and adds up weighted regex matches on the text after the colon. The
 * score becomes a risk level, and lines under the configured minimum are dropped. Each sender then
 * stays quiet for a short time, tracked in a shared map from lower-case name to the game time of
 * the last warning. When a line is flagged, init posts the warning and can play a sound.
 */
package dev.altevo.skyme.features.chat.extras;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;

import org.jspecify.annotations.Nullable;

/**
 * Scores player messages against common SkyBlock scam lines (free coins, "trade first", account
 * verification, off-site links...) and warns in chat when the risk reaches the configured level.
 */
public final class ScamScreener {
    /** A flagged message: its risk, score, the sender (or null) and what matched. */
    public record Result(ChatExtrasConfig.ScamScreener.RiskLevel level, int score, @Nullable String sender, List<String> reasons) {
    }

    /**
     * A named pattern and the points it adds when it is found anywhere in the message.
     */
    private record Rule(String reason, int weight, Pattern pattern) {
    }

    /**
     * Each rule adds its weight at most once per message, however often it matches. All patterns
     * ignore case.
     */
    private static final List<Rule> RULES = List.of(
            rule("free coins", 3, "free (coins|items|money|stuff)|giving ?away|giveaway"),
            rule("trade first", 3, "(you )?(trade|give|send|pay)( me)? first|trust trade"),
            rule("lending", 2, "\\b(lend|borrow|loan)\\b"),
            rule("account access", 4, "(verify|link|sell) (your|ur) (account|acc|profile)|(password|email|login|session id)"),
            rule("off-site link", 2, "https?://|discord\\.gg|\\.(gg|ly|xyz|ru)/"),
            rule("coin deal", 2, "\\b\\d+(\\.\\d+)? ?(b|bil|billion|m|mil)\\b.*\\b(for|only|cheap)\\b"),
            rule("visit lure", 1, "/visit \\w+|come to my (island|house)"),
            rule("urgency", 1, "\\b(quick|hurry|now|asap|limited)\\b"));
    /**
     * Only lines that start with an optional channel prefix, any number of bracketed tags and a 2
     * to 16 word-character name followed by ": " count as player lines.
     */
    private static final Pattern SENDER = Pattern.compile("^(?:From |Party > |Guild > |Co-op > )?(?:\\[[^]]+] )*(?<name>\\w{2,16}): ");
    /** Ticks a sender stays quiet after a warning. */
    private static final long REPEAT_TICKS = 200;
    /**
     * Not synchronized; it is only touched from the chat callback and the test reset.
     */
    private static final Map<String, Long> LAST_WARNED = new HashMap<>();

    private ScamScreener() {
    }

    private static Rule rule(String reason, int weight, String regex) {
        return new Rule(reason, weight, Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
    }

    private static ChatExtrasConfig.ScamScreener config() {
        return SkyMeConfigManager.get().chatExtras.scamScreener;
    }

    public static void init() {
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            Minecraft client = Minecraft.getInstance();
            // Without a loaded world there is no game time, so nothing is checked.
            if (overlay || client.level == null) {
                return;
            }
            String plain = ChatFormatting.stripFormatting(message.getString());
            Result result = check(plain, client.level.getGameTime());
            if (result == null) {
                return;
            }
            SkyMe.message(warning(plain, result));
            // SkyMeSounds gets the custom warning sound and a note-block pling as the other sound.
            if (config().playSound) {
                SkyMeSounds.play(SkyMeSound.SCAM_WARNING,
                        () -> client.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_PLING.value(), 1.2F, 1.0F)));
            }
        });
    }

    /**
     * The risk of a player chat line, or null when it is no player line, the screener is off, the
     * sender is whitelisted or was warned about recently, or the risk stays under the minimum.
     */
    public static @Nullable Result check(String plain, long gameTime) {
        ChatExtrasConfig.ScamScreener config = config();
        if (!config.enabled) {
            return null;
        }
        Matcher sender = SENDER.matcher(plain);
        if (!sender.find()) {
            return null;
        }
        String name = sender.group("name");
        // Whitelist entries match the sender name ignoring case.
        if (config.whitelist.stream().anyMatch(name::equalsIgnoreCase)) {
            return null;
        }
        String own = Minecraft.getInstance().player == null ? null : Minecraft.getInstance().player.getGameProfile().name();
        // With no player, own is null, so equalsIgnoreCase is false and the check carries on.
        if (name.equalsIgnoreCase(own)) {
            return null;
        }
        // Rules run only on the text after "name: ", so tags and the name itself cannot score.
        String body = plain.substring(sender.end());
        int score = 0;
        List<String> reasons = new ArrayList<>();
        for (Rule rule : RULES) {
            if (rule.pattern().matcher(body).find()) {
                score += rule.weight();
                reasons.add(rule.reason());
            }
        }
        // Example: "send me first now" matches trade first (3) and urgency (1), so 4 gives MEDIUM.
        // Adding "free coins" makes 7, which is CRITICAL. A score of 0 gives no level.
        ChatExtrasConfig.ScamScreener.RiskLevel level = score >= 7 ? ChatExtrasConfig.ScamScreener.RiskLevel.CRITICAL
                : score >= 5 ? ChatExtrasConfig.ScamScreener.RiskLevel.HIGH
                : score >= 3 ? ChatExtrasConfig.ScamScreener.RiskLevel.MEDIUM
                : score >= 1 ? ChatExtrasConfig.ScamScreener.RiskLevel.LOW : null;
        // Levels are compared by their declaration order in RiskLevel.
        if (level == null || level.ordinal() < config.minimumRiskLevel.ordinal()) {
            return null;
        }
        String key = name.toLowerCase(Locale.ROOT);
        Long last = LAST_WARNED.get(key);
        // Within 200 ticks of the last warning the sender is skipped. If game time went backwards,
        // the old entry is ignored.
        if (last != null && gameTime - last < REPEAT_TICKS && gameTime >= last) {
            return null;
        }
        // The time is stored only when a warning is issued, so skipped lines do not extend the
        // quiet time.
        LAST_WARNED.put(key, gameTime);
        return new Result(level, score, name, List.copyOf(reasons));
    }

    /** The chat warning for a flagged line. */
    public static Component warning(String plain, Result result) {
        // Higher risk gets a stronger colour: yellow, gold, red, dark red.
        ChatFormatting color = switch (result.level()) {
            case LOW -> ChatFormatting.YELLOW;
            case MEDIUM -> ChatFormatting.GOLD;
            case HIGH -> ChatFormatting.RED;
            case CRITICAL -> ChatFormatting.DARK_RED;
        };
        MutableComponent text = Component.literal("Possible scam (" + result.level().name() + ")").withStyle(color, ChatFormatting.BOLD);
        if (result.sender() != null) {
            text.append(Component.literal(" from " + result.sender()).withStyle(ChatFormatting.GRAY));
        }
        // The matched reasons are listed in rule order, joined by commas.
        return text.append(Component.literal(": " + String.join(", ", result.reasons())).withStyle(ChatFormatting.GRAY));
    }

    public static void resetForTesting() {
        // Clears all quiet times, so the next check of any sender can warn again.
        LAST_WARNED.clear();
    }
}
