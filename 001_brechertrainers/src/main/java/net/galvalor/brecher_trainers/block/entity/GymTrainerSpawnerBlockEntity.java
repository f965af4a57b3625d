package net.galvalor.brecher_trainers.block.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.block.AbstractGymSpawnerBlock;
import net.galvalor.brecher_trainers.block.AbstractLockedGymSpawnerBlock;
import net.galvalor.brecher_trainers.block.GymLeaderSpawnerBlock;
import net.galvalor.brecher_trainers.block.LockedGymTrainerSpawnerBlock;
import net.galvalor.brecher_trainers.block.TrainerSpawnerBlock;
import net.galvalor.brecher_trainers.block.entity.component.BlockEntityCallbacks;
import net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock;
import net.galvalor.brecher_trainers.block.entity.component.SkinState;
import net.galvalor.brecher_trainers.block.entity.component.SpawnerDownstreamLinks;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.network.OpenGymRulesScreenPacket;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.registry.ModRegistries;
import net.galvalor.brecher_trainers.skin.SkinAssignmentCoordinator;
import net.galvalor.brecher_trainers.skin.SkinProviderResult;
import net.galvalor.brecher_trainers.skin.TrainerSkinData;
import net.galvalor.brecher_trainers.trainer.LegacyTrainerDataReader;
import net.galvalor.brecher_trainers.trainer.TrainerLifecycle;
import net.galvalor.brecher_trainers.trainer.TrainerMigrationTracker;
import net.galvalor.brecher_trainers.trainer.TrainerPokemon;
import net.galvalor.brecher_trainers.trainer.TrainerSpecies;
import net.galvalor.brecher_trainers.util.ModGson;
import net.galvalor.brecher_trainers.util.OwnableBlockEntity;
import net.galvalor.brecher_trainers.util.SpawnerInfoDisplay;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity for the Gym Trainer Spawner block.
 */
public class GymTrainerSpawnerBlockEntity extends SyncedBlockEntity implements OwnableBlockEntity, ControllerLinkable, GymLinkerInteractable, BlockEntityCallbacks {
    /**
     * A roster with schema version 0 is treated as legacy and migrated on load or import.
     */
    private static final int TRAINER_SCHEMA_VERSION = 1;

    /** UUID of the player who placed this spawner */
    private UUID ownerUUID;

    /** Name of the player who placed this spawner (cached for display) */
    private String ownerName = "";

    private String linkedTrainerId;         // ID of the trainer linked to this spawner

    /**
     * Flag tracking if the linked trainer has been defeated.
     */
    private boolean trainerDefeated;

    /** UUID of the spawned TrainerMob entity (for linking back to spawner on defeat) */
    private UUID linkedTrainerMobUUID;

    /**
     * Snapshot of the trainer's party (1-6 Pokemon), stored as JSON.
     */
    private String savedPartyJson;
    /**
     * New spawners start at the current schema, so they never go through migration.
     */
    private int trainerSchemaVersion = TRAINER_SCHEMA_VERSION;
    private CompoundTag legacyMigrationBackup;
    private boolean retainLegacyMigrationBackup;

    @Nullable
    private transient java.util.UUID infoDisplayEntityUUID;

    /**
     * Not written to NBT, so a reservation does not survive a reload.
     */
    private transient boolean spawnPending = false;
    @Nullable private BlockPos linkedControllerPos;
    private boolean receivingRedstonePower;
    private final SkinState skinState = new SkinState(this);
    @Nullable
    private String customTrainerName;
    private GymBattleConfig battleConfig = GymBattleConfig.defaults();
    private final SpawnerDownstreamLinks downstreamLinks = new SpawnerDownstreamLinks(this);
    private boolean controllerLinkMigrationAttempted = false;
    private final SpawnerBehavior behavior;

    /**
     * At 20 ticks per second this is 5 seconds.
     */
    private static final int ORPHAN_GRACE_TICKS = 100;
    private static final int DISPLAY_UPDATE_INTERVAL_TICKS = 20;
    private static final int VALIDATION_INTERVAL_TICKS = 100;

    /**
     * Creates a new Gym Trainer Spawner block entity.
     *
     * @param pos   The block position
     * @param state The block state
     */
    public GymTrainerSpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistries.GYM_TRAINER_SPAWNER_BE.get(), pos, state);
        // The behavior is fixed at construction from the block state and never replaced
        // afterwards.
        this.behavior = SpawnerBehavior.fromBlockState(state);
    }

    @Override
    public void markDirty() {
        setChanged();
    }

    @Override
    public void syncToClients() {
        if (level != null && !level.isClientSide()) {
            // The old and new states passed are the same, so this only re-sends the block entity
            // data.
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Gets the SpawnerBehavior strategy for this spawner.
     *
     * @return The behavior
     */
    SpawnerBehavior getBehavior() {
        return behavior;
    }

    /**
     * Checks if this spawner supports cooldown tracking.
     * Delegates to the SpawnerBehavior strategy.
     *
     * @return true if cooldown is supported
     */
    public boolean supportsCooldown() {
        return behavior.supportsCooldown();
    }

    /**
     * Checks if this spawner can be linked to a gym controller.
     *
     * @return true if can link to controller
     */
    @Override
    public boolean canLinkToController() {
        return behavior.canLinkToController();
    }

    /** Transitional migration flag for old linked spawners. Persisted with NBT. */
    public boolean isControllerLinkMigrationAttempted() {
        return controllerLinkMigrationAttempted;
    }

    public void setControllerLinkMigrationAttempted(boolean value) {
        this.controllerLinkMigrationAttempted = value;
    }

    /**
     * Gets the UUID of the player who placed this spawner.
     *
     * @return The owner's UUID, or null if ownership not set
     */
    @Override
    @Nullable
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    /**
     * Gets the name of the player who placed this spawner.
     * Cached for display purposes even if player is offline.
     *
     * @return The owner's name
     */
    public String getOwnerName() {
        return ownerName;
    }

    /**
     * Sets the owner of this spawner.
     *
     * @param uuid The owner's UUID
     * @param name The owner's name
     */
    public void setOwner(UUID uuid, String name) {
        this.ownerUUID = uuid;
        this.ownerName = name;
        setChanged();
    }

    /**
     * Sets the owner of this spawner from a player.
     *
     * @param player The player to set as owner
     */
    @Override
    public void setOwner(Player player) {
        setOwner(player.getUUID(), player.getGameProfile().getName());
    }

    /**
     * Checks if a player is the owner of this spawner.
     *
     * @param player The player to check
     * @return true if the player is the owner
     */
    @Override
    public boolean isOwner(Player player) {
        return ownerUUID != null && ownerUUID.equals(player.getUUID());
    }

    /**
     * Checks if a player UUID is the owner of this spawner.
     *
     * @param playerUUID The player UUID to check
     * @return true if the player is the owner
     */
    @Override
    public boolean isOwner(UUID playerUUID) {
        return ownerUUID != null && ownerUUID.equals(playerUUID);
    }

    public String getLinkedTrainerId() {
        return linkedTrainerId;
    }

    public void setLinkedTrainerId(String linkedTrainerId) {
        this.linkedTrainerId = linkedTrainerId;
        setChanged();
        // Sync the change to clients
        if (level != null && !level.isClientSide) {
            Constants.LOG.info("[SERVER] Setting linkedTrainerId to '{}' at {} and syncing to client", linkedTrainerId, getBlockPos());
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    public boolean isTrainerDefeated() {
        return trainerDefeated;
    }

    public void setTrainerDefeated(boolean trainerDefeated) {
        this.trainerDefeated = trainerDefeated;
        setChanged();
        // Sync to clients
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Gets the UUID of the linked TrainerMob entity.
     *
     * @return The linked trainer mob UUID, or null if no trainer is linked
     */
    public java.util.UUID getLinkedTrainerMobUUID() {
        return linkedTrainerMobUUID;
    }

    /**
     * Sets the UUID of the linked TrainerMob entity.
     * Called when a trainer is spawned by this spawner.
     *
     * @param linkedTrainerMobUUID The UUID of the spawned TrainerMob
     */
    public void setLinkedTrainerMobUUID(java.util.UUID linkedTrainerMobUUID) {
        this.linkedTrainerMobUUID = linkedTrainerMobUUID;
        setChanged();
    }

    public boolean ownsTrainer(String trainerId, @Nullable UUID trainerUuid) {
        if (trainerId == null || !trainerId.equals(linkedTrainerId)) return false;
        // Matching is lenient: when either UUID is null the trainer ID alone decides ownership.
        return linkedTrainerMobUUID == null || trainerUuid == null || linkedTrainerMobUUID.equals(trainerUuid);
    }

    public boolean isDisownedTrainer(String trainerId, @Nullable UUID trainerUuid, int trainerTickCount) {
        if (ownsTrainer(trainerId, trainerUuid)) return false;
        if (linkedTrainerId != null) return true;
        // With a different trainer linked, any other trainer is disowned at once. With nothing
        // linked, an unknown trainer is disowned only once no spawn is pending and it has lived at
        // least ORPHAN_GRACE_TICKS, so a mob spawned before its link is recorded is not removed.
        return !spawnPending && trainerTickCount >= ORPHAN_GRACE_TICKS;
    }

    /**
     * Checks if this spawner has a saved party snapshot.
     *
     * @return true if a party has been saved
     */
    public boolean hasSavedParty() {
        return savedPartyJson != null && !savedPartyJson.isEmpty();
    }

    /**
     * Gets the saved trainer party.
     * Deserializes from JSON.
     *
     * @return The saved party as a list of TrainerPokemon, or empty list if none saved
     */
    public List<TrainerPokemon> getSavedParty() {
        // Malformed JSON is logged and gives an empty list rather than an exception.
        if (savedPartyJson == null || savedPartyJson.isEmpty()) {
            return new ArrayList<>();
        }

        try {
            return LegacyTrainerDataReader.readRoster(savedPartyJson);
        } catch (Exception e) {
            Constants.LOG.error("Failed to deserialize saved party JSON", e);
            return new ArrayList<>();
        }
    }

    public List<OpenGymRulesScreenPacket.TeamPreviewEntry> buildTeamPreview(GymBattleConfig config) {
        return buildTeamPreview(getSavedParty(), config, TrainerSpecies::previewId);
    }

    static List<OpenGymRulesScreenPacket.TeamPreviewEntry> buildTeamPreview(
            List<TrainerPokemon> savedParty,
            GymBattleConfig config,
            Function<TrainerPokemon, String> previewId
    ) {
        // Returns an empty list when the config is missing, preview is off, or there is no party.
        // Entries with no species are skipped, so list positions may differ from party slots.
        if (config == null || !config.teamPreview() || savedParty == null || savedParty.isEmpty()) {
            return List.of();
        }

        List<OpenGymRulesScreenPacket.TeamPreviewEntry> entries = new ArrayList<>(savedParty.size());
        for (TrainerPokemon mon : savedParty) {
            if (mon == null || mon.species() == null || mon.species().isEmpty()) continue;
            entries.add(new OpenGymRulesScreenPacket.TeamPreviewEntry(previewId.apply(mon), mon.level()));
        }
        // The returned list is unmodifiable.
        return List.copyOf(entries);
    }

    /**
     * Sets the saved party snapshot.
     * Serializes to JSON for storage.
     *
     * @param party The pure data DTOs to save
     */
    public void setSavedParty(List<TrainerPokemon> party) {
        if (party == null || party.isEmpty()) {
            this.savedPartyJson = null;
        } else {
            // Validation happens before any field changes, so a rejected roster leaves the
            // previous one and its schema state intact. A null or empty list clears the roster
            // instead.
            if (party.size() > 6 || party.stream().anyMatch(Objects::isNull)) {
                throw new IllegalArgumentException("Trainer roster must contain 1-6 non-null Pokemon");
            }
            this.savedPartyJson = ModGson.PLAIN.toJson(party);
        }
        // Any explicit roster write counts as current-schema data, so a pending migration backup
        // is dropped and the roster is marked resolved.
        this.trainerSchemaVersion = TRAINER_SCHEMA_VERSION;
        legacyMigrationBackup = null;
        retainLegacyMigrationBackup = false;
        TrainerMigrationTracker.resolvedMalformedRoster("spawner@" + getBlockPos().toShortString());
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Clears the saved party snapshot.
     */
    public void clearSavedParty() {
        // There is no client update here; the roster is not part of the client sync tag.
        this.savedPartyJson = null;
        this.trainerSchemaVersion = TRAINER_SCHEMA_VERSION;
        legacyMigrationBackup = null;
        retainLegacyMigrationBackup = false;
        TrainerMigrationTracker.resolvedMalformedRoster("spawner@" + getBlockPos().toShortString());
        setChanged();
    }

    /**
     * Handles battle defeat event.
     * When a trainer loses, the spawner should no longer track them as active.
     *
     * Sets trainerDefeated = true so isTrainerDefeated() returns true.
     * Clears linkedTrainerId and linkedTrainerMobUUID so the spawner
     * doesn't try to reconnect to a dead trainer.
     */
    public void handleBattleDefeat() {
        // The defeated flag stays set after the links are cleared, so tryReserveSpawn refuses
        // until reset.
        this.trainerDefeated = true;
        this.linkedTrainerId = null;
        this.linkedTrainerMobUUID = null;
        setChanged();
        syncToClients();
    }

    /**
     * Clears the currently linked active trainer reference without marking the
     * spawner defeated.
     */
    public void clearActiveTrainer() {
        this.linkedTrainerId = null;
        this.linkedTrainerMobUUID = null;
        setChanged();
        syncToClients();
    }

    public boolean clearActiveTrainerIfOwned(String trainerId, @Nullable UUID trainerUuid) {
        if (trainerId == null || !trainerId.equals(linkedTrainerId)) return false;
        // This check is stricter than ownsTrainer: once a mob UUID is recorded, a null trainerUuid
        // does not match and nothing is cleared.
        if (linkedTrainerMobUUID != null && !linkedTrainerMobUUID.equals(trainerUuid)) return false;
        clearActiveTrainer();
        return true;
    }

    /**
     * Checks if this spawner has an active (non-defeated) trainer linked
     * or a spawn in progress.
     *
     * @return true if a spawn is pending or there's a linked trainer that hasn't been defeated
     */
    public boolean hasActiveTrainer() {
        // A defeated spawner with a linked trainer does not count as active, but a pending
        // reservation always does.
        return spawnPending || (linkedTrainerId != null && !trainerDefeated);
    }

    /**
     * Succeeds only when no spawn is pending, the spawner is not defeated and no trainer is
     * linked; a true result leaves spawnPending set until clearSpawnReservation or reset.
     */
    public boolean tryReserveSpawn() {
        if (spawnPending) return false;
        if (trainerDefeated || linkedTrainerId != null) return false;
        spawnPending = true;
        return true;
    }

    public void clearSpawnReservation() {
        this.spawnPending = false;
    }

    /**
     * Gets the UUID of the spawner info display entity.
     *
     * @return The display entity UUID, or null if not loaded/spawned
     */
    @Nullable
    public java.util.UUID getInfoDisplayEntityUUID() {
        return infoDisplayEntityUUID;
    }

    public boolean isReceivingRedstonePower() {
        return receivingRedstonePower;
    }

    public void setReceivingRedstonePower(boolean receivingRedstonePower) {
        // Setting the same value again does not mark the chunk dirty; the flag is saved to NBT but
        // not sent in the client sync tag.
        if (this.receivingRedstonePower == receivingRedstonePower) return;
        this.receivingRedstonePower = receivingRedstonePower;
        setChanged();
    }

    /**
     * Sets the info display entity UUID.
     *
     * @param infoDisplayEntityUUID The display entity UUID
     */
    public void setInfoDisplayEntityUUID(java.util.UUID infoDisplayEntityUUID) {
        // No setChanged here because this field is never persisted.
        this.infoDisplayEntityUUID = infoDisplayEntityUUID;
    }

    @Nullable
    public BlockPos getLinkedControllerPos() { return linkedControllerPos; }

    @Override
    @Nullable
    public BlockPos getLinkedController() { return linkedControllerPos; }

    /**
     * Sets only the in-memory link target field.
     */
    @Override
    public void setLinkedControllerInternal(BlockPos controllerPos) {
        this.linkedControllerPos = controllerPos;
    }

    @Override
    public void onControllerLinked(BlockPos controllerPos) {
        AbstractGymSpawnerBlock.setLinked(getLevel(), getBlockPos(), true);
    }

    @Override
    public void onControllerUnlinked() {
        if (getLevel() != null) {
            AbstractGymSpawnerBlock.setLinked(getLevel(), getBlockPos(), false);
        }
    }

    @Override
    public void invalidateControllerLink() {
        // The trainer is reset while the controller link still exists, and only then is the link
        // removed.
        if (hasActiveTrainer() || isTrainerDefeated()) reset();
        unlinkController();
    }

    /**
     * Builds a short checklist buffer key for this linked spawner.
     *
     * @return Translation key describing the block type
     */
    @Override
    public String getLinkerBufferKey() {
        net.minecraft.world.level.Level level = getLevel();
        if (level != null) {
            net.minecraft.world.level.block.Block block = level.getBlockState(getBlockPos()).getBlock();
            // The first matching block class wins, so the leader check takes precedence over the
            // locked check.
            if (block instanceof GymLeaderSpawnerBlock) {
                return "linker.brecher_trainers.added_leader";
            } else if (block instanceof LockedGymTrainerSpawnerBlock) {
                return "linker.brecher_trainers.added_locked_spawner";
            }
        }
        return "linker.brecher_trainers.added_spawner";
    }

    @Override
    public void handleLinkerLink(GymLinkerInteractable.LinkerContext ctx) {
        ctx.player().displayClientMessage(net.minecraft.network.chat.Component.translatable("linker.brecher_trainers.hint_link").withStyle(net.minecraft.ChatFormatting.YELLOW), true);
    }

    @Override
    public void handleLinkerUnlink(GymLinkerInteractable.LinkerContext ctx) {
        BlockPos controllerPos = getLinkedController();
        // When a controller is linked but the unlink call returns false, no message is shown here.
        if (controllerPos != null && net.galvalor.brecher_trainers.util.GymLinkingOperations.unlinkChildFromController(ctx.level(), this, ctx.player())) {
            ctx.player().displayClientMessage(net.minecraft.network.chat.Component.translatable("linker.brecher_trainers.unlinked_spawner").withStyle(net.minecraft.ChatFormatting.YELLOW), true);
        } else if (controllerPos == null) {
            ctx.player().displayClientMessage(net.minecraft.network.chat.Component.translatable("linker.brecher_trainers.not_linked_spawner").withStyle(net.minecraft.ChatFormatting.RED), true);
        }
    }

    @Override
    @Nullable
    public GymLinkedBlock.BlockType getLinkableBlockType() {
        Level level = getLevel();
        if (level == null) {
            return GymLinkedBlock.BlockType.TRAINER_SPAWNER;
        }
        Block block = level.getBlockState(getBlockPos()).getBlock();
        // The plain trainer spawner returns null and so has no linkable block type. Without a
        // level the default TRAINER_SPAWNER is returned.
        if (block instanceof TrainerSpawnerBlock) return null;
        if (block instanceof GymLeaderSpawnerBlock) return GymLinkedBlock.BlockType.LEADER_SPAWNER;
        if (block instanceof LockedGymTrainerSpawnerBlock) {
            return GymLinkedBlock.BlockType.LOCKED_TRAINER_SPAWNER;
        }
        return GymLinkedBlock.BlockType.TRAINER_SPAWNER;
    }


    /**
     * Returns the skin state collaborator for this spawner.
     */
    public SkinState getSkinState() {
        return skinState;
    }

    public TrainerSkinData toSkinData() {
        return skinState.toSkinData();
    }

    public TrainerSkinData assignSkin(net.galvalor.brecher_trainers.skin.SkinSpec spec) {
        return skinState.assign(spec);
    }

    public TrainerSkinData clearSkinAssignment() {
        return skinState.clear();
    }

    public boolean applySkinResolution(long revision, SkinProviderResult result) {
        return skinState.applyResolution(revision, result);
    }

    public CompoundTag exportCopyableConfig() {
        CompoundTag tag = new CompoundTag();
        tag.put("BattleConfig", battleConfig.toNbt());
        skinState.exportConfig(tag);
        // Only configuration is exported; owner, trainer links, defeated state, controller and
        // downstream links are left out.
        if (customTrainerName != null && !customTrainerName.isEmpty()) {
            tag.putString("CustomTrainerName", customTrainerName);
        }
        if (savedPartyJson != null && !savedPartyJson.isEmpty()) {
            tag.putString("SavedPartyJson", savedPartyJson);
        }
        // The version is exported so that an import can tell whether the roster needs migrating.
        tag.putInt("TrainerSchemaVersion", trainerSchemaVersion);
        return tag;
    }

    public void importCopyableConfig(CompoundTag tag) {
        if (tag.contains("BattleConfig")) {
            setBattleConfig(GymBattleConfig.fromNbt(tag.getCompound("BattleConfig")));
        }
        skinState.importConfig(tag);
        // Unlike the roster and battle config, which are kept when their keys are absent, the
        // custom name is cleared when the tag has none.
        customTrainerName = tag.contains("CustomTrainerName") ? tag.getString("CustomTrainerName") : null;
        if (tag.contains("SavedPartyJson")) {
            savedPartyJson = tag.getString("SavedPartyJson");
        }
        // A missing version reads as 0, so an imported roster is passed through migration.
        trainerSchemaVersion = tag.contains("TrainerSchemaVersion") ? tag.getInt("TrainerSchemaVersion") : 0;
        if (tag.contains("LegacyTrainerMigrationBackup")) {
            // An imported backup is held in memory only; with the flag false it is not saved
            // unless a later migration sets it again.
            legacyMigrationBackup = tag.getCompound("LegacyTrainerMigrationBackup").copy();
            retainLegacyMigrationBackup = false;
        }
        migrateLegacyRosterIfNeeded();
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    private void migrateLegacyRosterIfNeeded() {
        String diagnosticSource = "spawner@" + getBlockPos().toShortString();
        // Migration runs only for schema version 0 with a non-blank roster. A missing
        // TrainerSchemaVersion tag reads as 0, so data saved before versioning takes this path,
        // while any other version skips it untouched.
        if (trainerSchemaVersion != 0 || savedPartyJson == null || savedPartyJson.isBlank()) {
            TrainerMigrationTracker.resolvedMalformedRoster(diagnosticSource);
            return;
        }
        CompoundTag source = new CompoundTag();
        source.putString("SavedPartyJson", savedPartyJson);
        if (linkedTrainerId != null) {
            source.putString("LinkedTrainerId", linkedTrainerId);
        }
        try {
            // On success the roster is rewritten in the current format. On failure the JSON and
            // version 0 stay as they were, so the next load or import tries again.
            savedPartyJson = ModGson.PLAIN.toJson(LegacyTrainerDataReader.readRoster(savedPartyJson));
            trainerSchemaVersion = TRAINER_SCHEMA_VERSION;
            // The backup holds the JSON as it was before this rewrite plus the linked trainer ID,
            // and is written to NBT once by the next save.
            legacyMigrationBackup = source;
            retainLegacyMigrationBackup = true;
            TrainerMigrationTracker.migratedSpawner();
            TrainerMigrationTracker.resolvedMalformedRoster(diagnosticSource);
            Constants.LOG.info("Migrated legacy trainer roster at {} to schema {}", getBlockPos(), TRAINER_SCHEMA_VERSION);
        } catch (RuntimeException malformed) {
            TrainerMigrationTracker.malformedRoster(diagnosticSource);
            Constants.LOG.error("Could not migrate trainer roster at {}: {}", getBlockPos(), malformed.getMessage());
        }
    }

    /**
     * Gets the custom trainer name for display.
     */
    @org.jetbrains.annotations.Nullable
    public String getCustomTrainerName() {
        return customTrainerName;
    }

    /**
     * Sets a custom trainer name for display above the info panel.
     * @param customTrainerName Custom name to display, or null to use default
     */
    public void setCustomTrainerName(@org.jetbrains.annotations.Nullable String customTrainerName) {
        this.customTrainerName = customTrainerName;
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Checks if a custom trainer name is set.
     */
    public boolean hasCustomTrainerName() {
        return customTrainerName != null && !customTrainerName.isEmpty();
    }

    /** Clears the custom trainer name, reverting to default display. */
    public void clearCustomTrainerName() {
        customTrainerName = null;
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    public GymBattleConfig getBattleConfig() {
        return battleConfig;
    }

    public void setBattleConfig(@Nullable GymBattleConfig battleConfig) {
        // Null falls back to the defaults, so this setter never stores a null config.
        this.battleConfig = battleConfig != null ? battleConfig : GymBattleConfig.defaults();
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Resets (despawns) the linked trainer and resets the block state.
     */
    public void reset() {
        // On the server, clearing the link fields is left to TrainerLifecycle.cleanupForReset.
        // Only the client branch below clears them directly.
        if (level instanceof ServerLevel serverLevel) {
            TrainerEntityRef linkedTrainer = null;
            if (linkedTrainerMobUUID != null) {
                Entity trainerEntity = serverLevel.getEntity(linkedTrainerMobUUID);
                if (trainerEntity != null && !trainerEntity.isRemoved()) {
                    linkedTrainer = Services.trainerEntities().fromEntity(trainerEntity);
                    // An entity under the stored UUID that is not a trainer is passed on as null,
                    // so cleanup clears the link without discarding that entity.
                    if (linkedTrainer == null) {
                        Constants.LOG.warn(
                                "Spawner at {} has linked trainer UUID {} pointing to non-trainer {}; clearing linkage without discarding that entity",
                                getBlockPos(), linkedTrainerMobUUID, trainerEntity.getType().toString());
                    }
                }
            }

            if (infoDisplayEntityUUID != null) {
                SpawnerInfoDisplay.removeDisplay(serverLevel, infoDisplayEntityUUID);
            }
            // Nulled even when removal was skipped, so the display tick spawns a fresh one.
            infoDisplayEntityUUID = null;
            TrainerLifecycle.cleanupForReset(serverLevel, getBlockPos(), this, linkedTrainer);
        } else {
            linkedTrainerId = null;
            linkedTrainerMobUUID = null;
            trainerDefeated = false;
            infoDisplayEntityUUID = null;
        }

        // Done on both sides so a reset always frees a pending spawn reservation.
        clearSpawnReservation();

        if (level != null) {
            // The powered property is set through the locked or the plain spawner block class,
            // chosen by the block currently at this position.
            if (level.getBlockState(getBlockPos()).getBlock() instanceof AbstractLockedGymSpawnerBlock) {
                AbstractLockedGymSpawnerBlock.setPowered(level, getBlockPos(), false);
            } else {
                AbstractGymSpawnerBlock.setPowered(level, getBlockPos(), false);
            }
        }

        setChanged();
        Constants.LOG.info("Reset spawner at {} - trainer despawned, instance unregistered, signal off", getBlockPos());
    }

    // =========================================================================
    // Downstream Links
    // =========================================================================
    public boolean linkToDispenser(BlockPos pos) { return downstreamLinks.linkDispenser(pos); }
    public void unlinkDispenser(BlockPos pos) { downstreamLinks.unlinkDispenser(pos); }
    public Set<BlockPos> getLinkedDispensers() { return downstreamLinks.getDispensers(); }
    public void notifyLinkedDispensers() { downstreamLinks.notifyDispensers(); }

    public boolean linkToCompletionTrigger(BlockPos pos) { return downstreamLinks.linkCompletionTrigger(pos); }
    public void unlinkCompletionTrigger(BlockPos pos) { downstreamLinks.unlinkCompletionTrigger(pos); }
    public Set<BlockPos> getLinkedCompletionTriggers() { return downstreamLinks.getCompletionTriggers(); }
    public void notifyLinkedCompletionTriggers() { downstreamLinks.notifyCompletionTriggers(); }

    /**
     * Validates the linked trainer entity exists and is the correct type.
     *
     * - If no linkedTrainerMobUUID set, nothing to validate
     * - If entity not found, might be temporarily unloaded
     * - If entity found but not a TrainerMob, clear the reference
     *
     * @param serverLevel The server level to check in
     * @return true if a valid trainer was found or no trainer expected, false if reference was cleared
     */
    private boolean validateLinkedTrainer(ServerLevel serverLevel) {
        // No linked trainer - nothing to validate
        if (linkedTrainerMobUUID == null) {
            return true;
        }

        // Try to find the linked entity by UUID
        Entity entity = serverLevel.getEntity(linkedTrainerMobUUID);
        // A missing entity may just be in an unloaded chunk, so the reference is kept and
        // validation reports success.
        if (entity == null) {
            // Entity not found - could be temporarily unloaded chunk
            // Don't clear the reference, just log for debugging
            Constants.LOG.debug("Linked trainer {} not found in level for spawner at {} (may be in unloaded chunk)",
                    linkedTrainerMobUUID, getBlockPos());
            return true; // Keep reference, might reload later
        }

        // Entity found - verify it's actually a TrainerMob
        if (Services.trainerEntities().fromEntity(entity) == null) {
            Constants.LOG.warn("Linked UUID {} points to {} instead of TrainerMob, clearing stale reference",
                    linkedTrainerMobUUID, entity.getClass().getSimpleName());
            // Only the link fields are cleared; trainerDefeated is left as it was.
            clearLinkedTrainer();
            return false;
        }

        return true;
    }

    /**
     * Clears the linked trainer reference.
     */
    private void clearLinkedTrainer() {
        linkedTrainerId = null;
        linkedTrainerMobUUID = null;
        setChanged();
        // Sync to client
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    public void clearLinkedTrainerAfterDefeat() {
        clearLinkedTrainer();
    }

    public void startStandaloneCooldown() {
        behavior.startCooldown();
        // The dirty mark and client update happen only for behaviors that support a cooldown.
        if (behavior.supportsCooldown()) {
            setChanged();
            if (level != null && !level.isClientSide()) {
                level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    public boolean isStandaloneCooldownActive() {
        return behavior.isCooldownActive();
    }

    public long getRemainingStandaloneCooldownMs() {
        return behavior.getRemainingCooldownMs();
    }

    public void setStandaloneCooldownMinutes(int minutes) {
        behavior.setCooldownMinutes(minutes);
        if (behavior.supportsCooldown()) {
            setChanged();
        }
    }

    public int getStandaloneCooldownMinutes() {
        return behavior.getCooldownMinutes();
    }

    public void clearStandaloneCooldown() {
        behavior.clearCooldown();
        if (behavior.supportsCooldown()) {
            setChanged();
        }
    }

    /**
     * Server-side tick method for periodic validation and display management.
     *
     * Runs every 5 seconds (100 ticks) to:
     * - Validate the linked trainer entity still exists
     * - If mismatch (UUID points to wrong entity type), clear the reference
     *
     * @param level The level
     * @param pos The block position
     * @param state The block state
     * @param blockEntity The block entity
     */
    public static void tick(Level level, BlockPos pos, BlockState state, GymTrainerSpawnerBlockEntity blockEntity) {
        if (level.isClientSide()) {
            return; // Server-side only
        }

        // Skip all authoritative logic when this instance is not the world authority
        if (!DeploymentPolicy.isWorldAuthority()) {
            return;
        }

        // The client-side case has already returned, and a server-side Level is a ServerLevel.
        ServerLevel serverLevel = (ServerLevel) level;

        // Run validation every 5 seconds (100 ticks)
        if (level.getGameTime() % VALIDATION_INTERVAL_TICKS == 0) {
            // Validate linked trainer entity exists and is correct type
            blockEntity.validateLinkedTrainer(serverLevel);

            SkinAssignmentCoordinator.resumeSpawner(serverLevel, blockEntity);
        }

        // Periodic behavior tick every 5 seconds
        if (level.getGameTime() % VALIDATION_INTERVAL_TICKS == 0) {
            blockEntity.behavior.onPeriodicTick(blockEntity, serverLevel);
        }

        // Manage spawner info display entity every second (20 ticks)
        if (level.getGameTime() % DISPLAY_UPDATE_INTERVAL_TICKS == 0) {
            GymBattleConfig config = blockEntity.getBattleConfig();

            if (blockEntity.infoDisplayEntityUUID == null) {
                // No display exists - clean up any orphans and spawn a new one
                SpawnerInfoDisplay.cleanupOrphanDisplays(serverLevel, pos, null);
                try {
                    java.util.UUID displayUUID = SpawnerInfoDisplay.spawnInfoDisplay(
                            serverLevel, pos, config, blockEntity.isTrainerDefeated());
                    blockEntity.setInfoDisplayEntityUUID(displayUUID);
                } catch (Exception e) {
                    // The UUID stays null on failure, so the spawn is retried on the next 20-tick
                    // boundary.
                    Constants.LOG.error("Failed to spawn info display at {}", pos, e);
                }
            } else {
                boolean updated = blockEntity.behavior.updateDisplay(serverLevel,
                        blockEntity.infoDisplayEntityUUID, config, blockEntity.isTrainerDefeated());
                if (!updated) {
                    // A failed update drops the reference so the next display tick spawns a
                    // replacement.
                    blockEntity.setInfoDisplayEntityUUID(null);
                }
            }
        }
    }

    /**
     * Saves the block entity data to NBT.
     *
     * @param tag            The compound tag to write to
     * @param registries The holder lookup provider
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Save owner data
        if (ownerUUID != null) {
            tag.putUUID("OwnerUUID", ownerUUID);
        }
        tag.putString("OwnerName", ownerName);
        if (linkedTrainerId != null) tag.putString("LinkedTrainerId", linkedTrainerId);
        if (linkedTrainerMobUUID != null) tag.putUUID("LinkedTrainerMobUUID", linkedTrainerMobUUID);
        tag.putBoolean("TrainerDefeated", trainerDefeated);
        tag.putBoolean("ReceivingRedstonePower", receivingRedstonePower);
        // savedPartyJson is the Pokemon roster
        if (savedPartyJson != null && !savedPartyJson.isEmpty()) {
            tag.putString("SavedPartyJson", savedPartyJson);
        }
        tag.putInt("TrainerSchemaVersion", trainerSchemaVersion);
        if (retainLegacyMigrationBackup && legacyMigrationBackup != null) {
            tag.put("LegacyTrainerMigrationBackup", legacyMigrationBackup.copy());
            // Clearing the flag here means a migration backup is written by the first save after a
            // migration and left out of every later save, so it survives exactly one save cycle.
            retainLegacyMigrationBackup = false;
        }
        // Save controller link
        if (linkedControllerPos != null) {
            tag.putLong("LinkedControllerPos", linkedControllerPos.asLong());
        }
        skinState.saveToNbt(tag);
        // CUSTOM TRAINER NAME: Save custom trainer name if set
        if (customTrainerName != null && !customTrainerName.isEmpty()) {
            tag.putString("CustomTrainerName", customTrainerName);
        }
        // BATTLE CONFIG
        if (battleConfig != null) {
            tag.put("BattleConfig", battleConfig.toNbt());
        }
        downstreamLinks.saveToNbt(tag);
        tag.putBoolean("ControllerLinkMigrationAttempted", controllerLinkMigrationAttempted);
        // Save behavior fields
        behavior.writeNbt(tag);
        // Persist behavior type for validation on load
        String behaviorType = (behavior instanceof StandaloneSpawnerBehavior) ? "standalone" : "gym";
        tag.putString("BehaviorType", behaviorType);
    }

    /**
     * Loads the block entity data from NBT.
     *
     * @param tag            The compound tag to read from
     * @param registries The holder lookup provider
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Load owner data (preferred format)
        if (tag.hasUUID("OwnerUUID")) {
            ownerUUID = tag.getUUID("OwnerUUID");
        } else if (tag.hasUUID("PlacedByPlayer")) {
            // Backward compatibility with old format
            // Server may have saved data using the old key name
            ownerUUID = tag.getUUID("PlacedByPlayer");
        }
        // A missing key reads as an empty string, so ownerName is never null after a load.
        ownerName = tag.getString("OwnerName");
        // Absent keys leave the current field value in place rather than clearing it; the same
        // holds for the mob UUID and roster below.
        if (tag.contains("LinkedTrainerId")) {
            linkedTrainerId = tag.getString("LinkedTrainerId");
        }
        if (tag.hasUUID("LinkedTrainerMobUUID")) {
            linkedTrainerMobUUID = tag.getUUID("LinkedTrainerMobUUID");
        }
        trainerDefeated = tag.getBoolean("TrainerDefeated");
        receivingRedstonePower = tag.getBoolean("ReceivingRedstonePower");
        // savedPartyJson is the Pokemon roster
        if (tag.contains("SavedPartyJson")) {
            savedPartyJson = tag.getString("SavedPartyJson");
        }
        trainerSchemaVersion = tag.contains("TrainerSchemaVersion")
                ? tag.getInt("TrainerSchemaVersion")
                : 0;
        if (tag.contains("LegacyTrainerMigrationBackup")) {
            legacyMigrationBackup = tag.getCompound("LegacyTrainerMigrationBackup").copy();
            retainLegacyMigrationBackup = false;
        } else {
            legacyMigrationBackup = null;
            retainLegacyMigrationBackup = false;
        }
        // Migration must run after LinkedTrainerId has been read, because it copies that ID into
        // the backup; the backup fields are also set just above so a fresh migration can replace
        // them.
        migrateLegacyRosterIfNeeded();
        // Load controller link
        linkedControllerPos = tag.contains("LinkedControllerPos")
                ? BlockPos.of(tag.getLong("LinkedControllerPos")) : null;
        skinState.loadFromNbt(tag);
        // CUSTOM TRAINER NAME: Load custom trainer name if set
        if (tag.contains("CustomTrainerName")) {
            customTrainerName = tag.getString("CustomTrainerName");
        }
        // BATTLE CONFIG - Default for legacy spawners
        if (tag.contains("BattleConfig")) {
            battleConfig = GymBattleConfig.fromNbt(tag.getCompound("BattleConfig"));
        } else {
            battleConfig = GymBattleConfig.defaults();
        }
        downstreamLinks.loadFromNbt(tag);
        // Transitional controller-link migration flag; persisted with NBT
        controllerLinkMigrationAttempted = tag.getBoolean("ControllerLinkMigrationAttempted");
        // Load behavior fields
        behavior.readNbt(tag);
        // Warn if the saved behavior type differs from the one derived from the block state
        String savedType = tag.getString("BehaviorType");
        String currentType = (behavior instanceof StandaloneSpawnerBehavior) ? "standalone" : "gym";
        if (!savedType.isEmpty() && !savedType.equals(currentType)) {
            Constants.LOG.warn("SpawnerBehavior mismatch at {}: saved={}, block-derived={}",
                    getBlockPos(), savedType, currentType);
        }
        // PROTECTIVE FENCE: Standalone spawners must NEVER have gym links.
        // If saved NBT has linkedControllerPos or downstream links,
        // clear them with a WARN.
        if (behavior instanceof StandaloneSpawnerBehavior) {
            // Any controller position or downstream links read from NBT are dropped for standalone
            // spawners and not carried into the next save.
            boolean anyInherited = (linkedControllerPos != null) || downstreamLinks.hasLinks();
            if (anyInherited) {
                Constants.LOG.warn(
                        "[StandaloneSpawner] Sanitizing inherited gym links at {} " +
                                "(controllerPos={}, dispensers={}, triggers={})",
                        getBlockPos(),
                        linkedControllerPos,
                        downstreamLinks.dispenserCount(),
                        downstreamLinks.completionTriggerCount());

                linkedControllerPos = null;
                downstreamLinks.clear();
            }
        }
    }

    /** Returns the client sync data for chunk transmission. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client only receives the defeated flag, the skin sync data and the battle config;
        // owner, roster and links are never sent.
        CompoundTag tag = new CompoundTag();
        writeClientSyncTag(tag);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        readClientSyncTag(tag);
    }

    private void writeClientSyncTag(CompoundTag tag) {
        tag.putBoolean("TrainerDefeated", trainerDefeated);
        skinState.writeClientSync(tag);
        tag.put("BattleConfig", battleConfig.toNbt());
    }

    private void readClientSyncTag(CompoundTag tag) {
        // A missing TrainerDefeated key reads as false, while a missing BattleConfig leaves the
        // current config in place.
        trainerDefeated = tag.getBoolean("TrainerDefeated");
        skinState.readClientSync(tag);
        if (tag.contains("BattleConfig")) {
            battleConfig = GymBattleConfig.fromNbt(tag.getCompound("BattleConfig"));
        }
    }

    public void onBlockEntityLoad() {
        if (level instanceof ServerLevel serverLevel) {
            // Clean up orphan info display entities that no longer have a spawner
            net.galvalor.brecher_trainers.util.SpawnerInfoDisplay.cleanupOrphanDisplays(
                    serverLevel, getBlockPos(), null);
            // Reset display reference; the next scheduled tick will respawn it after orphans are removed
            this.infoDisplayEntityUUID = null;

            // Deferred validation of the linked trainer
            BlockPos taskPos = getBlockPos().immutable();
            // The task key is built from the dimension and the packed position, so it is specific
            // to this spawner location.
            net.galvalor.brecher_trainers.util.DeferredTaskScheduler.schedule(
                    "validate-trainer-" + serverLevel.dimension().location() + "-" + taskPos.asLong(),
                    () -> true,
                    () -> {
                        if (!this.isRemoved() && this.level instanceof ServerLevel serverLevelNow) {
                            // Skips validation if another block entity has since replaced this one
                            // at the position.
                            if (serverLevelNow.getBlockEntity(taskPos) != this) return;
                            validateLinkedTrainer(serverLevelNow);
                        }
                    },
                    1, 2);
            behavior.onLoadServer(this, serverLevel);
        }
    }

    @Override
    public void setRemoved() {
        // Clean up info display entity when spawner is removed
        if (level instanceof ServerLevel serverLevel && infoDisplayEntityUUID != null) {
            net.galvalor.brecher_trainers.util.SpawnerInfoDisplay.removeDisplay(serverLevel, infoDisplayEntityUUID);
            infoDisplayEntityUUID = null;
        }
        super.setRemoved();
    }

    @Override
    public BlockPos getBlockPos() { return super.getBlockPos(); }
    @Override
    @Nullable public Level getLevel() { return super.getLevel(); }
    @Override
    public void setChanged() { super.setChanged(); }
}
