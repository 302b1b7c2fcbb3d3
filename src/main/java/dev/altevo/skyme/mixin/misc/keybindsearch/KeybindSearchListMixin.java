/*
 * Adds search support to the key binding list. The list remembers every entry it had when it was
 * built, then rebuilds its visible children from that snapshot on each filter call. It either
 * restores everything in the original order or keeps only matching key rows, sorted.
 */
package dev.altevo.skyme.mixin.misc.keybindsearch;

import dev.altevo.skyme.features.misc.keybindsearch.KeybindSearchList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.screens.options.controls.KeyBindsList;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyBindsList.class)
public abstract class KeybindSearchListMixin extends ContainerObjectSelectionList<KeyBindsList.Entry> implements KeybindSearchList {

    @Unique
    private List<KeyBindsList.Entry> skyme$allEntries = List.of();

    protected KeybindSearchListMixin(Minecraft minecraft, int x, int y, int width, int height) {
        super(minecraft, x, y, width, height);
    }

    @Inject(method = "<init>", at = @At("TAIL"))
    private void skyme$rememberEntries(KeyBindsScreen keyBindsScreen, Minecraft minecraft, CallbackInfo ci) {
        // Copied at the end of the constructor, after the list has been populated. A copy is
        // needed because clearEntries empties children(), and the snapshot must survive that.
        skyme$allEntries = new ArrayList<>(children());
    }

    @Override
    public void skyme$filter(boolean all, Predicate<KeyMapping> predicate, Comparator<KeyMapping> comparator) {
        clearEntries();
        // Scrolling back to the top stops a shorter result from being left scrolled past its end.
        setScrollAmount(0);
        for (KeyBindsList.Entry entry : skyme$allEntries) {
            // Every remembered entry is refreshed, including ones about to stay hidden, so they
            // are current when a later filter shows them again.
            entry.refreshEntry();
        }
        // Restores the full list in its original order, category headers included.
        if (all) {
            for (KeyBindsList.Entry entry : skyme$allEntries) {
                addEntry(entry);
            }
            return;
        }
        // Otherwise only key rows whose mapping passes the predicate are kept, so category headers
        // are dropped.
        List<KeyBindsList.KeyEntry> shown = new ArrayList<>();
        for (KeyBindsList.Entry entry : skyme$allEntries) {
            if (entry instanceof KeyBindsList.KeyEntry keyEntry && predicate.test(((KeyEntryAccessor) keyEntry).skyme$getKey())) {
                shown.add(keyEntry);
            }
        }
        // List.sort is stable, so mappings the comparator ranks as equal keep their original
        // relative order.
        shown.sort((first, second) -> comparator.compare(((KeyEntryAccessor) first).skyme$getKey(), ((KeyEntryAccessor) second).skyme$getKey()));
        for (KeyBindsList.KeyEntry entry : shown) {
            addEntry(entry);
        }
    }

    @Override
    public int skyme$shownKeys() {
        int keys = 0;
        for (KeyBindsList.Entry entry : children()) {
            if (entry instanceof KeyBindsList.KeyEntry) {
                keys++;
            }
        }
        return keys;
    }
}
