/*
 * Implements a shop NPC: on the server a right-click opens the league shop menu through the
 * platform service, then starts a short cooldown that also stops new strolls. Its offers come from
 * the first source available, in order: its own custom trades, the configured preset named by
 * presetId, the basic_shop preset, or an empty list. Custom trades are kept unique by trade id and
 * within VendorConfig.MAX_CUSTOM_TRADES. Most changes to custom trades or the preset resync every
 * open shop menu bound to this vendor. Trades are saved through the TradeOffer codec and loaded
 * with a fallback to a per-entry legacy format. Damage immunity uses a vendor flag of its own, and
 * the vanilla invulnerable flag is cleared on load.
 */
package net.galvalor.brecher_trainers.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.shop.TradeOffer;
import net.galvalor.brecher_trainers.shop.TradePreset;
import net.galvalor.brecher_trainers.shop.VendorConfig;
import net.galvalor.brecher_trainers.util.MessageHelper;

import org.jetbrains.annotations.Nullable;

public class LeagueVendorEntity extends PathfinderMob {

    /**
     * Synced data lets clients read the vendor name and preset id as well as the server.
     */
    private static final EntityDataAccessor<String> DATA_VENDOR_NAME = SynchedEntityData.defineId(LeagueVendorEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_PRESET_ID = SynchedEntityData.defineId(LeagueVendorEntity.class, EntityDataSerializers.STRING);

    /**
     * When not empty, this list replaces the preset's offers completely.
     */
    private final List<TradeOffer> customTrades = new ArrayList<>();
    private String presetId = "basic_shop";
    private BlockPos homePos = null;
    /**
     * Radius in blocks around homePos. Once the vendor is beyond it, the stroll goal aims back at
     * home; the value is clamped to zero or more.
     */
    private int maxWanderDistance = 5;
    /**
     * Separate from the vanilla invulnerable flag, which readAdditionalSaveData clears, so hurt()
     * checks this flag alone.
     */
    private boolean vendorInvulnerable = true;
    /**
     * Ticks left before the next click is accepted. It is set to 10 after each handled click and
     * counted down in tick().
     */
    private int interactionCooldown = 0;

    public LeagueVendorEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.25D)
                .add(Attributes.FOLLOW_RANGE, 16.0D);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(2, new RandomLookAroundGoal(this));
        this.goalSelector.addGoal(3, new WaterAvoidingRandomStrollGoal(this, 0.6D) {
            @Override
            public boolean canUse() {
                // No new stroll starts during the cooldown. A stroll already running keeps going.
                if (LeagueVendorEntity.this.interactionCooldown > 0) return false;
                return super.canUse();
            }

            @Nullable
            @Override
            protected net.minecraft.world.phys.Vec3 getPosition() {
                if (LeagueVendorEntity.this.homePos != null) {
                    net.minecraft.world.phys.Vec3 home = net.minecraft.world.phys.Vec3.atCenterOf(LeagueVendorEntity.this.homePos);
                    // Compares squared distances, so no square root is needed. With
                    // maxWanderDistance 5, home is chosen once the vendor is more than 5 blocks
                    // (squared 25) from the centre of the home block. With 0, any distance from
                    // that centre sends it back.
                    if (LeagueVendorEntity.this.position().distanceToSqr(home) > LeagueVendorEntity.this.maxWanderDistance * LeagueVendorEntity.this.maxWanderDistance) {
                        return home;
                    }
                }
                // With no home set, or while inside the radius, the normal random target is used.
                // That target is not clamped, so a stroll can end past the radius and is pulled
                // back on the next pick.
                return super.getPosition();
            }
        });
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_VENDOR_NAME, "League Vendor");
        builder.define(DATA_PRESET_ID, "basic_shop");
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The client reports success without doing anything, and all shop logic runs on the
        // server.
        if (this.level().isClientSide) return InteractionResult.SUCCESS;

        // Clicks during the cooldown are passed on unhandled, so repeated clicks don't reopen the
        // menu.
        if (this.interactionCooldown > 0) return InteractionResult.PASS;

        if (player instanceof ServerPlayer serverPlayer) {
            if (!net.galvalor.brecher_trainers.shop.ShopConfig.get().shopsEnabled) {
                MessageHelper.sendError(serverPlayer, "error.brecher_trainers.shops_disabled");
                // The cooldown applies even when shops are disabled, which limits how often the
                // error message is sent.
                this.interactionCooldown = 10;
                return InteractionResult.CONSUME;
            }

            openShopMenu(serverPlayer);

            this.interactionCooldown = 10;
            return InteractionResult.CONSUME;
        }

        // Interactions from non-server players fall back to the vanilla handling.
        return super.mobInteract(player, hand);
    }

    private void openShopMenu(ServerPlayer player) {
        // Use platform-specific hook to open the menu
        net.galvalor.brecher_trainers.platform.Services.platform().openLeagueShopMenu(player, this.getId());
    }

    public List<TradeOffer> getTrades() {
        if (!customTrades.isEmpty()) {
            // Returns a read-only view of the live list, not a snapshot, so later edits show
            // through it.
            return Collections.unmodifiableList(customTrades);
        }

        TradePreset preset = net.galvalor.brecher_trainers.shop.ShopConfig.get().getPreset(presetId);
        if (preset != null) {
            return preset.getTrades();
        }

        // The preset id may name a preset that is no longer configured, so basic_shop serves as
        // the fallback catalog.
        TradePreset fallback = net.galvalor.brecher_trainers.shop.ShopConfig.get().getPreset("basic_shop");
        return fallback != null ? fallback.getTrades() : Collections.emptyList();
    }

    public void setCustomTrades(List<TradeOffer> trades) {
        // Replaces the list, then resyncs open menus. replaceCustomTrades on its own, as used
        // while loading, skips the resync.
        this.replaceCustomTrades(trades);
        this.resyncOpenMenus();
    }

    /**
     * Clears first, then keeps the first trade for each id in input order and stops at the cap.
     * For ids [a, b, a, c] the result is [a, b, c]. A null list throws before anything is cleared.
     * A null entry throws partway through and leaves the trades accepted before it.
     */
    private void replaceCustomTrades(List<TradeOffer> trades) {
        Objects.requireNonNull(trades, "trades");
        this.customTrades.clear();
        Set<String> seenTradeIds = new HashSet<>();

        for (TradeOffer trade : trades) {
            if (this.customTrades.size() >= VendorConfig.MAX_CUSTOM_TRADES) {
                Constants.LOG.warn("Discarding excess custom trades on vendor at {}; maximum is {}",
                        this.blockPosition(), VendorConfig.MAX_CUSTOM_TRADES);
                break;
            }
            Objects.requireNonNull(trade, "trade");
            if (seenTradeIds.add(trade.tradeId())) {
                this.customTrades.add(trade);
            } else {
                Constants.LOG.warn("Ignoring duplicate custom trade '{}' on vendor at {}",
                        trade.tradeId(), this.blockPosition());
            }
        }
    }

    public void clearCustomTrades() {
        this.customTrades.clear();
        this.resyncOpenMenus();
    }

    public void addCustomTrade(TradeOffer trade) {
        // Replacing an existing id does not grow the list, so the cap only applies to new ids. The
        // replacement goes to the end of the list, which changes its position.
        boolean replaced = this.customTrades.removeIf(existing -> existing.tradeId().equals(trade.tradeId()));
        if (!replaced && this.customTrades.size() >= VendorConfig.MAX_CUSTOM_TRADES) {
            throw new IllegalStateException("custom trade count exceeds 256");
        }
        this.customTrades.add(trade);
        this.resyncOpenMenus();
    }

    public boolean removeCustomTrade(String tradeId) {
        // Open menus are resynced only when something was actually removed.
        boolean removed = this.customTrades.removeIf(trade -> trade.tradeId().equals(tradeId));
        if (removed) this.resyncOpenMenus();
        return removed;
    }

    public boolean hasCustomTrades() {
        return !this.customTrades.isEmpty();
    }

    public boolean isCustomTrade(String tradeId) {
        return this.customTrades.stream().anyMatch(trade -> trade.tradeId().equals(tradeId));
    }

    public boolean applyPreset(String presetId) {
        // For an unknown id, the preset, the synced id and the custom trades all stay unchanged.
        if (net.galvalor.brecher_trainers.shop.ShopConfig.get().hasPreset(presetId)) {
            this.presetId = presetId;
            this.entityData.set(DATA_PRESET_ID, presetId);
            // Custom trades are cleared because they would otherwise keep overriding the new
            // preset.
            this.customTrades.clear();
            this.resyncOpenMenus();
            Constants.LOG.info("Applied preset '{}' to vendor at {}",
                    presetId, this.blockPosition());
            return true;
        } else {
            Constants.LOG.warn("Unknown preset '{}', keeping current preset", presetId);
            return false;
        }
    }

    public String getPresetId() {
        return this.presetId;
    }

    /**
     * Purchase scope for this physical vendor.
     *
     * <p>Custom vendors are identified by their UUID rather than their
     * display name. Preset vendors use their preset identifier as a shared
     * catalog scope.</p>
     */
    public String getPurchaseScopeId() {
        // A custom catalog is unique to this entity, so its scope uses the UUID, which is stable
        // across renames, unlike the display name.
        if (!this.customTrades.isEmpty()) {
            return "custom_vendor:" + this.getUUID();
        }
        return this.getPresetPurchaseScopeId();
    }

    /**
     * Legacy purchase scope, always based on the preset identifier.
     */
    public String getLegacyPurchaseScopeId() {
        return this.getPresetPurchaseScopeId();
    }

    /**
     * Resolves in the same order as getTrades: the configured preset, then basic_shop, then the
     * stored id even when it is unknown.
     */
    private String getPresetPurchaseScopeId() {
        if (net.galvalor.brecher_trainers.shop.ShopConfig.get().hasPreset(this.presetId)) {
            return this.presetId;
        }
        return net.galvalor.brecher_trainers.shop.ShopConfig.get().hasPreset("basic_shop")
                ? "basic_shop"
                : this.presetId;
    }

    private void resyncOpenMenus() {
        // Has no effect on the client side, where there is no player list to scan.
        if (!(this.level() instanceof net.minecraft.server.level.ServerLevel serverLevel)) return;
        for (ServerPlayer player : serverLevel.getServer().getPlayerList().getPlayers()) {
            // Refreshes only the menus bound to this exact instance, compared by reference, across
            // all online players.
            if (player.containerMenu instanceof net.galvalor.brecher_trainers.menu.LeagueShopMenu menu
                    && menu.getVendor() == this) {
                menu.resyncShopData(player);
            }
        }
    }

    public void applyConfig(net.galvalor.brecher_trainers.shop.VendorConfig config) {
        setVendorName(config.name());
        // Trades in the config take priority. Otherwise the preset is applied, which clears the
        // custom trades if the preset is known and keeps them if it is not.
        if (!config.trades().isEmpty()) {
            setCustomTrades(config.trades());
        } else {
            applyPreset(config.preset());
        }
        setMaxWanderDistance(config.wander());
        // Sets the field directly because this flag has no setter; the change is saved on the next
        // write.
        this.vendorInvulnerable = config.invulnerable();
    }

    public String getVendorName() {
        return this.entityData.get(DATA_VENDOR_NAME);
    }

    public void setVendorName(String name) {
        // Sanitize the name before it is stored in entity metadata.
        this.entityData.set(DATA_VENDOR_NAME,
                net.galvalor.brecher_trainers.shop.VendorConfig.sanitizePersistedName(name));
    }

    @Override
    public Component getName() {
        // The displayed name always comes from the synced vendor name, not from a vanilla custom
        // name or the entity type.
        return Component.literal(getVendorName());
    }

    public void setHomePos(BlockPos pos) {
        // Only the stroll goal's target choice reads this; unlike the trainer entity, no pathing
        // restriction is set here.
        this.homePos = pos;
    }

    public BlockPos getHomePos() {
        return homePos;
    }

    public void setMaxWanderDistance(int distance) {
        // A negative radius becomes 0, which means any distance from home triggers a return.
        this.maxWanderDistance = Math.max(0, distance);
    }

    public boolean isVendorInvulnerable() {
        return vendorInvulnerable;
    }

    @Override
    public void tick() {
        super.tick();
        if (this.interactionCooldown > 0) {
            this.interactionCooldown--;
        }
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.VILLAGER_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return SoundEvents.VILLAGER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.VILLAGER_DEATH;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The checks run in a fixed order: damage that bypasses invulnerability always applies,
        // then hits from creative-mode players, and only then does the vendor flag block damage.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurt(source, amount);
        }

        if (source.getEntity() instanceof Player player && player.isCreative()) {
            return super.hurt(source, amount);
        }

        if (this.vendorInvulnerable) {
            return false;
        }

        return super.hurt(source, amount);
    }

    @Override
    public boolean isPushable() {
        // Together with the empty pushEntities, the vendor neither gets pushed nor pushes others,
        // so crowding players can't move it off its spot.
        return false;
    }

    @Override
    protected void pushEntities() {
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("VendorName", getVendorName());
        tag.putString("PresetId", this.presetId);
        tag.putInt("MaxWander", this.maxWanderDistance);
        tag.putBoolean("VendorInvulnerable", this.vendorInvulnerable);

        if (homePos != null) {
            tag.putLong("HomePos", homePos.asLong());
        }

        // Written only when not empty. Loading clears the list first, so a missing key reads back
        // as no custom trades. On an encoding error any partial result is still saved.
        if (!customTrades.isEmpty()) {
            TradeOffer.CODEC.listOf()
                    .encodeStart(NbtOps.INSTANCE, customTrades)
                    .resultOrPartial(error -> Constants.LOG.error("Failed to encode custom trades: {}", error))
                    .ifPresent(nbt -> tag.put("CustomTrades", nbt));
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);

        // The vanilla loader has just read the Invulnerable tag, so that value is captured before
        // the flag is cleared. Saves without VendorInvulnerable inherit it, and saves with neither
        // tag default to invulnerable.
        boolean legacyInvulnerable = this.isInvulnerable();
        this.setInvulnerable(false);
        if (tag.contains("VendorInvulnerable", Tag.TAG_BYTE)) {
            this.vendorInvulnerable = tag.getBoolean("VendorInvulnerable");
        } else if (tag.contains("Invulnerable", Tag.TAG_BYTE)) {
            this.vendorInvulnerable = legacyInvulnerable;
        } else {
            this.vendorInvulnerable = true;
        }

        if (tag.contains("VendorName")) {
            // Goes through setVendorName, so a saved name is sanitized just like a name set at
            // runtime.
            setVendorName(tag.getString("VendorName"));
        }

        if (tag.contains("PresetId")) {
            String persistedPresetId = tag.getString("PresetId");
            // A malformed saved id is replaced with the sanitized one and logged, and the synced
            // copy is updated to match.
            this.presetId = net.galvalor.brecher_trainers.shop.TradePreset
                    .sanitizePersistedPresetId(persistedPresetId);
            if (!this.presetId.equals(persistedPresetId)) {
                Constants.LOG.warn("Reset malformed preset ID on vendor at {} to '{}'",
                        blockPosition(), this.presetId);
            }
            this.entityData.set(DATA_PRESET_ID, this.presetId);
        }

        if (tag.contains("MaxWander")) {
            // Clamped the same way as setMaxWanderDistance, so a negative saved value becomes 0.
            this.maxWanderDistance = Math.max(0, tag.getInt("MaxWander"));
        }

        if (tag.contains("HomePos")) {
            this.homePos = BlockPos.of(tag.getLong("HomePos"));
        }

        // Clearing first makes a reload replace the in-memory trades rather than add to them.
        this.customTrades.clear();
        if (tag.contains("CustomTrades")) {
            Tag customTradesTag = tag.get("CustomTrades");

            // Tries to decode the whole list in the current codec format first. The legacy reader
            // runs only when that produces no result at all.
            Optional<List<TradeOffer>> result = TradeOffer.CODEC.listOf()
                    .parse(NbtOps.INSTANCE, customTradesTag)
                    .resultOrPartial(error -> Constants.LOG.debug("Codec parse failed, trying legacy format: {}", error));

            if (result.isPresent()) {
                replaceCustomTrades(result.get());
            } else {
                loadLegacyCustomTrades(tag);
            }
        }
    }

    /**
     * Each legacy compound is decoded on its own, so a bad entry is skipped with a warning instead
     * of losing the whole list. The cap and duplicate rules are then applied by
     * replaceCustomTrades.
     */
    private void loadLegacyCustomTrades(CompoundTag tag) {
        if (tag.contains("CustomTrades", Tag.TAG_LIST)) {
            net.minecraft.nbt.ListTag tradeList = tag.getList("CustomTrades", Tag.TAG_COMPOUND);
            List<TradeOffer> loadedTrades = new ArrayList<>();
            for (int i = 0; i < tradeList.size(); i++) {
                try {
                    loadedTrades.add(TradeOffer.fromNbt(tradeList.getCompound(i)));
                } catch (Exception e) {
                    Constants.LOG.warn("Failed to load legacy trade at index {}: {}", i, e.getMessage());
                }
            }
            replaceCustomTrades(loadedTrades);
            if (!customTrades.isEmpty()) {
                Constants.LOG.info("Loaded {} trades from legacy format for vendor at {}",
                        customTrades.size(), blockPosition());
            }
        }
    }

    @Nullable
    @Override
    public net.minecraft.world.entity.SpawnGroupData finalizeSpawn(
            ServerLevelAccessor level,
            DifficultyInstance difficulty,
            MobSpawnType spawnType,
            @Nullable net.minecraft.world.entity.SpawnGroupData groupData) {
        // The spawn position becomes home, so the wander radius is measured from where the vendor
        // first appeared.
        this.homePos = this.blockPosition();
        return super.finalizeSpawn(level, difficulty, spawnType, groupData);
    }
}
