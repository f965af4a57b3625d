// Stand-in for Minecraft's ClientLevel: the client's copy of a level (its block states, block entities and entities as the server sent them), its blocks' animation around the player, and the particles added to it.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import standin.host.game.Hooks;

import java.util.ArrayList;
import java.util.List;

public class ClientLevel extends Level {
    /** How far from the player blocks animate (the game picks random spots within it each tick). */
    private static final int ANIMATION_RANGE = 32;
    private final RegistryAccess registryAccess;
    private final List<Particle> particles = new ArrayList<>();

    /** A particle added to the level: what the particle engine would show. */
    public record Particle(ParticleOptions options, Vec3 position) {}

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, true);
        this.registryAccess = registryAccess;
    }

    @Override
    public RegistryAccess registryAccess() { return registryAccess; }

    @Override
    public List<Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities()) if (entity instanceof Player player) players.add(player);
        return players;
    }

    /** The entity leaves this level: the loader's client unload event runs. */
    @Override
    public void removeEntity(Entity entity) {
        boolean present = getEntity(entity.getId()) == entity;
        super.removeEntity(entity);
        if (present) Hooks.get().clientEntityUnload(entity, this);
    }

    /** The client tick's block animation: each block within the range of the player at x, y, z animates (every one each tick, where the game picks random spots). */
    public void animateTick(int x, int y, int z) {
        placedBlocks().forEach((pos, state) -> {
            if (Math.abs(pos.getX() - x) < ANIMATION_RANGE && Math.abs(pos.getY() - y) < ANIMATION_RANGE && Math.abs(pos.getZ() - z) < ANIMATION_RANGE) {
                state.getBlock().animateTick(state, this, pos, random);
            }
        });
    }

    public Iterable<Entity> entitiesForRendering() { return List.copyOf(entities()); }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        particles.add(new Particle(particle, new Vec3(x, y, z)));
    }

    /** The particles added since the last call (the particle engine takes them each frame). */
    public List<Particle> takeParticles() {
        List<Particle> taken = List.copyOf(particles);
        particles.clear();
        return taken;
    }
}
