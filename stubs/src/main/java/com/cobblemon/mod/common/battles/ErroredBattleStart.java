// Stand-in for Cobblemon's ErroredBattleStart: why no battle was started.
package com.cobblemon.mod.common.battles;

import java.util.Set;

public final class ErroredBattleStart extends BattleStartResult {
    private final Set<String> errors;

    public ErroredBattleStart(Set<String> errors) { this.errors = Set.copyOf(errors); }

    /** Short reasons, e.g. "already_in_battle:<uuid>" or "no_pokemon:<uuid>". */
    public Set<String> getErrors() { return errors; }
}
