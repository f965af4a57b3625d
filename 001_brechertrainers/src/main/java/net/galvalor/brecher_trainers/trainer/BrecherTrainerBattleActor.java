/*
 * Wraps a trainer entity as an AI-driven NPC participant in a Cobblemon battle, so the battle can
 * reach the entity, its display name and the spot it stood on when the actor was built. Names of
 * the trainer's Pokémon are built through a translation key that takes the trainer's name and the
 * Pokémon's name.
 */
package net.galvalor.brecher_trainers.trainer;

import com.cobblemon.mod.common.api.battles.model.actor.AIBattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.phys.Vec3;
import net.galvalor.brecher_trainers.entity.BrecherTrainerEntity;

/**
 * Battle actor for Brecher trainer entities.
 * Extends AIBattleActor to handle trainer AI decisions.
 */
public final class BrecherTrainerBattleActor extends AIBattleActor
        implements EntityBackedBattleActor<BrecherTrainerEntity> {

    private final BrecherTrainerEntity entity;

    /** Entity position captured when the actor is created. */
    private final Vec3 initialPos;

    public BrecherTrainerBattleActor(BrecherTrainerEntity entity, List<? extends BattlePokemon> pokemon, BattleAI battleAi) {
        // The trainer's UUID becomes the actor's id, and the raw cast hands the wildcard-typed
        // list to the superclass constructor as is.
        super(entity.getUUID(), (List) pokemon, battleAi);
        this.entity = entity;
        // position() is read once here, so later movement of the entity never changes what
        // getInitialPos returns.
        this.initialPos = entity.position();
    }

    @Override
    public BrecherTrainerEntity getEntity() {
        return entity;
    }

    public Vec3 getInitialPos() {
        return initialPos;
    }

    @Override
    public ActorType getType() {
        return ActorType.NPC;
    }

    @Override
    public MutableComponent getName() {
        // copy() gives a fresh mutable component, so callers can restyle the returned name without
        // touching the entity's own display name.
        return entity.getDisplayName().copy();
    }

    @Override
    public MutableComponent nameOwned(String name) {
        return Component.translatable("battle.brecher_trainers.owned_pokemon", getName(), name);
    }
}
