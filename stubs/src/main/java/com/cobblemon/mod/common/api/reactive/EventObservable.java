// Stand-in for Cobblemon's EventObservable: keeps subscribers by priority and hands them each posted event.
package com.cobblemon.mod.common.api.reactive;

import com.cobblemon.mod.common.api.Priority;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class EventObservable<T> {
    private record Subscriber<T>(Priority priority, Function1<T, Unit> handler) {}

    private final List<Subscriber<T>> subscribers = new CopyOnWriteArrayList<>();

    public ObservableSubscription<T> subscribe(Priority priority, Function1<T, Unit> handler) {
        Subscriber<T> subscriber = new Subscriber<>(priority, handler);
        // Kept sorted, HIGHEST first; equal priorities run in subscription order.
        List<Subscriber<T>> sorted = new ArrayList<>(subscribers);
        sorted.add(subscriber);
        sorted.sort(Comparator.comparingInt(s -> s.priority().ordinal()));
        subscribers.clear();
        subscribers.addAll(sorted);
        return new ObservableSubscription<>(() -> subscribers.remove(subscriber));
    }

    public ObservableSubscription<T> subscribe(Function1<T, Unit> handler) {
        return subscribe(Priority.NORMAL, handler);
    }

    /** Hands each event to every subscriber in priority order. */
    @SafeVarargs
    public final void emit(T... events) {
        for (T event : events) {
            for (Subscriber<T> subscriber : subscribers) {
                subscriber.handler().invoke(event);
            }
        }
    }

    /** Emits the events, then runs {@code then} on each of them. */
    public void post(T[] events, Function1<T, Unit> then) {
        emit(events);
        for (T event : events) then.invoke(event);
    }

    @SafeVarargs
    public final void post(T... events) {
        emit(events);
    }

    public int subscriberCount() {
        return subscribers.size();
    }
}
