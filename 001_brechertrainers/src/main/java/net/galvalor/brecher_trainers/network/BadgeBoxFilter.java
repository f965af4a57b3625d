package net.galvalor.brecher_trainers.network;

/**
 * Server-side Badge Box filters accepted by the client request packet.
 */
public enum BadgeBoxFilter {
    /**
     * Adding a constant requires a matching case in the exhaustive filter switch.
     */
    ALL, TINKER, FRONTIER, READY_ONLY
}
