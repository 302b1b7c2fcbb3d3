// Stand-in for the game's FreeType helper (game not available here): the shared FreeType library, started on first use through LWJGL as the game does, and its error check.
package net.minecraft.client.gui.font.providers;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.freetype.FreeType;

public class FreeTypeUtil {
    public static final Object LIBRARY_LOCK = new Object();
    private static long library = 0L;

    public static long getLibrary() {
        synchronized (LIBRARY_LOCK) {
            if (library == 0L) {
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    PointerBuffer pointer = stack.mallocPointer(1);
                    assertError(FreeType.FT_Init_FreeType(pointer), "Initializing FreeType library");
                    library = pointer.get();
                }
            }
            return library;
        }
    }

    public static boolean assertError(int errorCode, String action) {
        if (errorCode != 0) throw new IllegalStateException("FreeType error: " + action + " (" + errorCode + ")");
        return true;
    }
}
