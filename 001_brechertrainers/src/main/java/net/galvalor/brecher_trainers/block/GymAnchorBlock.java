package net.galvalor.brecher_trainers.block;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2464;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2753;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.galvalor.brecher_trainers.block.entity.GymAnchorBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.util.MessageHelper;
import net.galvalor.brecher_trainers.util.TooltipHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Pad that links to one gym and teleports players there when used. On placement it links itself to
 * the placer's nearest owned controller within SEARCH_RADIUS.
 */
public class GymAnchorBlock extends class_2237 {
    public static final MapCodec<GymAnchorBlock> CODEC = method_54094(GymAnchorBlock::new);
    public static final class_2753 FACING = class_2741.field_12481;
    /**
     * Compared against a squared distance with a strict greater-than. A controller at offset (30,
     * 0, 40) is at 900 + 1600 = 2500, so it is still in range.
     */
    private static final int SEARCH_RADIUS = 50; // 50 block radius (2500 blocks squared)

    public void method_9568(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip, class_1836 flag) {
        TooltipHelper.addDescription(tooltip, "Pad that allows players to teleport to your gym.");
        TooltipHelper.addSpacer(tooltip);
        TooltipHelper.addControl(tooltip, "Right-Click", "Teleport to Linked Gym");
    }
    
    // Low pad shape with a small raised center
    private static final class_265 SHAPE = class_259.method_1084(
            class_2248.method_9541(1.0, 0.0, 1.0, 15.0, 1.0, 15.0),
            class_2248.method_9541(6.5, 0.0, 6.5, 9.5, 1.5, 9.5)
    );

    public GymAnchorBlock(class_4970.class_2251 properties) {
        super(properties);
        this.method_9590(this.field_10647.method_11664().method_11657(FACING, class_2350.field_11043));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(FACING);
    }

    @Override
    public class_2680 method_9605(class_1750 context) {
        return this.method_9564().method_11657(FACING, context.method_8042().method_10153());
    }

    @Override
    protected boolean method_9522(class_2680 state, class_2680 adjacentState, class_2350 direction) {
        return adjacentState.method_27852(this) || super.method_9522(state, adjacentState, direction);
    }

    @Override
    protected boolean method_9579(class_2680 state, class_1922 level, class_2338 pos) {
        return true;
    }

    @Override
    public float method_9575(class_2680 state, class_1922 level, class_2338 pos) {
        return 1.0F;
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return SHAPE;
    }

    @Override
    protected MapCodec<? extends class_2237> method_53969() {
        return CODEC;
    }

    @Nullable
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new GymAnchorBlockEntity(pos, state);
    }

    @Override
    public class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    @Override
    protected void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState, boolean movedByPiston) {
        // Registry cleanup runs only when the block type actually changes, so a FACING change
        // keeps the anchor registered. It must run before super, while the block entity can still
        // be read at pos.
        if (!state.method_27852(newState.method_26204()) && DeploymentPolicy.isWorldAuthority()) {
            class_2586 be = level.method_8321(pos);
            if (be instanceof GymAnchorBlockEntity anchor) {
                anchor.unregisterFromRegistry();
            }
        }
        super.method_9536(state, level, pos, newState, movedByPiston);
    }

    @Override
    public void method_9567(class_1937 level, class_2338 pos, class_2680 state, @Nullable class_1309 placer, class_1799 stack) {
        super.method_9567(level, pos, state, placer, stack);
        // Server side and player placers only. Any other placer leaves the anchor with no owner
        // and no link.
        if (!level.field_9236 && placer instanceof class_1657 player) {
            class_2586 be = level.method_8321(pos);
            if (be instanceof GymAnchorBlockEntity anchor) {
                anchor.setOwner(player);
                anchor.setFacingDirection(player.method_5735().method_10153());
                anchor.applyConfiguredTeleportDefaults();
                
                // Auto-link to nearest controller
                GymControllerBlockEntity controller = findNearestOwnedController(level, pos, player);
                if (controller != null) {
                    anchor.setLinkedGymUUID(controller.getGymUUID());
                    anchor.setLinkedGymName(controller.getLeagueDisplayName());
                    
                    if (player instanceof class_3222 serverPlayer) {
                        MessageHelper.sendSuccess(serverPlayer, "message.brecher_trainers.anchor_linked", controller.getLeagueDisplayName());
                    }
                } else {
                    if (player instanceof class_3222 serverPlayer) {
                        MessageHelper.sendWarning(serverPlayer, "message.brecher_trainers.anchor_no_controller", SEARCH_RADIUS);
                    }
                }
            }
        }
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_3965 hitResult) {
        if (!level.field_9236 && player instanceof class_3222 serverPlayer) {
            if (!DeploymentPolicy.requireWorldAuthority(serverPlayer)) {
                return class_1269.field_21466;
            }

            class_2586 be = level.method_8321(pos);
            if (be instanceof GymAnchorBlockEntity anchor) {
                // Not linked to any gym yet
                if (anchor.getLinkedGymUUID() == null) {
                    MessageHelper.sendError(serverPlayer, "error.brecher_trainers.anchor_not_linked");
                    return class_1269.field_5814;
                }
                
                // Teleport
                if (anchor.teleportPlayer(serverPlayer)) {
                    return class_1269.field_5812;
                }
                return class_1269.field_5814;
            }
        }
        // Reached on the client, or when pos holds no anchor block entity.
        return class_1269.method_29236(level.field_9236);
    }
    
    /**
     * Returns null when the level is not a server level or the player owns no gym in this
     * dimension. It also returns null when that gym is out of range or its recorded position holds
     * no controller block entity.
     */
    private GymControllerBlockEntity findNearestOwnedController(class_1937 level, class_2338 pos, class_1657 player) {
        if (level instanceof class_3218 serverLevel) {
            GymRegistrySavedData.GymEntry entry = GymRegistrySavedData.get(serverLevel)
                    .getNearestOwnedGym(
                            player.method_5667(),
                            serverLevel.method_27983().method_29177(),
                            pos
                    );
            if (entry == null) {
                return null;
            }

            // Only the single nearest owned gym is checked. If it is out of range, no farther gym
            // could qualify either.
            if (entry.position().method_10262(pos) > SEARCH_RADIUS * SEARCH_RADIUS) {
                return null;
            }

            return level.method_8321(entry.position()) instanceof GymControllerBlockEntity controller
                    ? controller
                    : null;
        }
        return null;
    }
}
