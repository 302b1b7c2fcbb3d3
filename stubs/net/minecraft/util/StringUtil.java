// Stand-in for the game's StringUtil (game not available here): text helpers for chat input and durations.
package net.minecraft.util;

public final class StringUtil {
    private static final int MAX_CHAT_LENGTH = 256;

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }

    /** Cuts a chat message to the 256 characters the server accepts. */
    public static String trimChatMessage(String message) {
        return message.length() > MAX_CHAT_LENGTH ? message.substring(0, MAX_CHAT_LENGTH) : message;
    }

    public static boolean isAllowedChatCharacter(int c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    /** Drops the characters chat does not allow. */
    public static String filterText(String text) {
        StringBuilder builder = new StringBuilder();
        text.codePoints().filter(StringUtil::isAllowedChatCharacter).forEach(builder::appendCodePoint);
        return builder.toString();
    }

    /** Ticks as m:ss, or h:mm:ss from an hour on. */
    public static String formatTickDuration(int ticks, float ticksPerSecond) {
        int seconds = (int) Math.floor(ticks / ticksPerSecond);
        int minutes = seconds / 60;
        seconds %= 60;
        int hours = minutes / 60;
        minutes %= 60;
        return hours > 0 ? String.format(java.util.Locale.ROOT, "%02d:%02d:%02d", hours, minutes, seconds)
                : String.format(java.util.Locale.ROOT, "%02d:%02d", minutes, seconds);
    }
}
