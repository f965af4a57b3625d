/*
 * Block entity for a gym teleport anchor. It stores the linked gym, the owner, an arrival message,
 * the arrival facing, an LP cost and a per-player cooldown map, and writes all of them to NBT.
 * Linking goes through the Gym Linker flow: handleLinkerLink takes the gym UUID from the first
 * buffered controller, and setLinkedGymUUID moves the anchor's entry in GymRegistrySavedData.
 * teleportPlayer checks in a fixed order (side, link, cooldown, safe spot, LP). Only after every
 * check passes does it charge, start the cooldown, move the player and play effects.
 */
package net.galvalor.brecher_trainers.block.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock;
import net.galvalor.brecher_trainers.config.LeagueConfig;
import net.galvalor.brecher_trainers.config.LeagueConfigSnapshot;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.data.LeaguePlayerData;
import net.galvalor.brecher_trainers.network.LeagueDataSyncPacket;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.registry.ModRegistries;
import net.galvalor.brecher_trainers.util.MessageHelper;
import net.galvalor.brecher_trainers.util.OwnableBlockEntity;
import net.galvalor.brecher_trainers.util.PermissionHelper;

import org.jetbrains.annotations.Nullable;

public class GymAnchorBlockEntity extends BlockEntity implements OwnableBlockEntity, GymLinkerInteractable {
    /**
     * Null means unlinked. The registry methods do nothing while it is null, and teleportPlayer
     * refuses with an error.
     */
    private UUID linkedGymUUID;
    private String linkedGymName = "";
    private UUID ownerUUID;
    private String ownerName = "";
    /**
     * Every "{gym_name}" occurrence is replaced with linkedGymName when a player arrives; the
     * result is sent as literal text, not a translation key.
     */
    private String arrivalMessage = "Welcome to {gym_name}!";
    /**
     * Gives the player's yaw on arrival. loadAdditional only accepts horizontal directions for it.
     */
    private Direction facingDirection = Direction.NORTH;
    private int teleportCost = 10; // LP cost to teleport (0 = free)
    /**
     * 300000 ms is 5 × 60 × 1000.
     */
    private long teleportCooldownMs = 300000L; // Default 5 minute cooldown
    /**
     * Maps a player UUID to an absolute wall-clock expiry in epoch milliseconds. Expired entries
     * are removed lazily by canTeleport and pruned on save and load.
     */
    private final Map<UUID, Long> playerTeleportCooldowns = new HashMap<>();
    
    public GymAnchorBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistries.GYM_ANCHOR_BE.get(), pos, state);
    }
    
    public UUID getLinkedGymUUID() {
        return linkedGymUUID;
    }
    
    /**
     * Order matters: unregisterFromRegistry reads the old linkedGymUUID, so it must run before the
     * field is overwritten. Passing the same UUID skips unregistering and registers again. Passing
     * null unregisters and registers nothing.
     */
    public void setLinkedGymUUID(UUID uuid) {
        // Unregister from old gym if changing
        if (linkedGymUUID != null && !linkedGymUUID.equals(uuid)) {
            unregisterFromRegistry();
        }
        
        this.linkedGymUUID = uuid;
        setChanged();
        
        // Register with new gym
        if (uuid != null) {
            syncToRegistry();
        }
    }
    
    public String getLinkedGymName() {
        return linkedGymName;
    }
    
    /**
     * Only marks the entity dirty; the registry entry does not carry the name.
     */
    public void setLinkedGymName(String name) {
        this.linkedGymName = name;
        setChanged();
    }
    
    public UUID getOwnerUUID() {
        return ownerUUID;
    }
    
    public String getOwnerName() {
        return ownerName;
    }
    
    public void setOwner(UUID uuid, String name) {
        this.ownerUUID = uuid;
        this.ownerName = name;
        setChanged();
    }

    @Override
    public void setOwner(net.minecraft.world.entity.player.Player player) {
        setOwner(player.getUUID(), player.getGameProfile().getName());
    }
    
    public String getArrivalMessage() {
        return arrivalMessage;
    }
    
    public void setArrivalMessage(String msg) {
        this.arrivalMessage = msg;
        setChanged();
    }
    
    public Direction getFacingDirection() {
        return facingDirection;
    }
    
    public void setFacingDirection(Direction dir) {
        this.facingDirection = dir;
        setChanged();
    }
    
    public int getTeleportCost() {
        return teleportCost;
    }
    
    /**
     * A negative cost is clamped to 0, e.g. -5 becomes 0. The registry is re-synced so its
     * AnchorInfo carries the new cost; this has no effect client side or while unlinked.
     */
    public void setTeleportCost(int cost) {
        this.teleportCost = Math.max(0, cost);
        setChanged();
        syncToRegistry();
    }

    /**
     * Converts minutes to milliseconds, e.g. 5 becomes 300000. Both values are clamped at zero.
     * Unlike setTeleportCost, this does not call syncToRegistry.
     */
    public void applyConfiguredTeleportDefaults() {
        LeagueConfigSnapshot config = LeagueConfig.get();
        this.teleportCost = Math.max(0, config.defaultTeleportCost);
        this.teleportCooldownMs = Math.max(0L, config.defaultTeleportCooldownMinutes * 60_000L);
        setChanged();
    }
    
    /**
     * Sync anchor data to the global registry
     */
    public void syncToRegistry() {
        // Client side and unlinked anchors are no-ops, and the ServerLevel cast below relies on
        // the isClientSide check.
        if (level == null || level.isClientSide) return;
        if (linkedGymUUID == null) return;
        
        ServerLevel serverLevel = (ServerLevel) level;
        GymRegistrySavedData registry = GymRegistrySavedData.get(serverLevel.getServer());
        
        // The anchor is identified by dimension and position, and carries the current cost.
        GymRegistrySavedData.AnchorInfo anchorInfo = new GymRegistrySavedData.AnchorInfo(
            level.dimension().location(),
            this.worldPosition,
            teleportCost
        );
        
        registry.registerAnchor(linkedGymUUID, anchorInfo);
    }
    
    /**
     * Unregister from the global registry
     */
    public void unregisterFromRegistry() {
        // Same guards as syncToRegistry. Callers must invoke this while linkedGymUUID still holds
        // the gym being left.
        if (level == null || level.isClientSide) return;
        if (linkedGymUUID == null) return;
        
        ServerLevel serverLevel = (ServerLevel) level;
        GymRegistrySavedData registry = GymRegistrySavedData.get(serverLevel.getServer());
        registry.unregisterAnchor(linkedGymUUID, level.dimension().location(), worldPosition);
    }
    
    /**
     * Check if a player can teleport (cooldown check)
     */
    public boolean canTeleport(UUID playerUUID) {
        Long cooldownEnd = playerTeleportCooldowns.get(playerUUID);
        if (cooldownEnd == null) return true;
        
        // An expired entry is removed here, and the entity is marked changed because the map is
        // persisted.
        if (System.currentTimeMillis() >= cooldownEnd) {
            playerTeleportCooldowns.remove(playerUUID);
            setChanged();
            return true;
        }
        return false;
    }
    
    /**
     * Get remaining cooldown time in milliseconds
     */
    public long getTeleportCooldownRemaining(UUID playerUUID) {
        Long cooldownEnd = playerTeleportCooldowns.get(playerUUID);
        if (cooldownEnd == null) return 0;
        
        // Clamped so an expired but not yet removed entry reports 0 instead of a negative value.
        long remaining = cooldownEnd - System.currentTimeMillis();
        return remaining > 0 ? remaining : 0;
    }
    
    /**
     * Apply cooldown to a player after teleporting
     */
    private void applyTeleportCooldown(UUID playerUUID) {
        long now = System.currentTimeMillis();
        playerTeleportCooldowns.put(playerUUID, cooldownExpiry(now, teleportCooldownMs));
        setChanged();
    }

    /**
     * A duration of zero or less returns now, which canTeleport's >= test treats as already
     * expired. Otherwise the sum saturates: with now = 1000 and a duration of Long.MAX_VALUE -
     * 500, the duration exceeds Long.MAX_VALUE - 1000, so the result is Long.MAX_VALUE instead of
     * wrapping negative.
     */
    static long cooldownExpiry(long now, long durationMs) {
        if (durationMs <= 0L) return now;
        return durationMs > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + durationMs;
    }
    
    /**
     * Teleport a player to the arrival position
     * Returns true if successful, false if failed (with error message sent)
     */
    public boolean teleportPlayer(ServerPlayer player) {
        // Returns false on the client without sending any message.
        if (level == null || level.isClientSide) return false;
        
        if (linkedGymUUID == null) {
            MessageHelper.sendError(player, "error.brecher_trainers.anchor_not_linked");
            return false;
        }
        
        UUID playerUUID = player.getUUID();
        
        // Check cooldown
        if (!canTeleport(playerUUID)) {
            // Integer division truncates, so 59999 ms shows as 59s and anything under 1000 ms
            // shows as 0s.
            long remaining = getTeleportCooldownRemaining(playerUUID) / 1000;
            player.sendSystemMessage(
                Component.literal("Teleport on cooldown: " + remaining + "s")
                    .withStyle(ChatFormatting.RED)
            );
            return false;
        }
        
        // Compute arrival position BEFORE charging the player
        BlockPos safePos = findSafeArrivalPos();
        // Finding the arrival spot before charging means a blocked anchor costs no LP and starts
        // no cooldown.
        if (safePos == null) {
            MessageHelper.sendError(player, "error.brecher_trainers.no_safe_teleport");
            return false;
        }

        // Check LP cost
        LeaguePlayerData playerData = Services.playerData().getLeagueData(player);

        // With a cost of 0, both the balance check and the deduction are skipped.
        if (teleportCost > 0 && playerData.getLeaguePoints() < teleportCost) {
            MessageHelper.sendError(player, "error.brecher_trainers.teleport_need_lp", teleportCost);
            return false;
        }
        
        // Deduct LP
        if (teleportCost > 0) {
            playerData.spendPoints(teleportCost);
            // Sends the updated league data to the client after spending.
            LeagueDataSyncPacket.sendToPlayer(player);
            MessageHelper.sendActionBar(player, "actionbar.brecher_trainers.lp_spent", teleportCost, playerData.getLeaguePoints());
        }
        
        // Apply cooldown
        if (teleportCooldownMs > 0) {
            applyTeleportCooldown(playerUUID);
        }
        
        // Teleport the player
        ServerLevel serverLevel = (ServerLevel) level;
        
        // Adding 0.5 centres the player on the block. The target is always the anchor's own level,
        // with yaw from facingDirection and pitch 0.
        player.teleportTo(serverLevel, 
            safePos.getX() + 0.5, safePos.getY(), safePos.getZ() + 0.5,
            facingDirection.toYRot(), 0.0f);
        
        // Effects
        serverLevel.sendParticles(ParticleTypes.PORTAL,
            safePos.getX() + 0.5, safePos.getY() + 1, safePos.getZ() + 0.5,
            30, 0.5, 1.0, 0.5, 0.0);
        
        serverLevel.playSound(null, safePos, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0f, 1.0f);
        
        // Send arrival message
        String message = arrivalMessage.replace("{gym_name}", linkedGymName);
        if (teleportCost > 0) {
            message += " (-" + teleportCost + " LP)";
        }
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.GREEN));
        
        return true;
    }

    @Nullable
    private BlockPos findSafeArrivalPos() {
        // The spot directly above the anchor needs only headroom, because the anchor block itself
        // serves as the floor.
        BlockPos above = worldPosition.above();
        if (hasSafeHeadroom(above)) return above;

        // Searches square rings of radius 1 to 4 at the level above the anchor. The first
        // candidate with both headroom and a floor is returned, scanning dx ascending and then dz.
        for (int radius = 1; radius <= 4; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Skips interior cells so each ring visits only its border: 8 cells at radius
                    // 1 and 16 at radius 2, for 80 candidates in total.
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                    BlockPos candidate = worldPosition.offset(dx, 1, dz);
                    BlockPos floor = candidate.below();
                    if (!hasSafeHeadroom(candidate)) continue;
                    // The block below a candidate must present a sturdy upward face.
                    if (level == null || !level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) continue;
                    return candidate;
                }
            }
        }

        return null;
    }

    /**
     * Requires both feet and head positions to be loaded, the feet position to lie inside the
     * world border, and both cells to have no collision shape and no fluid.
     */
    private boolean hasSafeHeadroom(BlockPos feet) {
        if (level == null || !level.isLoaded(feet) || !level.isLoaded(feet.above())) return false;
        if (!level.getWorldBorder().isWithinBounds(feet)) return false;
        BlockPos head = feet.above();
        return level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                && level.getFluidState(feet).isEmpty()
                && level.getBlockState(head).getCollisionShape(level, head).isEmpty()
                && level.getFluidState(head).isEmpty();
    }

    @Override
    public String getLinkerBufferKey() {
        return "linker.brecher_trainers.added_anchor";
    }

    @Override
    public void handleLinkerLink(LinkerContext ctx) {
        // An empty buffer only shows an action-bar error and leaves the link unchanged.
        if (ctx.buffer().isEmpty()) {
            ctx.player().displayClientMessage(
                    Component.translatable("linker.brecher_trainers.no_controller")
                            .withStyle(ChatFormatting.RED), true);
            return;
        }
        GymControllerBlockEntity controller = null;
        // The first controller in buffer order wins; non-controller and later entries are ignored.
        for (BlockPos bufferedPos : ctx.buffer()) {
            BlockEntity bufferedBe = ctx.level().getBlockEntity(bufferedPos);
            if (bufferedBe instanceof GymControllerBlockEntity c) {
                controller = c;
                break;
            }
        }
        if (controller != null) {
            // When permission is denied nothing changes, and only a ServerPlayer receives the
            // error message.
            if (!PermissionHelper.canEditGymLinks(ctx.player(), controller)) {
                if (ctx.player() instanceof ServerPlayer serverPlayer) {
                    MessageHelper.sendError(serverPlayer, "error.brecher_trainers.not_owner");
                }
                return;
            }
            // Setting the UUID first triggers the registry move; the display name is stored
            // afterwards and only locally.
            setLinkedGymUUID(controller.getGymUUID());
            setLinkedGymName(controller.getLeagueDisplayName());
            ctx.player().displayClientMessage(
                    Component.translatable("linker.brecher_trainers.linked_anchor", controller.getLeagueDisplayName())
                            .withStyle(ChatFormatting.GREEN), true);
        } else {
            ctx.player().displayClientMessage(
                    Component.translatable("linker.brecher_trainers.no_controller")
                            .withStyle(ChatFormatting.RED), true);
        }
    }

    @Override
    public void handleLinkerUnlink(LinkerContext ctx) {
        // The name is captured before clearing so the message can show it; setLinkedGymUUID(null)
        // removes the registry entry.
        if (getLinkedGymUUID() != null) {
            String gymName = getLinkedGymName();
            setLinkedGymUUID(null);
            setLinkedGymName("");
            ctx.player().displayClientMessage(
                    Component.translatable("linker.brecher_trainers.unlinked_anchor", gymName)
                            .withStyle(ChatFormatting.YELLOW), true);
        } else {
            ctx.player().displayClientMessage(
                    Component.translatable("linker.brecher_trainers.not_linked_anchor")
                            .withStyle(ChatFormatting.RED), true);
        }
    }

    @Nullable
    @Override
    public GymLinkedBlock.BlockType getLinkableBlockType() {
        // Returns null because the anchor reports no linkable block type.
        return null;
    }
    
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        
        // Null UUIDs are omitted; loadAdditional treats an absent key as null.
        if (linkedGymUUID != null) {
            tag.putUUID("LinkedGym", linkedGymUUID);
        }
        tag.putString("GymName", linkedGymName);
        
        if (ownerUUID != null) {
            tag.putUUID("OwnerUUID", ownerUUID);
        }
        tag.putString("OwnerName", ownerName);
        
        tag.putString("ArrivalMessage", arrivalMessage);
        tag.putString("Facing", facingDirection.getName());
        tag.putInt("TeleportCost", teleportCost);
        tag.putLong("TeleportCooldown", teleportCooldownMs);
        
        // Saving also prunes expired entries from the live map, not only from the written list.
        long now = System.currentTimeMillis();
        playerTeleportCooldowns.entrySet().removeIf(entry -> entry.getValue() <= now);
        ListTag cooldowns = new ListTag();
        playerTeleportCooldowns.forEach((playerUUID, cooldownEnd) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Player", playerUUID);
            entry.putLong("End", cooldownEnd);
            cooldowns.add(entry);
        });
        // The list is written only when non-empty; on load, getList yields an empty list when the
        // key is absent.
        if (!cooldowns.isEmpty()) {
            tag.put("PlayerTeleportCooldowns", cooldowns);
        }
    }
    
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        
        linkedGymUUID = tag.hasUUID("LinkedGym") ? tag.getUUID("LinkedGym") : null;
        linkedGymName = tag.getString("GymName");
        // Reads "OwnerUUID" first and also accepts an "Owner" UUID key; if neither is present the
        // owner is cleared.
        if (tag.hasUUID("OwnerUUID")) {
            ownerUUID = tag.getUUID("OwnerUUID");
        } else if (tag.hasUUID("Owner")) {
            ownerUUID = tag.getUUID("Owner");
        } else {
            ownerUUID = null;
        }
        ownerName = tag.getString("OwnerName");
        
        // For these keys, an absent key keeps the field's current value instead of resetting it.
        if (tag.contains("ArrivalMessage")) {
            arrivalMessage = tag.getString("ArrivalMessage");
        }
        if (tag.contains("Facing")) {
            Direction loadedFacing = Direction.byName(tag.getString("Facing"));
            if (loadedFacing != null && loadedFacing.getAxis().isHorizontal()) {
                facingDirection = loadedFacing;
            }
        }
        if (tag.contains("TeleportCost")) {
            teleportCost = Math.max(0, tag.getInt("TeleportCost"));
        }
        if (tag.contains("TeleportCooldown")) {
            teleportCooldownMs = Math.max(0L, tag.getLong("TeleportCooldown"));
        }
        // The map is cleared so entries from a previous load do not survive. Entries without a
        // player UUID, or whose End is not in the future, are dropped.
        playerTeleportCooldowns.clear();
        long now = System.currentTimeMillis();
        ListTag cooldowns = tag.getList("PlayerTeleportCooldowns", Tag.TAG_COMPOUND);
        for (int i = 0; i < cooldowns.size(); i++) {
            CompoundTag entry = cooldowns.getCompound(i);
            long cooldownEnd = entry.getLong("End");
            if (entry.hasUUID("Player") && cooldownEnd > now) {
                playerTeleportCooldowns.put(entry.getUUID("Player"), cooldownEnd);
            }
        }
    }

    /**
     * Public override that satisfies GymLinkerInteractable.getBlockPos by delegating to
     * BlockEntity.
     */
    @Override
    public BlockPos getBlockPos() {
        return super.getBlockPos();
    }

    @Nullable
    @Override
    public Level getLevel() {
        return super.getLevel();
    }
}
