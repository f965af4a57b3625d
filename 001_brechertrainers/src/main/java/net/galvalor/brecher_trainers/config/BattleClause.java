package net.galvalor.brecher_trainers.config;

import java.util.EnumSet;
import java.util.Set;

/**
 * Enum representing available battle clauses that can be toggled.
 * Each clause maps to a Showdown rule name.
 */
public enum BattleClause {
	SLEEP("Sleep Clause", "Sleep Clause Mod"),
	SPECIES("Species Clause", "Species Clause"),
	EVASION("Evasion Clause", "Evasion Clause"),
	ITEM("Item Clause", "Item Clause"),
	OHKO("OHKO Clause", "OHKO Clause"),
	ENDLESS("Endless Battle Clause", "Endless Battle Clause");

	private final String displayName;
	private final String showdownRuleName;

	BattleClause(String displayName, String showdownRuleName) {
		this.displayName = displayName;
		this.showdownRuleName = showdownRuleName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getShortName() {
		// The switch has no default, so adding a constant will not compile until a case is added
		// here.
		return switch (this) {
			case SLEEP -> "Sleep";
			case SPECIES -> "Species";
			case EVASION -> "Evasion";
			case ITEM -> "Item";
			case OHKO -> "OHKO";
			case ENDLESS -> "Endless";
		};
	}

	/** Internal rule name for Showdown protocol */
	public String getShowdownRuleName() {
		return showdownRuleName;
	}

	/** Same as {@link #getShowdownRuleName()} */
	public String getCobblemonRuleName() {
		return showdownRuleName;
	}

	// ==================== Bitmask Conversion ====================

	/**
	 * Converts a set of clauses to a bitmask.
	 * Each clause is represented by a bit at its ordinal position.
	 *
	 * @param clauses The clauses to convert
	 * @return Bitmask where bit N is set if clause at ordinal N is present
	 */
	public static int toBitmask(Set<BattleClause> clauses) {
		int mask = 0;
		for (BattleClause clause : clauses) {
			// Bit position equals ordinal, so reordering or inserting constants changes the
			// meaning of stored masks. For example, {SLEEP, OHKO} gives 1 | 16 = 17.
			mask |= (1 << clause.ordinal());
		}
		return mask;
	}

	/**
	 * Converts a bitmask back to a set of clauses.
	 *
	 * @param mask Bitmask where bit N indicates clause at ordinal N is present
	 * @return Set of enabled clauses
	 */
	public static Set<BattleClause> fromBitmask(int mask) {
		Set<BattleClause> clauses = EnumSet.noneOf(BattleClause.class);
		for (BattleClause clause : values()) {
			// Bits above the last ordinal are ignored rather than rejected.
			if ((mask & (1 << clause.ordinal())) != 0) {
				clauses.add(clause);
			}
		}
		return clauses;
	}

	/**
	 * Returns the maximum bitmask value for validation.
	 *
	 * @return Bitmask with all possible clauses enabled
	 */
	public static int getMaxBitmask() {
		// Six clauses give 63. An int mask holds at most 31 constants before the shift overflows.
		return (1 << values().length) - 1;
	}
}
