package net.galvalor.brecher_trainers.item;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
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
public class LeagueWandItem extends class_1792 {
    
    public LeagueWandItem(class_1792.class_1793 properties) {
        super(properties.method_7889(1));
    }
    
    @Override
    public class_1269 method_7884(class_1838 context) {
        class_1937 level = context.method_8045();
        class_2338 pos = context.method_8037();
        class_1657 player = context.method_8036();
        
        // Checks run in order: side, server player, gym controller, edit permission, then the
        // operator rule. Each failure returns before anything changes.
        if (!level.field_9236 && player != null) {
            // Check if targeting a gym controller
            if (player instanceof class_3222 serverPlayer) {
                class_2586 blockEntity = level.method_8321(pos);
                if (blockEntity instanceof GymControllerBlockEntity gym) {
                    
                    // Check permissions
                    if (!PermissionHelper.canEditGymLinks(serverPlayer, gym)) {
                        player.method_7353(
                            class_2561.method_43471("error.brecher_trainers.not_owner").method_27692(class_124.field_1061),
                            true
                        );
                        return class_1269.field_5814;
                    }
                    
                    // Cycle through gym types
                    GymType oldType = gym.getGymType();
                    // Operator means permission level 2 or higher.
                    boolean isOperator = serverPlayer.method_5687(2);
                    
                    // Only operators can interact with Tinker League
                    if (oldType == GymType.SANCTIONED && !isOperator) {
                        player.method_7353(
                            class_2561.method_43470("Only operators can modify Tinker League gyms.").method_27692(class_124.field_1061),
                            true
                        );
                        return class_1269.field_5814;
                    }
                    
                    // Cycle based on permissions
                    GymType newType = cycleType(oldType, isOperator);
                    
                    // The type is set and the controller marked before the registry is given the
                    // gym, so registerGym receives it with its new type.
                    gym.setGymType(newType);
                    gym.method_5431();
                    
                    // Update registry
                    if (level.method_8503() != null) {
                        GymRegistrySavedData registry = GymRegistrySavedData.get(level.method_8503());
                        registry.registerGym(gym);
                    }
                    
                    // Show feedback
                    LeagueType oldLeague = oldType.getLeagueType();
                    LeagueType newLeague = newType.getLeagueType();
                    
                    // Example: "Gym type changed: A -> B (L League)", with each type name coloured
                    // by its league.
                    class_2561 message = class_2561.method_43470("Gym type changed: ")
                        .method_27692(class_124.field_1060)
                        .method_10852(class_2561.method_43470(oldType.getDisplayName())
                            .method_27692(getColorForLeague(oldLeague)))
                        .method_10852(class_2561.method_43470(" -> ").method_27692(class_124.field_1080))
                        .method_10852(class_2561.method_43470(newType.getDisplayName())
                            .method_27692(getColorForLeague(newLeague)))
                        .method_10852(class_2561.method_43470(" (").method_27692(class_124.field_1080))
                        .method_10852(class_2561.method_43470(newLeague.getDisplayName() + " League")
                            .method_27692(getColorForLeague(newLeague)))
                        .method_10852(class_2561.method_43470(")").method_27692(class_124.field_1080));
                    
                    player.method_7353(message, false);
                    
                    level.method_8396(null, pos, class_3417.field_14627, 
                        class_3419.field_15245, 1.0f, 1.2f);
                    
                    return class_1269.field_5812;
                } else {
                    player.method_7353(
                        class_2561.method_43470("Right-click on a Gym Controller to change its league type.")
                            .method_27692(class_124.field_1054), 
                        true
                    );
                    return class_1269.field_5811;
                }
            }
        }
        
        return class_1269.field_5811;
    }
    
    /**
     * Operators cycle UNREGISTERED -> REGISTERED -> SANCTIONED -> UNREGISTERED. Everyone else
     * toggles UNREGISTERED <-> REGISTERED.
     */
    private GymType cycleType(GymType current, boolean isOperator) {
        // Only operators can advance a registered gym to sanctioned
        return switch (current) {
            case UNREGISTERED -> GymType.REGISTERED;
            case REGISTERED -> isOperator ? GymType.SANCTIONED : GymType.UNREGISTERED;
            case SANCTIONED -> GymType.UNREGISTERED;
        };
    }
    
    private class_124 getColorForLeague(LeagueType league) {
        // Same exhaustiveness rule as cycleType: a new LeagueType needs its own colour here.
        return switch (league) {
            case NONE -> class_124.field_1080;
            case FRONTIER -> class_124.field_1068;
            case TINKER -> class_124.field_1065;
        };
    }
    
    @Override
    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip, class_1836 flag) {
        // Category tag
        TooltipHelper.addCategoryTag(tooltip, "Gym Construction", class_124.field_1054);
        
        // Description
        TooltipHelper.addDescription(tooltip, "Cycles Gym Controller league registration.");
        TooltipHelper.addSpacer(tooltip);
        
        // League info
        TooltipHelper.addHint(tooltip, "Unregistered <-> Frontier League");
        tooltip.add(class_2561.method_43470("Tinker League requires Operator")
            .method_27695(class_124.field_1063, class_124.field_1056));
        
        TooltipHelper.addSpacer(tooltip);
        
        // Controls
        TooltipHelper.addControl(tooltip, "Right-Click Controller", "Cycle League");
    }
}
