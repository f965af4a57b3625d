/*
 * Three AI difficulty levels, each pairing a display name with fixed tuning numbers: max select
 * margin, switch bias and status-move bias.
 */
package net.galvalor.brecher_trainers.config;

/**
 * AI difficulty levels for battle behavior configuration.
 */
public enum AIDifficulty implements CyclicEnum<AIDifficulty> {
	EASY("Easy", 40.0, 0.2, 0.5),
	NORMAL("Normal", 15.0, 0.8, 1.0),
	HARD("Hard", 0.0, 1.5, 1.2);

	private final String displayName;
	private final double maxSelectMargin;
	private final double switchBias;
	private final double statusMoveBias;

	AIDifficulty(String displayName, double maxSelectMargin, double switchBias, double statusMoveBias) {
		this.displayName = displayName;
		this.maxSelectMargin = maxSelectMargin;
		this.switchBias = switchBias;
		this.statusMoveBias = statusMoveBias;
	}

	public String getDisplayName() {
		return displayName;
	}

	public double getMaxSelectMargin() {
		return maxSelectMargin;
	}

	public double getSwitchBias() {
		return switchBias;
	}

	public double getStatusMoveBias() {
		return statusMoveBias;
	}

	/**
	 * Ordinals follow declaration order, so EASY is 0 and HARD is 2. Any other value, such as 3 or
	 * -1, yields NORMAL instead of throwing.
	 */
	public static AIDifficulty fromOrdinal(int ordinal) {
		return CyclicEnum.fromOrdinal(AIDifficulty.class, ordinal, NORMAL);
	}
}
