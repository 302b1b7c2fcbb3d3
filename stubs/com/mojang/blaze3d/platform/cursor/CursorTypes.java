// Stand-in for the game's CursorTypes (game not available here): the cursor shapes the mod asks for.
package com.mojang.blaze3d.platform.cursor;

public class CursorTypes {
    public static final CursorType ARROW = new CursorType();
    public static final CursorType POINTING_HAND = new CursorType();
    public static final CursorType RESIZE_ALL = new CursorType();
}
