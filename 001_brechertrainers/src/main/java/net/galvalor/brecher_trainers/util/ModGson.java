package net.galvalor.brecher_trainers.util;

import com.google.gson.Gson;

/**
 * Shared Gson instances for the mod.
 */
public final class ModGson {
    
    /**
     * Not instantiable: the class only holds the shared instance.
     */
    private ModGson() {
        // Utility class
    }
    
    /**
     * Plain Gson instance for general JSON operations.
     * This instance has no custom type adapters or configurations.
     */
    public static final Gson PLAIN = new Gson();
}
