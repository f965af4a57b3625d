// Stand-in for Minecraft's ServerPlayer: a player on the server with its connection, game mode, menus (opening one tells the client) and level moves.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.core.NonNullList;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import standin.host.game.Hooks;

import java.util.OptionalInt;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private GameType gameMode = GameType.SURVIVAL;
    private int containerCounter;
    /** Sends an open menu's slots and data down the player's connection. */
    private final ContainerSynchronizer containerSynchronizer = new ContainerSynchronizer() {
        @Override
        public void sendInitialData(AbstractContainerMenu menu, NonNullList<ItemStack> items, ItemStack carried, int[] data) {
            connection.send(new ClientboundContainerSetContentPacket(menu.containerId, menu.incrementStateId(), items, carried));
            for (int i = 0; i < data.length; i++) sendDataChange(menu, i, data[i]);
        }

        @Override
        public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            connection.send(new ClientboundContainerSetSlotPacket(menu.containerId, menu.incrementStateId(), slot, stack));
        }

        @Override
        public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
            connection.send(new ClientboundContainerSetSlotPacket(-1, menu.incrementStateId(), -1, stack));
        }

        @Override
        public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
            connection.send(new ClientboundContainerSetDataPacket(menu.containerId, id, value));
        }
    };

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    /** Each tick the open menu sends what changed to the client. */
    @Override
    public void tick() {
        super.tick();
        // Minecraft also closes the menu here once stillValid fails for the player; this stub
        // never checks it.
        containerMenu.broadcastChanges();
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public GameType getGameMode() { return gameMode; }

    public boolean setGameMode(GameType gameMode) {
        // Only the field changes here; Minecraft also tells the client the new mode through a
        // game-event packet.
        if (this.gameMode == gameMode) return false;
        this.gameMode = gameMode;
        return true;
    }

    @Override
    public boolean isCreative() { return gameMode == GameType.CREATIVE; }

    @Override
    public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    @Override
    protected int getPermissionLevel() { return server.getProfilePermissions(getGameProfile()); }

    @Override
    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    public void sendSystemMessage(Component message, boolean overlay) { connection.send(new ClientboundSystemChatPacket(message, overlay)); }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }

    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        // Minecraft first shows a spectator a cannot-open message when no menu is made; this stub
        // just returns empty.
        if (menu == null) return OptionalInt.empty();
        // The loader may send its own open packet (Fabric's extended screen handlers carry opening data).
        if (!Hooks.get().openMenu(this, provider, menu)) {
            connection.send(new ClientboundOpenScreenPacket(menu.containerId, menu.getType(), provider.getDisplayName()));
        }
        this.containerMenu = menu;
        // Minecraft also adds the player's slot listener to the menu; only the synchronizer is set
        // here.
        menu.setSynchronizer(containerSynchronizer);
        return OptionalInt.of(containerCounter);
    }

    /** NeoForge's extension: opens the menu and sends NeoForge's open message, which carries the extra data, instead of the vanilla packet. */
    @Override
    public OptionalInt openMenu(MenuProvider provider, java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        net.minecraft.network.RegistryFriendlyByteBuf buf = new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), server.registryAccess());
        extraDataWriter.accept(buf);
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(this,
                new net.neoforged.neoforge.network.payload.AdvancedOpenScreenPayload(menu.containerId, menu.getType(), provider.getDisplayName(), data));
        this.containerMenu = menu;
        menu.setSynchronizer(containerSynchronizer);
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        // Minecraft first sends the client a container-close packet; this stub closes the menu
        // only on the server.
        doCloseContainer();
    }

    /** The open menu is removed and the player is back in its inventory menu (also when the client closed it). */
    public void doCloseContainer() {
        containerMenu.removed(this);
        super.closeContainer();
    }

    /** Dies: the loader's death event runs; the player stays in its level (the stand-in has no respawn screen, so it plays on). */
    @Override
    public void die(DamageSource source) { Hooks.get().livingDeath(this, source); }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != level()) {
            ServerLevel origin = serverLevel();
            origin.removeEntity(this);
            connection.send(new ClientboundRespawnPacket(level.dimension()));
            setLevel(level);
            moveTo(x, y, z, yRot, xRot);
            level.addFreshEntity(this);
            connection.teleport(x, y, z, yRot, xRot);
            Hooks.get().playerChangedDimension(this, origin, level);
            return;
        }
        connection.teleport(x, y, z, yRot, xRot);
    }
}
