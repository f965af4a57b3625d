// Stand-in for Cobblemon's ShowdownActionRequest: what Showdown asks an actor to choose this turn.
package com.cobblemon.mod.common.battles;

import java.util.List;

public final class ShowdownActionRequest {
    private final List<ShowdownMoveset> active;
    private final List<Boolean> forceSwitch;
    private final boolean wait;

    public ShowdownActionRequest(List<ShowdownMoveset> active, List<Boolean> forceSwitch, boolean wait) {
        this.active = active;
        this.forceSwitch = forceSwitch;
        this.wait = wait;
    }

    public List<ShowdownMoveset> getActive() { return active; }

    public List<Boolean> getForceSwitch() { return forceSwitch; }

    public boolean getWait() { return wait; }
}
