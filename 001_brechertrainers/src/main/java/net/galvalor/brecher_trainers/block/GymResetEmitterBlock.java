package net.galvalor.brecher_trainers.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2464;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2769;
import net.minecraft.class_3218;
import net.minecraft.class_4970;
import net.minecraft.class_5819;
import net.galvalor.brecher_trainers.block.entity.GymResetEmitterBlockEntity;

import org.jetbrains.annotations.Nullable;

public class GymResetEmitterBlock extends class_2237 {

    public static final MapCodec<GymResetEmitterBlock> CODEC = GymResetEmitterBlock.method_54094((class_4970.class_2251 properties) -> new GymResetEmitterBlock(properties));

    public static final net.minecraft.class_2746 POWERED = net.minecraft.class_2741.field_12484;

    @Override
    public void method_9568(net.minecraft.class_1799 stack, net.minecraft.class_1792.class_9635 context, java.util.List<net.minecraft.class_2561> tooltip, net.minecraft.class_1836 flag) {
        net.galvalor.brecher_trainers.util.TooltipHelper.addDescription(tooltip, "Emits redstone signal when Gym is reset.");
    }

    public GymResetEmitterBlock(class_4970.class_2251 properties) {
        super(properties);
        this.method_9590((class_2680)((class_2680)this.field_10647.method_11664()).method_11657(POWERED, false));
    }

    protected MapCodec<? extends class_2237> method_53969() {
        return CODEC;
    }

    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(new class_2769[]{POWERED});
    }

    public class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    @Nullable
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new GymResetEmitterBlockEntity(pos, state);
    }

    public boolean method_9506(class_2680 state) {
        return true;
    }

    public int method_9524(class_2680 state, class_1922 level, class_2338 pos, class_2350 direction) {
        if (!net.galvalor.brecher_trainers.league.DeploymentPolicy.isWorldAuthority()) {
            return 0;
        }
        // Emits full strength 15 to every side while POWERED, and 0 otherwise. It emits nothing at
        // all without world authority.
        return state.method_11654(POWERED).booleanValue() ? 15 : 0;
    }

    public int method_9603(class_2680 state, class_1922 level, class_2338 pos, class_2350 direction) {
        return this.method_9524(state, level, pos, direction);
    }

    public static void emitPulse(class_1937 level, class_2338 pos) {
        // No pulse is emitted on the client or without world authority.
        if (level.field_9236 || !net.galvalor.brecher_trainers.league.DeploymentPolicy.isWorldAuthority()) {
            return;
        }
        class_2680 state = level.method_8320(pos);
        // If the position no longer holds this block, no pulse is emitted and no tick is
        // scheduled.
        if (state.method_26204() instanceof GymResetEmitterBlock) {
            // The on-state is written and neighbours are notified before the off tick is
            // scheduled, so the pulse lasts one tick.
            level.method_8652(pos, (class_2680)state.method_11657(POWERED, true), 3);
            level.method_8452(pos, state.method_26204());
            // Switch back off on the next tick
            level.method_39279(pos, state.method_26204(), 1);
        }
    }

    @Override
    protected void method_9588(class_2680 state, class_3218 level, class_2338 pos, class_5819 random) {
        // Without world authority the scheduled tick leaves POWERED as it is. The output stays 0
        // anyway.
        if (!net.galvalor.brecher_trainers.league.DeploymentPolicy.isWorldAuthority()) {
            return;
        }
        // A tick arriving for a block that is already off does nothing.
        if (state.method_11654(POWERED).booleanValue()) {
            level.method_8652(pos, (class_2680)state.method_11657(POWERED, false), 3);
            level.method_8452(pos, state.method_26204());
        }
    }

    @Override
    public void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState, boolean movedByPiston) {
        // Only replacement by a different block unlinks from the controller.
        if (!state.method_27852(newState.method_26204()) && !level.field_9236 && net.galvalor.brecher_trainers.league.DeploymentPolicy.isWorldAuthority()) {
            net.galvalor.brecher_trainers.block.entity.ControllerLinkable.unlinkFromControllerOnRemove(level, pos);
        }
        super.method_9536(state, level, pos, newState, movedByPiston);
    }
}
