/*
 * Carries a textures property value and signature, checks at construction that both are non-empty
 * and within their length caps, and converts them into an authlib Property named textures.
 */
package net.galvalor.brecher_trainers.skin;

import com.mojang.authlib.properties.Property;

/**
 * Immutable transported form of an authlib textures property.
 */
public record SignedProfileProperty(String value, String signature) {
    public static final int MAX_VALUE_LENGTH = 32_767;
    public static final int MAX_SIGNATURE_LENGTH = 8_192;

    /**
     * A null, empty or over-cap field throws; for example, a 32,768-character value is rejected.
     */
    public SignedProfileProperty {
        if (value == null || value.isEmpty() || value.length() > MAX_VALUE_LENGTH) {
            throw new IllegalArgumentException("Invalid textures property value");
        }
        if (signature == null || signature.isEmpty() || signature.length() > MAX_SIGNATURE_LENGTH) {
            throw new IllegalArgumentException("Invalid textures property signature");
        }
    }

    public Property toProperty() {
        return new Property("textures", value, signature);
    }
}
