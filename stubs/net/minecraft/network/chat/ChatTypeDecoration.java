// Stand-in for the game's ChatTypeDecoration (game not available here): how a chat type wraps a message: a translation key filled with sender, target and content.
package net.minecraft.network.chat;

import java.util.List;

public record ChatTypeDecoration(String translationKey, List<Parameter> parameters, Style style) {
    public enum Parameter {
        SENDER, TARGET, CONTENT
    }

    public Component decorate(Component content, ChatType.Bound bound) {
        Object[] args = new Object[parameters.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = switch (parameters.get(i)) {
                case SENDER -> bound.name();
                case TARGET -> bound.targetName().orElse(CommonComponents.EMPTY);
                case CONTENT -> content;
            };
        }
        return Component.translatable(translationKey, args).withStyle(style);
    }
}
