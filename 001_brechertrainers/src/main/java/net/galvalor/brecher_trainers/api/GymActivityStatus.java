package net.galvalor.brecher_trainers.api;

/**
 * Represents the activity status of a gym based on how recently it was last used.
 * 
 * <p>Used to calculate bonus reward multipliers for players using inactive gyms.</p>
 * 
 * @see GymType
 */
public enum GymActivityStatus {
    /** 
     * No reward bonus applied.
     */
    ACTIVE("Active", 1.0f),
    
    /** 
     * +50% reward bonus.
     */
    OVERLOOKED("Overlooked", 1.5f),
    
    /** 
     * +100% reward bonus.
     */
    LONELY("Lonely", 2.0f),
    
    /** 
     * +200% reward bonus.
     */
    FORGOTTEN("Forgotten", 3.0f);
    
    private final String displayName;
    /**
     * Multiplier applied to the base reward. 1.0 leaves it unchanged and 3.0 triples it, so a 100
     * PP base becomes 300 PP under FORGOTTEN. Constants run from smallest to largest bonus.
     */
    private final float bonusMultiplier;
    
    GymActivityStatus(String displayName, float bonusMultiplier) {
        this.displayName = displayName;
        this.bonusMultiplier = bonusMultiplier;
    }
    
    /**
     * Gets the human-readable display name.
     */
    public String getDisplayName() {
        return displayName;
    }
    
    /**
     * Gets the reward bonus multiplier for this status.
     * @return 1.0 for no bonus, 1.5 for +50%, 2.0 for +100%, 3.0 for +200%
     */
    public float getBonusMultiplier() {
        return bonusMultiplier;
    }
}
