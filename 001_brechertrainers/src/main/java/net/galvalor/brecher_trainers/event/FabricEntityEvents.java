/*
 * Connects Fabric's server-side block-break, entity-load, death, dimension-change, use and
 * tracking events to the shared handlers in CommonEntityEvents, CommonServerEvents and
 * DeploymentPolicy. register only attaches listeners, so it has to run once at mod initialisation;
 * a second call would attach every lambda again and each handler would fire twice.
 */
package net.galvalor.brecher_trainers.event;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.minecraft.world.InteractionResult;
import net.minecraft.server.level.ServerPlayer;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;

public final class FabricEntityEvents {
    private FabricEntityEvents() {}

    public static void register() {
        // Returning false cancels the break before it happens. Only an authority-world block on an
        // instance without world authority is stopped; every other break returns true and goes
        // ahead.
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, blockEntity) -> {
            if (!DeploymentPolicy.isWorldAuthority() && DeploymentPolicy.isAuthorityWorldBlock(state)) {
                // requireWorldAuthority needs a ServerPlayer. Other player types still have the
                // break cancelled, just without that call.
                if (player instanceof ServerPlayer serverPlayer)
                    DeploymentPolicy.requireWorldAuthority(serverPlayer);
                return false;
            }
            return true;
        });
        ServerEntityEvents.ENTITY_LOAD.register(CommonEntityEvents::onEntityJoinLevel);
        // The damage source is dropped; onLivingDeath receives only the entity.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> CommonEntityEvents.onLivingDeath(entity));
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) ->
                CommonServerEvents.onPlayerChangedDimension(player));
        // The linker check gets the stack in the hand used. True maps to InteractionResult.SUCCESS and
        // false to PASS.
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) ->
                CommonEntityEvents.onBlockRightClickWithLinker(player, player.getItemInHand(hand), world, hitResult.getBlockPos())
                        ? InteractionResult.SUCCESS : InteractionResult.PASS);
        EntityTrackingEvents.START_TRACKING.register((entity, player) -> {
            // Only ServerPlayer viewers reach onStartTrackingEntity; other trackers are ignored.
            if (player instanceof ServerPlayer serverPlayer)
                CommonEntityEvents.onStartTrackingEntity(serverPlayer, entity);
        });
        // Neither use callback checks the side, so the handlers get the world as given. SUCCESS
        // consumes the interaction and stops later handling, while PASS lets it continue.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) ->
                CommonEntityEvents.onEntityInteractForBattle(player, entity, hand, world)
                        ? InteractionResult.SUCCESS : InteractionResult.PASS);
    }
}
