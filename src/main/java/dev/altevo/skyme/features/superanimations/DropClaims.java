package dev.altevo.skyme.features.superanimations;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Drop ids that a Super Animations trigger will showcase itself. Each owner
 * registers a predicate at init; other drop features ask here before they
 * show a drop.
 */
public final class DropClaims {
    private static final List<Predicate<String>> CLAIMS = new ArrayList<>();

    private DropClaims() {}

    /** Registers a claim shape (called by each owner's init). */
    static void add(Predicate<String> claims) {
        // Claims are kept in registration order. Nothing removes them, and adding the same
        // predicate twice keeps both copies.
        CLAIMS.add(claims);
    }

    /** True when a registered owner will showcase this drop. */
    public static boolean claimed(String repaintId) {
        // This stops at the first owner that claims the id. With no owners registered, the answer
        // is always false.
        for (Predicate<String> p : CLAIMS) if (p.test(repaintId)) return true;
        return false;
    }
}
