// Host part: NeoForge's patches into the game: each game hook posts the matching NeoForge event on NeoForge.EVENT_BUS (or runs NeoForge's networking and attachments).
package standin.host.neoforge;

import java.util.List;
import java.util.function.BooleanSupplier;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.HolderLookup;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import standin.host.game.ClientSide;
import standin.host.game.GameClient;
import standin.host.game.LoaderHooks;

final class NeoForgeHooks implements LoaderHooks {
    /** The stand-in server ticks as fast as it is asked: no tick has time to spare. */
    private static final BooleanSupplier NO_TIME_LEFT = () -> false;

    private final List<PreparableReloadListener> clientReloadListeners;
    /** The game client (none on a dedicated server). */
    private final Minecraft minecraft;

    NeoForgeHooks(List<PreparableReloadListener> clientReloadListeners, Minecraft minecraft) {
        this.clientReloadListeners = clientReloadListeners;
        this.minecraft = minecraft;
    }

    private static <T extends Event> T post(T event) { return NeoForge.EVENT_BUS.post(event); }

    // --- server lifecycle

    @Override
    public List<PreparableReloadListener> serverReloadListeners() { return post(new AddReloadListenerEvent()).getListeners(); }

    @Override
    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) { post(new RegisterCommandsEvent(dispatcher)); }

    @Override
    public void serverStarting(MinecraftServer server) {
        // ServerAboutToStartEvent and ServerStartingEvent fire back to back here, whereas NeoForge
        // fires the first before the server's levels are created and the second after they load.
        ServerLifecycleHooks.handleServerAboutToStart(server);
        ServerLifecycleHooks.handleServerStarting(server);
    }

    @Override
    public void serverStarted(MinecraftServer server) { ServerLifecycleHooks.handleServerStarted(server); }

    @Override
    public void dataPackReloaded(MinecraftServer server, ResourceManager resources, boolean success) {
        // After a successful reload the game sends the data packs to every player (player null).
        if (success) post(new OnDatapackSyncEvent(server.getPlayerList(), null));
    }

    @Override
    public void serverStopping(MinecraftServer server) { ServerLifecycleHooks.handleServerStopping(server); }

    @Override
    public void serverStopped(MinecraftServer server) { ServerLifecycleHooks.handleServerStopped(server); }

    // --- ticks

    @Override
    public void startServerTick(MinecraftServer server) { post(new ServerTickEvent.Pre(NO_TIME_LEFT, server)); }

    /**
     * Like startServerTick, this passes NO_TIME_LEFT where NeoForge passes the server's own
     * haveTime check, so hasTime() on these tick events is always false here.
     */
    @Override
    public void endServerTick(MinecraftServer server) { post(new ServerTickEvent.Post(NO_TIME_LEFT, server)); }

    @Override
    public void startLevelTick(ServerLevel level) { post(new LevelTickEvent.Pre(NO_TIME_LEFT, level)); }

    @Override
    public void endLevelTick(ServerLevel level) { post(new LevelTickEvent.Post(NO_TIME_LEFT, level)); }

    // --- world

    @Override
    public void chunkLoad(ServerLevel level, LevelChunk chunk) { post(new ChunkEvent.Load(chunk, level, false)); }

    /**
     * loadedFromDisk is always false, where NeoForge passes true for an entity read from a saved
     * chunk; likewise chunkLoad above always sends ChunkEvent.Load with newChunk false, where
     * NeoForge passes true for a freshly generated chunk.
     */
    @Override
    public void entityLoad(Entity entity, ServerLevel level) { post(new EntityJoinLevelEvent(entity, level, false)); }

    @Override
    public void entityUnload(Entity entity, ServerLevel level) { post(new EntityLeaveLevelEvent(entity, level)); }

    @Override
    public void startTracking(Entity entity, ServerPlayer player) { post(new PlayerEvent.StartTracking(player, entity)); }

    @Override
    public void livingDeath(LivingEntity entity, DamageSource source) { post(new LivingDeathEvent(entity, source)); }

    @Override
    public void saveEntityData(Entity entity, CompoundTag tag) {
        CompoundTag attachments = entity.serializeAttachments(entity.registryAccess());
        if (attachments != null) tag.put(AttachmentHolder.ATTACHMENTS_NBT_KEY, attachments);
    }

    @Override
    public void loadEntityData(Entity entity, CompoundTag tag) {
        if (tag.contains(AttachmentHolder.ATTACHMENTS_NBT_KEY, net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            entity.deserializeAttachments(entity.registryAccess(), tag.getCompound(AttachmentHolder.ATTACHMENTS_NBT_KEY));
        }
    }

    // --- players

    @Override
    public void playerJoin(ServerPlayer player) {
        // The joining player is sent the data packs first, then the login event fires.
        post(new OnDatapackSyncEvent(player.getServer().getPlayerList(), player));
        post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @Override
    public void playerLeave(ServerPlayer player) { post(new PlayerEvent.PlayerLoggedOutEvent(player)); }

    @Override
    public void playerChangedDimension(ServerPlayer player, ServerLevel origin, ServerLevel destination) {
        post(new PlayerEvent.PlayerChangedDimensionEvent(player, origin.dimension(), destination.dimension()));
    }

    @Override
    public InteractionResult useBlock(ServerPlayer player, Level level, InteractionHand hand, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = post(new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit));
        return event.isCanceled() ? event.getCancellationResult() : InteractionResult.PASS;
    }

    @Override
    public InteractionResult useEntity(ServerPlayer player, Level level, InteractionHand hand, Entity entity) {
        PlayerInteractEvent.EntityInteract event = post(new PlayerInteractEvent.EntityInteract(player, hand, entity));
        return event.isCanceled() ? event.getCancellationResult() : InteractionResult.PASS;
    }

    @Override
    public boolean beforeBlockBreak(ServerPlayer player, Level level, BlockPos pos, BlockState state, BlockEntity blockEntity) {
        return !post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled();
    }

    // --- network

    @Override
    public StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> payloadCodec(ResourceLocation id, boolean toClient) {
        NetworkRegistry.PayloadRegistration<?> registration = NetworkRegistry.get(toClient ? NetworkRegistry.Flow.TO_CLIENT : NetworkRegistry.Flow.TO_SERVER, id);
        return registration == null ? null : registration.codec();
    }

    @Override
    public void serverPayload(ServerPlayer player, CustomPacketPayload payload) {
        NetworkRegistry.handle(payload, NetworkRegistry.Flow.TO_SERVER, new PayloadContext(player.getServer(), player, null));
    }

    // --- the in-process client

    @Override
    public void clientJoin(GameClient client) {
        PacketDistributor.setClientConnection(client::send);
        if (minecraft != null) ClientSide.login(minecraft, client.profile());
    }

    @Override
    public void clientPayload(GameClient client, CustomPacketPayload payload) {
        // The client's main thread is the one delivering the payload: queued work runs right away.
        NetworkRegistry.handle(payload, NetworkRegistry.Flow.TO_CLIENT, new PayloadContext(Runnable::run, null, client));
    }

    @Override
    public List<PreparableReloadListener> clientReloadListeners() { return clientReloadListeners; }

    /** A plain menu opens its registered screen, as the vanilla client does. */
    @Override
    public void clientOpenScreen(GameClient client, ClientboundOpenScreenPacket packet) { ClientSide.openMenuScreen(minecraft, packet); }

    @Override
    public void clientTick(GameClient client) {
        // minecraft.tick() runs before ClientTickEvent.Pre is posted, whereas NeoForge posts Pre
        // at the start of Minecraft.tick and Post at its end. The client level's tick events are
        // posted here between them instead.
        if (minecraft != null) minecraft.tick();
        post(new ClientTickEvent.Pre());
        // the client's level ticks
        if (minecraft != null && minecraft.level != null) {
            post(new LevelTickEvent.Pre(NO_TIME_LEFT, minecraft.level));
            post(new LevelTickEvent.Post(NO_TIME_LEFT, minecraft.level));
        }
        post(new ClientTickEvent.Post());
    }

    @Override
    public void clientEntityUnload(Entity entity, ClientLevel level) { post(new EntityLeaveLevelEvent(entity, level)); }

    /** NeoForge's patch: a chunk's block entity takes its tag through handleUpdateTag. */
    @Override
    public void clientChunkBlockEntity(BlockEntity blockEntity, CompoundTag tag, HolderLookup.Provider registries) { blockEntity.handleUpdateTag(tag, registries); }

    @Override
    public void clientDisconnect(GameClient client) {
        post(new ClientPlayerNetworkEvent.LoggingOut());
        PacketDistributor.setClientConnection(null);
        if (minecraft != null) ClientSide.logout(minecraft);
    }
}
