/*
 * Lets a player who right-clicks a gym controller on the server step its gym type through a fixed
 * cycle, after an edit permission check and an operator check. The new type comes from cycleType
 * and is applied through GymRegistrationService.setType. The block entity is then marked and
 * re-registered in the server's gym registry saved data, and the change is reported in chat,
 * coloured per league by getColorForLeague. The tooltip is static text plus the client-side name
 * of the unofficial league.
 */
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
import net.galvalor.brecher_trainers.league.GymRegistrationService;
import net.galvalor.brecher_trainers.league.LeagueCatalog;
import net.galvalor.brecher_trainers.network.ClientLeagueCatalog;
import net.galvalor.brecher_trainers.util.PermissionHelper;
import net.galvalor.brecher_trainers.util.TooltipHelper;

/**
 * Item for managing gym league types. Right-click cycles: Unregistered -> Registered -> Sanctioned -> Unregistered.
 * Only operators can set or modify SANCTIONED gyms; non-operators cycle Registered back to Unregistered.
 * Only players allowed to edit the gym can change its type.
 */
public class LeagueWandItem extends class_1792 {
    
    public LeagueWandItem(class_1792.class_1793 properties) {
        super(properties.method_7889(1));
    }
    
    /**
     * Returns the same pass result on the client, with no player, for a player that is not a
     * server player, and for a block without a gym controller. The checks run in order:
     * permission, then sanctioned-by-non-operator, then the type change. Each refusal returns
     * before anything is written.
     */
    @Override
    public class_1269 method_7884(class_1838 context) {
        class_1937 level = context.method_8045();
        class_2338 pos = context.method_8037();
        class_1657 player = context.method_8036();
        
        if (level.field_9236 || player == null) {
            return class_1269.field_5811;
        }
        
        if (player instanceof class_3222 serverPlayer) {
            class_2586 be = level.method_8321(pos);
            
            if (be instanceof GymControllerBlockEntity gym) {
                // Check permission to edit this gym
                if (!PermissionHelper.canEditGymLinks(serverPlayer, gym)) {
                    player.method_7353(
                        class_2561.method_43471("error.brecher_trainers.not_owner").method_27692(class_124.field_1061), true);
                    return class_1269.field_5814;
                }
                
                GymType oldType = gym.getGymType();
                // This one result decides both whether a sanctioned gym may be touched and whether
                // cycleType can reach SANCTIONED.
                boolean isOperator = serverPlayer.method_5687(2);
                
                if (oldType == GymType.SANCTIONED && !isOperator) {
                    player.method_7353(class_2561.method_43470("Only operators can modify official league gyms.").method_27692(class_124.field_1061), true);
                    return class_1269.field_5814;
                }

                GymType newType = cycleType(oldType, isOperator);
                // setType signals a rejected change with IllegalArgumentException; its message
                // goes to the player, and the gym is neither marked nor re-registered.
                try {
                    GymRegistrationService.setType(
                            gym,
                            newType,
                            serverPlayer.method_5671());
                } catch (IllegalArgumentException invalid) {
                    player.method_7353(class_2561.method_43470(invalid.getMessage())
                            .method_27692(class_124.field_1061), false);
                    return class_1269.field_5814;
                }
                // Runs only after setType succeeds, so the registry saved data sees the new type;
                // with no server the registry step is skipped.
                gym.method_5431();
                var server = level.method_8503();
                if (server != null) {
                    GymRegistrySavedData registry = GymRegistrySavedData.get(server);
                    registry.registerGym(gym);
                }
                
                // Feedback
                LeagueType oldLeague = oldType.getLeagueType();
                LeagueType newLeague = newType.getLeagueType();
                
                class_2561 msg = class_2561.method_43470("Gym type changed: ")
                    .method_27692(class_124.field_1060)
                    .method_10852(class_2561.method_43470(oldType.getDisplayName()).method_27692(getColorForLeague(oldLeague)))
                    .method_10852(class_2561.method_43470(" -> ").method_27692(class_124.field_1080))
                    .method_10852(class_2561.method_43470(newType.getDisplayName()).method_27692(getColorForLeague(newLeague)))
                    .method_10852(class_2561.method_43470(" (").method_27692(class_124.field_1080))
                    .method_10852(class_2561.method_43470(LeagueCatalog.name(gym.getLeagueId()))
                            .method_27692(getColorForLeague(newLeague)))
                    .method_10852(class_2561.method_43470(")").method_27692(class_124.field_1080));
                
                player.method_7353(msg, false);
                
                // Confirmation sound
                level.method_8396(null, pos, class_3417.field_14627, class_3419.field_15245, 1.0f, 1.2f);
                return class_1269.field_5812;
            }
            
            // Not targeting a gym controller
            player.method_7353(class_2561.method_43470("Right-click on a Gym Controller to change its league type.")
                .method_27692(class_124.field_1054), true);
            return class_1269.field_5811;
        }
        
        return class_1269.field_5811;
    }

    /**
     * Non-operators move Unregistered -> Registered -> Unregistered and never reach SANCTIONED;
     * operators pass through all three types. The switch lists every constant with no default, so
     * a new GymType constant must be added here.
     */
    private GymType cycleType(GymType current, boolean isOperator) {
        return switch (current) {
            case UNREGISTERED -> GymType.REGISTERED;
            case REGISTERED -> isOperator ? GymType.SANCTIONED : GymType.UNREGISTERED;
            case SANCTIONED -> GymType.UNREGISTERED;
        };
    }

    /**
     * Like cycleType, every LeagueType constant is listed with no default, so a new league type
     * needs a colour here.
     */
    private class_124 getColorForLeague(LeagueType league) {
        return switch (league) {
            case NONE -> class_124.field_1080;
            case FRONTIER -> class_124.field_1068;
            case TINKER -> class_124.field_1065;
        };
    }
    
    @Override
    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip, class_1836 flag) {
        TooltipHelper.addCategoryTag(tooltip, "Gym Construction", class_124.field_1054);
        TooltipHelper.addDescription(tooltip, "Cycles Gym Controller league registration.");
        TooltipHelper.addSpacer(tooltip);
        // The hint asks ClientLeagueCatalog for the name of LeagueCatalog.UNOFFICIAL, so it shows
        // whatever name the client currently holds for that league.
        TooltipHelper.addHint(tooltip, "Unregistered ↔ " + ClientLeagueCatalog.name(LeagueCatalog.UNOFFICIAL));
        tooltip.add(class_2561.method_43470("Official league assignment requires Operator")
                .method_27695(class_124.field_1063, class_124.field_1056));
        TooltipHelper.addSpacer(tooltip);
        TooltipHelper.addControl(tooltip, "Right-Click Controller", "Cycle League");
    }
}
