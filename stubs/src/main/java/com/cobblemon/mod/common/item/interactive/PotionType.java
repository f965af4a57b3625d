// Stand-in for Cobblemon's PotionType: the potion kinds, and whether each also cures status.
package com.cobblemon.mod.common.item.interactive;

public enum PotionType {
    POTION(false),
    SUPER_POTION(false),
    HYPER_POTION(false),
    MAX_POTION(false),
    FULL_RESTORE(true);

    private final boolean curesStatus;

    PotionType(boolean curesStatus) { this.curesStatus = curesStatus; }

    public boolean getCuresStatus() { return curesStatus; }
}
