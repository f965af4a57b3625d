// Stand-in for Cobblemon's PokemonBattle: a registered battle between two sides. Nothing is simulated: a host plays its turns, decides the outcome,
// posts the events and calls end(). Its leading Pokémon are out in the world as entities while it runs.
package com.cobblemon.mod.common.api.battles.model;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class PokemonBattle {
    /** The registered type of the Pokémon entities battles send out. */
    public static final ResourceLocation POKEMON_ENTITY = ResourceLocation.fromNamespaceAndPath("cobblemon", "pokemon");

    private final UUID battleId = UUID.randomUUID();
    private final BattleFormat format;
    private final BattleSide side1;
    private final BattleSide side2;
    private boolean ended;
    private int turn = 1;
    private final List<Function1<PokemonBattle, Unit>> onEndHandlers = new ArrayList<>();
    private final Queue<Function0<Unit>> dispatches = new ConcurrentLinkedQueue<>();
    private final List<PokemonEntity> sentOut = new ArrayList<>();

    public PokemonBattle(BattleFormat format, BattleSide side1, BattleSide side2) {
        this.format = format;
        this.side1 = side1;
        this.side2 = side2;
        for (BattleSide side : List.of(side1, side2)) {
            side.setBattle(this);
            for (BattleActor actor : side.getActors()) {
                actor.setSide(side);
                actor.setBattle(this);
            }
        }
    }

    public UUID getBattleId() { return battleId; }

    public BattleFormat getFormat() { return format; }

    public BattleSide getSide1() { return side1; }

    public BattleSide getSide2() { return side2; }

    public List<BattleSide> getSides() { return List.of(side1, side2); }

    /** Side 1's actors, then side 2's. */
    public Iterable<BattleActor> getActors() {
        List<BattleActor> actors = new ArrayList<>(List.of(side1.getActors()));
        actors.addAll(List.of(side2.getActors()));
        return actors;
    }

    public BattleActor getActor(UUID actorId) {
        for (BattleActor actor : getActors()) if (actor.getUuid().equals(actorId)) return actor;
        return null;
    }

    public BattleActor getActor(ServerPlayer player) { return getActor(player.getUUID()); }

    public List<UUID> getPlayerUUIDs() {
        List<UUID> ids = new ArrayList<>();
        for (BattleActor actor : getActors()) ids.addAll(actor.getPlayerUUIDs());
        return ids;
    }

    /** The online players among the actors. */
    public List<ServerPlayer> getPlayers() {
        List<ServerPlayer> players = new ArrayList<>();
        for (BattleActor actor : getActors()) {
            if (actor instanceof PlayerBattleActor playerActor && playerActor.getEntity() != null) players.add(playerActor.getEntity());
        }
        return players;
    }

    public int getTurn() { return turn; }

    public void setTurn(int turn) { this.turn = turn; }

    public boolean getEnded() { return ended; }

    public void setEnded(boolean ended) { this.ended = ended; }

    /** Run once by end(), in order. */
    public List<Function1<PokemonBattle, Unit>> getOnEndHandlers() { return onEndHandlers; }

    /** Queues work for the battle's next tick. */
    public void dispatchGo(Function0<Unit> dispatcher) { dispatches.add(dispatcher); }

    /** Runs the queued dispatches; BattleRegistry.tick() calls this for every battle. */
    public void tick() {
        Function0<Unit> next;
        while ((next = dispatches.poll()) != null) next.invoke();
    }

    /** As the battle starts, each actor that is an entity in a level (a player, a trainer) sends its leading Pokémon (one per slot) out beside it. */
    public void sendOutLeads() {
        @SuppressWarnings("unchecked")
        EntityType<PokemonEntity> type = (EntityType<PokemonEntity>) BuiltInRegistries.ENTITY_TYPE.get(POKEMON_ENTITY);
        for (BattleActor actor : getActors()) {
            if (!(actor instanceof EntityBackedBattleActor<?> backed) || backed.getEntity() == null) continue;
            LivingEntity owner = backed.getEntity();
            for (ActiveBattlePokemon active : actor.getActivePokemon()) {
                PokemonEntity entity = new PokemonEntity(owner.level(), active.getBattlePokemon().getEffectedPokemon(), type);
                entity.moveTo(owner.getX() + 1 + sentOut.size(), owner.getY(), owner.getZ());
                if (owner.level().addFreshEntity(entity)) sentOut.add(entity);
            }
        }
    }

    /** Marks the battle ended, unregisters it, recalls the Pokémon it sent out and runs the end handlers; later calls do nothing. */
    public void end() {
        if (ended) return;
        ended = true;
        BattleRegistry.closeBattle(this);
        sentOut.forEach(PokemonEntity::discard);
        sentOut.clear();
        for (Function1<PokemonBattle, Unit> handler : List.copyOf(onEndHandlers)) handler.invoke(this);
    }

    /** Ends the battle without a result (Cobblemon forces a tie in Showdown first). */
    public void stop() { end(); }

    @Override
    public String toString() { return "PokemonBattle(" + battleId + ")"; }
}
