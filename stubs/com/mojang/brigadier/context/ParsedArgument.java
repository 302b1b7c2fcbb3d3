// Stand-in for brigadier's parsed argument (library not available here): a value and where it stood in the input.
package com.mojang.brigadier.context;

public record ParsedArgument<S, T>(StringRange getRange, T getResult) {
    public ParsedArgument(int start, int end, T result) {
        this(StringRange.between(start, end), result);
    }
}
