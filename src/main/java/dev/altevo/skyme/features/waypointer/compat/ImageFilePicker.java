/*
 * Shows a native open-file dialog through LWJGL's tinyfd binding, filtered to the given
 * extensions, and wraps the chosen path in a future that is already complete or already failed,
 * since the dialog runs on the calling thread.
 */
package dev.altevo.skyme.features.waypointer.compat;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public final class ImageFilePicker {
    private ImageFilePicker() {
    }

    public static CompletableFuture<String> open(String title, List<String> extensions, String description) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Pattern strings and the pointer array live on the memory stack and are freed when
            // the try block ends.
            var patterns = stack.mallocPointer(extensions.size());
            for (String extension : extensions) {
                // Each extension becomes a glob, so "png" gives "*.png".
                patterns.put(stack.UTF8("*." + extension));
            }
            // Flip resets the position to zero so the native call sees every pattern written.
            patterns.flip();

            return CompletableFuture.completedFuture(
                TinyFileDialogs.tinyfd_openFileDialog(title, null, patterns, description, false)
            );
        } catch (RuntimeException | LinkageError e) {
            // A LinkageError, such as a missing native library, ends up in the future instead of
            // being thrown.
            return CompletableFuture.failedFuture(e);
        }
    }
}
