// Stand-in for Minecraft's LocalPlayer: the client's own player, with the permission level the server told it and its messages going to the HUD.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    private int permissionLevel;
    private GameType gameMode = GameType.SURVIVAL;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
    }

    /** Moves into the client's new level after a respawn (the game makes a new LocalPlayer there; this one keeps its state). */
    @Override
    public void setLevel(Level level) { super.setLevel(level); }

    public void setPermissionLevel(int permissionLevel) { this.permissionLevel = permissionLevel; }

    @Override
    protected int getPermissionLevel() { return permissionLevel; }

    /** Events 24 to 28 are the permission level (0 to 4) the server gives this player. */
    public void handleEntityEvent(byte id) {
        if (id >= 24 && id <= 28) setPermissionLevel(id - 24);
    }

    /** The game mode the server told the client (stand-in for the client game mode's player mode). */
    public void setGameMode(GameType gameMode) { this.gameMode = gameMode; }

    @Override
    public boolean isCreative() { return gameMode == GameType.CREATIVE; }

    @Override
    public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        Minecraft minecraft = Minecraft.getInstance();
        if (actionBar) minecraft.gui.setOverlayMessage(message, false);
        else minecraft.gui.getChat().addMessage(message);
    }

    /** Where the client's packets to the server go (its play connection; nowhere until joined). */
    private java.util.function.Consumer<net.minecraft.network.protocol.Packet<?>> toServer = packet -> {};

    public void setConnection(java.util.function.Consumer<net.minecraft.network.protocol.Packet<?>> toServer) { this.toServer = toServer; }

    /** Closes the open menu: the server is told, then the client closes it (back to the inventory menu, no screen). */
    @Override
    public void closeContainer() {
        toServer.accept(new net.minecraft.network.protocol.game.ServerboundContainerClosePacket(containerMenu.containerId));
        super.closeContainer();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null) minecraft.setScreen(null);
    }
}
