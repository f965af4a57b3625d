// Stand-in for Cobblemon's Cancelable: an event a subscriber may cancel.
package com.cobblemon.mod.common.api.events;

public abstract class Cancelable {
    private boolean canceled;

    public boolean isCanceled() { return canceled; }

    public void cancel() { canceled = true; }
}
