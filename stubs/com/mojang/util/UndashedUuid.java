// Stand-in for Mojang's UndashedUuid (library not available here): UUIDs written as 32 hex digits without dashes.
package com.mojang.util;

import java.util.UUID;

public final class UndashedUuid {
    private UndashedUuid() {
    }

    public static String toString(UUID uuid) {
        return uuid.toString().replace("-", "");
    }

    public static UUID fromString(String text) {
        if (text.length() != 32) {
            throw new IllegalArgumentException("Invalid undashed UUID string: " + text);
        }
        return UUID.fromString(text.substring(0, 8) + "-" + text.substring(8, 12) + "-" + text.substring(12, 16)
                + "-" + text.substring(16, 20) + "-" + text.substring(20));
    }
}
