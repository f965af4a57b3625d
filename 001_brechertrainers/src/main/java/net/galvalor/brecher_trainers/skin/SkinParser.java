package net.galvalor.brecher_trainers.skin;

import java.util.Locale;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Parses user-provided skin specifications into structured data.
 * 
 * Supported inputs:
 * - rct:&lt;trainer_id&gt; - RCT built-in skins
 * - &lt;minecraft_username&gt; or player:&lt;minecraft_username&gt; - Mojang player skins
 * - uuid:&lt;uuid&gt; - Mojang player skins by UUID
 * - &lt;namespace&gt;:textures/&lt;path&gt;.png - Validated Minecraft texture resources
 * - reset/clear/none/default - Reset to default skin
 *
 * THREAD SAFETY: All methods are stateless and thread-safe.
 */
public final class SkinParser {
    
    /**
     * Dashes are optional at each group boundary, so the 32-digit compact form, the 36-character
     * dashed form and mixed forms all match.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile(
            "^[0-9a-fA-F]{8}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{12}$");
    
    /**
     * The whole string must be 3 to 16 ASCII letters, digits or underscores, so any ':', space or
     * dash fails.
     */
    private static final Pattern USERNAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_]{3,16}$");
    
    private SkinParser() {
        // Static utility class
    }
    
    /**
     * Parse a skin specification string into provider/input data.
     *
     * @param input The raw input string
     * @return A success result with the parsed SkinSpec, a reset result for reset commands,
     *         or an error result with a user-facing message
     */
    public static SpecParseResult parseSpecWithValidation(@Nullable String input) {
        // Null, empty and whitespace-only input all give the same error.
        if (input == null || input.trim().isEmpty()) {
            return SpecParseResult.error("Empty input");
        }
        
        String trimmed = input.trim();
        // The lowercase copy is used only for keyword and prefix checks. Providers receive the
        // trimmed original, so case is kept where it matters.
        String lower = trimmed.toLowerCase(Locale.ROOT);
        
        // Reject URLs (security)
        if (trimmed.contains("://")) {
            return SpecParseResult.error("External skin URLs are not supported");
        }
        
        // Check for reset commands
        if (isResetCommand(lower)) {
            // This check runs before provider parsing because "reset", "clear", "none" and
            // "default" would otherwise pass the username pattern and become Mojang lookups.
            return SpecParseResult.resetResult();
        }
        
        // Reject old prefixes with helpful error
        if (lower.startsWith("texture:")) {
            // Old prefixes are caught here so they get a migration hint. Otherwise they would fall
            // through to resource-location parsing and get its generic message.
            return SpecParseResult.error("'texture:' prefix removed. Use 'rct:name' or 'namespace:textures/...png'.");
        }
        if (lower.startsWith("data:")) {
            return SpecParseResult.error("'data:' prefix removed. Use 'rct:name' or 'namespace:textures/...png'.");
        }
        if (lower.startsWith("local:")) {
            return SpecParseResult.error("'local:' prefix removed. Use 'rct:name' or 'namespace:textures/...png'.");
        }
        
        SkinProviderRegistry registry = SkinProviderRegistry.builtIns();
        try {
            int colonIndex = trimmed.indexOf(':');
            SkinSpec spec;
            // A colon at index 0 skips prefix handling, and the input then fails the username
            // pattern.
            if (colonIndex > 0) {
                String prefix = trimmed.substring(0, colonIndex);
                // The value is trimmed after splitting, so "RCT: Foo" gives prefix "rct" and value
                // "Foo".
                String value = trimmed.substring(colonIndex + 1).trim();
                if (value.isEmpty()) {
                    return SpecParseResult.error("Empty value after '" + prefix + ":'");
                }
                String providerPrefix = prefix.toLowerCase(Locale.ROOT);
                // An unregistered prefix means the whole string is read as namespace:path. A
                // namespace that equals a registered prefix ("rct", "player", "uuid") is never
                // read as a resource location.
                spec = registry.hasPrefix(providerPrefix)
                        ? registry.parsePrefixed(providerPrefix, value)
                        : registry.require(SkinProviderRegistry.RESOURCE_LOCATION).parse(trimmed);
            } else {
                // With no colon, the input is always treated as a username. A bare UUID fails here
                // because it is longer than 16 characters.
                spec = registry.require(SkinProviderRegistry.MOJANG_NAME).parse(trimmed);
            }
            return SpecParseResult.success(spec);
        } catch (IllegalArgumentException exception) {
            return SpecParseResult.error(exception.getMessage());
        }
    }
    
    /**
     * Check if input is a reset command.
     */
    public static boolean isResetCommand(String lowercase) {
        return lowercase.equals("reset") 
                || lowercase.equals("clear") 
                || lowercase.equals("none")
                || lowercase.equals("default");
    }
    
    /**
     * Check if input looks like a Minecraft username.
     */
    public static boolean isValidUsername(String input) {
        return input != null && USERNAME_PATTERN.matcher(input).matches();
    }
    
    /**
     * Check if input looks like a UUID.
     */
    public static boolean isValidUUID(String input) {
        return input != null && UUID_PATTERN.matcher(input).matches();
    }
    
    /**
     * Result of parsing a user-provided skin specification.
     *
     * @param success Whether parsing succeeded
     * @param reset Whether the parse represents a reset command
     * @param spec The parsed input, or null
     * @param errorMessage User-facing validation message
     */
    public record SpecParseResult(
            boolean success,
            boolean reset,
            @Nullable SkinSpec spec,
            @Nullable String errorMessage
    ) {
        /**
         * Only this factory sets a spec. A reset result is also success=true with a null spec, so
         * check reset before reading spec.
         */
        public static SpecParseResult success(SkinSpec spec) {
            return new SpecParseResult(true, false, spec, null);
        }

        public static SpecParseResult resetResult() {
            return new SpecParseResult(true, true, null, null);
        }
        
        public static SpecParseResult error(String message) {
            return new SpecParseResult(false, false, null, message);
        }
    }
}
