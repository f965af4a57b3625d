package net.galvalor.brecher_trainers.event;

import net.minecraft.world.InteractionResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;

/**
 * Game-bus event handlers for the trainers mod on the NeoForge load path.
 *
 * <p>Registered on the NeoForge game bus via {@link EventBusSubscriber}.
 * Subscribers forward into the shared
 * {@link net.galvalor.brecher_trainers.event.CommonEntityEvents} logic.
 *
 * <p>Covered events:
 * <ul>
 *     <li>{@link BlockEvent.BreakEvent} — prevents breaking authority
 *         blocks on servers without world authority</li>
 *     <li>{@link EntityJoinLevelEvent}</li>
 *     <li>{@link LivingDeathEvent}</li>
 *     <li>{@link PlayerInteractEvent.RightClickBlock} — Trainer Linker
 *         block interaction</li>
 *     <li>{@link PlayerEvent.StartTracking}</li>
 *     <li>{@link PlayerInteractEvent.EntityInteract} — battle interaction</li>
 * </ul>
 */
@EventBusSubscriber(modid = "brecher_trainers")
public final class NeoForgeEntityEvents {

    /**
     * Holds only static handlers, so it is never created.
     */
    private NeoForgeEntityEvents() {}

    /**
     * On servers without world authority, cancels breaking of authority
     * blocks and hands the breaking player to {@link DeploymentPolicy}.
     */
    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // On a world-authority server every break goes ahead. Only non-authority servers filter
        // below.
        if (DeploymentPolicy.isWorldAuthority()) {
            return;
        }

        // Prevent breaking authority blocks on non-authority servers.
        if (!DeploymentPolicy.isAuthorityWorldBlock(event.getState())) {
            return;
        }

        if (event.getPlayer() instanceof net.minecraft.server.level.ServerPlayer player) {
            DeploymentPolicy.requireWorldAuthority(player);
        }
        // This is reached for any breaker of an authority block, even one that is not a
        // ServerPlayer. Such a break is cancelled without the policy call.
        event.setCanceled(true);
    }

    /**
     * Forwards entity level joins to the shared handler.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // HIGH runs the shared join logic before normal-priority join listeners.
        CommonEntityEvents.onEntityJoinLevel(event.getEntity(), event.getLevel());
    }

    /**
     * Forwards entity deaths to the shared handler.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        // LOWEST runs this after every other death listener. By default it is skipped if an
        // earlier listener cancelled the death.
        CommonEntityEvents.onLivingDeath(event.getEntity());
    }

    /**
     * Trainer Linker block right-click handler.
     *
     * <p>If the shared logic returns true we cancel the event and set a
     * success result.
     */
    @SubscribeEvent
    public static void onBlockRightClick(PlayerInteractEvent.RightClickBlock event) {
        boolean canceled = CommonEntityEvents.onBlockRightClickWithLinker(
                event.getEntity(), event.getItemStack(), event.getLevel(), event.getPos());
        if (canceled) {
            event.setCanceled(true);
            // The SUCCESS result is what the cancelled interaction reports instead of falling
            // through to the item or block use.
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Notifies the shared handler when a server player starts tracking an
     * entity.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Trackers that are not server players are ignored.
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            CommonEntityEvents.onStartTrackingEntity(player, event.getTarget());
        }
    }

    /**
     * Entity right-click handler for battle interaction.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // HIGH lets the battle check claim the click before normal-priority listeners. Once
        // cancelled, those without receiveCanceled never see it.
        boolean canceled = CommonEntityEvents.onEntityInteractForBattle(
                event.getEntity(), event.getTarget(), event.getHand(), event.getLevel());
        if (canceled) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }
}
