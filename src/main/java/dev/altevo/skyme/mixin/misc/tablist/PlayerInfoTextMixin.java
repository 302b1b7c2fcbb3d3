/*
 * Gives each tab list entry cached access to its display name, both as formatted text and as
 * color-stripped text. The cache is keyed by the identity of the display name component and is
 * filled only for components that MiscText reports as literal. Any other name is converted again
 * on every call.
 */
package dev.altevo.skyme.mixin.misc.tablist;

import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.TabListText;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(PlayerInfo.class)
public abstract class PlayerInfoTextMixin implements TabListText.Holder {
    @Shadow
    public abstract @Nullable Component getTabListDisplayName();

    @Unique
    private @Nullable Component skyme$textSource;
    @Unique
    private @Nullable String skyme$text;
    @Unique
    private @Nullable String skyme$plainText;

    @Override
    public @Nullable String skyme$tabText() {
        Component displayName = getTabListDisplayName();
        if (displayName == null) return null;
        // Comparison is by reference, so a new component object misses the cache even when its
        // text is equal.
        if (displayName == skyme$textSource) return skyme$text;

        String text = displayName.getString();
        if (MiscText.isLiteral(displayName)) {
            skyme$textSource = displayName;
            skyme$text = text;
            skyme$plainText = null;
        } else {
            // For a non-literal name the source is cleared, so the cached strings cannot match any
            // later call.
            skyme$textSource = null;
        }
        return text;
    }

    @Override
    public @Nullable String skyme$tabPlainText() {
        Component displayName = getTabListDisplayName();
        if (displayName == null) return null;
        // Plain text is stripped lazily, so null here means it has not yet been computed for the
        // current source.
        if (displayName == skyme$textSource && skyme$plainText != null) return skyme$plainText;

        String plainText = MiscText.removeColor(skyme$tabText());
        // The skyme$tabText call above may have just set the source, so this caches the stripped
        // text on the first call for a literal name as well.
        if (displayName == skyme$textSource) skyme$plainText = plainText;
        return plainText;
    }
}
