/*
 * Spawn egg that places a League Vendor on the server when used on a block. It picks the target
 * block if that block has no collision shape, otherwise the neighbouring block on the clicked
 * face, then spawns the entity type from the supplier there. One egg is used up and a placement
 * game event is fired only when the spawn returns an entity.
 */
package net.galvalor.brecher_trainers.item;

import java.util.function.Supplier;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.galvalor.brecher_trainers.entity.LeagueVendorEntity;

/**
 * Spawn egg for League Vendors.
 */
public class LeagueVendorSpawnEggItem extends Item {
    /**
     * Read on each use rather than in the constructor, so the entity type only has to exist when
     * the egg is first used.
     */
    private final Supplier<? extends EntityType<LeagueVendorEntity>> entityTypeSupplier;
    
    public LeagueVendorSpawnEggItem(Supplier<? extends EntityType<LeagueVendorEntity>> entityType, Item.Properties properties) {
        super(properties);
        this.entityTypeSupplier = entityType;
    }
    
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // The rest, including the ServerLevel cast below, runs only when isClientSide is false.
        if (level.isClientSide) {
            // The client stops here and spawns nothing; the server run of the same use does the
            // real work.
            return InteractionResult.SUCCESS;
        }
        
        ItemStack stack = context.getItemInHand();
        BlockPos blockPos = context.getClickedPos();
        Direction direction = context.getClickedFace();
        BlockState blockState = level.getBlockState(blockPos);
        
        // Spawn inside blocks without collision, otherwise against the clicked face
        BlockPos spawnPos;
        // Example: clicking tall grass, which has no collision, spawns inside that block; clicking
        // the top of stone spawns one block above it.
        if (blockState.getCollisionShape(level, blockPos).isEmpty()) {
            spawnPos = blockPos;
        } else {
            spawnPos = blockPos.relative(direction);
        }
        
        EntityType<LeagueVendorEntity> entityType = entityTypeSupplier.get();
        // The last flag is true only when the spawn was moved off the clicked block through face
        // UP.
        LeagueVendorEntity entity = entityType.spawn((ServerLevel) level, stack, context.getPlayer(), 
                spawnPos, MobSpawnType.SPAWN_EGG, true, !blockPos.equals(spawnPos) && direction == Direction.UP);
        
        // A null result means the spawn failed, so the egg is kept and no event fires.
        if (entity != null) {
            stack.shrink(1);
            level.gameEvent(context.getPlayer(), GameEvent.ENTITY_PLACE, spawnPos);
        }
        
        // CONSUME is returned whether or not the spawn succeeded.
        return InteractionResult.CONSUME;
    }
}
