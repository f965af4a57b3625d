// Stand-in for Minecraft's ArmedModel: a model with arms that can hold items.
package net.minecraft.client.model;

public interface ArmedModel {
}
