/*
 * Wand that changes a Gym Controller's gym type on the server and keeps the saved gym registry in
 * step. A use first checks that the holder may edit the controller's links, then blocks
 * non-operators from touching a SANCTIONED gym. It then moves the type one step through cycleType,
 * marks the block entity changed, re-registers the gym, and reports the old and new type and
 * league in chat with a sound. Operators cycle UNREGISTERED, REGISTERED, SANCTIONED, then back to
 * the start; other players only switch between UNREGISTERED and REGISTERED.
 */
package net.galvalor.brecher_trainers.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.galvalor.brecher_trainers.api.GymType;
import net.galvalor.brecher_trainers.api.LeagueType;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.util.PermissionHelper;
import net.galvalor.brecher_trainers.util.TooltipHelper;

/**
 * League type management wand for gym controllers.
 * Cycles through league registration states.
 * Part of gym construction workflow.
 */
public class LeagueWandItem extends Item {
    
    public LeagueWandItem(Item.Properties properties) {
        // The wand never stacks, whatever properties are passed in.
        super(properties.stacksTo(1));
    }
    
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        
        // Client-side uses and uses with no player fall through to the final PASS without changing
        // anything.
        if (!level.isClientSide && player != null) {
            // Check if targeting a gym controller
            if (player instanceof ServerPlayer serverPlayer) {
                BlockEntity blockEntity = level.getBlockEntity(pos);
                if (blockEntity instanceof GymControllerBlockEntity gym) {
                    
                    // Check permissions
                    if (!PermissionHelper.canEditGymLinks(serverPlayer, gym)) {
                        player.displayClientMessage(
                            Component.translatable("error.brecher_trainers.not_owner").withStyle(ChatFormatting.RED),
                            true
                        );
                        return InteractionResult.FAIL;
                    }
                    
                    // Cycle through gym types
                    GymType oldType = gym.getGymType();
                    // Permission level 2 is the operator threshold that both the SANCTIONED guard
                    // and cycleType rely on.
                    boolean isOperator = serverPlayer.hasPermissions(2);
                    
                    // Only operators can interact with Tinker League
                    if (oldType == GymType.SANCTIONED && !isOperator) {
                        player.displayClientMessage(
                            Component.literal("Only operators can modify Tinker League gyms.").withStyle(ChatFormatting.RED),
                            true
                        );
                        return InteractionResult.FAIL;
                    }
                    
                    // Cycle based on permissions
                    GymType newType = cycleType(oldType, isOperator);
                    
                    gym.setGymType(newType);
                    // Marks the block entity as changed so the new type is saved with the chunk.
                    gym.setChanged();
                    
                    // Update registry
                    if (level.getServer() != null) {
                        // Called on every change so the server-wide registry gets the gym with its
                        // new type; skipped when the level has no server.
                        GymRegistrySavedData registry = GymRegistrySavedData.get(level.getServer());
                        registry.registerGym(gym);
                    }
                    
                    // Show feedback
                    LeagueType oldLeague = oldType.getLeagueType();
                    LeagueType newLeague = newType.getLeagueType();
                    
                    // Example: an operator on a REGISTERED gym sees "Gym type changed: ", then the
                    // two display names joined by " -> ", then the new league name followed by "
                    // League" in brackets, each part coloured by getColorForLeague.
                    Component message = Component.literal("Gym type changed: ")
                        .withStyle(ChatFormatting.GREEN)
                        .append(Component.literal(oldType.getDisplayName())
                            .withStyle(getColorForLeague(oldLeague)))
                        .append(Component.literal(" -> ").withStyle(ChatFormatting.GRAY))
                        .append(Component.literal(newType.getDisplayName())
                            .withStyle(getColorForLeague(newLeague)))
                        .append(Component.literal(" (").withStyle(ChatFormatting.GRAY))
                        .append(Component.literal(newLeague.getDisplayName() + " League")
                            .withStyle(getColorForLeague(newLeague)))
                        .append(Component.literal(")").withStyle(ChatFormatting.GRAY));
                    
                    // false sends this to chat, unlike the error and hint messages, which pass
                    // true for the action bar.
                    player.displayClientMessage(message, false);
                    
                    // A null player plays the sound to everyone nearby, including the user; pitch
                    // 1.2 raises it slightly.
                    level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, 
                        SoundSource.BLOCKS, 1.0f, 1.2f);
                    
                    return InteractionResult.SUCCESS;
                } else {
                    // Used on any block without a Gym Controller: only a hint is shown and the use
                    // passes.
                    player.displayClientMessage(
                        Component.literal("Right-click on a Gym Controller to change its league type.")
                            .withStyle(ChatFormatting.YELLOW), 
                        true
                    );
                    return InteractionResult.PASS;
                }
            }
        }
        
        return InteractionResult.PASS;
    }
    
    /**
     * Example: REGISTERED becomes SANCTIONED for an operator but UNREGISTERED for anyone else. The
     * switch has no default, so a new GymType constant will not compile until it is handled here.
     */
    private GymType cycleType(GymType current, boolean isOperator) {
        // Only operators can advance a registered gym to sanctioned
        return switch (current) {
            case UNREGISTERED -> GymType.REGISTERED;
            case REGISTERED -> isOperator ? GymType.SANCTIONED : GymType.UNREGISTERED;
            case SANCTIONED -> GymType.UNREGISTERED;
        };
    }
    
    /**
     * Colours the league names in the change message; like cycleType, this switch must cover every
     * LeagueType.
     */
    private ChatFormatting getColorForLeague(LeagueType league) {
        return switch (league) {
            case NONE -> ChatFormatting.GRAY;
            case FRONTIER -> ChatFormatting.WHITE;
            case TINKER -> ChatFormatting.GOLD;
        };
    }
    
    /**
     * Tooltip lines are added in display order: category, description, league hints, then
     * controls.
     */
    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Category tag
        TooltipHelper.addCategoryTag(tooltip, "Gym Construction", ChatFormatting.YELLOW);
        
        // Description
        TooltipHelper.addDescription(tooltip, "Cycles Gym Controller league registration.");
        TooltipHelper.addSpacer(tooltip);
        
        // League info
        TooltipHelper.addHint(tooltip, "Unregistered <-> Frontier League");
        tooltip.add(Component.literal("Tinker League requires Operator")
            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        
        TooltipHelper.addSpacer(tooltip);
        
        // Controls
        TooltipHelper.addControl(tooltip, "Right-Click Controller", "Cycle League");
    }
}
