/*
 * Redials an Abiphone contact after a bad-signal message. One regex covers two kinds of line:
 * "Calling X..." stores X in a static field, and any line mentioning a poor, bad or too-weak
 * signal sends "call X" through Scheduler. The stored contact is kept after a redial, so each
 * further bad-signal line calls again.
 */
package dev.altevo.skyme.features.mining;

import dev.altevo.skyme.features.chat.ChatFilterResult;
import dev.altevo.skyme.features.chat.ChatPatternListener;
import dev.altevo.skyme.util.Scheduler;

import java.util.regex.Matcher;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * When an Abiphone call fails on a bad signal, calls the same contact again. The contact comes from
 * the last "Calling ..." line.
 */
public class RedialOnBadSignal extends ChatPatternListener {
    private static @Nullable String lastContact = null;

    public RedialOnBadSignal() {
        // The lazy contact group ends at the literal "...", and the leading phone glyph is
        // optional. A line matches the signal branch wherever the phrase appears in it.
        super("^(?:✆ )?(?:Calling (?<contact>.+?)\\.\\.\\.|.*(?<bad>(?:poor|bad) signal|signal is too weak).*)$");
    }

    @Override
    public @Nullable ChatFilterResult state() {
        return MiningUtil.config().redialOnBadSignal ? null : ChatFilterResult.PASS;
    }

    @Override
    public boolean onMatch(Component message, Matcher matcher) {
        if (matcher.group("contact") != null) {
            // Surrounding whitespace is trimmed because the contact is used directly in the
            // command.
            lastContact = matcher.group("contact").strip();
        } else if (lastContact != null) {
            // A bad-signal line before any "Calling" line does nothing, since no contact is known
            // yet.
            Scheduler.sendCommand("call " + lastContact);
        }
        return false;
    }
}
