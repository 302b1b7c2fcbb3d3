/*
 * Keeps a capped undo/redo list of states with a cursor; record drops any redo tail and skips
 * duplicates of the current state, and undo and redo move the cursor, returning the current state
 * unchanged at either end.
 */
package dev.altevo.skyme.features.waypointer.screen;

import java.util.ArrayList;
import java.util.Objects;

final class EditHistory<T> {
    private final ArrayList<T> states = new ArrayList<>();
    private int index;

    EditHistory(T initial) {
        states.add(initial);
    }

    void record(T next) {
        if (Objects.equals(states.get(index), next)) return;
        // A new edit after undoing forks history from the current point, like any editor.
        states.subList(index + 1, states.size()).clear();
        states.add(next);
        // Capped at 51 states, leaving 50 undo steps.
        if (states.size() > 51) states.removeFirst();
        index = states.size() - 1;
    }

    boolean canUndo() {
        return index > 0;
    }

    boolean canRedo() {
        return index + 1 < states.size();
    }

    T undo() {
        if (canUndo()) index--;
        return states.get(index);
    }

    T redo() {
        if (canRedo()) index++;
        return states.get(index);
    }
}
