package net.galvalor.brecher_trainers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared constants and logger for Brecher Trainers.
 * 
 * Platform-specific code should reference {@link #MOD_ID} for mod identification.
 */
public final class Constants {

    /** The mod ID used across all modloaders */
    public static final String MOD_ID = "brecher_trainers";
    
    /** The display name of the mod */
    public static final String MOD_NAME = "Brecher Trainers";
    
    /** Shared logger instance */
    public static final Logger LOG = LoggerFactory.getLogger(MOD_NAME);
    
    /**
     * Network protocol version for compatibility detection between client and server.
     * 
     * <p><b>IMPORTANT:</b> Increment this value whenever you add, modify, or remove
     * network packets (S2C or C2S), so that version mismatches are detected.</p>
     */
    public static final String NETWORK_PROTOCOL_VERSION = "10";

    /**
     * Private because the class only holds static constants and the logger. Nothing here needs an
     * instance.
     */
    private Constants() {
        // Utility class - prevent instantiation
    }
}
