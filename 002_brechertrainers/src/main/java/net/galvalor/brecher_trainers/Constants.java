package net.galvalor.brecher_trainers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared constants used across all platform modules
 */
public final class Constants {

    /**
     * Holds static values only. MOD_ID should not change, because registry and resource names are
     * built from it. LOG is named after MOD_NAME rather than this class.
     */
    private Constants() {
        // Utility class - prevent instantiation
    }

    /**
     * The mod ID - used for resource locations, registries, etc.
     */
    public static final String MOD_ID = "brecher_trainers";

    /**
     * The human-readable mod name
     */
    public static final String MOD_NAME = "Brecher Trainers";

    /**
     * Logger instance shared across all modules
     */
    public static final Logger LOG = LoggerFactory.getLogger(MOD_NAME);

    /**
     * Protocol version for the mod's own network payloads.
     */
    public static final String NETWORK_PROTOCOL_VERSION = "11";
}
