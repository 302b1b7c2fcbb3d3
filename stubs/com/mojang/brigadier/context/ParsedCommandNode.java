// Stand-in for brigadier's parsed node (library not available here): a command node and the input range it matched.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public record ParsedCommandNode<S>(CommandNode<S> getNode, StringRange getRange) {
}
