/*
 * Checks that SkinParser.parseSpecWithValidation picks a provider from the spec's prefix and
 * returns its reset and error results.
 */
package net.galvalor.brecher_trainers.skin;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SkinParserTest {
    @Test
    void specsAreParsedByPrefix() {
        // Surrounding spaces are trimmed, and a bare name goes to the Mojang name provider.
        SkinParser.SpecParseResult name = SkinParser.parseSpecWithValidation("  Notch ");
        assertEquals(SkinProviderRegistry.MOJANG_NAME, name.spec().providerId());
        assertEquals("Notch", name.spec().inputValue());

        SkinParser.SpecParseResult rct = SkinParser.parseSpecWithValidation("RCT: Brock");
        assertEquals(SkinProviderRegistry.RCT, rct.spec().providerId());
        // The space after "RCT:" is dropped and the value is lowercased.
        assertEquals("brock", rct.spec().inputValue());

        // A namespace:path ending in .png is read as a resource location.
        SkinParser.SpecParseResult texture = SkinParser.parseSpecWithValidation("mymod:textures/entity/leader.png");
        assertEquals(SkinProviderRegistry.RESOURCE_LOCATION, texture.spec().providerId());
    }

    @Test
    void resetUrlsAndOldPrefixesAreTold() {
        assertTrue(SkinParser.parseSpecWithValidation("default").reset());
        assertEquals("External skin URLs are not supported",
            SkinParser.parseSpecWithValidation("https://example.invalid/skin.png").errorMessage());
        // The old "texture:" prefix gets a message saying the prefix was removed.
        assertTrue(SkinParser.parseSpecWithValidation("texture:foo").errorMessage().contains("prefix removed"));
    }
}
