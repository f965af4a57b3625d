// Stand-in for Cobblemon's CobblemonEvents: the event observables the mod subscribes to; a host posts to them.
package com.cobblemon.mod.common.api.events;

import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.events.entity.PokemonEntityLoadEvent;
import com.cobblemon.mod.common.api.events.entity.PokemonEntitySaveToWorldEvent;
import com.cobblemon.mod.common.api.reactive.CancelableObservable;
import com.cobblemon.mod.common.api.reactive.EventObservable;

public final class CobblemonEvents {
    public static final CobblemonEvents INSTANCE = new CobblemonEvents();

    /**
     * Only these four of Cobblemon's event observables are here; the real CobblemonEvents declares
     * many more.
     */
    public static final EventObservable<BattleVictoryEvent> BATTLE_VICTORY = new EventObservable<>();
    public static final EventObservable<BattleFledEvent> BATTLE_FLED = new EventObservable<>();
    public static final CancelableObservable<PokemonEntitySaveToWorldEvent> POKEMON_ENTITY_SAVE_TO_WORLD = new CancelableObservable<>();
    public static final CancelableObservable<PokemonEntityLoadEvent> POKEMON_ENTITY_LOAD = new CancelableObservable<>();

    private CobblemonEvents() {}
}
