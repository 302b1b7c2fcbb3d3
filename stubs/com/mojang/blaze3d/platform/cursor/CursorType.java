// Stand-in for the game's CursorType (game not available here): a mouse cursor shape; nothing is shown.
package com.mojang.blaze3d.platform.cursor;

public class CursorType {
}
