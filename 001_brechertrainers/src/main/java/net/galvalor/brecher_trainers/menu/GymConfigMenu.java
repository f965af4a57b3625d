package net.galvalor.brecher_trainers.menu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.config.AIDifficulty;
import net.galvalor.brecher_trainers.config.BagItemEntry;
import net.galvalor.brecher_trainers.config.BagItemMode;
import net.galvalor.brecher_trainers.config.BattleClause;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.config.GymBattleFormat;
import net.galvalor.brecher_trainers.config.PokemonType;
import net.galvalor.brecher_trainers.config.TeamSize;
import net.galvalor.brecher_trainers.network.GymConfigSyncPacket;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.registry.ModRegistries;

/**
 * Container menu for the gym trainer spawner configuration screen.
 * Uses ContainerData to synchronize battle settings; bag items are synced by packet.
 */
public class GymConfigMenu extends AbstractContainerMenu {

    // Data slot indices for ContainerData
    private static final int DATA_FORMAT = 0;
    private static final int DATA_TEAM_SIZE = 1;
    private static final int DATA_TYPE_INDEX = 2;
    private static final int DATA_LEVEL_CAP = 3;
    private static final int DATA_LEVEL_CAP_ENABLED = 4;
    private static final int DATA_BAG_ITEM_MODE = 5;
    private static final int DATA_AI_DIFFICULTY = 6;
    private static final int DATA_TEAM_PREVIEW = 7;
    private static final int DATA_CLAUSES_BITMASK = 8;  // Bitmask for enabled clauses
    private static final int DATA_MIN_LEVEL = 9;        // Minimum level for enemy Pokemon
    private static final int DATA_MIN_LEVEL_ENABLED = 10; // 0=disabled, 1=enabled
    private static final int DATA_COOLDOWN_MINUTES = 11;
    private static final int DATA_IS_OWNER = 12;
    /**
     * Must stay one past the highest index above, because both sides size their ContainerData with
     * it. A new slot needs a new index below this and a bump here.
     */
    private static final int DATA_COUNT = 13;

    private final GymTrainerSpawnerBlockEntity blockEntity;
    private final ContainerLevelAccess levelAccess;
    private final BlockPos blockPos;
    private final Player player;
    private final ContainerData data;

    // Local config that persists across screen refreshes
    private GymBattleConfig localConfig;

    // Client-side cache for bag items
    private List<BagItemEntry> clientBagItemsCache = new ArrayList<>();
    private boolean bagItemsSynced = false;
    private Runnable onBagItemsSynced;

    /**
     * Client-side constructor called from network.
     * Reads block position from buffer and creates client-side ContainerData.
     */
    public GymConfigMenu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData) {
        // Reads only a block position, so the opening side must put exactly one BlockPos at the
        // front of the extra data.
        this(containerId, playerInventory, extraData.readBlockPos(), new SimpleContainerData(DATA_COUNT));
    }

    /**
     * Creates a client-side menu without needing to read from the buffer.
     * This is used when we already have the block position.
     */
    public static GymConfigMenu createClient(int containerId, Inventory playerInventory, BlockPos pos) {
        return new GymConfigMenu(containerId, playerInventory, pos, new SimpleContainerData(DATA_COUNT));
    }

    /**
     * Server-side constructor called when opening the menu.
     */
    public GymConfigMenu(int containerId, Inventory playerInventory, BlockPos pos) {
        // A null clientData selects the server branch, whose slots read from the block entity.
        this(containerId, playerInventory, pos, null);
    }

    /**
     * Unified constructor that handles both client and server cases.
     * @param clientData null for server-side (block entity provides data), non-null for client-side.
     */
    private GymConfigMenu(int containerId, Inventory playerInventory, BlockPos pos, ContainerData clientData) {
        super(ModRegistries.GYM_CONFIG_MENU.get(), containerId);
        this.player = playerInventory.player;
        this.blockPos = pos;
        this.levelAccess = ContainerLevelAccess.create(playerInventory.player.level(), pos);

        // Look up the spawner block entity at the position
        BlockEntity be = playerInventory.player.level().getBlockEntity(pos);
        if (be instanceof GymTrainerSpawnerBlockEntity spawner) {
            this.blockEntity = spawner;
            // Initialize local config from block entity
            this.localConfig = spawner.getBattleConfig();

            // Server-side: create ContainerData backed by block entity
            if (clientData == null) {
                // Every get() reads the block entity's live config, so broadcastChanges() picks up
                // edits without anything writing into this object. Enums travel as ordinals, so
                // their declaration order must match what fromOrdinal() expects on the client.
                // Vanilla sends data slot values as shorts, so each value should stay within 16
                // bits.
                this.data = new ContainerData() {
                    @Override
                    public int get(int index) {
                        GymBattleConfig config = blockEntity.getBattleConfig();
                        return switch (index) {
                            case DATA_FORMAT -> config.format().ordinal();
                            case DATA_TEAM_SIZE -> config.teamSize().ordinal();
                            case DATA_TYPE_INDEX -> config.typeRestriction().ordinal();
                            case DATA_LEVEL_CAP -> config.levelCap();
                            case DATA_LEVEL_CAP_ENABLED -> config.levelCapEnabled() ? 1 : 0;
                            case DATA_BAG_ITEM_MODE -> config.bagItemMode().ordinal();
                            case DATA_AI_DIFFICULTY -> config.aiDifficulty().ordinal();
                            case DATA_TEAM_PREVIEW -> config.teamPreview() ? 1 : 0;
                            case DATA_CLAUSES_BITMASK -> BattleClause.toBitmask(config.enabledClauses());
                            case DATA_MIN_LEVEL -> config.minLevel();
                            case DATA_MIN_LEVEL_ENABLED -> config.minLevelEnabled() ? 1 : 0;
                            case DATA_COOLDOWN_MINUTES -> blockEntity.getStandaloneCooldownMinutes();
                            // Evaluated against this menu's own player, so each viewer's menu
                            // reports that viewer's ownership.
                            case DATA_IS_OWNER -> blockEntity.isOwner(player) ? 1 : 0;
                            default -> 0;
                        };
                    }

                    // No-op on purpose: a value the client writes into a slot never reaches the
                    // block entity through this path.
                    @Override
                    public void set(int index, int value) {
                        // Read-only: values come from the block entity
                    }

                    @Override
                    public int getCount() {
                        return DATA_COUNT;
                    }
                };

                // Defer the bag items sync to a later server task, once the menu is open.
                if (!playerInventory.player.level().isClientSide &&
                        playerInventory.player instanceof ServerPlayer serverPlayer) {
                    // Runs as a later server task rather than inline, because while this
                    // constructor runs the player's containerMenu is not yet this menu and the
                    // check below would fail.
                    serverPlayer.server.execute(() -> {
                        // Revalidate the menu instance - user may have closed or reopened
                        AbstractContainerMenu currentMenu = serverPlayer.containerMenu;
                        // The player may have closed this menu or opened another one before the
                        // task runs; send nothing unless a config menu for the same position is
                        // still open.
                        if (currentMenu instanceof GymConfigMenu openMenu && openMenu.getBlockPos().equals(pos)) {
                            // Use block entity check as session identifier
                            if (openMenu.getBlockEntity() == spawner && serverPlayer.level().isLoaded(pos) && serverPlayer.level().getBlockEntity(pos) == spawner) {
                                // Sends the bag items as they stand when the task runs, not as
                                // they were at construction.
                                GymConfigSyncPacket packet = new GymConfigSyncPacket(pos, spawner.getBattleConfig().bagItems());
                                Services.network().sendToPlayer(serverPlayer, packet);
                            }
                        }
                    });
                }
            } else {
                // Client-side: use provided ContainerData
                this.data = clientData;
            }
        } else {
            // No spawner at pos: defaults are used, and on the server getBagItems() then returns
            // an empty list.
            this.blockEntity = null;
            this.localConfig = GymBattleConfig.defaults();
            this.data = clientData != null ? clientData : new SimpleContainerData(DATA_COUNT);
        }

        // Add all ContainerData slots for client-server synchronization
        addDataSlots(this.data);
    }

    /**
     * Get the local config (persists across screen refreshes).
     */
    public GymBattleConfig getLocalConfig() {
        return localConfig;
    }

    /**
     * Set the local config (updates screen state).
     */
    public void setLocalConfig(GymBattleConfig config) {
        this.localConfig = config;
    }

    /**
     * Get the block position.
     */
    public BlockPos getBlockPos() {
        return blockPos;
    }

    /**
     * Get the block entity (may be null if none was found at the position).
     */
    public GymTrainerSpawnerBlockEntity getBlockEntity() {
        return blockEntity;
    }

    /**
     * Check if this menu is for a spawner that supports a cooldown.
     */
    public boolean supportsCooldown() {
        if (blockEntity != null) {
            return blockEntity.supportsCooldown();
        }
        // Fallback: check block type
        return player.level().getBlockState(blockPos).is(ModRegistries.TRAINER_SPAWNER_BLOCK.get());
    }

    /**
     * Check if the player is the owner of this trainer spawner.
     */
    public boolean isOwner() {
        // Client-side: use synced data from server
        if (player.level().isClientSide) {
            // The client only sees the synced slot, which reads 0 (not owner) until the first data
            // sync arrives.
            return data.get(DATA_IS_OWNER) != 0;
        }
        // Server-side: check directly
        if (blockEntity != null) {
            return blockEntity.isOwner(player);
        }
        return false;
    }

    /**
     * Get the bag items list.
     */
    public List<BagItemEntry> getBagItems() {
        if (player.level().isClientSide) {
            // Stays empty until updateClientBagItems() runs; check isBagItemsSynced() to tell
            // "none yet" from "none".
            return clientBagItemsCache;
        }
        if (blockEntity != null) {
            return blockEntity.getBattleConfig().bagItems();
        }
        return List.of();
    }

    /**
     * Set a callback to be invoked when bag items are synced.
     */
    public void setOnBagItemsSynced(Runnable callback) {
        this.onBagItemsSynced = callback;
    }

    /**
     * Check if bag items have been synced (client-side).
     */
    public boolean isBagItemsSynced() {
        return bagItemsSynced;
    }

    /**
     * Called when bag items are synced from server.
     */
    public void updateClientBagItems(List<BagItemEntry> items) {
        // Kept as an immutable copy, so callers cannot edit the cache through the list they passed
        // or the one getBagItems() returns. A null list or element throws here.
        this.clientBagItemsCache = List.copyOf(items);
        this.bagItemsSynced = true;
        if (onBagItemsSynced != null) {
            // Fires on every sync, not just the first.
            onBagItemsSynced.run();
        }
    }

    /**
     * Called when ContainerData syncs from server. Updates localConfig from the synced values.
     * Note: Bag items are synced separately via GymConfigSyncPacket and stored in cache.
     */
    public void refreshFromDataSlots() {
        // Get bag items - prefer server-sent cache, then preserved localConfig values
        // This prevents resetting bag items to empty when ContainerData syncs
        List<BagItemEntry> preservedBagItems;
        // Priority: items sent by the server, then items already in localConfig, then empty. This
        // keeps a data slot sync from wiping bag items.
        if (bagItemsSynced) {
            preservedBagItems = clientBagItemsCache;
        } else if (localConfig != null && !localConfig.bagItems().isEmpty()) {
            // Preserve locally-modified bag items
            preservedBagItems = localConfig.bagItems();
        } else {
            preservedBagItems = List.of();
        }

        // Clamped to 5..100, so an unsynced 0 becomes 5 and 250 becomes 100.
        int loadedLevelCap = Math.max(5, Math.min(100, data.get(DATA_LEVEL_CAP)));
        boolean loadedLevelCapEnabled = data.get(DATA_LEVEL_CAP_ENABLED) != 0;
        // Min level stays below an enabled level cap and is clamped to at least 1
        int minMaxLevel = loadedLevelCapEnabled ? loadedLevelCap - 1 : 100;

        this.localConfig = new GymBattleConfig(
                GymBattleFormat.fromOrdinal(data.get(DATA_FORMAT)),
                TeamSize.fromOrdinal(data.get(DATA_TEAM_SIZE)),
                PokemonType.fromOrdinal(data.get(DATA_TYPE_INDEX)),
                loadedLevelCap,
                loadedLevelCapEnabled,
                Math.max(1, Math.min(minMaxLevel, data.get(DATA_MIN_LEVEL))),
                data.get(DATA_MIN_LEVEL_ENABLED) != 0,
                BagItemMode.fromOrdinal(data.get(DATA_BAG_ITEM_MODE)),
                AIDifficulty.fromOrdinal(data.get(DATA_AI_DIFFICULTY)),
                data.get(DATA_TEAM_PREVIEW) != 0,
                BattleClause.fromBitmask(data.get(DATA_CLAUSES_BITMASK) & BattleClause.getMaxBitmask()),
                preservedBagItems
        );
    }

    /**
     * Get the current cooldown minutes from synced ContainerData.
     */
    public int getCooldownMinutes() {
        // The raw synced value, not clamped.
        return data.get(DATA_COOLDOWN_MINUTES);
    }

    /**
     * Passes when any of these four block types is still at the position and the player is within
     * reach. Breaking or swapping the block closes the menu.
     */
    @Override
    public boolean stillValid(Player player) {
        // Check against all supported gym spawner block types
        return stillValid(levelAccess, player, ModRegistries.GYM_TRAINER_SPAWNER_BLOCK.get()) ||
               stillValid(levelAccess, player, ModRegistries.GYM_LEADER_SPAWNER_BLOCK.get()) ||
               stillValid(levelAccess, player, ModRegistries.LOCKED_GYM_TRAINER_SPAWNER_BLOCK.get()) ||
               stillValid(levelAccess, player, ModRegistries.TRAINER_SPAWNER_BLOCK.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no item slots, so shift-click never moves anything.
        return ItemStack.EMPTY;
    }
}
