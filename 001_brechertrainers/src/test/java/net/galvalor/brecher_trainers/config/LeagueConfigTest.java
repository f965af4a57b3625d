/*
 * Checks LeagueConfig loading from league.yaml in a temporary folder. A first load writes the file
 * with its defaults, an edited file is installed on reload, and a reload with an invalid value is
 * refused while the installed snapshot stays the same object.
 */
package net.galvalor.brecher_trainers.config;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class LeagueConfigTest {
    @TempDir
    Path dir;

    @Test
    void missingFileIsWrittenWithDefaultsAndReadBack() throws Exception {
        ReloadResult created = LeagueConfig.load(dir);
        assertTrue(created.installed());
        Path file = dir.resolve("league.yaml");
        assertTrue(Files.exists(file));
        // The default is already readable after the first load.
        assertEquals(1000, LeagueConfig.get().tinkerBaseReward);

        // The edit relies on the written file containing exactly "min_trainers: 2"; if it did not,
        // replace would leave the file unchanged.
        Files.writeString(file, Files.readString(file).replace("min_trainers: 2", "min_trainers: 5"));
        ReloadResult reread = LeagueConfig.reload(dir, false);
        assertTrue(reread.installed(), reread.summary());
        assertEquals(5, LeagueConfig.get().minTrainers);
        // A reload leaves the snapshot at the current schema version.
        assertEquals(LeagueConfig.CURRENT_SCHEMA_VERSION, LeagueConfig.get().schemaVersion);
    }

    @Test
    void badValueIsRefusedAndThePreviousConfigStays() throws Exception {
        LeagueConfig.load(dir);
        LeagueConfigSnapshot before = LeagueConfig.get();
        Path file = dir.resolve("league.yaml");
        // Zero is out of range for min_trainers.
        Files.writeString(file, Files.readString(file).replace("min_trainers: 2", "min_trainers: 0"));

        ReloadResult result = LeagueConfig.reload(dir, false);

        assertFalse(result.installed());
        assertTrue(result.summary().contains("min_trainers"), result.summary());
        // assertSame shows the very same snapshot object was kept, not an equal copy.
        assertSame(before, LeagueConfig.get());
    }
}
