// Stand-in for Blaze3D's VertexConsumer: where a model's vertices go; nothing is drawn, so it has no members the mod calls.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
