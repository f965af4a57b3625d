/*
 * Client-side handler that turns packet data from the server into client state: it opens the gym
 * rules screen, records trainer skin data, refreshes the badge box cache and feeds sync data into
 * open menus. The two menu handlers change nothing unless the player's open container is the
 * expected menu type and matches the packet, by container ID or by block position. A packet meant
 * for a menu the player has since closed or swapped is therefore dropped without effect.
 */
package net.galvalor.brecher_trainers.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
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

public class ClientPacketHandler implements IClientPacketHandler {

    @Override
    public void handleOpenGymRulesScreen(BlockPos blockPos, CompoundTag configNbt, boolean isOwner, 
                                         boolean isEligible, List<String> eligibilityMessages, String trainerName, 
                                         List<OpenGymRulesScreenPacket.TeamPreviewEntry> teamPreview) {
        // The rules config arrives as NBT and is rebuilt into a GymBattleConfig before the screen
        // opens.
        GymBattleConfig config = GymBattleConfig.fromNbt(configNbt);
        TrainerScreens.openGymRules(blockPos, config, isOwner, isEligible, eligibilityMessages, trainerName, teamPreview);
    }

    @Override
    public void handleTrainerSkinSync(int entityId, TrainerSkinData skinData) {
        // When the cache refuses the data, the live entity is not updated either. The revision is
        // logged to help trace out-of-order packets.
        if (!SkinDataClientCache.put(entityId, skinData)) {
            Constants.LOG.debug("Discarded stale or conflicting skin data for entity {} at revision {}",
                entityId, skinData.revision());
            return;
        }

        // The level is null when no world is loaded. In that case, or when the entity is absent or
        // not recognised as a trainer, the data lives only in the client cache.
        Level level = Minecraft.getInstance().level;
        if (level != null) {
            Entity entity = level.getEntity(entityId);
            TrainerEntityRef ref = Services.trainerEntities().fromEntity(entity);
            if (ref != null) {
                Services.trainerSkin().setSkinData(ref, skinData);
            }
        }

        // A null spec is logged as provider "empty" with a blank input.
        Constants.LOG.debug("Received skin data for entity {}: provider={}, input={}, status={}",
            entityId, skinData.spec() == null ? "empty" : skinData.spec().providerId(),
            skinData.spec() == null ? "" : skinData.spec().inputValue(), skinData.status());
    }

    @Override
    public void handleBadgeBoxSync(BadgeBoxSyncPacket packet) {
        // The logged page total is a ceiling division with a floor of one. For example, 120
        // matches give (120 + 49) / 50 = 3 pages, and 0 matches give max(1, 0) = 1.
        BadgeBoxClientCache.get().update(packet);
        // Page count assumes 50 entries per page
        Constants.LOG.debug("Received Badge Box page {}/{}: {} entries, showcase={}, request={}",
            packet.pageIndex() + 1,
            Math.max(1, (packet.totalMatches() + BadgeBoxSyncPacket.DEFAULT_PAGE_SIZE - 1)
                / BadgeBoxSyncPacket.DEFAULT_PAGE_SIZE),
            packet.pageEntries().size(),
            packet.showcasedGym() == null ? null : packet.showcasedGym().gymUUID(),
            packet.requestId());
    }

    @Override
    public void handleGymControllerSync(GymControllerSyncPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // The containerId check stops an older packet from filling a controller menu opened later.
        if (mc.player != null && mc.player.containerMenu instanceof GymControllerMenu menu) {
            if (menu.containerId == packet.containerId()) {
                List<GymControllerMenu.LinkedBlockData> blocks = new ArrayList<>();
                for (GymControllerSyncPacket.BlockData bd : packet.blocks()) {
                    // Each type string must exactly match a GymLinkedBlock.BlockType constant
                    // name, since valueOf throws IllegalArgumentException otherwise.
                    blocks.add(new GymControllerMenu.LinkedBlockData(
                        bd.pos(),
                        GymLinkedBlock.BlockType.valueOf(bd.type()),
                        bd.isDefeated()));
                }
                menu.updateFromServer(
                    blocks,
                    packet.gymCompleted(),
                    packet.cooldownMinutes(),
                    packet.badgeId(),
                    packet.badgeGeneration(),
                    packet.resolvedBadgeId(),
                    packet.definitionMissing());
            }
        }
    }

    @Override
    public void handleGymConfigSync(GymConfigSyncPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.containerMenu instanceof GymConfigMenu menu) {
            // Config menus are matched by block position rather than container ID, so only the bag
            // items for the gym block on screen are applied.
            if (menu.getBlockPos().equals(packet.pos())) {
                menu.updateClientBagItems(packet.bagItems());
            }
        }
    }
}
