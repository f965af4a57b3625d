/*
 * Client-side reactions to server packets, one method per packet kind, each taking data the packet
 * has already decoded. ClientPacketHandler implements all five methods. handleOpenGymRulesScreen
 * receives its rules config as raw NBT, and the implementation turns it into a config object
 * before showing the screen.
 */
package net.galvalor.brecher_trainers.client;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.galvalor.brecher_trainers.network.BadgeBoxSyncPacket;
import net.galvalor.brecher_trainers.network.GymConfigSyncPacket;
import net.galvalor.brecher_trainers.network.GymControllerSyncPacket;
import net.galvalor.brecher_trainers.network.OpenGymRulesScreenPacket;
import net.galvalor.brecher_trainers.skin.TrainerSkinData;

public interface IClientPacketHandler {
    void handleBadgeBoxSync(BadgeBoxSyncPacket packet);
    void handleTrainerSkinSync(int entityId, TrainerSkinData skinData);
    void handleOpenGymRulesScreen(BlockPos blockPos, CompoundTag configNbt, boolean isOwner, 
                                  boolean isEligible, List<String> eligibilityMessages, 
                                  String trainerName, List<OpenGymRulesScreenPacket.TeamPreviewEntry> teamPreview);
    void handleGymControllerSync(GymControllerSyncPacket packet);
    void handleGymConfigSync(GymConfigSyncPacket packet);
}
