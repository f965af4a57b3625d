/*
 * Reports the outcome of a league config reload: whether the new snapshot was installed, which
 * file was read, the snapshot that is now in effect, any errors, and whether a migration ran.
 * failure keeps the previous snapshot and always reports migrated as false.
 */
package net.galvalor.brecher_trainers.config;

import java.nio.file.Path;
import java.util.List;

public record ReloadResult(
    boolean installed,
    Path file,
    LeagueConfigSnapshot snapshot,
    List<String> errors,
    boolean migrated
) {
    /**
     * List.copyOf makes the error list unmodifiable and throws NullPointerException for a null
     * list or null elements.
     */
    public ReloadResult { errors = List.copyOf(errors); }

    public static ReloadResult success(Path file, LeagueConfigSnapshot snapshot, boolean migrated) {
        return new ReloadResult(true, file, snapshot, List.of(), migrated);
    }

    public static ReloadResult failure(Path file, LeagueConfigSnapshot retained, List<String> errors) {
        return new ReloadResult(false, file, retained, errors, false);
    }

    /**
     * On success, names the schema version and file; on failure, joins the errors with "; ".
     */
    public String summary() {
        return installed ? "installed schema " + snapshot.schemaVersion + " from " + file
            : String.join("; ", errors);
    }
}
