// Stand-in for Cobblemon's CancelableObservable: posts an event and reports whether a subscriber canceled it.
package com.cobblemon.mod.common.api.reactive;

import com.cobblemon.mod.common.api.events.Cancelable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class CancelableObservable<T extends Cancelable> extends EventObservable<T> {
    /** Posts the event, then runs whichever callback matches its final state. */
    public void postThen(T event, Function1<T, Unit> ifCanceled, Function1<T, Unit> ifSucceeded) {
        emit(event);
        if (event.isCanceled()) {
            ifCanceled.invoke(event);
        } else {
            ifSucceeded.invoke(event);
        }
    }
}
