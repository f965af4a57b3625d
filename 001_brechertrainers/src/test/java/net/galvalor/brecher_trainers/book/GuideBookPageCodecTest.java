/*
 * Checks that GuideBookPage.CODEC chooses a page's data type from its "type" field once the
 * built-in types are registered. A missing type or a missing required field fails the parse, while
 * an unrecognised type still decodes to a page that reports that type.
 */
package net.galvalor.brecher_trainers.book;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GuideBookPageCodecTest {
    @BeforeAll
    static void registerTypes() {
        // The built-in types must be registered before any parse, so this runs once before all
        // tests.
        GuideBookPage.registerBuiltInTypes();
    }

    @Test
    void pageIsDecodedByItsType() {
        GuideBookPage page = GuideBookPage.CODEC.parse(JsonOps.INSTANCE,
            JsonParser.parseString("{\"type\": \"text\", \"body\": \"book.intro.body\"}")).getOrThrow();

        TextPageData text = assertInstanceOf(TextPageData.class, page);
        assertEquals("book.intro.body", text.bodyKey());
        // An omitted title decodes to an empty key.
        assertEquals("", text.titleKey());
    }

    @Test
    void pageWithoutTypeOrBodyIsRefusedAndUnknownTypeIsKept() {
        assertTrue(GuideBookPage.CODEC.parse(JsonOps.INSTANCE,
            JsonParser.parseString("{\"body\": \"x\"}")).error().isPresent());
        // A known type without its required body field is an error, not a page with an empty body.
        assertTrue(GuideBookPage.CODEC.parse(JsonOps.INSTANCE,
            JsonParser.parseString("{\"type\": \"text\"}")).error().isPresent());
        // An unknown type is kept rather than refused.
        GuideBookPage unknown = GuideBookPage.CODEC.parse(JsonOps.INSTANCE,
            JsonParser.parseString("{\"type\": \"video\"}")).getOrThrow();
        assertEquals("video", unknown.getType());
    }
}
