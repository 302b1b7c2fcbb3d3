// Stand-in for the networth library (library not available here): an item's total price, its base price and the priced parts.
package net.azureaaron.networth;

import java.util.List;

public record NetworthResult(double price, double base, List<Calculation> calculations) {
}
