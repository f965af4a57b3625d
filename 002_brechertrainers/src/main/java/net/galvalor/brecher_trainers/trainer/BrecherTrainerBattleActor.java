package net.galvalor.brecher_trainers.trainer;

import com.cobblemon.mod.common.api.battles.model.actor.AIBattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.List;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_5250;
import net.galvalor.brecher_trainers.entity.BrecherTrainerEntity;

/**
 * A trainer fighting in a battle: backed by our {@link BrecherTrainerEntity}.
 *
 * <p>Extends Cobblemon's {@link AIBattleActor} so the team is driven by a
 * battle AI.
 */
public final class BrecherTrainerBattleActor extends AIBattleActor implements EntityBackedBattleActor<BrecherTrainerEntity> {

    private final BrecherTrainerEntity entity;
    private final class_243 initialPos;

    /**
     * @param pokemon       the roster; each one is marked as trainer-owned
     * @param battleAi      the decision-maker
     */
    public BrecherTrainerBattleActor(BrecherTrainerEntity entity, List<? extends BattlePokemon> pokemon,
                                     BattleAI battleAi) {
        // The entity's UUID is the actor's id. The raw List cast lets the wildcard roster pass
        // where the superclass takes a plain list.
        super(entity.method_5667(), (List) pokemon, battleAi);
        for (BattlePokemon p : pokemon) {
            // Every roster entry is marked before the actor exists, so no Pokémon in this battle
            // is left unmarked.
            TemporaryBattlePokemon.markTrainer(p);
        }
        this.entity = entity;
        // Captured once at construction; later movement of the entity does not change it.
        this.initialPos = entity.method_19538();
    }

    @Override
    public BrecherTrainerEntity getEntity() {
        return this.entity;
    }

    public class_243 getInitialPos() {
        return this.initialPos;
    }

    @Override
    public ActorType getType() {
        return ActorType.NPC;
    }

    @Override
    public class_5250 getName() {
        // A copy, so callers can restyle the returned text without altering the entity's own name.
        return this.entity.method_5476().method_27661();
    }

    @Override
    public class_5250 nameOwned(String name) {
        // Arguments are positional: the trainer's name first, then the Pokémon's name.
        return class_2561.method_43469("battle.brecher_trainers.owned_pokemon", new Object[]{this.getName(), name});
    }
}
