// Stand-in for the game's FreeType helper (game not available here): the shared library handle (0: FreeType is not started here) and error checks.
package net.minecraft.client.gui.font.providers;

public class FreeTypeUtil {
    public static final Object LIBRARY_LOCK = new Object();

    public static long getLibrary() {
        return 0L;
    }

    public static boolean assertError(int errorCode, String action) {
        if (errorCode != 0) throw new IllegalStateException("FreeType error: " + action + " (" + errorCode + ")");
        return true;
    }
}
