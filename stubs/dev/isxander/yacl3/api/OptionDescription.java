// Stand-in for YACL's OptionDescription (library not available here): an option's tooltip text (lines joined), images are kept by id only.
package dev.isxander.yacl3.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

public final class OptionDescription {
    public static final OptionDescription EMPTY = new OptionDescription(Component.empty(), null);

    private final Component text;
    private final Identifier image;

    private OptionDescription(Component text, Identifier image) {
        this.text = text;
        this.image = image;
    }

    public static OptionDescription of(Component... texts) {
        return createBuilder().text(texts).build();
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    public Component text() {
        return text;
    }

    /**
     * YACL serves the picture through contentImage() as a loaded renderer. This stub only keeps
     * the identifier given to webpImage and loads nothing.
     */
    public Identifier image() {
        return image;
    }

    public static final class Builder {
        private final List<Component> lines = new ArrayList<>();
        private Identifier image;

        public Builder text(Component... texts) {
            lines.addAll(List.of(texts));
            return this;
        }

        public Builder webpImage(Identifier image) {
            this.image = image;
            return this;
        }

        public OptionDescription build() {
            MutableComponent text = Component.empty();
            for (int i = 0; i < lines.size(); i++) {
                if (i > 0) text.append("\n");
                text.append(lines.get(i));
            }
            return new OptionDescription(text, image);
        }
    }
}
