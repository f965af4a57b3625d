package net.galvalor.brecher_trainers.item;

import java.util.function.Supplier;

import net.minecraft.class_1269;
import net.minecraft.class_1299;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_5712;
import net.galvalor.brecher_trainers.entity.LeagueVendorEntity;

/**
 * Spawn egg for League Vendors.
 */
public class LeagueVendorSpawnEggItem extends class_1792 {
    /**
     * The type is fetched from the supplier at each use, not at construction.
     */
    private final Supplier<? extends class_1299<LeagueVendorEntity>> entityTypeSupplier;
    
    public LeagueVendorSpawnEggItem(Supplier<? extends class_1299<LeagueVendorEntity>> entityType, class_1792.class_1793 properties) {
        super(properties);
        this.entityTypeSupplier = entityType;
    }
    
    @Override
    public class_1269 method_7884(class_1838 context) {
        class_1937 level = context.method_8045();
        // The rest, including the class_3218 cast below, runs only when field_9236 is false.
        if (level.field_9236) {
            return class_1269.field_5812;
        }
        
        class_1799 stack = context.method_8041();
        class_2338 blockPos = context.method_8037();
        class_2350 direction = context.method_8038();
        class_2680 blockState = level.method_8320(blockPos);
        
        // Spawn inside blocks without collision, otherwise against the clicked face
        class_2338 spawnPos;
        // An empty collision shape means the vendor spawns inside the clicked block itself. A
        // solid block moves the spawn one step out through the clicked face.
        if (blockState.method_26220(level, blockPos).method_1110()) {
            spawnPos = blockPos;
        } else {
            spawnPos = blockPos.method_10093(direction);
        }
        
        class_1299<LeagueVendorEntity> entityType = entityTypeSupplier.get();
        // The last flag is true only when the spawn was moved off the clicked block through face
        // field_11036.
        LeagueVendorEntity entity = entityType.method_5894((class_3218) level, stack, context.method_8036(), 
                spawnPos, class_3730.field_16465, true, !blockPos.equals(spawnPos) && direction == class_2350.field_11036);
        
        // One item is used up only if an entity was actually created. The same result is returned
        // either way.
        if (entity != null) {
            stack.method_7934(1);
            level.method_33596(context.method_8036(), class_5712.field_28738, spawnPos);
        }
        
        return class_1269.field_21466;
    }
}
