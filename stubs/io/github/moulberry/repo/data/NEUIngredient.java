// Stand-in for the NEU item-repo parser (library not available here): an item id with an amount, parsed from the repo's "ID:amount" strings.
package io.github.moulberry.repo.data;

public final class NEUIngredient {
    /** The id of an empty recipe slot. */
    public static final String SENTINEL_EMPTY = "NEU_SENTINEL_EMPTY";
    /** The id of coins in a recipe. */
    public static final String SKYBLOCK_COIN = "SKYBLOCK_COIN";

    private final String itemId;
    private final double amount;

    private NEUIngredient(String itemId, double amount) {
        this.itemId = itemId;
        this.amount = amount;
    }

    public static NEUIngredient of(String itemId, double amount) {
        return new NEUIngredient(itemId, amount);
    }

    /** Parses "ID" or "ID:amount"; a blank string is an empty slot. */
    public static NEUIngredient fromString(String text) {
        if (text == null || text.isBlank()) return new NEUIngredient(SENTINEL_EMPTY, 1);
        int colon = text.lastIndexOf(':');
        if (colon > 0) {
            try {
                return new NEUIngredient(text.substring(0, colon), Double.parseDouble(text.substring(colon + 1)));
            } catch (NumberFormatException ignored) {
                // the colon belongs to the id
            }
        }
        return new NEUIngredient(text, 1);
    }

    public String getItemId() {
        return itemId;
    }

    public double getAmount() {
        return amount;
    }

    @Override
    public String toString() {
        return itemId + ":" + amount;
    }
}
