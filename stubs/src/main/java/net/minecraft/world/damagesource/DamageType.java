// Stand-in for Minecraft's DamageType: a kind of damage by message id.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
