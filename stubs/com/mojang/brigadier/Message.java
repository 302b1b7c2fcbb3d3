// Stand-in for brigadier's message (library not available here): text shown for an error or a suggestion tooltip.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
