/*
 * Lists the maximum team sizes from 1 to 6, each with a label. next cycles by count rather than by
 * declaration order, fromCount maps a number back to a constant, and fromOrdinal uses CyclicEnum,
 * so persisted ordinals follow the declared order, where 2 and 5 come last.
 */
package net.galvalor.brecher_trainers.config;

/**
 * Team size options.
 */
public enum TeamSize implements CyclicEnum<TeamSize> {
    ONE_V_ONE(1, "Max 1"),
    THREE_V_THREE(3, "Max 3"),
    FOUR_V_FOUR(4, "Max 4"),
    SIX_V_SIX(6, "Max 6"),
    TWO_V_TWO(2, "Max 2"),
    FIVE_V_FIVE(5, "Max 5");

    private final int count;
    private final String displayName;

    TeamSize(int count, String displayName) {
        this.count = count;
        this.displayName = displayName;
    }

    public int getCount() {
        return count;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * (count % 6) + 1 walks 1 through 6 and then wraps: SIX_V_SIX gives 6 % 6 + 1 = 1, which
     * selects ONE_V_ONE.
     */
    @Override
    public TeamSize next() {
        // Order: 1, 2, 3, 4, 5, 6 (progressive)
        return fromCount((count % 6) + 1);
    }

    /**
     * A count with no matching constant, such as 0 or 7, falls back to SIX_V_SIX.
     */
    public static TeamSize fromCount(int count) {
        for (TeamSize size : values()) {
            if (size.count == count) {
                return size;
            }
        }
        return SIX_V_SIX; // Default
    }

    public static TeamSize fromOrdinal(int ordinal) {
        return CyclicEnum.fromOrdinal(TeamSize.class, ordinal, SIX_V_SIX);
    }
}
