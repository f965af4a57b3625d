package net.galvalor.brecher_trainers.battle;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.event.CommonCobblemonEvents;
import net.galvalor.brecher_trainers.platform.Services;

/**
 * Derives and queries the set of gym spawner positions that a player is
 * currently engaged with in one of our generated trainer battles. The actor
 * entity's {@code trainerId} is the source of truth, parsed via
 * {@link CommonCobblemonEvents#parseSpawnerPosition(String)}.
 *
 * <p>Battle state is read on demand from Cobblemon's {@link BattleRegistry},
 * not from {@link GymBattleContext}.
 */
public final class GymBattleActivity {

    private GymBattleActivity() {
    }

    /**
     * Spawner positions currently engaged in an active battle by ANY online
     * player. One {@code BattleRegistry.getBattleByParticipatingPlayerId} lookup
     * per player per call.
     */
    public static Set<GlobalPos> busySpawnerPositions(MinecraftServer server) {
        // Starts as null so the usual case, with no gym battles, allocates nothing. Callers then
        // get an immutable empty set and must not add to it.
        Set<GlobalPos> busy = null;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Set<GlobalPos> forPlayer = spawnerPositionsBattledBy(player);
            if (forPlayer.isEmpty()) {
                continue;
            }
            if (busy == null) {
                busy = new HashSet<>();
            }
            busy.addAll(forPlayer);
        }
        // A non-empty result is a new HashSet, built again on every call. It merges all players,
        // so a spawner fought by two players appears once.
        return busy != null ? busy : Collections.emptySet();
    }

    /**
     * Spawner positions of our gym trainers currently engaged in {@code
     * player}'s active battle. Empty when the player is not in a battle, or
     * only in a non-gym battle.
     */
    public static Set<GlobalPos> spawnerPositionsBattledBy(ServerPlayer player) {
        // A null battle means the player is in no battle at all.
        PokemonBattle battle =
                BattleRegistry.INSTANCE.getBattleByParticipatingPlayerId(player.getUUID());
        if (battle == null) {
            return Collections.emptySet();
        }
        Set<GlobalPos> found = null;
        for (BattleActor actor : battle.getActors()) {
            if (!(actor instanceof EntityBackedBattleActor<?> entityBacked)
                    || actor instanceof PlayerBattleActor) {
                continue; // only the trainer side is ours; the player actor is entity-backed too
            }
            LivingEntity entity = entityBacked.getEntity();
            // The entity can be null, and the ref is null when the entity is not one of our
            // trainer entities. Either way the actor is skipped.
            TrainerEntityRef ref = entity != null
                    ? Services.trainerEntities().fromEntity(entity) : null;
            String trainerId = ref != null ? ref.getTrainerId() : null;
            // Only gym-format trainer IDs encode a spawner position. Other generated trainers in
            // the same battle are ignored.
            if (trainerId == null || !CommonCobblemonEvents.isGymTrainerFormat(trainerId)) {
                continue;
            }
            BlockPos pos = CommonCobblemonEvents.parseSpawnerPosition(trainerId);
            // An ID that passes the format check but fails to parse is skipped instead of failing
            // the whole lookup.
            if (pos == null) {
                continue;
            }
            if (found == null) {
                found = new HashSet<>();
            }
            // The dimension comes from the entity's current level, so spawners at the same
            // BlockPos in different dimensions stay distinct.
            found.add(GlobalPos.of(entity.level().dimension(), pos));
        }
        return found != null ? found : Collections.emptySet();
    }

    /**
     * Is {@code player} currently fighting any of {@code gymLinkedPositions}?
     * Cobblemon's registry is the source of truth for "in battle".
     */
    public static boolean isPlayerBattlingGym(ServerPlayer player,
                                              ResourceKey<Level> gymDimension, Set<BlockPos> gymLinkedPositions) {
        // Returns early with no registry lookup when the gym links no spawners.
        if (gymLinkedPositions.isEmpty()) {
            return false;
        }
        for (GlobalPos engaged : spawnerPositionsBattledBy(player)) {
            // Both the dimension and the position must match. A bare BlockPos match in another
            // dimension does not count.
            if (engaged.dimension().equals(gymDimension)
                    && gymLinkedPositions.contains(engaged.pos())) {
                return true;
            }
        }
        return false;
    }
}
