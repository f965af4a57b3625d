package net.galvalor.brecher_trainers.network;

/** Badge Box sort orders. */
public enum BadgeBoxSort {
    /**
     * Sent as its ordinal, so constant order is part of the wire format.
     */
    NAME,
    LP_REWARD,
    COOLDOWN;

}
