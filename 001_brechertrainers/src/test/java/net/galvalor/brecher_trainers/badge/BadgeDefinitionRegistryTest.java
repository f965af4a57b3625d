/*
 * Checks how BadgeDefinitionRegistry reloads badge definitions from data-pack JSON, using an
 * in-memory ResourceManager built from a map of full ids to file text. Each test reloads and then
 * reads the registry's static state. The AfterEach hook clears that state, so badges installed by
 * one test never reach the next.
 */
package net.galvalor.brecher_trainers.badge;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.*;

class BadgeDefinitionRegistryTest {
    /** Data-pack files by full id, as a resource manager lists them. */
    private static ResourceManager pack(Map<String, String> files) {
        // Implements only exact-id lookup and folder listing over the same map, so every resource
        // the registry reads comes from the given files.
        return new ResourceManager() {
            @Override
            public Optional<Resource> getResource(ResourceLocation id) {
                // The key must equal the id's full namespace:path string; any other id gives an
                // empty Optional.
                return Optional.ofNullable(files.get(id.toString())).map(BadgeDefinitionRegistryTest::resource);
            }

            @Override
            public Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter) {
                // A TreeMap returns the listing in ResourceLocation order, whatever order Map.of
                // iterates in, so reloads see files in a fixed order.
                Map<ResourceLocation, Resource> found = new TreeMap<>();
                files.forEach((id, text) -> {
                    ResourceLocation location = ResourceLocation.parse(id);
                    // Appending "/" to the folder matches files in it and in its subfolders, such
                    // as brecher_trainers/badges/gyms/rock.json, but not a sibling folder whose
                    // name merely starts the same way.
                    if (location.getPath().startsWith(folder + "/") && filter.test(location)) {
                        found.put(location, resource(text));
                    }
                });
                return found;
            }
        };
    }

    private static Resource resource(String text) {
        // The supplier opens a new stream on each call, so the same resource can be read more than
        // once.
        return new Resource("test", () -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @AfterEach
    void clear() {
        BadgeDefinitionRegistry.clearForServerStop();
    }

    @Test
    void idComesFromThePathUnderTheBadgeFolder() {
        // The registry id drops the brecher_trainers/badges/ folder and the .json suffix but keeps
        // subfolders: league:brecher_trainers/badges/gyms/rock.json becomes league:gyms/rock.
        BadgeDefinitionRegistry.ReloadSummary summary = BadgeDefinitionRegistry.reload(pack(Map.of(
            "league:brecher_trainers/badges/gyms/rock.json",
            "{\"schema_version\": 1, \"display_name\": \" Boulder \", \"custom_model_data\": 7}")));

        assertTrue(summary.installed());
        BadgeDefinition rock = BadgeDefinitionRegistry.get(ResourceLocation.parse("league:gyms/rock")).orElseThrow();
        // The stored display name is trimmed, so " Boulder " becomes "Boulder".
        assertEquals("Boulder", rock.displayName());
        assertEquals(7, rock.customModelData());
    }

    @Test
    void oneBadFileRejectsTheWholeReload() {
        // This first reload installs one badge, which the failed reload below must leave in place.
        BadgeDefinitionRegistry.reload(pack(Map.of(
            "league:brecher_trainers/badges/rock.json",
            "{\"schema_version\": 1, \"display_name\": \"Boulder\", \"custom_model_data\": 7}")));

        // Cascade differs from a valid file only in repeating rock's custom_model_data of 7. The
        // assertions show this counts as one error and that nothing from this reload is installed.
        BadgeDefinitionRegistry.ReloadSummary summary = BadgeDefinitionRegistry.reload(pack(Map.of(
            "league:brecher_trainers/badges/rock.json",
            "{\"schema_version\": 1, \"display_name\": \"Boulder\", \"custom_model_data\": 7}",
            "league:brecher_trainers/badges/cascade.json",
            "{\"schema_version\": 1, \"display_name\": \"Cascade\", \"custom_model_data\": 7}")));

        assertFalse(summary.installed());
        assertEquals(1, summary.errors());
        // The earlier set of one badge is still in place, so the rejected reload did not
        // half-apply.
        assertEquals(1, BadgeDefinitionRegistry.all().size());
    }
}
