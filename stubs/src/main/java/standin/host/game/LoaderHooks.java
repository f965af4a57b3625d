// Host part: the points where a loader (Fabric API's mixins, NeoForge's patches) fires its events into the game; a host installs one with Hooks.install.
package standin.host.game;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;

import java.util.List;

/** Every method does by default what a plain game with no loader does (mostly nothing). */
public interface LoaderHooks {
    // --- server lifecycle (the game core calls these in this order)

    /** Reload listeners the loader adds to the server's data reload (run at start and on a data reload). */
    default List<PreparableReloadListener> serverReloadListeners() { return List.of(); }

    default void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) { }

    default void serverStarting(MinecraftServer server) { }

    default void serverStarted(MinecraftServer server) { }

    default void dataPackReloaded(MinecraftServer server, ResourceManager resources, boolean success) { }

    default void serverStopping(MinecraftServer server) { }

    default void serverStopped(MinecraftServer server) { }

    // --- ticks

    default void startServerTick(MinecraftServer server) { }

    default void endServerTick(MinecraftServer server) { }

    default void startLevelTick(ServerLevel level) { }

    default void endLevelTick(ServerLevel level) { }

    // --- world

    default void chunkLoad(ServerLevel level, LevelChunk chunk) { }

    default void entityLoad(Entity entity, ServerLevel level) { }

    default void entityUnload(Entity entity, ServerLevel level) { }

    default void startTracking(Entity entity, ServerPlayer player) { }

    default void livingDeath(LivingEntity entity, DamageSource source) { }

    /** Loader data kept with an entity (written into / read from its save tag). */
    default void saveEntityData(Entity entity, CompoundTag tag) { }

    default void loadEntityData(Entity entity, CompoundTag tag) { }

    // --- players

    default void playerJoin(ServerPlayer player) { }

    default void playerLeave(ServerPlayer player) { }

    default void playerChangedDimension(ServerPlayer player, ServerLevel origin, ServerLevel destination) { }

    /** Before the block's own use: anything but PASS ends the use with that result. */
    default InteractionResult useBlock(ServerPlayer player, Level level, InteractionHand hand, BlockHitResult hit) { return InteractionResult.PASS; }

    /** Before the entity's own interaction: anything but PASS ends it with that result. */
    default InteractionResult useEntity(ServerPlayer player, Level level, InteractionHand hand, Entity entity) { return InteractionResult.PASS; }

    /** False cancels the break. */
    default boolean beforeBlockBreak(ServerPlayer player, Level level, BlockPos pos, BlockState state, BlockEntity blockEntity) { return true; }

    default void afterBlockBreak(ServerPlayer player, Level level, BlockPos pos, BlockState state, BlockEntity blockEntity) { }

    /** True when the loader sent the client its own open-screen message for this menu (else the vanilla packet goes). */
    default boolean openMenu(ServerPlayer player, MenuProvider provider, AbstractContainerMenu menu) { return false; }

    // --- network

    /** The codec the loader registered for a payload id, for the given direction; null if none. */
    default StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> payloadCodec(ResourceLocation id, boolean toClient) { return null; }

    default void serverPayload(ServerPlayer player, CustomPacketPayload payload) { }

    // --- the in-process client

    default List<PreparableReloadListener> clientReloadListeners() { return List.of(); }

    default void clientJoin(GameClient client) { }

    default void clientPayload(GameClient client, CustomPacketPayload payload) { }

    default void clientOpenScreen(GameClient client, ClientboundOpenScreenPacket packet) { }

    default void clientTick(GameClient client) { }

    /** An entity left the client's level (the server removed it, or the player changed dimension). */
    default void clientEntityUnload(Entity entity, ClientLevel level) { }

    /** A block entity of a chunk the client received takes its update tag: the game loads it. */
    default void clientChunkBlockEntity(BlockEntity blockEntity, CompoundTag tag, HolderLookup.Provider registries) { blockEntity.loadWithComponents(tag, registries); }

    default void clientDisconnect(GameClient client) { }
}
