/*
 * Applies client-bound packets on the client by passing their data to screens, caches and open
 * menus. Gym rules data opens a screen after its config is decoded from NBT. Skin data goes
 * through SkinDataClientCache, which can reject it, and then onto the trainer entity if it
 * resolves. Badge Box pages go to BadgeBoxClientCache. Controller and config syncs change nothing
 * unless the player's open container is the matching menu, checked by container id or by block
 * position.
 */
package net.galvalor.brecher_trainers.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_310;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.menu.GymConfigMenu;
import net.galvalor.brecher_trainers.menu.GymControllerMenu;
import net.galvalor.brecher_trainers.network.BadgeBoxSyncPacket;
import net.galvalor.brecher_trainers.network.GymConfigSyncPacket;
import net.galvalor.brecher_trainers.network.GymControllerSyncPacket;
import net.galvalor.brecher_trainers.network.OpenGymRulesScreenPacket;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.screen.TrainerScreens;
import net.galvalor.brecher_trainers.skin.TrainerSkinData;

/**
 * Client-side implementation of network packet handling.
 *
 * <p>This class handles incoming client-bound packets:
 * <ul>
 *   <li>Screen opening (GymRules)</li>
 *   <li>Data synchronization (TrainerSkinData, BadgeBox, Controller, Config)</li>
 * </ul>
 *
 * @see IClientPacketHandler
 */
public class ClientPacketHandler implements IClientPacketHandler {

    @Override
    public void handleOpenGymRulesScreen(class_2338 controllerPos, class_2487 configNbt,
                                          boolean isOwner, boolean isEligible,
                                          List<String> eligibilityMessages,
                                          String trainerName,
                                          List<OpenGymRulesScreenPacket.TeamPreviewEntry> teamPreview) {
        // The config arrives as NBT and is decoded before the screen opens.
        GymBattleConfig config = GymBattleConfig.fromNbt(configNbt);
        TrainerScreens.openGymRules(controllerPos, config, isOwner, isEligible, eligibilityMessages, trainerName, teamPreview);
    }

    @Override
    public void handleTrainerSkinSync(int trainerEntityId, TrainerSkinData skinData) {
        // A rejected put stops here, so a stale or conflicting revision never reaches the entity.
        if (!SkinDataClientCache.put(trainerEntityId, skinData)) {
            Constants.LOG.debug("Discarded stale or conflicting skin data for entity {} at revision {}", trainerEntityId, skinData.revision());
            return;
        }

        // The entity update needs a loaded world; with none, it is skipped.
        class_1937 level = class_310.method_1551().field_1687;
        if (level != null) {
            class_1297 entity = level.method_8469(trainerEntityId);
            TrainerEntityRef ref = Services.trainerEntities().fromEntity(entity);
            // Only entities that resolve to a trainer reference receive the skin data.
            if (ref != null) {
                Services.trainerSkin().setSkinData(ref, skinData);
            }
        }

        // The log handles a null spec, showing placeholder text instead.
        Constants.LOG.debug("Received skin data for entity {}: provider={}, input={}, status={}",
            trainerEntityId,
            skinData.spec() == null ? "empty" : skinData.spec().providerId(),
            skinData.spec() == null ? "" : skinData.spec().inputValue(),
            skinData.status());
    }

    @Override
    public void handleBadgeBoxSync(BadgeBoxSyncPacket packet) {
        // The cache may silently drop stale packets, but the log below runs either way.
        BadgeBoxClientCache.get().update(packet);
        // The page is logged 1-based. The page count uses 50 per page, rounded up, with a minimum
        // of 1, so 120 matches give 3.
        Constants.LOG.debug("Received Badge Box page {}/{}: {} entries, showcase={}, request={}",
                packet.pageIndex() + 1,
                Math.max(1, (packet.totalMatches() + 50 - 1) / 50),
                packet.pageEntries().size(),
                packet.showcasedGym() == null ? null : packet.showcasedGym().gymUUID(),
                packet.requestId());
    }

    @Override
    public void handleGymControllerSync(GymControllerSyncPacket packet) {
        // Only update if the Gym Controller menu is currently open
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null && mc.field_1724.field_7512 instanceof GymControllerMenu menu) {
            // Verify the container ID matches to ensure we're updating the correct menu
            if (menu.field_7763 == packet.containerId()) {
                List<GymControllerMenu.LinkedBlockData> blocks = new ArrayList<>();
                // Type names are mapped with valueOf, so each must match a BlockType constant name
                // exactly, or an IllegalArgumentException is thrown.
                for (GymControllerSyncPacket.BlockData bd : packet.blocks()) {
                    blocks.add(new GymControllerMenu.LinkedBlockData(
                        bd.pos(), GymLinkedBlock.BlockType.valueOf(bd.type()), bd.isDefeated()));
                }

                menu.updateLeagueId(packet.leagueId());
                menu.updateFromServer(blocks, packet.gymCompleted(), packet.cooldownMinutes(),
                    packet.badgeId(), packet.badgeGeneration(), packet.resolvedBadgeId(),
                    packet.definitionMissing());
            }
        }
    }

    @Override
    public void handleGymConfigSync(GymConfigSyncPacket packet) {
        // Only update if GymConfigMenu is currently open for this position
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null && mc.field_1724.field_7512 instanceof GymConfigMenu menu) {
            // Verify the position matches to ensure we're updating the correct menu
            if (menu.getBlockPos().equals(packet.pos())) {
                // Update the menu's client-side container with synced items
                menu.updateClientBagItems(packet.bagItems());
            }
        }
    }
}
