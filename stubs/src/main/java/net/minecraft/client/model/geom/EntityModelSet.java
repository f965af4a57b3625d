// Stand-in for Minecraft's EntityModelSet: bakes model layers into part trees; knows the parts of the vanilla layers the mod uses.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntityModelSet {
    private static final List<String> PLAYER_PARTS = List.of("head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg",
        "ear", "cloak", "left_sleeve", "right_sleeve", "left_pants", "right_pants", "jacket");
    private static final Map<ModelLayerLocation, List<String>> LAYERS = Map.of(ModelLayers.PLAYER, PLAYER_PARTS, ModelLayers.PLAYER_SLIM, PLAYER_PARTS);

    public ModelPart bakeLayer(ModelLayerLocation layer) {
        List<String> parts = LAYERS.get(layer);
        if (parts == null) throw new IllegalArgumentException("No model for layer " + layer);
        Map<String, ModelPart> children = new HashMap<>();
        for (String part : parts) children.put(part, new ModelPart(Map.of()));
        return new ModelPart(children);
    }
}
