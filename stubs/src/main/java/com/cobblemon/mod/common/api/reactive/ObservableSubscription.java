// Stand-in for Cobblemon's ObservableSubscription: a handle that removes one subscriber again.
package com.cobblemon.mod.common.api.reactive;

public final class ObservableSubscription<T> {
    private final Runnable remover;

    ObservableSubscription(Runnable remover) {
        this.remover = remover;
    }

    public void unsubscribe() {
        remover.run();
    }
}
