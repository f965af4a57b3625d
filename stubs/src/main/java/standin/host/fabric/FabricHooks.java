// Host part (Fabric Loader + Fabric API + Cardinal Components): where Fabric API's mixins would fire its events into the game, and its networking and screen handlers meet the game core.
package standin.host.fabric;

import com.mojang.brigadier.CommandDispatcher;
import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType;
import net.fabricmc.fabric.impl.networking.PayloadTypeRegistryImpl;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import org.ladysnake.cca.api.v3.component.ComponentKey;
import org.ladysnake.cca.api.v3.component.ComponentRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import standin.host.game.ClientSide;
import standin.host.game.GameClient;
import standin.host.game.LoaderHooks;

import java.util.ArrayList;
import java.util.List;

final class FabricHooks implements LoaderHooks {
    private static final Logger LOG = LoggerFactory.getLogger("standin/fabric");
    /** Where Cardinal Components keeps an entity's components in its save tag. */
    private static final String CCA_TAG = "cardinal_components";
    private static final CommandBuildContext BUILD_CONTEXT = new CommandBuildContext() { };

    /** The last extended menu the client was told to open, as decoded (for the client's screens). */
    record OpenedMenu(MenuType<?> type, int syncId, String title, Object data) {
    }

    private volatile OpenedMenu lastOpened;
    private Minecraft minecraft;
    private ClientPacketListener clientListener;

    OpenedMenu lastOpened() { return lastOpened; }

    /** The game client the client-side events are about. */
    void setMinecraft(Minecraft minecraft) { this.minecraft = minecraft; }

    // --- server lifecycle

    @Override
    public List<PreparableReloadListener> serverReloadListeners() { return new ArrayList<>(ResourceManagerHelper.get(PackType.SERVER_DATA).getListeners()); }

    @Override
    public List<PreparableReloadListener> clientReloadListeners() { return new ArrayList<>(ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).getListeners()); }

    @Override
    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, BUILD_CONTEXT, Commands.CommandSelection.INTEGRATED);
    }

    @Override
    public void serverStarting(MinecraftServer server) { ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server); }

    @Override
    public void serverStarted(MinecraftServer server) { ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server); }

    @Override
    public void dataPackReloaded(MinecraftServer server, ResourceManager resources, boolean success) {
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.invoker().endDataPackReload(server, resources, success);
    }

    @Override
    public void serverStopping(MinecraftServer server) { ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server); }

    @Override
    public void serverStopped(MinecraftServer server) { ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server); }

    // --- ticks

    @Override
    public void startServerTick(MinecraftServer server) { ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(server); }

    @Override
    public void endServerTick(MinecraftServer server) { ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server); }

    @Override
    public void startLevelTick(ServerLevel level) { ServerTickEvents.START_WORLD_TICK.invoker().onStartTick(level); }

    @Override
    public void endLevelTick(ServerLevel level) { ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(level); }

    // --- world

    @Override
    public void chunkLoad(ServerLevel level, LevelChunk chunk) { ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk); }

    @Override
    public void entityLoad(Entity entity, ServerLevel level) { ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, level); }

    @Override
    public void entityUnload(Entity entity, ServerLevel level) { ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, level); }

    @Override
    public void startTracking(Entity entity, ServerPlayer player) { EntityTrackingEvents.START_TRACKING.invoker().onStartTracking(entity, player); }

    @Override
    public void livingDeath(LivingEntity entity, DamageSource source) { ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(entity, source); }

    /** Cardinal Components writes each component of the entity under its id. */
    @Override
    public void saveEntityData(Entity entity, CompoundTag tag) {
        CompoundTag components = new CompoundTag();
        ComponentRegistry.stream().forEach(key -> {
            org.ladysnake.cca.api.v3.component.Component component = key.getNullable(entity);
            if (component == null) return;
            CompoundTag saved = new CompoundTag();
            // Components are written with RegistryAccess.EMPTY here, where Cardinal Components
            // passes the registries of the entity's world to writeToNbt.
            component.writeToNbt(saved, RegistryAccess.EMPTY);
            components.put(key.getId().toString(), saved);
        });
        if (!components.isEmpty()) tag.put(CCA_TAG, components);
    }

    @Override
    public void loadEntityData(Entity entity, CompoundTag tag) {
        CompoundTag components = tag.getCompound(CCA_TAG);
        for (String id : components.getAllKeys()) {
            ResourceLocation location = ResourceLocation.tryParse(id);
            ComponentKey<?> key = location == null ? null : ComponentRegistry.get(location);
            org.ladysnake.cca.api.v3.component.Component component = key == null ? null : key.getNullable(entity);
            // Reading likewise gets RegistryAccess.EMPTY here instead of the registries of the
            // entity's world.
            if (component != null) component.readFromNbt(components.getCompound(id), RegistryAccess.EMPTY);
        }
    }

    // --- players

    @Override
    public void playerJoin(ServerPlayer player) {
        // The in-process client announced its receivers when it connected.
        ServerPlayNetworking.setClientChannels(player, ClientPlayNetworking.getGlobalReceivers());
        ServerPlayConnectionEvents.INIT.invoker().onPlayInit(player.connection, player.getServer());
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, payload -> ServerPlayNetworking.send(player, payload), player.getServer());
    }

    @Override
    public void playerLeave(ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, player.getServer());
        ServerPlayNetworking.setClientChannels(player, null);
    }

    @Override
    public void playerChangedDimension(ServerPlayer player, ServerLevel origin, ServerLevel destination) {
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.invoker().afterChangeWorld(player, origin, destination);
    }

    @Override
    public InteractionResult useBlock(ServerPlayer player, Level level, InteractionHand hand, BlockHitResult hit) {
        return UseBlockCallback.EVENT.invoker().interact(player, level, hand, hit);
    }

    @Override
    public InteractionResult useEntity(ServerPlayer player, Level level, InteractionHand hand, Entity entity) {
        // Each call here gets a hit result at the entity's own position, whereas Fabric passes
        // null for a plain interaction and a hit result at the clicked point for an interaction at
        // a spot.
        return UseEntityCallback.EVENT.invoker().interact(player, level, hand, entity, new EntityHitResult(entity));
    }

    @Override
    public boolean beforeBlockBreak(ServerPlayer player, Level level, BlockPos pos, BlockState state, BlockEntity blockEntity) {
        return PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, blockEntity);
    }

    @Override
    public void afterBlockBreak(ServerPlayer player, Level level, BlockPos pos, BlockState state, BlockEntity blockEntity) {
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, state, blockEntity);
    }

    /** An extended factory's menu opens through Fabric's own message, which carries the opening data. */
    @Override
    @SuppressWarnings("unchecked")
    public boolean openMenu(ServerPlayer player, MenuProvider provider, AbstractContainerMenu menu) {
        if (!(provider instanceof ExtendedScreenHandlerFactory<?> factory)) return false;
        if (!(menu.getType() instanceof ExtendedScreenHandlerType<?, ?> type)) {
            throw new IllegalStateException("Extended screen handler factory made a menu of a plain type: " + menu.getType());
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
        ((StreamCodec<RegistryFriendlyByteBuf, Object>) type.getPacketCodec()).encode(buf, factory.getScreenOpeningData(player));
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        // The title is sent as plain text from getString, so its styling is dropped; Fabric's
        // message carries the display name as a text component.
        ServerPlayNetworking.send(player, new OpenScreenPayload(menu.containerId, BuiltInRegistries.MENU.getKey(type), provider.getDisplayName().getString(), data));
        return true;
    }

    // --- network

    @Override
    public StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> payloadCodec(ResourceLocation id, boolean toClient) {
        var entry = (toClient ? PayloadTypeRegistryImpl.PLAY_S2C : PayloadTypeRegistryImpl.PLAY_C2S).get(id);
        return entry == null ? null : entry.codec();
    }

    @Override
    public void serverPayload(ServerPlayer player, CustomPacketPayload payload) {
        if (!ServerPlayNetworking.receive(player, payload)) LOG.debug("No server receiver for {}", payload.type().id());
    }

    // --- the client

    /** The client logs in: its level and player appear, its networking connects, then Fabric's client join event. */
    @Override
    public void clientJoin(GameClient client) {
        ClientPlayNetworking.setConnection(client::send);
        if (minecraft == null) return;
        ClientSide.login(minecraft, client.profile());
        clientListener = new ClientPacketListener(minecraft);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(clientListener, client::send, minecraft);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void clientPayload(GameClient client, CustomPacketPayload payload) {
        if (payload instanceof OpenScreenPayload open) {
            MenuType<?> type = BuiltInRegistries.MENU.get(open.menuType());
            if (!(type instanceof ExtendedScreenHandlerType<?, ?> extended)) throw new IllegalStateException("Unknown extended menu type " + open.menuType());
            // The opening data is decoded against RegistryAccess.EMPTY, though it was encoded with
            // the player's registries; Fabric decodes it with the client connection's registries.
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(open.data()), RegistryAccess.EMPTY);
            Object data = ((StreamCodec<RegistryFriendlyByteBuf, Object>) extended.getPacketCodec()).decode(buf);
            lastOpened = new OpenedMenu(type, open.syncId(), open.title(), data);
            client.print("[screen] " + open.title());
            // Fabric's client builds the menu from the opening data, then the screen registered for its type.
            ClientSide.openMenuScreen(minecraft, type, inventory -> ((ExtendedScreenHandlerType) extended).create(open.syncId(), inventory, data),
                Component.literal(open.title()));
            return;
        }
        if (!ClientPlayNetworking.receive(payload)) LOG.debug("No client receiver for {}", payload.type().id());
    }

    /** A plain menu opens its registered screen, as the vanilla client does. */
    @Override
    public void clientOpenScreen(GameClient client, ClientboundOpenScreenPacket packet) { ClientSide.openMenuScreen(minecraft, packet); }

    @Override
    public void clientTick(GameClient client) {
        if (minecraft == null) return;
        // Only the end-of-tick client events fire here; Fabric also fires START_CLIENT_TICK before
        // the client tick and START_WORLD_TICK before the world tick.
        minecraft.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        if (minecraft.level != null) ClientTickEvents.END_WORLD_TICK.invoker().onEndTick(minecraft.level);
    }

    @Override
    public void clientEntityUnload(Entity entity, ClientLevel level) { ClientEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, level); }

    @Override
    public void clientDisconnect(GameClient client) {
        ClientPlayNetworking.setConnection(null);
        if (minecraft == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(clientListener, minecraft);
        ClientSide.logout(minecraft);
        clientListener = null;
    }
}
