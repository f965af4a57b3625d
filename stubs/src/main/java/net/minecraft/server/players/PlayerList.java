// Stand-in for Minecraft's PlayerList: the online players of a server and its operators; player data is kept in the world's playerdata folder.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<UUID> ops = Collections.synchronizedSet(new HashSet<>());

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    /** Puts a player online: into its level and the server's list, and its profile into the profile cache; tells it its permission level. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        server.getProfileCache().add(player.getGameProfile());
        player.serverLevel().addFreshEntity(player);
        sendPlayerPermissionLevel(player);
        player.connection.teleport(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
    }

    public void remove(ServerPlayer player) {
        if (players.remove(player)) save(player);
        player.serverLevel().removeEntity(player);
    }

    /** Reads the player's saved data into it, if the world has any for it. */
    public Optional<CompoundTag> load(ServerPlayer player) {
        Path file = playerFile(player);
        if (file == null || !Files.isRegularFile(file)) return Optional.empty();
        try {
            CompoundTag tag = NbtIo.readCompressed(file);
            player.load(tag);
            return Optional.of(tag);
        } catch (IOException e) {
            // Minecraft logs a failed read or write of player data and carries on; this stub
            // throws.
            throw new UncheckedIOException("Could not read player data " + file, e);
        }
    }

    protected void save(ServerPlayer player) {
        Path file = playerFile(player);
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save player data " + file, e);
        }
    }

    public void saveAll() {
        for (ServerPlayer player : players) save(player);
    }

    private Path playerFile(ServerPlayer player) {
        Path folder = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
        return folder == null ? null : folder.resolve(player.getUUID() + ".dat");
    }

    /**
     * Returns a copy, where Minecraft hands out its live list.
     */
    public List<ServerPlayer> getPlayers() { return Collections.unmodifiableList(new ArrayList<>(players)); }

    public int getPlayerCount() { return players.size(); }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getGameProfile().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    /**
     * Ops live only in memory here; Minecraft stores them in ops.json with a permission level.
     */
    public void op(GameProfile profile) {
        ops.add(profile.getId());
        ServerPlayer player = getPlayer(profile.getId());
        if (player != null) sendPlayerPermissionLevel(player);
    }

    public void deop(GameProfile profile) {
        ops.remove(profile.getId());
        ServerPlayer player = getPlayer(profile.getId());
        if (player != null) sendPlayerPermissionLevel(player);
    }

    /** The player's client learns its permission level as an event of its own entity (24 + level). */
    public void sendPlayerPermissionLevel(ServerPlayer player) {
        // Minecraft clamps the level to 0 to 4 first, so the event stays within 24 to 28; here it
        // is added unchecked.
        player.connection.send(new ClientboundEntityEventPacket(player, (byte) (24 + server.getProfilePermissions(player.getGameProfile()))));
    }

    public boolean isOp(GameProfile profile) { return ops.contains(profile.getId()); }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        // Minecraft also logs the message to the server console; this stub does not.
        for (ServerPlayer player : players) player.sendSystemMessage(message, overlay);
    }
}
