/*
 * Loads trainer templates from an in-memory resource pack into TrainerTemplateRegistry and checks
 * LegacyTrainerDataReader's roster conversion. pack maps "namespace:path" strings to file text:
 * getResource looks up an exact id, and listResources returns the entries under a folder that pass
 * the given filter. The registry is static, so it is cleared after each test. The first test shows
 * that a reload with any bad file installs nothing and leaves the earlier templates in place.
 */
package net.galvalor.brecher_trainers.trainer;

import net.galvalor.brecher_trainers.platform.Services;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.*;

class TrainerDataReadingTest {
    private static ResourceManager pack(Map<String, String> files) {
        return new ResourceManager() {
            @Override
            public Optional<Resource> getResource(ResourceLocation id) {
                // An id not in the map gives an empty Optional.
                return Optional.ofNullable(files.get(id.toString())).map(TrainerDataReadingTest::resource);
            }

            @Override
            public Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter) {
                // A TreeMap sorts by ResourceLocation, so listing order does not depend on
                // Map.of's unspecified order.
                Map<ResourceLocation, Resource> found = new TreeMap<>();
                files.forEach((id, text) -> {
                    ResourceLocation location = ResourceLocation.parse(id);
                    // Only paths under folder plus "/" are listed; notes.txt is in that folder,
                    // yet the first reload still installs, so the filter or the reader leaves it
                    // aside.
                    if (location.getPath().startsWith(folder + "/") && filter.test(location)) found.put(location, resource(text));
                });
                return found;
            }
        };
    }

    private static Resource resource(String text) {
        // Each open() builds a new stream, so a resource can be read more than once.
        return new Resource("test", () -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String template(String name, int level) {
        // The display name is padded with spaces, and the level is spliced in as raw JSON.
        return "{\"schema_version\": 1, \"display_name\": \" " + name + " \", \"roster\": ["
            + "{\"species\": \"cobblemon:geodude\", \"level\": " + level + ", \"moveset\": [\"tackle\"]}]}";
    }

    @AfterEach
    void clear() {
        // Clearing stops templates from one test being the "previous set" that the next test's
        // reload is compared against.
        TrainerTemplateRegistry.clearForServerStop();
    }

    @Test
    void templatesAreKeyedByTheirPathAndOneBadFileKeepsThePreviousSet() {
        TrainerTemplateRegistry.ReloadSummary first = TrainerTemplateRegistry.reload(pack(Map.of(
            "foo:brecher_trainers/trainers/hikers/dale.json", template("Dale", 12),
            "foo:brecher_trainers/trainers/notes.txt", "not json")));

        assertTrue(first.installed());
        // The id keeps the namespace and drops the "brecher_trainers/trainers/" folder and
        // ".json": foo:brecher_trainers/trainers/hikers/dale.json becomes foo:hikers/dale.
        ResourceLocation dale = ResourceLocation.parse("foo:hikers/dale");
        TrainerTemplate template = TrainerTemplateRegistry.get(dale).orElseThrow();
        // The padded " Dale " comes back trimmed.
        assertEquals("Dale", template.displayName());
        assertEquals(12, template.roster().get(0).level());
        // Installed templates can also be looked up by their string id through
        // Services.trainerRegistry().
        assertNotNull(Services.trainerRegistry().get("foo:hikers/dale"));

        TrainerTemplateRegistry.ReloadSummary second = TrainerTemplateRegistry.reload(pack(Map.of(
            "foo:brecher_trainers/trainers/hikers/dale.json", template("Dale", 12),
            "foo:brecher_trainers/trainers/hikers/rex.json", template("Rex", 101))));

        // Rex's level of 101 is the one error, and it blocks the whole set, including the
        // unchanged Dale.
        assertFalse(second.installed());
        assertEquals(1, second.errors());
        // The exact object from the first reload is still the one returned.
        assertSame(template, TrainerTemplateRegistry.get(dale).orElseThrow());
        assertTrue(TrainerTemplateRegistry.get(ResourceLocation.parse("foo:hikers/rex")).isEmpty());
    }

    @Test
    void legacyRosterNamesAreRewrittenAndBadRostersAreRefused() {
        // The legacy format uses display names, "F" for gender, capitalised move names and a
        // single heldItem.
        List<TrainerPokemon> roster = LegacyTrainerDataReader.readRoster(
            "[{\"species\": \"Mr. Mime\", \"level\": 30, \"gender\": \"F\", \"moves\": [\"Psychic\", \"Light Screen\"],"
                + " \"heldItem\": \"King's Rock\"}]");

        TrainerPokemon mime = roster.get(0);
        // "Mr. Mime" loses case, the dot and the space; "King's Rock" loses its apostrophe and
        // gets an underscore, giving "kings_rock".
        assertEquals("mrmime", mime.species());
        assertEquals("female", mime.gender());
        assertEquals(List.of("psychic", "lightscreen"), mime.moves());
        assertEquals(List.of("kings_rock"), mime.heldItems());

        // A single object in place of an array is refused, and so is an empty array.
        assertThrows(IllegalArgumentException.class, () -> LegacyTrainerDataReader.readRoster("{\"species\": \"onix\"}"));
        assertThrows(IllegalArgumentException.class, () -> LegacyTrainerDataReader.readRoster("[]"));
        IllegalArgumentException badLevel = assertThrows(IllegalArgumentException.class, () -> LegacyTrainerDataReader
            .readRoster("[{\"species\": \"onix\", \"level\": 20}, {\"species\": \"onix\", \"level\": 0}]"));
        // Entries are counted from 0, so the second entry, with level 0, is reported as entry 1.
        assertTrue(badLevel.getMessage().startsWith("Roster entry 1: "), badLevel.getMessage());
    }
}
