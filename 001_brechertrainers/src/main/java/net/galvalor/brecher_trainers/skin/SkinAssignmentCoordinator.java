/*
 * Keeps a gym spawner's skin assignment and the skin data attached to its trainer entity in step,
 * and runs skin lookups through SkinResolutionCache. The public entry points first write state on
 * the spawner or on the trainer's attachment. They then copy it onto the live trainer through
 * synchronizeLinkedTrainer and setTrainerData, and start a lookup when the data is pending or
 * failed transiently. Completions run on the server executor, because thenAcceptAsync is given the
 * server. A completion is dropped when its captured revision no longer matches, so newer work
 * started while a lookup is in flight wins. Trainers with no owning spawner are resolved against
 * their own attachment revision.
 */
package net.galvalor.brecher_trainers.skin;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.event.CommonCobblemonEvents;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.skin.api.SkinResolutionCache;

import org.jetbrains.annotations.Nullable;

/**
 * Applies spawner skin assignments to spawned trainer entities and resolves
 * skins asynchronously, applying results on the server thread.
 */
public final class SkinAssignmentCoordinator {

    private SkinAssignmentCoordinator() {}

    /** Assign a trainer skin and begin asynchronous resolution when needed. */
    public static TrainerSkinData assign(final ServerLevel level,
                                         final GymTrainerSpawnerBlockEntity spawner,
                                         final SkinSpec spec,
                                         @Nullable final ServerPlayer initiator) {
        // The spawner's returned data is copied to the linked trainer before any lookup starts, so
        // players tracking it see the pending state at once; only pending data starts a lookup.
        final TrainerSkinData assignment = spawner.assignSkin(spec);
        synchronizeLinkedTrainer(level, spawner, assignment, initiator);
        if (assignment.isPending()) {
            resolveSpawner(level, spawner.getBlockPos(), assignment, initiator, false);
        }
        return assignment;
    }

    /** Clear the spawner assignment and any linked live trainer cache. */
    public static TrainerSkinData clear(final ServerLevel level,
                                        final GymTrainerSpawnerBlockEntity spawner,
                                        @Nullable final ServerPlayer initiator) {
        final TrainerSkinData empty = spawner.clearSkinAssignment();
        // force is true, so the cleared data is written and synced even when setTrainerData's
        // equal or baseline-empty shortcut would otherwise skip it.
        synchronizeLinkedTrainer(level, spawner, empty, initiator, true);
        return empty;
    }

    /** Resume an assignment restored from block entity persistence. */
    public static void resumeSpawner(final ServerLevel level,
                                     final GymTrainerSpawnerBlockEntity spawner) {
        resumeSpawner(level, spawner, null);
    }

    /** Resume persisted assignment work, optionally replying to the initiating player. */
    public static void resumeSpawner(final ServerLevel level,
                                     final GymTrainerSpawnerBlockEntity spawner,
                                     @Nullable final ServerPlayer initiator) {
        TrainerSkinData data = spawner.toSkinData();
        // Work is resumed only when there is a spec and the status is PENDING, TRANSIENT_FAILURE,
        // or READY with a remote skin; every other state is just copied to the linked trainer.
        if (data.spec() == null ||
            (data.status() != ResolutionStatus.PENDING &&
             data.status() != ResolutionStatus.TRANSIENT_FAILURE &&
             !(data.status() == ResolutionStatus.READY && data.hasRemoteSkin()))) {
            synchronizeLinkedTrainer(level, spawner, data, initiator);
            return;
        }

        if (data.status() == ResolutionStatus.TRANSIENT_FAILURE) {
            // A transient failure is assigned again with the same spec before the retry, and the
            // data this returns is what the lookup's revision check is measured against.
            data = spawner.assignSkin(data.spec());
            synchronizeLinkedTrainer(level, spawner, data, initiator);
        }
        // forceRefresh is false, so a result the cache already holds can satisfy the resume.
        resolveSpawner(level, spawner.getBlockPos(), data, initiator, false);
    }

    /** Invalidate the cached resolution and force a fresh resolution of the spawner's assignment. */
    public static void refreshSpawner(final ServerLevel level,
                                      final GymTrainerSpawnerBlockEntity spawner,
                                      @Nullable final ServerPlayer initiator) {
        final TrainerSkinData current = spawner.toSkinData();
        if (current.spec() == null) {
            return;
        }
        // Invalidating first and then resolving with forceRefresh true makes a fresh lookup happen
        // instead of the cached result being returned.
        SkinResolutionCache.invalidate(current.spec());
        final TrainerSkinData pending = spawner.assignSkin(current.spec());
        synchronizeLinkedTrainer(level, spawner, pending, initiator);
        resolveSpawner(level, spawner.getBlockPos(), pending, initiator, true);
    }

    /** Apply block-entity state to a newly spawned or Cobblemon-proxied trainer. */
    public static void applySpawnerToTrainer(final ServerLevel level,
                                             final GymTrainerSpawnerBlockEntity spawner,
                                             final TrainerEntityRef trainer,
                                             @Nullable final ServerPlayer spawningPlayer) {
        final TrainerSkinData data = spawner.toSkinData();
        // The spawning player receives the data directly, besides the players tracking the
        // trainer.
        setTrainerData(trainer, data, spawningPlayer);
        // Unlike resumeSpawner, READY data with a remote skin is not resolved again here; only
        // pending or transiently failed data is.
        if (data.isPending() || data.status() == ResolutionStatus.TRANSIENT_FAILURE) {
            resolveSpawner(level, spawner.getBlockPos(), data, spawningPlayer, false);
        }
    }

    /** Apply a trainer template's skin spec when it differs from the trainer's current one. */
    public static void applyTemplateToTrainer(final TrainerEntityRef trainer,
                                              @Nullable final SkinSpec appearance) {
        final TrainerSkinData current = Services.trainerSkin().getSkinData(trainer);
        final TrainerSkinData replacement = templateReplacement(current, appearance);
        if (replacement == null) {
            return;
        }
        // The full sync path is used only when this object is the mob the server level holds under
        // its UUID; otherwise, such as on a client level or for a proxy not in the level, only the
        // attachment is written.
        if (trainer.level() instanceof ServerLevel serverLevel
            && serverLevel.getEntity(trainer.getUuid()) == trainer.asMob()) {
            setTrainerData(trainer, replacement, null);
        } else {
            Services.trainerSkin().setSkinData(trainer, replacement);
        }
        // Pending data goes through the attachment path, because a template-driven trainer is
        // resolved against its own revision rather than a spawner's.
        if (replacement.isPending() || replacement.status() == ResolutionStatus.TRANSIENT_FAILURE) {
            resumeTrainerAttachment(trainer);
        }
    }

    /** Compute the attachment update for a template appearance change, or null when no change is needed. */
    @Nullable
    static TrainerSkinData templateReplacement(@Nullable final TrainerSkinData current,
                                               @Nullable final SkinSpec appearance) {
        // No appearance and nothing meaningful attached means there is nothing to clear.
        if (appearance == null && (current == null || current.isEmpty())) {
            return null;
        }
        // The same spec returns null, so applying the template again never resets a skin that is
        // already resolved.
        if (appearance != null && current != null && appearance.equals(current.spec())) {
            return null;
        }
        // Saturating increment: no current data gives 1, revision 5 gives 6, and Long.MAX_VALUE
        // stays Long.MAX_VALUE instead of wrapping to a negative value.
        final long revision = current == null ? 1L
            : current.revision() == Long.MAX_VALUE ? Long.MAX_VALUE : current.revision() + 1L;
        // A null appearance clears the attachment with empty data at the new revision, so a stale
        // completion cannot refill it.
        return appearance == null ? TrainerSkinData.empty(revision)
            : TrainerSkinData.assigned(appearance, revision);
    }

    /**
     * Restore the owning spawner's skin data on a managed trainer after entity load.
     */
    public static void reconcileTrainer(final TrainerEntityRef trainer) {
        if (!(trainer.level() instanceof ServerLevel level)) {
            return;
        }
        final String trainerId = trainer.getTrainerId();
        // Only trainer ids in the managed format carry a spawner position, so other trainers are
        // left alone.
        if (trainerId == null || !CommonCobblemonEvents.isManagedTrainerFormat(trainerId)) {
            return;
        }

        final BlockPos spawnerPos = CommonCobblemonEvents.parseSpawnerPosition(trainerId);
        // The isLoaded check keeps reconciliation from reaching into a position that is not
        // loaded.
        if (spawnerPos == null || !level.isLoaded(spawnerPos)) {
            return;
        }
        if (!(level.getBlockEntity(spawnerPos) instanceof GymTrainerSpawnerBlockEntity spawner)) {
            return;
        }
        // Both the id and the UUID must match, so a copy of the trainer that the spawner no longer
        // links does not take its data.
        if (!spawner.ownsTrainer(trainerId, trainer.getUuid())) {
            return;
        }

        final TrainerSkinData authoritative = spawner.toSkinData();
        final TrainerSkinData attached = Services.trainerSkin().getSkinData(trainer);
        // The spawner's data is authoritative, and the attachment is rewritten only when it
        // differs, which avoids a needless sync.
        if (!authoritative.equals(attached)) {
            setTrainerData(trainer, authoritative, null);
        }
        if (authoritative.isPending() || authoritative.status() == ResolutionStatus.TRANSIENT_FAILURE) {
            // The resume is run through the spawner so its revision checks govern the completion.
            resumeSpawner(level, spawner);
        }
    }

    /** Resolve a pending or transiently failed skin attached directly to a trainer entity. */
    public static void resumeTrainerAttachment(final TrainerEntityRef trainer) {
        if (!(trainer.level() instanceof ServerLevel level)) {
            return;
        }
        final TrainerSkinData current = Services.trainerSkin().getSkinData(trainer);
        if (current == null || current.spec() == null ||
            (current.status() != ResolutionStatus.PENDING &&
             current.status() != ResolutionStatus.TRANSIENT_FAILURE)) {
            return;
        }
        // The captured revision and spec identify this lookup; any later change to the attachment
        // makes the completion a no-op.
        final long revision = current.revision();
        SkinResolutionCache.resolve(level.getServer(), current.spec(), false)
            .thenAcceptAsync(result -> {
                final TrainerSkinData latest = Services.trainerSkin().getSkinData(trainer);
                // The result is also dropped when the entity was removed, died, or is no longer
                // the mob the level holds under its UUID.
                if (latest == null || latest.revision() != revision
                    || !current.spec().equals(latest.spec())
                    || trainer.isEntityRemoved() || !trainer.isAlive()
                    || level.getEntity(trainer.getUuid()) != trainer.asMob()) {
                    return;
                }
                final TrainerSkinData resolved;
                if (result.status() == ResolutionStatus.READY) {
                    // The result's spec is stored instead of the request's, so any canonical UUID
                    // the lookup found is kept.
                    resolved = new TrainerSkinData(result.spec(), ResolutionStatus.READY, revision,
                        result.localTextureKey(), result.profileProperty());
                } else {
                    resolved = TrainerSkinData.failed(result.spec(), revision, result.status());
                }
                setTrainerData(trainer, resolved, null);
            }, level.getServer());
    }

    /**
     * Refresh a trainer's skin through its owning spawner when possible, otherwise directly.
     * Returns false when the trainer has no skin to refresh.
     */
    public static boolean refreshTrainer(final ServerLevel level,
                                         final TrainerEntityRef trainer,
                                         @Nullable final ServerPlayer initiator) {
        final String trainerId = trainer.getTrainerId();
        final BlockPos spawnerPos = trainerId == null ? null
            : CommonCobblemonEvents.parseSpawnerPosition(trainerId);
        // A trainer its spawner still owns is refreshed through that spawner, which keeps the
        // spawner authoritative; true is returned without checking whether the spawner has a spec.
        if (spawnerPos != null && level.getBlockEntity(spawnerPos) instanceof GymTrainerSpawnerBlockEntity spawner
            && spawner.ownsTrainer(trainerId, trainer.getUuid())) {
            refreshSpawner(level, spawner, initiator);
            return true;
        }

        final TrainerSkinData current = Services.trainerSkin().getSkinData(trainer);
        if (current == null || current.spec() == null) {
            return false;
        }
        // The same saturating increment as templateReplacement gives the pending data a new
        // revision, which makes any older completion stale.
        final long revision = current.revision() == Long.MAX_VALUE ? Long.MAX_VALUE
            : current.revision() + 1L;
        final TrainerSkinData pending = TrainerSkinData.assigned(current.spec(), revision);
        setTrainerData(trainer, pending, initiator);
        // The lookup is forced, but the cache entry is not invalidated first as it is in
        // refreshSpawner.
        SkinResolutionCache.resolve(level.getServer(), pending.spec(), true)
            .thenAcceptAsync(result -> {
                final TrainerSkinData latest = Services.trainerSkin().getSkinData(trainer);
                // Only the revision is checked here, not the spec or whether the entity is still
                // alive, unlike resumeTrainerAttachment.
                if (latest == null || latest.revision() != revision) {
                    return;
                }
                final TrainerSkinData resolved;
                if (result.status() == ResolutionStatus.READY) {
                    resolved = new TrainerSkinData(result.spec(), ResolutionStatus.READY, revision,
                        result.localTextureKey(), result.profileProperty());
                } else {
                    resolved = TrainerSkinData.failed(result.spec(), revision, result.status());
                }
                setTrainerData(trainer, resolved, initiator);
            }, level.getServer());
        return true;
    }

    private static void resolveSpawner(final ServerLevel level,
                                       final BlockPos pos,
                                       final TrainerSkinData assignment,
                                       @Nullable final ServerPlayer initiator,
                                       final boolean forceRefresh) {
        if (assignment.spec() == null) {
            return;
        }
        final long revision = assignment.revision();
        // The player's UUID is captured instead of the player object, so the player is looked up
        // again on completion, and a player who has left simply gets no message.
        final UUID initiatorId = initiator == null ? null : initiator.getUUID();
        final String displayValue = assignment.spec().inputValue();
        SkinResolutionCache.resolve(level.getServer(), assignment.spec(), forceRefresh)
            .thenAcceptAsync(result -> {
                // The block entity is fetched again by position, because the spawner may have been
                // broken or replaced while the lookup ran.
                final BlockEntity blockEntity = level.getBlockEntity(pos);
                if (!(blockEntity instanceof GymTrainerSpawnerBlockEntity spawner)) {
                    return;
                }
                // applySkinResolution rejects a completion whose revision is no longer current,
                // for example one that an assign or refresh issued later has superseded.
                if (!spawner.applySkinResolution(revision, result)) {
                    Constants.LOG.debug(
                        "Discarded stale skin completion revision {} at {}", revision, pos);
                    return;
                }

                // The spawner's data is read again after applying, so the trainer gets the stored
                // result rather than the raw provider result.
                final TrainerSkinData resolved = spawner.toSkinData();
                synchronizeLinkedTrainer(level, spawner, resolved, null);

                if (initiatorId != null) {
                    final ServerPlayer player =
                        level.getServer().getPlayerList().getPlayer(initiatorId);
                    if (player != null) {
                        if (result.status() == ResolutionStatus.READY) {
                            player.sendSystemMessage(
                                Component.literal("Trainer skin resolved: " + displayValue));
                        } else {
                            // The status name is lowercased in the message, so TRANSIENT_FAILURE
                            // is shown as "transient_failure".
                            player.sendSystemMessage(
                                Component.literal("Trainer skin resolution failed ("
                                    + result.status().name().toLowerCase(Locale.ROOT)
                                    + "): " + displayValue));
                        }
                    }
                }
            }, level.getServer());
    }

    private static void synchronizeLinkedTrainer(final ServerLevel level,
                                                 final GymTrainerSpawnerBlockEntity spawner,
                                                 final TrainerSkinData data,
                                                 @Nullable final ServerPlayer directPlayer) {
        synchronizeLinkedTrainer(level, spawner, data, directPlayer, false);
    }

    private static void synchronizeLinkedTrainer(final ServerLevel level,
                                                 final GymTrainerSpawnerBlockEntity spawner,
                                                 final TrainerSkinData data,
                                                 @Nullable final ServerPlayer directPlayer,
                                                 final boolean force) {
        // With no linked UUID, or when the entity lookup gives no usable trainer ref, the spawner
        // state is stored but no entity is updated.
        final UUID linkedUuid = spawner.getLinkedTrainerMobUUID();
        if (linkedUuid == null) {
            return;
        }
        final Entity entity = level.getEntity(linkedUuid);
        final TrainerEntityRef trainer = Services.trainerEntities().fromEntity(entity);
        if (trainer == null) {
            return;
        }
        setTrainerData(trainer, data, directPlayer, force);
    }

    private static void setTrainerData(final TrainerEntityRef trainer,
                                       final TrainerSkinData data,
                                       @Nullable final ServerPlayer directPlayer) {
        setTrainerData(trainer, data, directPlayer, false);
    }

    private static void setTrainerData(final TrainerEntityRef trainer,
                                       final TrainerSkinData data,
                                       @Nullable final ServerPlayer directPlayer,
                                       final boolean force) {
        final TrainerSkinData attached = Services.trainerSkin().getSkinData(trainer);
        // Equal data is skipped, and baseline-empty data is skipped when nothing is attached, so
        // no attachment or packet is created for a trainer that never had a skin.
        if (!force && (data.equals(attached) || data.isBaselineEmpty() && attached == null)) {
            return;
        }
        Services.trainerSkin().setSkinData(trainer, data);
        // A given player receives the sync directly as well as the tracking players, for instance
        // the player who spawned the trainer or asked for the change.
        if (directPlayer != null) {
            Services.trainerSkin().syncSkinToPlayerAndTracking(directPlayer, trainer, data);
        } else {
            Services.trainerSkin().syncSkinToTrackingPlayers(trainer, data);
        }
    }
}
