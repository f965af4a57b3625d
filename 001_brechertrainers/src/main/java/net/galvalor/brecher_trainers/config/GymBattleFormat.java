/*
 * Lists the gym battle formats, each with a display label and an active Pokemon count per side;
 * fromOrdinal turns a stored ordinal back into a constant through CyclicEnum, with SINGLES as the
 * fallback.
 */
package net.galvalor.brecher_trainers.config;

/**
 * Battle format for gyms.
 */
public enum GymBattleFormat implements CyclicEnum<GymBattleFormat> {
    SINGLES("Singles", 1),
    DOUBLES("Doubles", 2),
    /**
     * TRIPLES reports one active Pokemon per side, the same count as SINGLES, so code that sizes a
     * battle from getActivePokemonPerSide treats it as singles.
     */
    TRIPLES("Triples (compatibility)", 1);

    private final String displayName;
    private final int activePokemonPerSide;

    GymBattleFormat(String displayName, int activePokemonPerSide) {
        this.displayName = displayName;
        this.activePokemonPerSide = activePokemonPerSide;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getActivePokemonPerSide() {
        return activePokemonPerSide;
    }

    public static GymBattleFormat fromOrdinal(int ordinal) {
        return CyclicEnum.fromOrdinal(GymBattleFormat.class, ordinal, SINGLES);
    }
}
