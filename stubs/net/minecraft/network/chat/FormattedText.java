// Stand-in for the game's FormattedText (game not available here): a piece of text that can be walked part by part with its style.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

public interface FormattedText {
    /**
     * STOP_ITERATION wraps this stub's own nested Unit enum, unlike the game, whose
     * FormattedText.STOP_ITERATION holds the Unit type of the DataFixerUpper library.
     */
    Optional<Unit> STOP_ITERATION = Optional.of(Unit.INSTANCE);

    FormattedText EMPTY = new FormattedText() {
        @Override
        public <T> Optional<T> visit(ContentConsumer<T> consumer) {
            return Optional.empty();
        }

        @Override
        public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
            return Optional.empty();
        }
    };

    /** Marker value that stops a walk. */
    enum Unit { INSTANCE }

    interface ContentConsumer<T> {
        Optional<T> accept(String text);
    }

    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }

    <T> Optional<T> visit(ContentConsumer<T> consumer);

    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    default String getString() {
        StringBuilder builder = new StringBuilder();
        visit(text -> {
            builder.append(text);
            return Optional.empty();
        });
        return builder.toString();
    }

    static FormattedText of(String text) {
        return of(text, Style.EMPTY);
    }

    static FormattedText of(String text, Style style) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(ContentConsumer<T> consumer) {
                return consumer.accept(text);
            }

            @Override
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
                return consumer.accept(style.applyTo(parent), text);
            }
        };
    }

    static FormattedText composite(FormattedText... parts) {
        return composite(List.of(parts));
    }

    static FormattedText composite(List<? extends FormattedText> parts) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(ContentConsumer<T> consumer) {
                for (FormattedText part : parts) {
                    Optional<T> result = part.visit(consumer);
                    if (result.isPresent()) {
                        return result;
                    }
                }
                return Optional.empty();
            }

            @Override
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
                for (FormattedText part : parts) {
                    Optional<T> result = part.visit(consumer, style);
                    if (result.isPresent()) {
                        return result;
                    }
                }
                return Optional.empty();
            }
        };
    }
}
