/*
 * Holds two US-locale number formats shared by the inventory features, so digit grouping and the
 * decimal mark don't follow the system locale.
 */
package dev.altevo.skyme.features.inventory;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/** Shared number formats: whole numbers with grouping, and decimals with up to two places. */
public final class InvFormatters {
	/**
	 * Rounds fractions half-even before grouping; e.g. 1234567.8 gives "1,234,568" and 2.5 gives
	 * "2".
	 */
	public static final NumberFormat INTEGER_NUMBERS = NumberFormat.getIntegerInstance(Locale.US);
	/**
	 * E.g. 1234.5 gives "1,234.5", 3 gives "3", and 0.125 gives "0.12" under the default half-even
	 * rounding.
	 */
	public static final NumberFormat DOUBLE_NUMBERS = new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US));

	private InvFormatters() {
	}
}
