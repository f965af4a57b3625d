// Host part: the in-process client of the stand-in game: receives what the server sends over the loopback link, prints chat, action bar and titles as text lines, and sends mod payloads back.
package standin.host.game;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class GameClient implements ClientGamePacketListener {
    private final Consumer<String> out;
    private final GameProfile profile;
    private final List<String> received = new ArrayList<>();
    private LoopbackLink link;
    private boolean connected;
    private Component disconnectReason;

    public GameClient(GameProfile profile, Consumer<String> out) {
        this.profile = profile;
        this.out = out;
    }

    public GameProfile profile() { return profile; }

    /** Joins over link as the server's player playerId (the login packet's entity id, which the local player takes). */
    void connect(LoopbackLink link, int playerId) {
        this.link = link;
        this.connected = true;
        Hooks.get().clientJoin(this);
        // The local player's own packets (e.g. closing its menu) go down the same link.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.setId(playerId);
            minecraft.player.setConnection(packet -> { if (connected) link.clientEnd().send(packet); });
        }
        // The server may have closed the link while the player was joining (e.g. a kick from a join event): the client leaves at once.
        if (!link.isOpen()) onLinkClosed(null);
    }

    public boolean isConnected() { return connected; }

    /** Why the server closed the link (null while connected or after quitting). */
    public Component disconnectReason() { return disconnectReason; }

    /** Sends a mod payload to the server. */
    public void send(CustomPacketPayload payload) {
        if (connected) link.clientEnd().send(new ServerboundCustomPayloadPacket(payload));
    }

    /** The client's half of using the held item, before the server's: the item's use on the client's level, the local player holding a copy of the stack (none without a game client). */
    public void useItem(ItemStack held) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!connected || held.isEmpty() || minecraft == null || minecraft.player == null || minecraft.level == null) return;
        minecraft.player.setItemInHand(InteractionHand.MAIN_HAND, held.copy());
        held.getItem().use(minecraft.level, minecraft.player, InteractionHand.MAIN_HAND);
    }

    /** The client's half of a click in the open menu (its own prediction, before the server's): the local player's menu clicked as the player's. */
    public void clickSlot(int slot, int button, ClickType type) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!connected || minecraft == null || minecraft.player == null || minecraft.player.containerMenu == minecraft.player.inventoryMenu) return;
        minecraft.player.containerMenu.clicked(slot, button, type, minecraft.player);
    }

    /** The tooltip the client draws for a stack under the mouse: its name, then what its item adds (on the client's level, normal flags). */
    public List<Component> tooltip(ItemStack stack) {
        Minecraft minecraft = Minecraft.getInstance();
        List<Component> lines = new ArrayList<>(List.of(stack.getHoverName()));
        stack.getItem().appendHoverText(stack, Item.TooltipContext.of(minecraft == null ? null : minecraft.level), lines, TooltipFlag.NORMAL);
        return lines;
    }

    /** The player quits. */
    public void disconnect() {
        if (connected) link.clientEnd().disconnect(Component.literal("Disconnected"));
    }

    void onLinkClosed(Component reason) {
        if (!connected) return;
        connected = false;
        Hooks.get().clientDisconnect(this);
    }

    public void tick() {
        if (connected) Hooks.get().clientTick(this);
    }

    /** The ids of the mod payloads received so far, in arrival order. */
    public List<String> receivedPayloads() {
        return Collections.unmodifiableList(new ArrayList<>(received));
    }

    public void print(String line) { out.accept(line); }

    @Override
    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        out.accept((packet.overlay() ? "[actionbar] " : "[chat] ") + packet.content().getString());
    }

    @Override
    public void setTitleText(ClientboundSetTitleTextPacket packet) { out.accept("[title] " + packet.text().getString()); }

    @Override
    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        received.add(packet.payload().type().id().toString());
        Hooks.get().clientPayload(this, packet.payload());
    }

    @Override
    public void handleDisconnect(ClientboundDisconnectPacket packet) {
        disconnectReason = packet.reason();
        out.accept("[disconnected] " + packet.reason().getString());
    }

    @Override
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        out.accept("[screen] " + packet.title().getString());
        Hooks.get().clientOpenScreen(this, packet);
    }

    /** The block entity at the position in the client's level, if it is of the packet's type, loads the sent tag. */
    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        BlockEntity blockEntity = minecraft == null || minecraft.level == null ? null : minecraft.level.getBlockEntity(packet.getPos());
        if (blockEntity != null && blockEntity.getType() == packet.getType() && !packet.getTag().isEmpty()) {
            blockEntity.loadWithComponents(packet.getTag(), minecraft.level.registryAccess());
        }
    }

    /** An event of the local player (the others' entities are not on the client): see LocalPlayer.handleEntityEvent. */
    @Override
    public void handleEntityEvent(ClientboundEntityEventPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.player != null && minecraft.player.getId() == packet.entityId()) minecraft.player.handleEntityEvent(packet.getEventId());
    }

    /** The client's player moves to where the server put it. */
    @Override
    public void handleMovePlayer(ClientboundPlayerPositionPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.player != null) minecraft.player.moveTo(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
    }

    /** The client's level gets its own copy of the entity (made from its type, with the server's id, UUID and position). */
    @Override
    public void handleAddEntity(ClientboundAddEntityPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) return;
        Entity entity = packet.type().create(minecraft.level);
        entity.setId(packet.id());
        entity.setUUID(packet.uuid());
        entity.moveTo(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
        minecraft.level.addFreshEntity(entity);
    }

    @Override
    public void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) return;
        for (int id : packet.entityIds()) {
            Entity entity = minecraft.level.getEntity(id);
            if (entity != null) entity.discard();
        }
    }

    /** The player went to another level: the open screen closes, the entities of the old level leave it, the client's level is a new, empty one of that dimension, and its player moves into it. */
    @Override
    public void handleRespawn(ClientboundRespawnPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) return;
        minecraft.setScreen(null);
        for (Entity entity : minecraft.level.entitiesForRendering()) minecraft.level.removeEntity(entity);
        minecraft.level = new ClientLevel(packet.dimension(), minecraft.level.registryAccess());
        if (minecraft.player != null) minecraft.player.setLevel(minecraft.level);
    }

    /** The client's level takes the chunk's blocks (their block entities come with them), then each block entity its sent tag, as the loader hands it over. */
    @Override
    public void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) return;
        packet.blocks().forEach((pos, state) -> minecraft.level.setBlock(pos, state, Block.UPDATE_CLIENTS));
        for (ClientboundLevelChunkWithLightPacket.BlockEntityInfo info : packet.blockEntities()) {
            BlockEntity blockEntity = minecraft.level.getBlockEntity(info.pos());
            if (blockEntity != null && blockEntity.getType() == info.type() && !info.tag().isEmpty()) {
                Hooks.get().clientChunkBlockEntity(blockEntity, info.tag(), minecraft.level.registryAccess());
            }
        }
    }

    /** The open menu of the same id takes the server's slots, carried stack and data. */
    @Override
    public void handleContainerContent(ClientboundContainerSetContentPacket packet) {
        AbstractContainerMenu menu = openMenu(packet.getContainerId());
        if (menu != null) menu.initializeContents(packet.getStateId(), packet.getItems(), packet.getCarriedItem());
    }

    @Override
    public void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        AbstractContainerMenu menu = openMenu(packet.getContainerId());
        if (menu != null && packet.getSlot() >= 0 && packet.getSlot() < menu.slots.size()) menu.setItem(packet.getSlot(), packet.getStateId(), packet.getItem());
    }

    @Override
    public void handleContainerSetData(ClientboundContainerSetDataPacket packet) {
        AbstractContainerMenu menu = openMenu(packet.getContainerId());
        if (menu != null) menu.setData(packet.getId(), packet.getValue());
    }

    private static AbstractContainerMenu openMenu(int containerId) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) return null;
        AbstractContainerMenu menu = minecraft.player.containerMenu;
        return menu.containerId == containerId ? menu : null;
    }

    /** The client's level takes the block's new state (a block entity comes and goes with it). */
    @Override
    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) return;
        minecraft.level.setBlock(packet.getPos(), packet.getBlockState(), Block.UPDATE_CLIENTS);
        if (!packet.getBlockState().hasBlockEntity()) minecraft.level.removeBlockEntity(packet.getPos());
    }
}
