/*
 * Keeps a running change in the count of one item, with the time of its last change, so callers
 * can age it out by comparing getLifetime with LIFESPAN milliseconds.
 */
package dev.altevo.skyme.features.misc.pickuplog;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class ItemDiff {
	public static final long LIFESPAN = 5000L;
	
	private final String displayString;
	private final Component displayName;
	private final ItemStack itemStack;
	
	private int amount;
	
	private long timestamp;

	public ItemDiff(Component displayName, int amount, ItemStack stack) {
		// The plain string is computed once here and is not recomputed later.
		this.displayString = displayName.getString();

		this.displayName = displayName;
		
		this.amount = amount;
		this.timestamp = System.currentTimeMillis();
		
		this.itemStack = stack;
	}
	
	public void add(int amount) {
		this.amount += amount;
		// A net change of zero pushes the timestamp back by LIFESPAN, so getLifetime jumps by 5000
		// at once, for example from 1200 to 6200. Any other total restarts the lifetime at 0.
		if (this.amount == 0) {
			this.timestamp -= LIFESPAN;
		} else {
			this.timestamp = System.currentTimeMillis();
		}
	}
	
	public long getLifetime() {
		return System.currentTimeMillis() - this.timestamp;
	}

	public String getDisplayString() {
		return this.displayString;
	}

	public Component getDisplayName() {
		return this.displayName;
	}

	public ItemStack getItemStack() {
		return this.itemStack;
	}
	
	public int getAmount() {
		return this.amount;
	}
}
