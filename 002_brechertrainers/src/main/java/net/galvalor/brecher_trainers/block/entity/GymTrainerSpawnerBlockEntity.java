package net.galvalor.brecher_trainers.block.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_7225;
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
import net.galvalor.brecher_trainers.skin.SkinSpec;
import net.galvalor.brecher_trainers.skin.TrainerSkinData;
import net.galvalor.brecher_trainers.trainer.LegacyTrainerDataReader;
import net.galvalor.brecher_trainers.trainer.TrainerLifecycle;
import net.galvalor.brecher_trainers.trainer.TrainerMigrationTracker;
import net.galvalor.brecher_trainers.trainer.TrainerPokemon;
import net.galvalor.brecher_trainers.trainer.TrainerSpecies;
import net.galvalor.brecher_trainers.util.DeferredTaskScheduler;
import net.galvalor.brecher_trainers.util.GymLinkingOperations;
import net.galvalor.brecher_trainers.util.ModGson;
import net.galvalor.brecher_trainers.util.OwnableBlockEntity;
import net.galvalor.brecher_trainers.util.SpawnerInfoDisplay;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity for trainer spawners.
 *
 * <p>Stores:
 * <ul>
 *   <li><b>ownerUUID</b> - The player who placed this spawner</li>
 *   <li><b>ownerName</b> - Cached player name for offline display</li>
 * </ul>
 *
 * <p>The spawner tracks its linked trainer, saved roster, battle config, skin,
 * controller link and downstream links.
 */
public class GymTrainerSpawnerBlockEntity extends SyncedBlockEntity implements 
        OwnableBlockEntity, 
        ControllerLinkable, 
        GymLinkerInteractable,
        BlockEntityCallbacks {

    // === Owner ===
    private static final int TRAINER_SCHEMA_VERSION = 1;

    /**
     * A null owner makes both isOwner overloads return false.
     */
    private UUID ownerUUID;
    private String ownerName = "";
    private String linkedTrainerId;
    private boolean trainerDefeated;

    /**
     * Entity UUID of the linked trainer. Persisted to NBT and validated
     * against the level after load.
     */
    private UUID linkedTrainerMobUUID;

    /**
     * Serialized saved roster, stored as JSON. Not part of the client sync tag.
     */
    private String savedPartyJson;

    /** Serialized roster schema: 0 legacy saved, 1 current saved. */
    private int trainerSchemaVersion = TRAINER_SCHEMA_VERSION;

    /** Original legacy roster kept as a backup after migration, written once on the next save. */
    private class_2487 legacyMigrationBackup;
    /**
     * True only between a migration and the next save; it decides whether the backup is written.
     */
    private boolean retainLegacyMigrationBackup;

    // === Info Display Tracking ===

    /**
     * Runtime UUID of the info display entity for this spawner.
     * NOT persisted - cleared on load.
     *
     * @see net.galvalor.brecher_trainers.util.SpawnerInfoDisplay
     */
    private transient UUID infoDisplayEntityUUID;

    /** Transient flag: set when a spawn is reserved, cleared on completion/invalidation */
    private transient boolean spawnPending = false;

    // === Multi-Gym: Linked Controller ===

    private class_2338 linkedControllerPos;
    /**
     * Whether this spawner is receiving redstone power. Persisted to NBT.
     */
    private boolean receivingRedstonePower;

    /** Skin state: fields, persistence, assignment/clear/apply. */
    private final SkinState skinState = new SkinState(this);
    private String customTrainerName;

    /** Per-spawner battle configuration. Non-null after defaults or load. */
    private GymBattleConfig battleConfig = GymBattleConfig.defaults();
    /** Downstream dispenser and completion-trigger links, owned by SpawnerDownstreamLinks. */
    private final SpawnerDownstreamLinks downstreamLinks = new SpawnerDownstreamLinks(this);
    /** One-way guard for the controller link migration pass. */
    private boolean controllerLinkMigrationAttempted = false;

    /** Per-spawner lifecycle behavior, derived once from the block state. */
    private final SpawnerBehavior behavior;

    // === Orphan Detection ===
    /** Ticks before considering an unowned trainer as orphaned (5 seconds) */
    private static final int ORPHAN_GRACE_TICKS = 100;

    /** Info display refresh interval (in ticks) */
    private static final int DISPLAY_UPDATE_INTERVAL_TICKS = 20;

    /** Trainer validation interval (in ticks) */
    private static final int VALIDATION_INTERVAL_TICKS = 100;

    public GymTrainerSpawnerBlockEntity(class_2338 pos, class_2680 state) {
        super(ModRegistries.GYM_TRAINER_SPAWNER_BE.get(), pos, state);
        // The behavior is fixed from the state at construction. Later block-state changes do not
        // swap it.
        this.behavior = SpawnerBehavior.fromBlockState(state);
    }

    // === SyncedBlockEntity contract ===

    @Override
    public void markDirty() {
        this.method_5431();
    }

    @Override
    public void syncToClients() {
        if (this.field_11863 != null && !this.field_11863.field_9236) {
            // The current state is passed as both old and new, so nothing in the world changes;
            // this only asks the level to push the block's update to clients. It is skipped when
            // there is no level and on the client.
            this.field_11863.method_8413(this.method_11016(), this.method_11010(), this.method_11010(), 3);
        }
    }

    // === Behavior ===

    /** Package-visible access to the behavior. Prefer the capability query methods below. */
    SpawnerBehavior getBehavior() {
        return behavior;
    }

    /** Returns true if this spawner's behavior supports cooldown operations. */
    public boolean supportsCooldown() {
        return behavior.supportsCooldown();
    }

    /** Returns true if this spawner's behavior supports linking to a controller. */
    @Override
    public boolean canLinkToController() {
        return behavior.canLinkToController();
    }

    // === Linker-migration one-shot flag ===

    /**
     * One-shot per-spawner guard for the controller link migration.
     * Persisted so the migration is not re-attempted after a restart.
     */
    public boolean isControllerLinkMigrationAttempted() {
        return controllerLinkMigrationAttempted;
    }

    public void setControllerLinkMigrationAttempted(boolean value) {
        this.controllerLinkMigrationAttempted = value;
    }

    @Override
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    /**
     * Gets the cached owner name for display purposes.
     *
     * @return the owner's player name, or empty string if not set
     */
    public String getOwnerName() {
        return ownerName;
    }

    public void setOwner(UUID uuid, String name) {
        this.ownerUUID = uuid;
        this.ownerName = name;
        method_5431();
    }

    /**
     * Sets the owner from a player object.
     */
    @Override
    public void setOwner(class_1657 player) {
        // The display name comes from the player's game profile at the time the owner is set.
        setOwner(player.method_5667(), player.method_7334().getName());
    }

    @Override
    public boolean isOwner(class_1657 player) {
        return ownerUUID != null && ownerUUID.equals(player.method_5667());
    }

    @Override
    public boolean isOwner(UUID playerUUID) {
        return ownerUUID != null && ownerUUID.equals(playerUUID);
    }

    public String getLinkedTrainerId() {
        return linkedTrainerId;
    }

    public void setLinkedTrainerId(String linkedTrainerId) {
        this.linkedTrainerId = linkedTrainerId;
        method_5431();
        // Sync to client for display
        if (field_11863 != null && !field_11863.field_9236) {
            Constants.LOG.info("[SERVER] Setting linkedTrainerId to '{}' at {} and syncing to client", linkedTrainerId, method_11016());
            field_11863.method_8413(method_11016(), method_11010(), method_11010(), 3);
        }
    }

    public boolean isTrainerDefeated() {
        return trainerDefeated;
    }

    public void setTrainerDefeated(boolean trainerDefeated) {
        this.trainerDefeated = trainerDefeated;
        method_5431();
        // Sync to client for display updates
        if (field_11863 != null && !field_11863.field_9236) {
            field_11863.method_8413(method_11016(), method_11010(), method_11010(), 3);
        }
    }

    public UUID getLinkedTrainerMobUUID() {
        return linkedTrainerMobUUID;
    }

    public void setLinkedTrainerMobUUID(UUID linkedTrainerMobUUID) {
        // The mob UUID is not part of the client sync tag, so there is no client update here.
        this.linkedTrainerMobUUID = linkedTrainerMobUUID;
        method_5431();
    }

    /**
     * Checks if this spawner owns an entity with the given trainer ID and UUID.
     * Used by orphan detection to identify trainers that should be discarded.
     *
     * @param trainerId The trainer ID to check
     * @param trainerUuid The entity UUID to check (may be null)
     * @return true if this spawner owns the entity, false if it's an orphan
     */
    public boolean ownsTrainer(String trainerId, @Nullable UUID trainerUuid) {
        if (trainerId == null || !trainerId.equals(this.linkedTrainerId)) {
            return false;
        }
        // If linkedTrainerMobUUID is set, it must match
        if (linkedTrainerMobUUID != null && trainerUuid != null) {
            return linkedTrainerMobUUID.equals(trainerUuid);
        }
        // Without both UUIDs the ID match is accepted
        return true;
    }

    /**
     * Checks if a trainer should be considered orphaned (disowned).
     * A trainer is disowned if:
     * <ul>
     *   <li>It is not owned and the spawner is linked to another trainer ID</li>
     *   <li>It is not owned, no spawn is pending, and the grace period has passed</li>
     * </ul>
     *
     * @param trainerId The trainer's assigned ID (may be null)
     * @param trainerUuid The trainer's entity UUID
     * @param trainerTickCount The trainer's current tick count (for grace period)
     * @return true if the trainer should be discarded as orphaned
     */
    public boolean isDisownedTrainer(String trainerId, @Nullable UUID trainerUuid, int trainerTickCount) {
        // Always keep trainers that we explicitly own
        if (ownsTrainer(trainerId, trainerUuid)) {
            return false;
        }

        // If spawner has a linkedTrainerId but trainer doesn't match it - orphan immediately
        if (linkedTrainerId != null) {
            return true;
        }

        // Don't orphan trainers while a spawn is pending
        if (spawnPending) {
            return false;
        }

        // After grace period, consider non-owned trainers as orphaned
        return trainerTickCount >= ORPHAN_GRACE_TICKS;
    }

    // === Saved Party Methods ===

    /**
     * Checks if this spawner has saved trainer roster data.
     */
    public boolean hasSavedParty() {
        return savedPartyJson != null && !savedPartyJson.isEmpty();
    }

    /**
     * The full saved roster, in original order. Returns an empty list when none is
     * saved or the JSON cannot be read.
     */
    public List<TrainerPokemon> getSavedParty() {
        if (savedPartyJson == null || savedPartyJson.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            // Unreadable JSON gives the same empty list as no roster. Use hasSavedParty to tell
            // the two cases apart.
            return LegacyTrainerDataReader.readRoster(this.savedPartyJson);
        } catch (Exception e) {
            Constants.LOG.error("Failed to deserialize saved party JSON", e);
            return new ArrayList<>();
        }
    }

    /**
     * The Team Preview lobby roster for this spawner: the full saved roster projected to
     * {@code (preview id, level)} records. Empty when
     * {@link GymBattleConfig#teamPreview()} is off, or when there is no saved roster.
     */
    public List<OpenGymRulesScreenPacket.TeamPreviewEntry> buildTeamPreview(GymBattleConfig config) {
        return buildTeamPreview(getSavedParty(), config, TrainerSpecies::previewId);
    }

    /**
     * Projection core of {@link #buildTeamPreview}, with the id strategy injected.
     * Entries without a species are skipped.
     */
    static List<OpenGymRulesScreenPacket.TeamPreviewEntry> buildTeamPreview(
            List<TrainerPokemon> savedParty, GymBattleConfig config, Function<TrainerPokemon, String> previewId) {
        // A null config or party gives an empty preview, just like Team Preview being off.
        if (config == null || !config.teamPreview() || savedParty == null || savedParty.isEmpty()) {
            return List.of();
        }
        var entries = new ArrayList<OpenGymRulesScreenPacket.TeamPreviewEntry>(savedParty.size());
        for (TrainerPokemon mon : savedParty) {
            // Entries with no species are skipped and the rest keep their order. For example,
            // three mons with the middle one speciesless give two entries.
            if (mon == null || mon.species() == null || mon.species().isEmpty()) continue;
            entries.add(new OpenGymRulesScreenPacket.TeamPreviewEntry(previewId.apply(mon), mon.level()));
        }
        // The returned list is an immutable copy.
        return List.copyOf(entries);
    }

    /**
     * Saves the full typed roster to this spawner's persistence in the current schema,
     * dropping any legacy migration backup. A null or empty party clears the roster.
     */
    public void setSavedParty(List<TrainerPokemon> party) {
        if (party == null || party.isEmpty()) {
            this.savedPartyJson = null;
        } else {
            // Validation runs before any field changes, so a rejected roster leaves the spawner's
            // state exactly as it was. An empty list never gets here; it clears the roster
            // instead.
            if (party.size() > 6 || party.stream().anyMatch(Objects::isNull))
                throw new IllegalArgumentException("Trainer roster must contain 1-6 non-null Pokemon");
            this.savedPartyJson = ModGson.PLAIN.toJson(party);
        }
        this.trainerSchemaVersion = TRAINER_SCHEMA_VERSION;
        this.legacyMigrationBackup = null;
        this.retainLegacyMigrationBackup = false;
        // The tracker key is "spawner@" plus the position's short string. It must match the key
        // used in migrateLegacyRosterIfNeeded so both refer to the same entry.
        TrainerMigrationTracker.resolvedMalformedRoster("spawner@" + method_11016().method_23854());
        method_5431();
        if (field_11863 != null && !field_11863.field_9236) {
            field_11863.method_8413(method_11016(), method_11010(), method_11010(), 3);
        }
    }

    /**
     * Clears saved trainer roster data.
     */
    public void clearSavedParty() {
        this.savedPartyJson = null;
        this.trainerSchemaVersion = TRAINER_SCHEMA_VERSION;
        this.legacyMigrationBackup = null;
        this.retainLegacyMigrationBackup = false;
        TrainerMigrationTracker.resolvedMalformedRoster("spawner@" + method_11016().method_23854());
        method_5431();
    }

    /**
     * Handles trainer defeat - mark as defeated and clear active trainer data.
     */
    public void handleBattleDefeat() {
        // Mark as defeated
        this.trainerDefeated = true;

        // Clear references
        this.linkedTrainerId = null;
        this.linkedTrainerMobUUID = null;

        method_5431();
        // The defeated flag stays true after this, so tryReserveSpawn refuses until reset clears
        // it.
        syncToClients();
    }

    // === Active Trainer Methods ===

    /**
     * Clears all active trainer references.
     * Used when trainer is removed but spawner should remain otherwise valid.
     */
    public void clearActiveTrainer() {
        this.linkedTrainerId = null;
        this.linkedTrainerMobUUID = null;
        method_5431();
        syncToClients();
    }

    /**
     * Clears the active trainer only if it still matches the supplied orphan/disowned identity.
     *
     * <p>This keeps stale orphan cleanup from wiping a replacement trainer.</p>
     */
    public boolean clearActiveTrainerIfOwned(String trainerId, @Nullable UUID trainerUuid) {
        if (trainerId == null || !trainerId.equals(this.linkedTrainerId)) {
            return false;
        }

        // This is stricter than ownsTrainer. When the spawner has a mob UUID and the caller passes
        // null, nothing is cleared, so a stale cleanup cannot wipe a replacement trainer that
        // shares the id.
        if (this.linkedTrainerMobUUID != null && !this.linkedTrainerMobUUID.equals(trainerUuid)) {
            return false;
        }

        clearActiveTrainer();
        return true;
    }

    /**
     * Checks if this spawner has an active trainer reference.
     */
    public boolean hasActiveTrainer() {
        // && binds tighter than ||, so this means spawnPending || (linked && !defeated). A pending
        // reservation counts as active even when the trainer is defeated.
        return spawnPending || linkedTrainerId != null && !trainerDefeated;
    }

    /**
     * Reserves a spawn slot and marks a spawn intent as pending.
     * Returns false if the trainer is already defeated or if an active/pending spawn exists.
     */
    public boolean tryReserveSpawn() {
        if (spawnPending) {
            return false;
        }
        // Defeated trainers do not get a new spawn intent.
        if (trainerDefeated || linkedTrainerId != null) {
            return false;
        }
        spawnPending = true;
        return true;
    }

    /**
     * Clears only the transient spawn reservation flag.
     */
    public void clearSpawnReservation() {
        this.spawnPending = false;
    }

    /**
     * Gets the UUID of the info display entity.
     *
     * @return The info display entity UUID, or null if not spawned
     */
    public UUID getInfoDisplayEntityUUID() {
        return infoDisplayEntityUUID;
    }

    /**
     * Returns whether this spawner is receiving redstone power.
     */
    public boolean isReceivingRedstonePower() {
        return receivingRedstonePower;
    }

    /**
     * Records whether the spawner is receiving redstone power.
     * An unchanged value does nothing; a change marks the block entity dirty.
     *
     * @param receivingPower the new power-state
     */
    public void setReceivingRedstonePower(boolean receivingPower) {
        // Unchanged power does nothing. A change is marked dirty but not synced to clients.
        if (this.receivingRedstonePower == receivingPower) return;
        this.receivingRedstonePower = receivingPower;
        this.method_5431();
    }

    /**
     * Sets the UUID of the info display entity.
     *
     * @param uuid The info display entity UUID, or null to clear
     */
    public void setInfoDisplayEntityUUID(UUID uuid) {
        this.infoDisplayEntityUUID = uuid;
    }

    // === Controller Accessors ===

    public class_2338 getLinkedControllerPos() {
        return linkedControllerPos;
    }

    // === ControllerLinkable ===

    @Override
    public class_2338 getLinkedController() {
        return linkedControllerPos;
    }

    @Override
    public void setLinkedControllerInternal(class_2338 pos) {
        this.linkedControllerPos = pos;
    }

    @Override
    public void onControllerLinked(class_2338 controllerPos) {
        AbstractGymSpawnerBlock.setLinked(method_10997(), method_11016(), true);
    }

    @Override
    public void onControllerUnlinked() {
        if (method_10997() != null) {
            AbstractGymSpawnerBlock.setLinked(method_10997(), method_11016(), false);
        }
    }

    @Override
    public void invalidateControllerLink() {
        // Reset before unlinking the controller.
        if (hasActiveTrainer() || isTrainerDefeated()) {
            reset();
        }
        unlinkController();
    }

    // === GymLinkerInteractable ===

    @Override
    public String getLinkerBufferKey() {
        // Pick the linker.brecher_trainers.* key by block type.
        var level = method_10997();
        if (level != null) {
            var block = level.method_8320(method_11016()).method_26204();
            if (block instanceof GymLeaderSpawnerBlock) {
                return "linker.brecher_trainers.added_leader";
            }
            if (block instanceof LockedGymTrainerSpawnerBlock) {
                return "linker.brecher_trainers.added_locked_spawner";
            }
        }
        // TrainerSpawnerBlock AND any unrecognized subtype fall through to added_spawner.
        return "linker.brecher_trainers.added_spawner";
    }

    @Override
    public void handleLinkerLink(LinkerContext ctx) {
        ctx.player().method_7353(
                class_2561.method_43471("linker.brecher_trainers.hint_link")
                        .method_27692(class_124.field_1054), true);
    }

    @Override
    public void handleLinkerUnlink(LinkerContext ctx) {
        var pos = getLinkedControllerPos();
        if (pos == null) {
            ctx.player().method_7353(
                    class_2561.method_43471("linker.brecher_trainers.not_linked_spawner")
                            .method_27692(class_124.field_1061), true);
            return;
        }
        if (!GymLinkingOperations.unlinkChildFromController(ctx.level(), this, ctx.player())) {
            return;
        }
        ctx.player().method_7353(
                class_2561.method_43471("linker.brecher_trainers.unlinked_spawner")
                        .method_27692(class_124.field_1054), true);
    }

    @Override
    public @Nullable GymLinkedBlock.BlockType getLinkableBlockType() {
        var level = method_10997();
        // Without a level the block cannot be inspected, so this falls back to the standard
        // trainer spawner type.
        if (level == null) return GymLinkedBlock.BlockType.TRAINER_SPAWNER;
        var block = level.method_8320(method_11016()).method_26204();
        // Null marks the standalone spawner as not linkable to a controller.
        if (block instanceof TrainerSpawnerBlock) {
            // Standalone is not controller-linkable.
            return null;
        }
        if (block instanceof GymLeaderSpawnerBlock) return GymLinkedBlock.BlockType.LEADER_SPAWNER;
        if (block instanceof LockedGymTrainerSpawnerBlock) return GymLinkedBlock.BlockType.LOCKED_TRAINER_SPAWNER;
        return GymLinkedBlock.BlockType.TRAINER_SPAWNER;  // standard
    }

    // === Skin state (delegated to SkinState) ===

    /** Returns the skin-state component for direct access. */
    public SkinState getSkinState() {
        return skinState;
    }

    /** Returns spawner-owned skin projection data. */
    public TrainerSkinData toSkinData() {
        return skinState.toSkinData();
    }

    /**
     * Assigns the persistent skin.
     */
    public TrainerSkinData assignSkin(
            SkinSpec spec) {
        return skinState.assign(spec);
    }

    /** Removes the skin assignment from server state. */
    public TrainerSkinData clearSkinAssignment() {
        return skinState.clear();
    }

    /** Applies a provider result for the given revision to persistent spawner state. */
    public boolean applySkinResolution(
            long revision,
            SkinProviderResult result) {
        return skinState.applyResolution(revision, result);
    }

    // === Copyable config axis ===

    /**
     * Serializes the copyable spawner configuration - battle config, skin, custom
     * trainer name, saved roster and its schema version - into a fresh {@link class_2487}.
     *
     * <p>Owner UUID / ownerName are NOT copied, nor are battle progress
     * and downstream links.
     *
     * @return a fresh tag containing the copyable fields (always non-null)
     */
    public class_2487 exportCopyableConfig() {
        class_2487 tag = new class_2487();
        tag.method_10566("BattleConfig", battleConfig.toNbt());
        skinState.exportConfig(tag);
        // An empty name is not exported, and import treats the missing key as "clear". Copying a
        // spawner without a name therefore removes the target's custom name.
        if (customTrainerName != null && !customTrainerName.isEmpty()) tag.method_10582("CustomTrainerName", customTrainerName);
        if (savedPartyJson != null && !savedPartyJson.isEmpty()) {
            tag.method_10582("SavedPartyJson", savedPartyJson);
        }
        tag.method_10569("TrainerSchemaVersion", trainerSchemaVersion);
        return tag;
    }

    /**
     * Applies a tag produced by {@link #exportCopyableConfig()} onto this
     * spawner. A missing custom name clears it; a missing schema version is read
     * as legacy and the roster is migrated if needed.
     *
     * @param tag the tag to read from
     */
    public void importCopyableConfig(class_2487 tag) {
        if (tag.method_10545("BattleConfig")) {
            setBattleConfig(GymBattleConfig.fromNbt(tag.method_10562("BattleConfig")));
        }
        skinState.importConfig(tag);
        this.customTrainerName = tag.method_10545("CustomTrainerName")
                ? tag.method_10558("CustomTrainerName") : null;
        // A missing roster keeps the target's existing roster. The schema version is still
        // replaced, and is read as 0 when the key is absent.
        if (tag.method_10545("SavedPartyJson")) this.savedPartyJson = tag.method_10558("SavedPartyJson");
        this.trainerSchemaVersion = tag.method_10545("TrainerSchemaVersion")
                ? tag.method_10550("TrainerSchemaVersion") : 0;
        if (tag.method_10545("LegacyTrainerMigrationBackup")) {
            // An imported backup is kept in memory but not marked for saving. Only a migration
            // during this import writes a backup on the next save.
            this.legacyMigrationBackup = tag.method_10562("LegacyTrainerMigrationBackup").method_10553();
            this.retainLegacyMigrationBackup = false;
        }
        // Importing can bring in legacy roster JSON, so it is migrated before the config is marked
        // dirty and synced.
        migrateLegacyRosterIfNeeded();
        method_5431();
        if (field_11863 != null && !field_11863.field_9236) {
            field_11863.method_8413(method_11016(), method_11010(), method_11010(), 3);
        }
    }

    private void migrateLegacyRosterIfNeeded() {
        String source = "spawner@" + method_11016().method_23854();
        // Only schema 0 with a non-blank roster is migrated. Everything else is reported as
        // resolved, so a stale malformed entry for this position is cleared.
        if (trainerSchemaVersion != 0 || savedPartyJson == null || savedPartyJson.isBlank()) {
            // Nothing to migrate.
            TrainerMigrationTracker.resolvedMalformedRoster(source);
            return;
        }
        // The snapshot is taken before savedPartyJson is overwritten, so the backup holds the raw
        // legacy JSON and the linked trainer id as they were.
        class_2487 originalAuthority = new class_2487();
        originalAuthority.method_10582("SavedPartyJson", savedPartyJson);
        if (linkedTrainerId != null) originalAuthority.method_10582("LinkedTrainerId", linkedTrainerId);
        try {
            savedPartyJson = ModGson.PLAIN.toJson(LegacyTrainerDataReader.readRoster(savedPartyJson));
            trainerSchemaVersion = TRAINER_SCHEMA_VERSION;
            legacyMigrationBackup = originalAuthority;
            retainLegacyMigrationBackup = true;
            TrainerMigrationTracker.migratedSpawner();
            TrainerMigrationTracker.resolvedMalformedRoster(source);
            Constants.LOG.info("Migrated legacy trainer roster at {} to schema {}", method_11016(),
                    TRAINER_SCHEMA_VERSION);
        } catch (RuntimeException malformed) {
            TrainerMigrationTracker.malformedRoster(source);
            Constants.LOG.error("Could not migrate trainer roster at {}: {}", method_11016(),
                    malformed.getMessage());
        }
    }

    // === Custom trainer name ===

    /**
     * User-set trainer name. {@code null} or empty means no custom name.
     */
    public String getCustomTrainerName() {
        return customTrainerName;
    }

    /**
     * Sets the user-set custom trainer name. Pass {@code null} or an empty
     * string to clear it.
     *
     * @param name the new custom name, or {@code null}/empty to clear
     */
    public void setCustomTrainerName(String name) {
        this.customTrainerName = name;
        method_5431();
        if (field_11863 != null && !field_11863.field_9236) {
            field_11863.method_8413(method_11016(), method_11010(), method_11010(), 3);
        }
    }

    /**
     * Returns true when a non-empty custom trainer name is configured.
     */
    public boolean hasCustomTrainerName() {
        return customTrainerName != null && !customTrainerName.isEmpty();
    }

    /**
     * Clears the custom trainer name.
     */
    public void clearCustomTrainerName() {
        setCustomTrainerName(null);
    }

    // === Per-Spawner Battle Config ===

    /**
     * Gets the per-spawner battle configuration.
     *
     * @return the battle config
     */
    public GymBattleConfig getBattleConfig() {
        return battleConfig;
    }

    /**
     * Sets the per-spawner battle configuration.
     * Marks dirty and syncs to clients.
     *
     * @param battleConfig the battle config, or null (treated as defaults)
     */
    public void setBattleConfig(GymBattleConfig battleConfig) {
        // A null config becomes defaults, which keeps battleConfig non-null for the sync and
        // export code.
        this.battleConfig = battleConfig != null ? battleConfig : GymBattleConfig.defaults();
        method_5431();
        if (field_11863 != null && !field_11863.field_9236) {
            field_11863.method_8413(method_11016(), method_11010(), method_11010(), 3);
        }
    }

    // === Spawner Lifecycle ===

    /**
     * Resets the spawner - removes the info display, hands trainer cleanup to
     * TrainerLifecycle and turns the power signal off.
     */
    public void reset() {
        if (field_11863 instanceof class_3218 serverLevel) {
            TrainerEntityRef trainer = null;
            if (linkedTrainerMobUUID != null) {
                // An entity that is not loaded cannot be found, so trainer stays null and cleanup
                // works from the spawner's own state. A live entity that is not a trainer is never
                // handed over for discard.
                class_1297 entity = serverLevel.method_14190(linkedTrainerMobUUID);
                if (entity != null && !entity.method_31481()) {
                    trainer = Services.trainerEntities().fromEntity(entity);
                    if (trainer == null)
                        Constants.LOG.warn("Spawner at {} has linked trainer UUID {} pointing to non-trainer {}; clearing linkage without discarding that entity",
                                method_11016(), linkedTrainerMobUUID, entity.method_5864().toString());
                }
            }
            if (infoDisplayEntityUUID != null) {
                SpawnerInfoDisplay.removeDisplay(serverLevel, infoDisplayEntityUUID);
            }
            infoDisplayEntityUUID = null;
            TrainerLifecycle.cleanupForReset(serverLevel, method_11016(), this, trainer);
        } else {
            linkedTrainerId = null;
            linkedTrainerMobUUID = null;
            trainerDefeated = false;
            infoDisplayEntityUUID = null;
        }
        // The reservation is cleared in both branches, so a reset always lets tryReserveSpawn
        // succeed again unless the trainer is still linked.
        clearSpawnReservation();

        // Turn the block-state power property back off.
        if (field_11863 != null) {
            // Locked and standard spawners keep their power property through different setters, so
            // the block type picks which one runs.
            if (field_11863.method_8320(method_11016()).method_26204() instanceof AbstractLockedGymSpawnerBlock) {
                AbstractLockedGymSpawnerBlock.setPowered(field_11863, method_11016(), false);
            } else {
                AbstractGymSpawnerBlock.setPowered(field_11863, method_11016(), false);
            }
        }

        method_5431();
        Constants.LOG.info("Reset spawner at {} - trainer despawned, instance unregistered, signal off", method_11016());
    }

    // === Downstream Target Linking ===

    /** Links this spawner to a dispenser. */
    public boolean linkToDispenser(class_2338 dispenserPos) {
        return downstreamLinks.linkDispenser(dispenserPos);
    }

    /** Removes a previously-tracked dispenser link. */
    public void unlinkDispenser(class_2338 dispenserPos) {
        downstreamLinks.unlinkDispenser(dispenserPos);
    }

    /** Returns the set of linked dispenser positions. */
    public Set<class_2338> getLinkedDispensers() {
        return downstreamLinks.getDispensers();
    }

    /** Notifies every linked dispenser. */
    public void notifyLinkedDispensers() {
        downstreamLinks.notifyDispensers();
    }

    /** Links this spawner to a completion trigger. */
    public boolean linkToCompletionTrigger(class_2338 triggerPos) {
        return downstreamLinks.linkCompletionTrigger(triggerPos);
    }

    /** Removes a previously-tracked completion-trigger link. */
    public void unlinkCompletionTrigger(class_2338 triggerPos) {
        downstreamLinks.unlinkCompletionTrigger(triggerPos);
    }

    /** Returns the set of linked completion-trigger positions. */
    public Set<class_2338> getLinkedCompletionTriggers() {
        return downstreamLinks.getCompletionTriggers();
    }

    /** Notifies every linked completion trigger. */
    public void notifyLinkedCompletionTriggers() {
        downstreamLinks.notifyCompletionTriggers();
    }

    // === Initialization ===

    /**
     * Validates a linked trainer entity UUID and clears references that point to a
     * non-trainer entity. A missing entity is kept (its chunk may be unloaded).
     *
     * @param serverLevel The server level
     * @return true if reference is valid or recoverable, false if cleared
     */
    private boolean validateLinkedTrainer(class_3218 serverLevel) {
        // No mob UUID means there is nothing to check, which counts as valid.
        if (linkedTrainerMobUUID == null) return true;

        class_1297 entity = serverLevel.method_14190(linkedTrainerMobUUID);
        if (entity != null) {
            if (Services.trainerEntities().fromEntity(entity) != null) {
                return true;
            }
            Constants.LOG.warn("Linked UUID {} points to {} instead of TrainerMob, clearing stale reference",
                    linkedTrainerMobUUID, entity.getClass().getSimpleName());
            clearLinkedTrainer();
            return false;
        } else {
            Constants.LOG.debug("Linked trainer {} not found in level for spawner at {} (may be in unloaded chunk)",
                    linkedTrainerMobUUID, method_11016());
            return true;
        }
    }

    /**
     * Clears the linked trainer reference from this spawner.
     *
     * <p>Note that this does NOT mark the trainer defeated.</p>
     */
    private void clearLinkedTrainer() {
        this.linkedTrainerId = null;
        this.linkedTrainerMobUUID = null;
        method_5431();
        if (field_11863 != null && !field_11863.field_9236) {
            field_11863.method_8413(method_11016(), method_11010(), method_11010(), 3);
        }
    }

    /**
     * Clears the linked trainer after a defeat. The defeated flag is left as is.
     */
    public void clearLinkedTrainerAfterDefeat() {
        // Both linked ids are cleared, and trainerDefeated keeps its value, so a defeated spawner
        // stays defeated.
        clearLinkedTrainer();
    }

    // === Standalone Cooldown Delegation ===
    // Public API delegates to SpawnerBehavior.

    /** Starts the standalone cooldown window. */
    public void startStandaloneCooldown() {
        // startCooldown is always called. The entity is only marked dirty and synced when the
        // behavior supports cooldowns.
        behavior.startCooldown();
        if (behavior.supportsCooldown()) {
            method_5431();
            if (field_11863 != null && !field_11863.field_9236) {
                field_11863.method_8413(method_11016(), method_11010(), method_11010(), 3);
            }
        }
    }

    /** Returns true if the standalone cooldown window is currently active. */
    public boolean isStandaloneCooldownActive() {
        return behavior.isCooldownActive();
    }

    /** Remaining milliseconds in the standalone cooldown window. */
    public long getRemainingStandaloneCooldownMs() {
        return behavior.getRemainingCooldownMs();
    }

    /** Sets the cooldown duration in minutes for standalone mode. */
    public void setStandaloneCooldownMinutes(int minutes) {
        behavior.setCooldownMinutes(minutes);
        if (behavior.supportsCooldown()) method_5431();
    }

    /** Returns the configured cooldown duration in minutes. */
    public int getStandaloneCooldownMinutes() {
        return behavior.getCooldownMinutes();
    }

    /** Immediately clears the standalone cooldown window. */
    public void clearStandaloneCooldown() {
        behavior.clearCooldown();
        if (behavior.supportsCooldown()) method_5431();
    }

    // === Server Tick ===

    /**
     * Server-side tick logic called by the block's ticker.
     *
     * @param level The level
     * @param pos The block position
     * @param state The block state
     * @param blockEntity The block entity instance
     */
    public static void tick(class_1937 level, class_2338 pos, class_2680 state, GymTrainerSpawnerBlockEntity blockEntity) {
        // Server-only logic
        if (level.field_9236) return;

        // Only the world authority runs spawner logic. Otherwise nothing here ticks, including the
        // info display.
        if (!DeploymentPolicy.isWorldAuthority()) return;

        var serverLevel = (class_3218) level;

        // Periodic trainer validation (every 5 seconds)
        if (level.method_8510() % VALIDATION_INTERVAL_TICKS == 0) {
            blockEntity.validateLinkedTrainer(serverLevel);
            SkinAssignmentCoordinator.resumeSpawner(serverLevel, blockEntity);
        }

        // Periodic behavior tick (every 5 seconds)
        if (level.method_8510() % 100 == 0) {
            blockEntity.behavior.onPeriodicTick(blockEntity, serverLevel);
        }

        // Refresh info display at configured interval
        if (level.method_8510() % DISPLAY_UPDATE_INTERVAL_TICKS == 0) {
            var battleConfig = blockEntity.getBattleConfig();

            // With no tracked display, leftovers at this position are removed before a new one is
            // spawned, so displays do not pile up after a reload or a failed update.
            if (blockEntity.infoDisplayEntityUUID == null) {
                // No display tracked - sweep for orphans then spawn fresh
                SpawnerInfoDisplay.cleanupOrphanDisplays(serverLevel, pos, null);
                try {
                    UUID displayUUID = SpawnerInfoDisplay.spawnInfoDisplay(
                            serverLevel, pos, battleConfig, blockEntity.isTrainerDefeated());
                    blockEntity.setInfoDisplayEntityUUID(displayUUID);
                } catch (Exception e) {
                    // If spawning throws, the UUID stays null and the spawn is retried on the next
                    // 20-tick pass.
                    Constants.LOG.error("Failed to spawn info display at {}", pos, e);
                }
            } else {
                boolean updated = blockEntity.behavior.updateDisplay(
                        serverLevel, blockEntity.infoDisplayEntityUUID,
                        battleConfig, blockEntity.isTrainerDefeated());
                // A failed update clears the UUID, so the next pass at a multiple of 20 ticks
                // sweeps and re-creates the display.
                if (!updated) {
                    // Display not updated - clear UUID so the spawn branch re-creates it
                    blockEntity.setInfoDisplayEntityUUID(null);
                }
            }
        }
    }

    // === NBT Serialization ===

    @Override
    protected void method_11007(class_2487 nbt, class_7225.class_7874 registries) {
        super.method_11007(nbt, registries);

        if (ownerUUID != null) {
            nbt.method_25927("OwnerUUID", ownerUUID);
        }
        nbt.method_10582("OwnerName", ownerName);

        if (linkedTrainerId != null) {
            nbt.method_10582("LinkedTrainerId", linkedTrainerId);
        }
        // Save entity UUID for linked trainer
        if (linkedTrainerMobUUID != null) {
            nbt.method_25927("LinkedTrainerMobUUID", linkedTrainerMobUUID);
        }
        nbt.method_10556("TrainerDefeated", trainerDefeated);
        nbt.method_10556("ReceivingRedstonePower", receivingRedstonePower);
        // Save serialized party
        if (savedPartyJson != null && !savedPartyJson.isEmpty()) {
            nbt.method_10582("SavedPartyJson", savedPartyJson);
        }
        nbt.method_10569("TrainerSchemaVersion", trainerSchemaVersion);
        // The legacy backup is written only once after a migration
        if (retainLegacyMigrationBackup && legacyMigrationBackup != null) {
            nbt.method_10566("LegacyTrainerMigrationBackup", legacyMigrationBackup.method_10553());
            // Clearing the flag while saving makes the backup a one-shot write. The first save
            // after a migration stores it, and later saves leave it out. A backup read back from
            // disk is also never re-saved, because load sets this flag to false.
            retainLegacyMigrationBackup = false;
        }
        if (linkedControllerPos != null) {
            // The position is stored as one packed long and unpacked with the matching call on
            // load.
            nbt.method_10544("LinkedControllerPos", linkedControllerPos.method_10063());
        }
        skinState.saveToNbt(nbt);
        if (customTrainerName != null && !customTrainerName.isEmpty()) {
            nbt.method_10582("CustomTrainerName", customTrainerName);
        }
        // Per-spawner battle config
        if (battleConfig != null) {
            nbt.method_10566("BattleConfig", battleConfig.toNbt());
        }
        downstreamLinks.saveToNbt(nbt);
        nbt.method_10556("ControllerLinkMigrationAttempted", controllerLinkMigrationAttempted);
        behavior.writeNbt(nbt);

        // Explicit behavior-type discriminator - compared with the
        // block-derived type on read.
        String behaviorType = ( behavior instanceof StandaloneSpawnerBehavior) ? "standalone" : "gym";
        nbt.method_10582("BehaviorType", behaviorType);
    }

    @Override
    protected void method_11014(class_2487 nbt, class_7225.class_7874 registries) {
        super.method_11014(nbt, registries);

        if (nbt.method_25928("OwnerUUID")) {
            ownerUUID = nbt.method_25926("OwnerUUID");
        } else if (nbt.method_25928("PlacedByPlayer")) {
            // Backward compatibility - old data used PlacedByPlayer
            ownerUUID = nbt.method_25926("PlacedByPlayer");
        }
        // A missing key reads as an empty string, which keeps ownerName non-null for display.
        ownerName = nbt.method_10558("OwnerName");

        // Optional keys that are absent leave the in-memory value as it is rather than clearing
        // it. The same holds for SavedPartyJson and CustomTrainerName.
        if (nbt.method_10545("LinkedTrainerId")) {
            linkedTrainerId = nbt.method_10558("LinkedTrainerId");
        }
        // Restore entity UUID for linked trainer (validated after load)
        if (nbt.method_25928("LinkedTrainerMobUUID")) {
            linkedTrainerMobUUID = nbt.method_25926("LinkedTrainerMobUUID");
        }
        trainerDefeated = nbt.method_10577("TrainerDefeated");
        receivingRedstonePower = nbt.method_10577("ReceivingRedstonePower");
        // Restore serialized party
        if (nbt.method_10545("SavedPartyJson")) {
            savedPartyJson = nbt.method_10558("SavedPartyJson");
        }
        // A missing version key reads as 0, so data saved before versioning counts as legacy and
        // gets migrated on load.
        trainerSchemaVersion = nbt.method_10545("TrainerSchemaVersion")
                ? nbt.method_10550("TrainerSchemaVersion") : 0;
        if (nbt.method_10545("LegacyTrainerMigrationBackup")) {
            legacyMigrationBackup = nbt.method_10562("LegacyTrainerMigrationBackup").method_10553();
            retainLegacyMigrationBackup = false;
        } else {
            legacyMigrationBackup = null;
            retainLegacyMigrationBackup = false;
        }
        // This has to run after LinkedTrainerId, SavedPartyJson, TrainerSchemaVersion and the
        // backup are read, because the migration snapshots the first two and checks the version.
        // If it moved earlier, the migration would see the previous in-memory values instead.
        migrateLegacyRosterIfNeeded();
        linkedControllerPos = nbt.method_10545("LinkedControllerPos")
                ? class_2338.method_10092(nbt.method_10537("LinkedControllerPos")) : null;
        skinState.loadFromNbt(nbt);
        if (nbt.method_10545("CustomTrainerName")) {
            customTrainerName = nbt.method_10558("CustomTrainerName");
        }
        // Legacy NBT without the "BattleConfig" key uses defaults.
        if (nbt.method_10545("BattleConfig")) {
            battleConfig = GymBattleConfig.fromNbt(nbt.method_10562("BattleConfig"));
        } else {
            battleConfig = GymBattleConfig.defaults();
        }
        downstreamLinks.loadFromNbt(nbt);
        // A missing key reads as false, so older data gets the migration attempted once.
        controllerLinkMigrationAttempted = nbt.method_10577("ControllerLinkMigrationAttempted");
        behavior.readNbt(nbt);

        // Behavior mismatch detection - warn if the saved type disagrees with the
        // block-derived one.
        String savedType = nbt.method_10558("BehaviorType");
        String currentType = (behavior instanceof StandaloneSpawnerBehavior) ? "standalone" : "gym";
        // A missing key reads as an empty string and is ignored. A mismatch only logs; the
        // block-derived behavior is always kept.
        if (!savedType.isEmpty() && !savedType.equals(currentType)) {
            Constants.LOG.warn("SpawnerBehavior mismatch at {}: saved={}, block-derived={}",
                method_11016(), savedType, currentType);
        }

        // Standalone behavior never wires controller links. Sanitize any
        // inherited gym links in memory.
        if (behavior instanceof StandaloneSpawnerBehavior) {
            // Standalone spawners keep no controller or downstream links. Links found in loaded
            // data are dropped in memory, and the next save writes them out empty.
            boolean anyInherited = linkedControllerPos != null
                || downstreamLinks.hasLinks();
            if (anyInherited) {
                Constants.LOG.warn(
                    "[StandaloneSpawner] Sanitizing inherited gym links at {} "
                    + "(controllerPos={}, dispensers={}, triggers={})",
                    method_11016(),
                    linkedControllerPos,
                    downstreamLinks.dispenserCount(),
                    downstreamLinks.completionTriggerCount());
                linkedControllerPos = null;
                downstreamLinks.clear();
            }
        }
    }

    /**
     * Returns the NBT data sent to the client: defeat state, skin sync data and
     * battle config.
     */
    @Override
    public class_2487 method_16887(class_7225.class_7874 registries) {
        class_2487 tag = new class_2487();
        writeClientSyncTag(tag);
        return tag;
    }

    @Override
    public void handleUpdateTag(class_2487 tag, class_7225.class_7874 registries) {
        readClientSyncTag(tag);
    }

    /**
     * The sync tag carries only what rendering needs. Owner, roster, linked trainer ids and links
     * never reach the client.
     */
    private void writeClientSyncTag(class_2487 tag) {
        // Sync fields needed for client-side rendering and display
        tag.method_10556("TrainerDefeated", trainerDefeated);
        skinState.writeClientSync(tag);
        tag.method_10566("BattleConfig", battleConfig.toNbt());
    }

    private void readClientSyncTag(class_2487 tag) {
        trainerDefeated = tag.method_10577("TrainerDefeated");
        skinState.readClientSync(tag);
        // Keep the current config if the tag has none.
        if (tag.method_10545("BattleConfig")) {
            battleConfig = GymBattleConfig.fromNbt(tag.method_10562("BattleConfig"));
        }
    }

    // === Lifecycle Callbacks ===

    /**
     * Called when the block entity is loaded into a level.
     * Cleans up orphaned info displays and schedules validation of the linked trainer.
     */
    public void onBlockEntityLoad() {
        if (this.field_11863 instanceof class_3218 serverLevel) {
            // Clean up any orphaned info displays
            SpawnerInfoDisplay.cleanupOrphanDisplays(serverLevel, method_11016(), null);
            // Reset transient display UUID - existing display was just cleaned up
            infoDisplayEntityUUID = null;

            // The entity may not be in the level yet, so validate in a deferred task.
            // Dedupe by dimension + position so multiple spawners don't collide
            class_2338 taskPos = method_11016().method_10062();
            DeferredTaskScheduler.schedule(
                "validate-trainer-" + serverLevel.method_27983().method_29177() + "-" + taskPos.method_10063(),
                () -> true,
                () -> {
                    // The task may run after the block is broken or replaced. A removed entity, or
                    // one no longer in a server level, skips validation.
                    if (!method_11015() && field_11863 instanceof class_3218 sl) {
                        // Skip if another block entity now occupies this position.
                        if (sl.method_8321(taskPos) != GymTrainerSpawnerBlockEntity.this) return;

                        validateLinkedTrainer(sl);
                    }
                },
                1,
                2
            );

            behavior.onLoadServer(this, serverLevel);
        }
    }

    /**
     * Called when the block entity is being removed from the world.
     * Removes the info display entity.
     */
    @Override
    public void method_11012() {
        // Remove info display entity to prevent orphaned markers
        if (this.field_11863 instanceof class_3218 serverLevel && infoDisplayEntityUUID != null) {
            SpawnerInfoDisplay.removeDisplay(serverLevel, infoDisplayEntityUUID);
            infoDisplayEntityUUID = null;
        }

        super.method_11012();
    }

    @Override
    public class_2338 method_11016() {
        return super.method_11016();
    }

    @Override
    @Nullable
    public class_1937 method_10997() {
        return super.method_10997();
    }

    @Override
    public void method_5431() {
        super.method_5431();
    }

}
