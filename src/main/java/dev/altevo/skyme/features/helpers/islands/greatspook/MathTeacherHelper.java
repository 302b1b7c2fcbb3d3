/*
 * Each chat line is stripped of colour and trimmed. onChat then parses the two signed integers and
 * the operator and hands them to solve. A non-null result is posted with SkyMe.message, and
 * nothing is posted when solve gives null.
 */
package dev.altevo.skyme.features.helpers.islands.greatspook;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.helpers.islands.IslandHelpers;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.network.chat.Component;

/** Great Spook math teacher: "QUICK MATHS! Solve: 12 x 4" is answered in chat. */
public final class MathTeacherHelper {
    /**
     * Spaces around the operator are optional, and each operand may carry a minus sign. "QUICK
     * MATHS! Solve: 12 x 4" gives 12, "x" and 4, answered as 48.
     */
    static final Pattern QUESTION = Pattern.compile("^QUICK MATHS! Solve: (?<a>-?\\d+) ?(?<op>[+\\-xX*/]) ?(?<b>-?\\d+)$");

    private MathTeacherHelper() {
    }

    public static void init() {
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (!overlay) onChat(MiscText.removeColor(message.getString()).strip());
        });
    }

    static void onChat(String text) {
        if (!IslandHelpers.config().greatSpookEvent.enableMathTeacherHelper) return;
        Matcher matcher = QUESTION.matcher(text);
        if (!matcher.matches()) return;
        Long answer = solve(Long.parseLong(matcher.group("a")), matcher.group("op"), Long.parseLong(matcher.group("b")));
        if (answer != null) SkyMe.message(Component.literal("§6Answer: §a" + answer));
    }

    /**
     * Returns a boxed Long so that null can mean "no answer", which happens on division by zero or
     * an unlisted operator. Division truncates toward zero, so 7 / 2 gives 3 and -7 / 2 gives -3.
     */
    static Long solve(long a, String op, long b) {
        return switch (op) {
            case "+" -> a + b;
            case "-" -> a - b;
            case "x", "X", "*" -> a * b;
            case "/" -> b == 0 ? null : a / b;
            default -> null;
        };
    }
}
