package net.galvalor.brecher_trainers.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps user-friendly skin names to local skin IDs.
 * Translates common player names and friendly names to actual skin texture names.
 */
public class TrainerSkinMapper {
    
    /**
     * Keys are lowercase, trimmed aliases, and several can share one skin ID. Every non-null value
     * has a matching case in getDisplayName.
     */
    private static final Map<String, String> SKIN_MAPPINGS = new HashMap<>();
    
    static {
        // Player names to skin IDs
        SKIN_MAPPINGS.put("grian", "grian");
        SKIN_MAPPINGS.put("mumbo", "mumbo");
        SKIN_MAPPINGS.put("mumbojumbo", "mumbo");
        SKIN_MAPPINGS.put("bdubs", "bdoubleo");
        SKIN_MAPPINGS.put("bdoubleo", "bdoubleo");
        SKIN_MAPPINGS.put("bdoubleo100", "bdoubleo");
        SKIN_MAPPINGS.put("doc", "docm77");
        SKIN_MAPPINGS.put("docm", "docm77");
        SKIN_MAPPINGS.put("docm77", "docm77");
        SKIN_MAPPINGS.put("etho", "etho");
        SKIN_MAPPINGS.put("ethoslab", "etho");
        SKIN_MAPPINGS.put("false", "false");
        SKIN_MAPPINGS.put("falsesymmetry", "false");
        SKIN_MAPPINGS.put("keralis", "keralis");
        
        // Generic trainer names
        SKIN_MAPPINGS.put("ace_trainer", "ace_trainer");
        SKIN_MAPPINGS.put("gym_leader", "gym_leader");
        SKIN_MAPPINGS.put("veteran", "veteran");
        SKIN_MAPPINGS.put("scientist", "scientist");
        SKIN_MAPPINGS.put("elite_four", "elite_four");
        SKIN_MAPPINGS.put("champion", "champion");
        SKIN_MAPPINGS.put("youngster", "youngster");
        
        // Additional friendly names
        SKIN_MAPPINGS.put("ace", "ace_trainer");
        SKIN_MAPPINGS.put("leader", "gym_leader");
        SKIN_MAPPINGS.put("elite", "elite_four");
        SKIN_MAPPINGS.put("champ", "champion");
        SKIN_MAPPINGS.put("kid", "youngster");
        SKIN_MAPPINGS.put("young", "youngster");
        
        // Default/reset values
        SKIN_MAPPINGS.put("default", "mumbo"); // Mumbo as default
        // The null value is deliberate. mapSkinName checks containsKey before get, so "reset"
        // yields null, while an unknown name yields the input itself.
        SKIN_MAPPINGS.put("reset", null); // null means reset to default
    }
    
    /**
     * Maps a user-provided skin name to a local skin ID.
     * 
     * @param userInput The skin name provided by the user
     * @return The local skin ID, null for reset, or original input if no mapping found
     */
    public static String mapSkinName(String userInput) {
        if (userInput == null) {
            return null;
        }
        
        // Matching ignores case and surrounding whitespace, so " Mumbo " finds the "mumbo" entry.
        String lowercaseInput = userInput.toLowerCase().trim();
        
        // Check if we have a mapping for this input
        if (SKIN_MAPPINGS.containsKey(lowercaseInput)) {
            return SKIN_MAPPINGS.get(lowercaseInput);
        }
        
        // If no mapping found, return the original input
        return userInput;
    }
    
    /**
     * Checks if the given input should clear/reset the skin.
     * 
     * @param userInput The skin name provided by the user
     * @return True if the skin should be cleared
     */
    public static boolean shouldClearSkin(String userInput) {
        if (userInput == null) {
            return false;
        }
        
        String lowercaseInput = userInput.toLowerCase().trim();
        // "clear" and "none" are not map keys. mapSkinName returns them unchanged, although this
        // method reports true for them.
        return "reset".equals(lowercaseInput) ||
               "clear".equals(lowercaseInput) || 
               "none".equals(lowercaseInput);
    }
    
    /**
     * Checks if the given input is a known local skin.
     * 
     * @param userInput The skin name provided by the user
     * @return True if this is a known local skin mapping
     */
    public static boolean isKnownLocalSkin(String userInput) {
        if (userInput == null) {
            return false;
        }
        
        String lowercaseInput = userInput.toLowerCase().trim();
        // This is true for any alias, including "reset" and "default".
        return SKIN_MAPPINGS.containsKey(lowercaseInput);
    }
    
    /**
     * Gets the display name for a skin ID.
     * 
     * @param skinId The local skin ID
     * @return A user-friendly display name
     */
    public static String getDisplayName(String skinId) {
        if (skinId == null) {
            return "Default";
        }
        
        return switch (skinId) {
            case "grian" -> "Grian";
            case "mumbo" -> "MumboJumbo";
            case "bdoubleo" -> "BdoubleO100";
            case "docm77" -> "Docm77";
            case "etho" -> "EthosLab";
            case "false" -> "FalseSymmetry";
            case "keralis" -> "Keralis";
            case "ace_trainer" -> "Ace Trainer";
            case "gym_leader" -> "Gym Leader";
            case "veteran" -> "Veteran";
            case "scientist" -> "Scientist";
            case "elite_four" -> "Elite Four";
            case "champion" -> "Champion";
            case "youngster" -> "Youngster";
            // skinId must be non-empty here. The fallback capitalises only the first character and
            // turns underscores into spaces, so "dark_knight" becomes "Dark knight".
            default -> skinId.substring(0, 1).toUpperCase() + skinId.substring(1).replace('_', ' ');
        };
    }
}
