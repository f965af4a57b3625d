/*
 * Three limits on bag item use, each pairing a maximum count with a display name. fromOrdinal
 * falls back to DISABLED for out-of-range ordinals.
 */
package net.galvalor.brecher_trainers.config;

/**
 * Bag item modes limiting how often bag items may be used.
 */
public enum BagItemMode implements CyclicEnum<BagItemMode> {
	DISABLED(0, "Disabled"),
	MAX_3(3, "Max 3"),
	UNLIMITED(-1, "Unlimited");

	/**
	 * This is negative for UNLIMITED, so it cannot be compared as a plain count.
	 */
	private final int maxUses;
	private final String displayName;

	BagItemMode(int maxUses, String displayName) {
		this.maxUses = maxUses;
		this.displayName = displayName;
	}

	public int getMaxUses() {
		return maxUses;
	}

	public String getDisplayName() {
		return displayName;
	}

	public static BagItemMode fromOrdinal(int ordinal) {
		return CyclicEnum.fromOrdinal(BagItemMode.class, ordinal, DISABLED);
	}
}
