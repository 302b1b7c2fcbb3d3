// Stand-in for YACL's YetAnotherConfigLib (library not available here): the whole settings model (title, categories, save function) and its screen.
package dev.isxander.yacl3.api;

import java.util.ArrayList;
import java.util.List;

import dev.isxander.yacl3.gui.YACLScreen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class YetAnotherConfigLib {
    private final Component title;
    private final List<ConfigCategory> categories;
    private final Runnable saveFunction;

    private YetAnotherConfigLib(Component title, List<ConfigCategory> categories, Runnable saveFunction) {
        this.title = title;
        this.categories = categories;
        this.saveFunction = saveFunction;
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    public Component title() {
        return title;
    }

    public List<ConfigCategory> categories() {
        return categories;
    }

    public Runnable saveFunction() {
        return saveFunction;
    }

    /** A settings screen listing this model; it returns to the parent (may be null) when closed. */
    public Screen generateScreen(Screen parent) {
        return new YACLScreen(this, parent);
    }

    /**
     * Unlike YACL's builder, this one has no screenInit hook, and the built model has no init
     * consumer for its screen.
     */
    public static final class Builder {
        private Component title = Component.empty();
        private final List<ConfigCategory> categories = new ArrayList<>();
        private Runnable saveFunction = () -> {
        };

        public Builder title(Component title) {
            this.title = title;
            return this;
        }

        public Builder category(ConfigCategory category) {
            categories.add(category);
            return this;
        }

        public Builder save(Runnable saveFunction) {
            this.saveFunction = saveFunction;
            return this;
        }

        public YetAnotherConfigLib build() {
            if (categories.isEmpty()) throw new IllegalStateException("No categories");
            return new YetAnotherConfigLib(title, List.copyOf(categories), saveFunction);
        }
    }
}
