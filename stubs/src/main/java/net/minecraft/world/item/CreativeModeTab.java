// Stand-in for Minecraft's CreativeModeTab: a creative-inventory tab with a title, an icon and its items.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;

    private CreativeModeTab(Component displayName, Supplier<ItemStack> iconGenerator, DisplayItemsGenerator displayItemsGenerator) {
        this.displayName = displayName;
        this.iconGenerator = iconGenerator;
        this.displayItemsGenerator = displayItemsGenerator;
    }

    public static Builder builder() { return new Builder(); }

    /** Where the tab sits in the creative inventory (Fabric and vanilla tabs are built with a place). */
    public static Builder builder(Row row, int column) { return new Builder(); }

    public enum Row { TOP, BOTTOM }

    public Component getDisplayName() { return displayName; }

    /**
     * Minecraft builds the icon once and keeps it; this stub calls the supplier each time.
     */
    public ItemStack getIconItem() { return iconGenerator.get(); }

    public List<ItemStack> getDisplayItems() {
        List<ItemStack> items = new ArrayList<>();
        // Minecraft fills the list when the tab's contents are built, with real display
        // parameters; here each call reruns the generator with null parameters.
        displayItemsGenerator.accept(null, items::add);
        return items;
    }

    public interface Output {
        void accept(ItemStack stack);

        default void accept(net.minecraft.world.level.ItemLike item) { accept(new ItemStack(item)); }
    }

    public interface ItemDisplayParameters {
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public static class Builder {
        private Component displayName = Component.empty();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> { };

        public Builder title(Component title) {
            this.displayName = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            this.iconGenerator = icon;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator generator) {
            this.displayItemsGenerator = generator;
            return this;
        }

        public CreativeModeTab build() { return new CreativeModeTab(displayName, iconGenerator, displayItemsGenerator); }
    }
}
