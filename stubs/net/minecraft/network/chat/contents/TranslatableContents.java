// Stand-in for the game's TranslatableContents (game not available here): a translation key with arguments, resolved through Language.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    /** Splits the resolved pattern into literal text and argument parts. */
    private List<FormattedText> decompose() {
        Language language = Language.getInstance();
        String pattern = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        List<FormattedText> parts = new ArrayList<>();
        Matcher matcher = FORMAT.matcher(pattern);
        int last = 0;
        int next = 0;
        while (matcher.find()) {
            if (matcher.start() > last) {
                parts.add(FormattedText.of(pattern.substring(last, matcher.start())));
            }
            last = matcher.end();
            String type = matcher.group(2);
            if (type.equals("%")) {
                parts.add(FormattedText.of("%"));
                continue;
            }
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
            // An index outside the arguments is skipped in this stub, and any conversion letter is
            // accepted; the game treats either as a format error and shows the whole pattern as
            // plain text.
            if (index >= 0 && index < args.length) {
                Object arg = args[index];
                parts.add(arg instanceof Component component ? component : FormattedText.of(String.valueOf(arg)));
            }
        }
        if (last < pattern.length()) {
            parts.add(FormattedText.of(pattern.substring(last)));
        }
        return parts;
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(consumer);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(consumer, style);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TranslatableContents that && key.equals(that.key)
                && Objects.equals(fallback, that.fallback) && java.util.Arrays.equals(args, that.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback) * 31 + java.util.Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + java.util.Arrays.toString(args) + "}";
    }
}
