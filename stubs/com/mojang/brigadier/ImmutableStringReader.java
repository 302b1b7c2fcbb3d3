// Stand-in for brigadier's read-only reader view (library not available here): input and cursor of a parse.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();

    int getTotalLength();

    int getRemainingLength();

    String getRead();

    String getRemaining();

    boolean canRead();

    boolean canRead(int length);

    char peek();
}
