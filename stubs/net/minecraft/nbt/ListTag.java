// Stand-in for the game's ListTag (game not available here): an ordered list of NBT values.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() {
        this(new ArrayList<>());
    }

    ListTag(List<Tag> list) {
        this.list = list;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        List<Tag> copy = new ArrayList<>();
        list.forEach(tag -> copy.add(tag.copy()));
        return new ListTag(copy);
    }

    @Override
    public Optional<ListTag> asList() {
        return Optional.of(this);
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    public Optional<CompoundTag> getCompound(int index) {
        return index >= 0 && index < list.size() ? list.get(index).asCompound() : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return getCompound(index).orElseGet(CompoundTag::new);
    }

    public Optional<String> getString(int index) {
        return index >= 0 && index < list.size() ? list.get(index).asString() : Optional.empty();
    }

    public String getStringOr(int index, String fallback) {
        return getString(index).orElse(fallback);
    }

    @Override
    public String toString() {
        // Prints in the form that List.toString gives, [1, 2] with a space after each comma, not
        // the game's SNBT [1,2].
        return list.toString();
    }
}
