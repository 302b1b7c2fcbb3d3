// Stand-in for brigadier's suggestion context (library not available here): the node whose children complete the input from a start index.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/**
 * A record, so its values are read as parent() and startPos(); brigadier's class exposes them as
 * the public fields parent and startPos.
 */
public record SuggestionContext<S>(CommandNode<S> parent, int startPos) {
}
