package dev.altevo.skyme.features.chat;

/**
 * Coin-value thresholds for big drops, each with the label shown for it.
 */
public enum BigDropValue {

    /**
     * Declared in ascending coin order, so ordinal order follows threshold order.
     */
    FIVE_M(5_000_000L, "5m+"),
    TEN_M(10_000_000L, "10m+"),
    FIFTY_M(50_000_000L, "50m+"),
    HUNDRED_M(100_000_000L, "100m+"),
    FIVE_HUNDRED_M(500_000_000L, "500m+"),
    ONE_B(1_000_000_000L, "1b+");

    /** The coin threshold. */
    public final long coins;

    public final String label;

    BigDropValue(long coins, String label) {
        this.coins = coins;
        this.label = label;
    }

    /**
     * Menus and messages show the short label, such as 5m+, rather than the constant name.
     */
    @Override
    public String toString() {
        return label;
    }
}
