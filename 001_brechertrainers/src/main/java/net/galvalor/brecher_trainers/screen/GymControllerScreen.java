/*
 * Client screen for a gym controller menu that shows the gym's status and cooldown, plus a
 * scrollable list of the blocks linked to the controller, with a highlight and an unlink button on
 * each visible row. The linked-block list, the completion flag and a sync revision counter are all
 * read from GymControllerMenu. The screen never edits that list itself: unlink requests go to the
 * server as GymLinkPacket messages, and containerTick rebuilds the rows once the menu's revision
 * changes. scrollOffset and maxScrollOffset are shared by drawing, scrolling and button building,
 * so updateScrollLimits must clamp them before rebuildRowButtons runs.
 */
package net.galvalor.brecher_trainers.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.galvalor.brecher_trainers.api.GymType;
import net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock;
import net.galvalor.brecher_trainers.menu.GymControllerMenu;
import net.galvalor.brecher_trainers.network.GymLinkPacket;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.registry.ModRegistries;

/**
 * Screen for the Gym Controller block.
 * Shows gym status, linked blocks with ability to highlight and unlink them.
 */
@Deprecated(forRemoval = true, since = "3.1.0")
public class GymControllerScreen extends AbstractContainerScreen<GymControllerMenu> {

    // GUI size
    private static final int GUI_WIDTH = 256;
    /**
     * Assigned to imageWidth and imageHeight in the constructor, before init runs, so the base
     * class centres a 256 by 220 panel when it computes leftPos and topPos.
     */
    private static final int GUI_HEIGHT = 220;

    // List area
    private static final int LIST_START_Y = 68;
    /**
     * Row pitch for both the drawn text and the per-row buttons; the scrollbar height of 90 is
     * hard-coded in renderBg as VISIBLE_ROWS times this value.
     */
    private static final int ROW_HEIGHT = 18; // 18px per row (14px button + 4px spacing)
    private static final int VISIBLE_ROWS = 5;  // 5 rows * 18px = 90px, ends at 158
    /**
     * Equals LIST_START_Y plus five rows of 18 px; renderBg pads the list background 2 px beyond
     * both ends.
     */
    private static final int LIST_END_Y = 158;

    // Column positions (compact — all within 244px right edge)
    private static final int COL_ICON = 10;
    /**
     * Column x values are relative to the panel's left edge; rebuildRowButtons adds leftPos
     * itself, while renderLabels draws in an already translated frame.
     */
    private static final int COL_TYPE = 30;
    private static final int COL_POS = 90;
    private static final int COL_STAT = 170;  // Compact "DEF" status
    private static final int COL_HIGHLIGHT = 200;
    private static final int COL_UNLINK = 224;

    // Scrolling
    private int scrollOffset = 0;
    /**
     * Index of the first linked block shown, kept within 0..maxScrollOffset, where maxScrollOffset
     * is the list size minus VISIBLE_ROWS, floored at 0.
     */
    private int maxScrollOffset = 0;
    /**
     * Last menu revision the rows were built from; containerTick compares it with the menu to
     * detect server updates.
     */
    private int lastClientSyncRevision = -1;

    // Per-row buttons for the visible list
    private final List<Button> rowHighlightButtons = new ArrayList<>();
    /**
     * Hold the widgets added by the last rebuild so the next rebuild can remove exactly those
     * before adding new ones.
     */
    private final List<Button> rowUnlinkButtons = new ArrayList<>();

    // Buttons
    private Button resetButton;
    private Button unlinkAllButton;
    private Button closeButton;

    public GymControllerScreen(GymControllerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = GUI_WIDTH;
        this.imageHeight = GUI_HEIGHT;
        // A y of 10000 places the player inventory label far outside the panel, so it is never
        // seen.
        this.inventoryLabelY = 10000; // Hide inventory label
    }

    /**
     * Runs on first open and again whenever the window is resized, so the scroll position restarts
     * at the top and the row buttons are recreated at the new leftPos and topPos.
     */
    @Override
    protected void init() {
        super.init();

        int x = this.leftPos;
        int y = this.topPos;

        // Reset button
        resetButton = Button.builder(
                Component.translatable("gui.brecher_trainers.gym_controller.reset"),
                button -> {
                    if (menu != null) {
                        menu.resetGym();
                    }
                }
        ).bounds(x + 160, y + 22, 88, 14)
         .tooltip(Tooltip.create(Component.translatable("gui.brecher_trainers.gym_controller.reset.tooltip")))
         .build();
        this.addRenderableWidget(resetButton);

        // Unlink All button
        unlinkAllButton = Button.builder(
                Component.translatable("gui.brecher_trainers.gym_controller.unlink_all"),
                button -> unlinkAllBlocks()
        ).bounds(x + 8, y + 196, 70, 18)
         .tooltip(Tooltip.create(Component.translatable("gui.brecher_trainers.gym_controller.unlink_all.tooltip")))
         .build();
        this.addRenderableWidget(unlinkAllButton);

        // Close button
        closeButton = Button.builder(
                Component.translatable("gui.brecher_trainers.gym_controller.close"),
                button -> this.onClose()
        ).bounds(x + 186, y + 196, 62, 18)
         .build();
        this.addRenderableWidget(closeButton);

        scrollOffset = 0;
        updateScrollLimits();
        rebuildRowButtons();
        // Recording the revision here keeps the first containerTick from rebuilding rows that were
        // just built.
        lastClientSyncRevision = menu.getClientSyncRevision();
    }

    /**
     * Asks the server to drop every link of this controller with the UNLINK_ALL action; only the
     * controller position matters to the request, and the visible list changes once the server's
     * update raises the menu revision.
     */
    private void unlinkAllBlocks() {
        if (menu != null) {
            BlockPos controllerPos = menu.getBlockPos();
            Services.network().sendToServer(new GymLinkPacket(
                controllerPos,
                BlockPos.ZERO,
                GymLinkedBlock.BlockType.TRAINER_SPAWNER,
                GymLinkPacket.Action.UNLINK_ALL,
                GymLinkPacket.LinkType.CONTROLLER_LINK
            ));
        }
    }

    /**
     * Sends one UNLINK request naming the controller, the target position and its block type; the
     * row stays on screen until containerTick sees the synced change.
     */
    private void unlinkBlock(BlockPos targetPos, GymLinkedBlock.BlockType type) {
        if (menu != null) {
            BlockPos controllerPos = menu.getBlockPos();
            Services.network().sendToServer(new GymLinkPacket(
                controllerPos,
                targetPos,
                type,
                GymLinkPacket.Action.UNLINK,
                GymLinkPacket.LinkType.CONTROLLER_LINK
            ));
        }
    }

    /**
     * Purely client-side: spawns particles in the local level and shows an action-bar message,
     * with nothing sent to the server.
     */
    private void highlightBlock(BlockPos targetPos) {
        Level level = Minecraft.getInstance().level;
        if (level == null) return;

        // Spawn END_ROD particles at the block for visual highlighting
        double cx = targetPos.getX() + 0.5;
        double cy = targetPos.getY() + 0.5;
        double cz = targetPos.getZ() + 0.5;
        // Twenty END_ROD particles, each offset up to 0.6 blocks on every axis from the block
        // centre and drifting up at 0.05; for a block at (10, 64, -3) they appear between x 9.9
        // and 11.1 around the centre (10.5, 64.5, -2.5).
        for (int i = 0; i < 20; i++) {
            double ox = (level.random.nextDouble() - 0.5) * 1.2;
            double oy = (level.random.nextDouble() - 0.5) * 1.2;
            double oz = (level.random.nextDouble() - 0.5) * 1.2;
            level.addParticle(ParticleTypes.END_ROD, cx + ox, cy + oy, cz + oz, 0, 0.05, 0);
        }

        if (minecraft != null && minecraft.player != null) {
            minecraft.player.displayClientMessage(
                Component.translatable("gui.brecher_trainers.gym_controller.highlighted",
                    targetPos.getX(), targetPos.getY(), targetPos.getZ()),
                true // Action bar message
            );
        }
    }

    /**
     * Recomputes the scroll range from the current list size and pulls scrollOffset back inside
     * it; with 12 blocks the maximum is 7, and if the list then shrinks to 7 an offset of 4 is
     * clamped to 2.
     */
    private void updateScrollLimits() {
        if (menu != null) {
            List<GymControllerMenu.LinkedBlockData> blocks = menu.getLinkedBlocks();
            int totalRows = blocks.size();
            maxScrollOffset = Math.max(0, totalRows - VISIBLE_ROWS);
            scrollOffset = Math.min(scrollOffset, maxScrollOffset);
        }
    }

    /**
     * Rebuilds the highlight/unlink buttons for the rows visible at the current scroll position.
     */
    private void rebuildRowButtons() {
        // Old row buttons must leave the widget list first, otherwise buttons for rows that
        // scrolled away would stay clickable on top of the new ones.
        for (Button btn : rowHighlightButtons) {
            this.removeWidget(btn);
        }
        for (Button btn : rowUnlinkButtons) {
            this.removeWidget(btn);
        }
        rowHighlightButtons.clear();
        rowUnlinkButtons.clear();

        if (menu == null) return;

        List<GymControllerMenu.LinkedBlockData> blocks = menu.getLinkedBlocks();
        int startRow = scrollOffset;
        // endRow is capped at the list size, so a list with fewer than five entries gets one
        // button pair per entry.
        int endRow = Math.min(startRow + VISIBLE_ROWS, blocks.size());

        int x = this.leftPos;
        int y = this.topPos;

        for (int i = startRow; i < endRow; i++) {
            GymControllerMenu.LinkedBlockData blockData = blocks.get(i);
            // Buttons need absolute screen coordinates, so topPos is added here; renderBlockRows
            // uses the same row maths without it.
            int rowY = y + LIST_START_Y + (i - startRow) * ROW_HEIGHT;
            BlockPos pos = blockData.pos;

            // Highlight button
            Button highlightBtn = Button.builder(
                    Component.literal("@"),
                    button -> highlightBlock(pos)
            ).bounds(x + COL_HIGHLIGHT, rowY, 20, 14)
             .tooltip(Tooltip.create(Component.translatable("gui.brecher_trainers.gym_controller.highlight.tooltip")))
             .build();
            this.addRenderableWidget(highlightBtn);
            rowHighlightButtons.add(highlightBtn);

            // Unlink button
            GymLinkedBlock.BlockType type = blockData.type;
            // pos and type are captured when the row is built, so the button acts on that block
            // even if the list changes before the next rebuild.
            Button unlinkBtn = Button.builder(
                    Component.literal("x"),
                    button -> unlinkBlock(pos, type)
            ).bounds(x + COL_UNLINK, rowY, 20, 14)
             .tooltip(Tooltip.create(Component.translatable("gui.brecher_trainers.gym_controller.unlink.tooltip")))
             .build();
            this.addRenderableWidget(unlinkBtn);
            rowUnlinkButtons.add(unlinkBtn);
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draws the panel and widgets first, then the tooltip for whatever the mouse is over, so
        // tooltips appear on top.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    /**
     * Fills are drawn in absolute coordinates from leftPos and topPos: a translucent dark outer
     * border, a grey body inset by 1 px, and the darker list box.
     */
    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;

        // Main background with border
        guiGraphics.fill(x, y, x + imageWidth, y + imageHeight, 0xC0101010);
        guiGraphics.fill(x + 1, y + 1, x + imageWidth - 1, y + imageHeight - 1, 0xFF3F3F3F);

        // List area background
        guiGraphics.fill(x + 6, y + LIST_START_Y - 2, x + 246, y + LIST_END_Y + 2, 0xFF2B2B2B);

        // Scrollbar
        if (maxScrollOffset > 0) {
            // The scrollbar only appears when the list holds more than five blocks, which also
            // keeps maxScrollOffset nonzero for the thumb division below.
            int scrollbarX = x + 248;
            int scrollbarY = y + LIST_START_Y;
            int scrollbarHeight = 90; // VISIBLE_ROWS * ROW_HEIGHT

            // Simple scrollbar track
            guiGraphics.fill(scrollbarX, scrollbarY, scrollbarX + 4, scrollbarY + scrollbarHeight, 0xFF1A1A1A);

            // Scrollbar thumb
            int thumbHeight = Math.max(10, scrollbarHeight / (maxScrollOffset + VISIBLE_ROWS) * VISIBLE_ROWS);
            // The thumb height uses integer division, so 12 blocks give 90 / 12 = 7 times 5 = 35
            // px, and 100 blocks give 0, raised to the 10 px minimum. Position scales the offset
            // over the free track: with 12 blocks at offset 7 the thumb sits at 7 * 55 / 7 = 55,
            // its bottom flush with the track end.
            int thumbY = scrollbarY + (scrollOffset * (scrollbarHeight - thumbHeight) / maxScrollOffset);
            guiGraphics.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFF888888);
        }

        // Row separators
        for (int i = 1; i < VISIBLE_ROWS; i++) {
            // Four separators between the five row slots, each drawn one pixel above the next
            // row's top.
            int lineY = y + LIST_START_Y + i * ROW_HEIGHT - 1;
            guiGraphics.fill(x + 8, lineY, x + 244, lineY + 1, 0xFF4A4A4A);
        }
    }

    /**
     * Coordinates here are relative to the panel origin, because the base class translates by
     * leftPos and topPos before calling this method.
     */
    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Status - using compact text
        guiGraphics.drawString(this.font,
            Component.translatable("gui.brecher_trainers.gym_controller.status_label"),
            170, 6, 0x888888, false);

        // Status value
        if (menu != null) {
            Component statusText;
            int statusColor;
            // Completed gyms are labelled in green, others in orange.
            if (menu.isGymCompleted()) {
                statusText = Component.translatable("gui.brecher_trainers.gym_controller.status.completed_short");
                statusColor = 0x55FF55;
            } else {
                statusText = Component.translatable("gui.brecher_trainers.gym_controller.status.active_short");
                statusColor = 0xFFAA00;
            }
            guiGraphics.drawString(this.font, statusText, 206, 6, statusColor, false);
        }

        // Cooldown
        guiGraphics.drawString(this.font,
            Component.translatable("gui.brecher_trainers.gym_controller.cooldown_label"),
            8, 24, 0x888888, false);

        // The cooldown comes from the block entity's gym type, and a missing type counts as zero;
        // the line is skipped entirely when the menu has no block entity.
        if (menu != null && menu.getBlockEntity() != null) {
            GymType gymType = menu.getBlockEntity().getGymType();
            long cooldownMs = gymType != null ? gymType.getDefaultCooldownMs() : 0L;
            String cooldownText;
            if (cooldownMs == 0) {
                cooldownText = "None";
            } else {
                // Integer division floors to whole hours: 5,400,000 ms (90 minutes) shows as "1h",
                // while 1,800,000 ms (30 minutes) gives 0 hours and shows as "<1h".
                long hours = cooldownMs / (60 * 60 * 1000);
                if (hours == 0 && cooldownMs > 0) {
                    cooldownText = "<1h";
                } else {
                    cooldownText = hours + "h";
                }
            }
            guiGraphics.drawString(this.font, cooldownText, 70, 24, 0x888888, false);
        }

        // List header
        if (menu != null) {
            // The header count covers every linked block, not only the five rows on screen.
            int blockCount = menu.getLinkedBlocks().size();
            guiGraphics.drawString(this.font,
                Component.translatable("gui.brecher_trainers.gym_controller.list_header", blockCount),
                8, 42, 0xAAAAAA, false);
        }

        // Column headers
        guiGraphics.drawString(this.font, Component.translatable("gui.brecher_trainers.gym_controller.col.type"), COL_TYPE, 56, 0x666666, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.brecher_trainers.gym_controller.col.position"), COL_POS, 56, 0x666666, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.brecher_trainers.gym_controller.col.status"), COL_STAT, 56, 0x666666, false);

        // Block rows are drawn after the column headers at y 56 and before the help text below the
        // list at y 166.
        renderBlockRows(guiGraphics);

        // Help text in empty space below list
        guiGraphics.drawString(this.font,
            Component.translatable("gui.brecher_trainers.gym_controller.help.highlight"),
            8, 166, 0x666666, false);
        guiGraphics.drawString(this.font,
            Component.translatable("gui.brecher_trainers.gym_controller.help.unlink"),
            120, 166, 0x666666, false);
    }

    /**
     * Draws only the visible slice starting at scrollOffset, matching the slice rebuildRowButtons
     * covers, so each text row lines up with its buttons.
     */
    private void renderBlockRows(GuiGraphics guiGraphics) {
        if (menu == null) return;

        List<GymControllerMenu.LinkedBlockData> blocks = menu.getLinkedBlocks();
        // An empty list shows a single centred message instead of rows, and no row buttons exist
        // in that case.
        if (blocks.isEmpty()) {
            guiGraphics.drawString(this.font,
                Component.translatable("gui.brecher_trainers.gym_controller.no_blocks"),
                100, LIST_START_Y + 35, 0x888888, false);
            return;
        }

        int startRow = scrollOffset;
        int endRow = Math.min(startRow + VISIBLE_ROWS, blocks.size());

        for (int i = startRow; i < endRow; i++) {
            GymControllerMenu.LinkedBlockData blockData = blocks.get(i);
            // Text sits 2 px below the top of its row's 14 px buttons.
            int rowY = LIST_START_Y + (i - startRow) * ROW_HEIGHT + 2;

            // Block icon (scaled down 0.875)
            ItemStack blockItem = getBlockItemStack(blockData.type);
            if (!blockItem.isEmpty()) {
                guiGraphics.pose().pushPose();
                // Scaling the 16 px item by 0.875 draws it at 14 px, matching the button height,
                // with the icon starting 1 px above the text line.
                guiGraphics.pose().translate(COL_ICON, rowY - 1, 0);
                guiGraphics.pose().scale(0.875f, 0.875f, 1.0f);
                guiGraphics.renderItem(blockItem, 0, 0);
                guiGraphics.pose().popPose();
            }

            // Short type name
            String typeName = getShortTypeName(blockData.type);
            int typeColor = getTypeColor(blockData.type);
            guiGraphics.drawString(this.font, typeName, COL_TYPE, rowY, typeColor, false);

            // Position (compact "x, y, z" format)
            String posText = formatPosition(blockData.pos);
            guiGraphics.drawString(this.font, posText, COL_POS, rowY, 0xAAAAAA, false);

            // Status (compact)
            String statusText = getShortStatus(blockData);
            int statusColor = getStatusColor(blockData);
            guiGraphics.drawString(this.font, statusText, COL_STAT, rowY, statusColor, false);
        }
    }

    /**
     * Get compact block name for display.
     */
    private String getShortTypeName(GymLinkedBlock.BlockType type) {
        // Switch expressions over the enum have no default, so adding a BlockType stops
        // compilation until every switch in this class handles it.
        return switch (type) {
            case TRAINER_SPAWNER -> "Trainer";
            case LOCKED_TRAINER_SPAWNER -> "Locked";
            case LEADER_SPAWNER -> "Leader";
            case PUZZLE_BLOCK -> "Puzzle";
            case REWARD_DISPENSER -> "Reward";
            case RESET_BLOCK -> "Reset";
            case RESET_TRIGGER -> "R.Trig";
            case COMPLETION_TRIGGER -> "Trigger";
            case GYM_ANCHOR -> "Anchor";
        };
    }

    /**
     * Get color for block type.
     */
    private int getTypeColor(GymLinkedBlock.BlockType type) {
        return switch (type) {
            case TRAINER_SPAWNER -> 0xFFFFFF;
            case LOCKED_TRAINER_SPAWNER -> 0xAAAAAA;
            case LEADER_SPAWNER -> 0xFFD700;
            case PUZZLE_BLOCK -> 0xAA55FF;
            case REWARD_DISPENSER -> 0x55FFAA;
            case RESET_BLOCK -> 0xFF5555;
            case RESET_TRIGGER -> 0xFF5555;
            case COMPLETION_TRIGGER -> 0xFFAA00;
            case GYM_ANCHOR -> 0x55AAFF;
        };
    }

    /**
     * Format position as compact "x, y, z" string.
     */
    private String formatPosition(BlockPos pos) {
        // Produces text like "-120, 64, 35", with no brackets and no block-coordinate rounding
        // needed because BlockPos holds ints.
        return String.format("%d, %d, %d", pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Get the ItemStack representation of a GymLinkedBlock.BlockType.
     */
    private ItemStack getBlockItemStack(GymLinkedBlock.BlockType type) {
        // A new ItemStack is created for each row on every frame, used only as the row icon.
        return switch (type) {
            case TRAINER_SPAWNER -> new ItemStack(ModRegistries.GYM_TRAINER_SPAWNER_BLOCK.get());
            case LOCKED_TRAINER_SPAWNER -> new ItemStack(ModRegistries.LOCKED_GYM_TRAINER_SPAWNER_BLOCK.get());
            case LEADER_SPAWNER -> new ItemStack(ModRegistries.GYM_LEADER_SPAWNER_BLOCK.get());
            case PUZZLE_BLOCK -> new ItemStack(ModRegistries.GYM_PUZZLE_BLOCK.get());
            case REWARD_DISPENSER -> new ItemStack(ModRegistries.GYM_REWARD_DISPENSER_BLOCK.get());
            case RESET_BLOCK -> new ItemStack(ModRegistries.GYM_RESET_BLOCK.get());
            case RESET_TRIGGER -> new ItemStack(ModRegistries.GYM_RESET_TRIGGER_BLOCK.get());
            case COMPLETION_TRIGGER -> new ItemStack(ModRegistries.COMPLETION_TRIGGER_BLOCK.get());
            case GYM_ANCHOR -> new ItemStack(ModRegistries.GYM_ANCHOR_BLOCK.get());
        };
    }

    /**
     * Get compact status string for a linked block.
     */
    private String getShortStatus(GymControllerMenu.LinkedBlockData blockData) {
        // The isDefeated flag means "defeated" for spawners, "solved" for puzzles and "fired" for
        // completion triggers; all other types always show RDY.
        return switch (blockData.type) {
            case TRAINER_SPAWNER, LOCKED_TRAINER_SPAWNER, LEADER_SPAWNER ->
                blockData.isDefeated ? "DEF" : "ACT";
            case PUZZLE_BLOCK -> blockData.isDefeated ? "SOLV" : "PEND";
            case REWARD_DISPENSER -> "RDY";
            case RESET_BLOCK -> "RDY";
            case RESET_TRIGGER -> "RDY";
            case COMPLETION_TRIGGER -> blockData.isDefeated ? "TRIG" : "WAIT";
            case GYM_ANCHOR -> "RDY";
        };
    }

    /**
     * Get color for status label.
     */
    private int getStatusColor(GymControllerMenu.LinkedBlockData blockData) {
        // Colours follow getShortStatus case by case: green for finished or always-ready states,
        // orange for undefeated spawners, grey for pending puzzles and triggers.
        return switch (blockData.type) {
            case TRAINER_SPAWNER, LOCKED_TRAINER_SPAWNER, LEADER_SPAWNER ->
                blockData.isDefeated ? 0x55FF55 : 0xFFAA00;
            case PUZZLE_BLOCK -> blockData.isDefeated ? 0x55FF55 : 0x888888;
            case REWARD_DISPENSER -> 0x55FF55;
            case RESET_BLOCK -> 0x55FF55;
            case RESET_TRIGGER -> 0x55FF55;
            case COMPLETION_TRIGGER -> blockData.isDefeated ? 0x55FF55 : 0x888888;
            case GYM_ANCHOR -> 0x55FF55;
        };
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Each wheel notch moves one row, and positive scrollY moves up toward index 0. The event
        // is consumed whenever the list can scroll, even at either end, so it does not reach the
        // base class then.
        if (scrollY != 0 && maxScrollOffset > 0) {
            int oldOffset = scrollOffset;
            if (scrollY > 0) {
                scrollOffset = Math.max(0, scrollOffset - 1);
            } else {
                scrollOffset = Math.min(maxScrollOffset, scrollOffset + 1);
            }
            // Buttons are rebuilt only when the offset actually moved, which avoids churn when the
            // wheel is turned at a limit.
            if (oldOffset != scrollOffset) {
                rebuildRowButtons();
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void containerTick() {
        super.containerTick();
        // Rebuild rows when server data changes (e.g., after unlinking)
        if (menu != null) {
            // Two triggers cause a rebuild: a new revision from the server, or a button count that
            // no longer matches the visible slice.
            int syncRevision = menu.getClientSyncRevision();
            int currentCount = menu.getLinkedBlocks().size();
            // Expected buttons is the rows left after scrollOffset, capped at five; with 8 blocks
            // at offset 3 that is 5, and if two blocks vanish it becomes min(5, 6 - 3) = 3.
            int expectedButtons = Math.min(VISIBLE_ROWS, Math.max(0, currentCount - scrollOffset));
            // Also rebuild if the revision changed OR the button count doesn't match what's visible
            if (syncRevision != lastClientSyncRevision || rowHighlightButtons.size() != expectedButtons) {
                // Clamping must run before the rebuild; in the example above the offset drops from
                // 3 to 1, so the rebuilt page again shows five rows.
                updateScrollLimits();
                rebuildRowButtons();
                // Stored only after the rebuild, so the next tick compares against the revision
                // the current buttons reflect.
                lastClientSyncRevision = syncRevision;
            }
        }
    }
}
