// Host part: draws one client frame as the game's level renderer calls the renderers: each block entity and entity of the client level with a registered renderer gets its render call with recording buffers; reports what each asked for and the particles added since the last frame (nothing is painted).
package standin.host.game;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Frames {
    /** Full sky and block light, and no hurt or white flash overlay: what the level renderer passes for a lit spot. */
    private static final int FULL_BRIGHT = 15728880;
    private static final int NO_OVERLAY = 655360;

    private Frames() {}

    /** Draws a frame of the client's level; returns a line per renderer call (renderer, position, the render types it asked for), then one per particle. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<String> draw(Minecraft minecraft) {
        ClientLevel level = minecraft.level;
        if (level == null) throw new IllegalStateException("The client is in no level (join <name>)");
        // the renderers, made from the registered providers as the client does when its resources load
        EntityModelSet models = new EntityModelSet();
        var blockEntityRenderers = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context(models));
        var entityRenderers = EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context(models, new ItemInHandRenderer()));
        List<String> lines = new ArrayList<>();
        for (var pos : level.placedBlocks().keySet()) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            BlockEntityRenderer renderer = blockEntity == null ? null : blockEntityRenderers.get(blockEntity.getType());
            if (renderer != null) record(lines, renderer, pos.toShortString(), buffers -> renderer.render(blockEntity, 0.0F, new PoseStack(), buffers, FULL_BRIGHT, NO_OVERLAY));
        }
        for (Entity entity : level.entitiesForRendering()) {
            EntityRenderer renderer = entityRenderers.get(entity.getType());
            if (renderer != null) record(lines, renderer, entity.blockPosition().toShortString(), buffers -> renderer.render(entity, entity.getYRot(), 0.0F, new PoseStack(), buffers, FULL_BRIGHT));
        }
        for (ClientLevel.Particle particle : level.takeParticles()) {
            String kind = particle.options() instanceof DustParticleOptions dust ? "dust " + dust.getColor().x() + " " + dust.getColor().y() + " " + dust.getColor().z() : particle.options().getClass().getSimpleName();
            lines.add("[particle] " + kind + " at " + String.format("%.2f %.2f %.2f", particle.position().x, particle.position().y, particle.position().z));
        }
        return lines;
    }

    /** Runs one render call with buffers that only note the render types asked for. */
    private static void record(List<String> lines, Object renderer, String at, Consumer<MultiBufferSource> render) {
        List<String> asked = new ArrayList<>();
        render.accept(type -> {
            asked.add(type.name() + (type.texture() == null ? "" : " " + type.texture()));
            return new VertexConsumer() { };
        });
        lines.add("[draw] " + renderer.getClass().getSimpleName() + " at " + at + ": " + (asked.isEmpty() ? "nothing" : String.join(", ", asked)));
    }
}
