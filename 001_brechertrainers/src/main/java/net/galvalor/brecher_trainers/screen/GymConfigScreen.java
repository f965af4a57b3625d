/*
 * Client-side container screen for editing one block's gym battle settings, laid out as a
 * fixed-size panel whose rows shift down 20 pixels when the menu supports a cooldown.
 * currentConfig starts as the menu's local copy. Each button handler builds a new config from it,
 * then refreshButtons sanitizes it, relabels the widgets and writes it back to the menu, and
 * syncConfigToServer sends the whole config keyed by the menu's block position. Cooldown minutes
 * are not part of that config: they are read from the menu and sent in their own packet. Editing
 * controls stay inactive until the server's confirmation arrives, either through the callback
 * registered in the constructor or through the latch check at the end of init.
 */
package net.galvalor.brecher_trainers.screen;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.galvalor.brecher_trainers.config.BagItemEntry;
import net.galvalor.brecher_trainers.config.BattleClause;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.menu.GymConfigMenu;
import net.galvalor.brecher_trainers.network.GymConfigUpdatePacket;
import net.galvalor.brecher_trainers.network.GymCooldownPacket;
import net.galvalor.brecher_trainers.platform.Services;

/**
 * GUI screen for configuring gym battle settings.
 */
@Deprecated(forRemoval = true, since = "3.1.0")
public class GymConfigScreen extends AbstractContainerScreen<GymConfigMenu> {
    
    // Panel dimensions
    private static final int GUI_WIDTH = 290;
    /** Panel height without the cooldown row. */
    private static final int GUI_HEIGHT_NORMAL = 230;
    /** Panel height when the cooldown row is present. */
    private static final int GUI_HEIGHT_STANDALONE = 250;
    
    // Local config (mirrors server state)
    private GymBattleConfig currentConfig;
    
    // True once the server has confirmed the config; gates the editing controls.
    private boolean isSynced = false;
    
    // Configuration buttons
    private Button formatButton;
    private Button sizeButton;
    private Button typeButton;
    private Button levelDecButton;
    private Button levelIncButton;
    private Button levelEnabledButton;  // Toggle for level cap enforcement
    private Button minLevelDecButton;
    private Button minLevelIncButton;
    private Button minLevelEnabledButton;  // Toggle for min level enforcement
    private Button bagItemsButton;  // Mode cycle button
    private Button bagItemsConfigButton;  // Config button (opens item list screen)
    private Button aiButton;
    private Button previewButton;
    
    // Competitive rules and clause buttons
    private Button compRulesButton;
    private Button doneButton;
    private Button sleepClauseButton;
    private Button speciesClauseButton;
    private Button evasionClauseButton;
    private Button itemClauseButton;
    private Button ohkoClauseButton;
    private Button endlessClauseButton;
    
    // Whether the cooldown row is shown
    private boolean showCooldownControls;
    
    // Cooldown buttons (only when the menu supports a cooldown)
    private Button cooldownDecButton;
    private Button cooldownIncButton;
    
    // Shared layout offset helper — shifts elements by leftPos/topPos for screen positioning.
    private UILayout layout;

    /**
     * Turns panel-relative offsets into screen coordinates. It is rebuilt in init because leftPos
     * and topPos are only known after super.init has centred the panel.
     */
    private static class UILayout {
        private final int leftPos;
        private final int topPos;

        UILayout(int leftPos, int topPos) {
            this.leftPos = leftPos;
            this.topPos = topPos;
        }

        int x(int offset) { return leftPos + offset; }
        int y(int offset) { return topPos + offset; }
        /**
         * Horizontal centre of the panel. With leftPos 100 it returns 245, so the 60-wide Done
         * button placed at xCenter() - 30 spans 215 to 275.
         */
        int xCenter() { return leftPos + GUI_WIDTH / 2; }
        /**
         * Distance measured inward from the panel's right edge. With leftPos 100 and inset 10 it
         * returns 100 + 290 - 10 = 380.
         */
        int xRight(int inset) { return leftPos + GUI_WIDTH - inset; }

        /** Label coordinates are already relative to the panel origin. */
        int labelX(int offset) { return offset; }
        /**
         * Identity mappings, because renderLabels draws in coordinates already translated to the
         * panel origin. Passing these offsets through x()/y() would add leftPos/topPos a second
         * time.
         */
        int labelY(int offset) { return offset; }
    }

    /**
     * Vertical shift for everything below the options rows. The 20 pixels match the height
     * difference between the two panel sizes (250 - 230) and the spacing of the cooldown row at
     * y=142.
     */
    private int getCooldownOffset() { return showCooldownControls ? 20 : 0; }

    /**
     * The cooldown flag is fixed here, and both the panel height and every shifted position in
     * init, renderBg and renderLabels depend on it. The confirmation callback is registered before
     * init because the server's reply can arrive before any widget exists, and
     * onServerConfirmation copes with that case.
     */
    public GymConfigScreen(GymConfigMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.showCooldownControls = menu.supportsCooldown();
        this.imageWidth = GUI_WIDTH;
        this.imageHeight = showCooldownControls ? GUI_HEIGHT_STANDALONE : GUI_HEIGHT_NORMAL;
        this.inventoryLabelY = 10000; // Hide default inventory label
        this.currentConfig = menu.getLocalConfig();
        // Register sync callback before init()
        menu.setOnBagItemsSynced(this::onServerConfirmation);
    }
    
    /**
     * Can run more than once, for example after a window resize. Every widget is rebuilt from
     * currentConfig, so labels reflect the latest edits rather than the state at construction.
     */
    @Override
    protected void init() {
        super.init();

        // Must come after super.init, which sets leftPos and topPos from the current window size.
        layout = new UILayout(leftPos, topPos);

        // -- Match section: Format, Size, Type -- y=30 to y=66 --
        // Format button
        formatButton = Button.builder(
                Component.literal(currentConfig.format().getDisplayName()),
                btn -> cycleFormat()
        ).bounds(layout.x(80), layout.y(30), 60, 16)
          .tooltip(Tooltip.create(Component.translatable("gui.brecher_trainers.gym_config.format.tooltip")))
          .build();
        addRenderableWidget(formatButton);
        
        // Size button
        sizeButton = Button.builder(
                Component.literal(String.valueOf(currentConfig.teamSize().getCount())),
                btn -> cycleSize()
        ).bounds(layout.x(254), layout.y(30), 30, 16)
          .tooltip(Tooltip.create(Component.translatable("gui.brecher_trainers.gym_config.size.tooltip")))
          .build();
        addRenderableWidget(sizeButton);
        
        // Type button
        typeButton = Button.builder(
                Component.literal(currentConfig.typeRestriction().getDisplayName()),
                btn -> cycleType()
        ).bounds(layout.x(100), layout.y(50), 80, 16)
          .tooltip(Tooltip.create(Component.translatable("gui.brecher_trainers.gym_config.type.tooltip")))
          .build();
        addRenderableWidget(typeButton);
        
        // -- Options section: Min level/Preview row (y=82), Level cap/AI row (y=102), Bag items row (y=122) --
        // Min level decrease
        minLevelDecButton = Button.builder(Component.literal("-"), btn -> adjustMinLevel(hasShiftDown() ? -10 : -1))
                .bounds(layout.x(80), layout.y(82), 16, 16)
                .build();
        addRenderableWidget(minLevelDecButton);
        
        // Min level increase
        minLevelIncButton = Button.builder(Component.literal("+"), btn -> adjustMinLevel(hasShiftDown() ? 10 : 1))
                .bounds(layout.x(118), layout.y(82), 16, 16)
                .build();
        addRenderableWidget(minLevelIncButton);
        
        // Min level enable toggle
        minLevelEnabledButton = Button.builder(
                Component.literal(currentConfig.minLevelEnabled() ? "ON" : "OFF"),
                btn -> toggleMinLevelEnabled()
        ).bounds(layout.x(140), layout.y(82), 30, 16)
          .tooltip(Tooltip.create(Component.translatable("gui.brecher_trainers.gym_config.min_level.toggle.tooltip")))
          .build();
        addRenderableWidget(minLevelEnabledButton);
        
        // Preview button
        previewButton = Button.builder(
                Component.literal(currentConfig.teamPreview() ? "ON" : "OFF"),
                btn -> togglePreview()
        ).bounds(layout.x(250), layout.y(82), 32, 16)
          .tooltip(Tooltip.create(Component.translatable("gui.brecher_trainers.gym_config.preview.tooltip")))
          .build();
        addRenderableWidget(previewButton);
        
        // Level cap decrease
        levelDecButton = Button.builder(Component.literal("-"), btn -> adjustLevelCap(hasShiftDown() ? -10 : -1))
                .bounds(layout.x(80), layout.y(102), 16, 16)
                .build();
        addRenderableWidget(levelDecButton);
        
        // Level cap increase
        levelIncButton = Button.builder(Component.literal("+"), btn -> adjustLevelCap(hasShiftDown() ? 10 : 1))
                .bounds(layout.x(118), layout.y(102), 16, 16)
                .build();
        addRenderableWidget(levelIncButton);
        
        // Level cap enable toggle
        levelEnabledButton = Button.builder(
                Component.literal(currentConfig.levelCapEnabled() ? "ON" : "OFF"),
                btn -> toggleLevelCapEnabled()
        ).bounds(layout.x(140), layout.y(102), 30, 16)
          .tooltip(Tooltip.create(Component.translatable("gui.brecher_trainers.gym_config.level_cap.toggle.tooltip")))
          .build();
        addRenderableWidget(levelEnabledButton);
        
        // AI button
        aiButton = Button.builder(
                Component.literal(currentConfig.aiDifficulty().getDisplayName()),
                btn -> cycleAI()
        ).bounds(layout.x(230), layout.y(102), 52, 16)
          .tooltip(Tooltip.create(Component.translatable("gui.brecher_trainers.gym_config.ai.tooltip")))
          .build();
        addRenderableWidget(aiButton);

        // Bag items mode button
        bagItemsButton = Button.builder(
                Component.literal(currentConfig.bagItemMode().getDisplayName()),
                btn -> cycleBagItems()
        ).bounds(layout.x(100), layout.y(122), 75, 16)
          .tooltip(Tooltip.create(Component.translatable("gui.brecher_trainers.gym_config.bag_items.tooltip")))
          .build();
        addRenderableWidget(bagItemsButton);

        // Bag items config button
        bagItemsConfigButton = Button.builder(
                getBagItemsButtonLabel(),
                btn -> openBagItemsScreen()
        ).bounds(layout.x(177), layout.y(122), 65, 16)
          .tooltip(Tooltip.create(Component.translatable("gui.brecher_trainers.gym_config.bag_items_config.tooltip")))
          .build();
        addRenderableWidget(bagItemsConfigButton);

        // -- Cooldown row (only when supported, y=142) --
        if (showCooldownControls) {
            // Shift steps by 5 minutes instead of 1.
            cooldownDecButton = Button.builder(Component.literal("-"),
                    btn -> adjustCooldown(hasShiftDown() ? -5 : -1))
                    .bounds(layout.x(80), layout.y(142), 16, 16)
                    .tooltip(Tooltip.create(Component.translatable("gui.brecher_trainers.gym_config.cooldown.tooltip")))
                    .build();
            addRenderableWidget(cooldownDecButton);
            cooldownIncButton = Button.builder(Component.literal("+"),
                    btn -> adjustCooldown(hasShiftDown() ? 5 : 1))
                    .bounds(layout.x(130), layout.y(142), 16, 16)
                    .tooltip(Tooltip.create(Component.translatable("gui.brecher_trainers.gym_config.cooldown.tooltip")))
                    .build();
            addRenderableWidget(cooldownIncButton);
        }

        // -- Competitive rules button --
        compRulesButton = Button.builder(
                Component.translatable("gui.brecher_trainers.gym_config.comp_rules"),
                btn -> applyCompRules()
        ).bounds(layout.x(175), layout.y(150 + getCooldownOffset()), 107, 16)
          .tooltip(Tooltip.create(Component.translatable("gui.brecher_trainers.gym_config.comp_rules.tooltip")))
          .build();
        addRenderableWidget(compRulesButton);

        // -- Clause toggle buttons (3 columns x 2 rows, shifted by cooldown offset) --
        int cBase = 168 + getCooldownOffset(); // clause section base
        sleepClauseButton = createClauseButton(layout.x(8), layout.y(cBase), BattleClause.SLEEP);
        addRenderableWidget(sleepClauseButton);

        speciesClauseButton = createClauseButton(layout.x(8 + 96), layout.y(cBase), BattleClause.SPECIES);
        addRenderableWidget(speciesClauseButton);

        evasionClauseButton = createClauseButton(layout.x(8 + 192), layout.y(cBase), BattleClause.EVASION);
        addRenderableWidget(evasionClauseButton);

        itemClauseButton = createClauseButton(layout.x(8), layout.y(cBase + 18), BattleClause.ITEM);
        addRenderableWidget(itemClauseButton);

        ohkoClauseButton = createClauseButton(layout.x(8 + 96), layout.y(cBase + 18), BattleClause.OHKO);
        addRenderableWidget(ohkoClauseButton);

        endlessClauseButton = createClauseButton(layout.x(8 + 192), layout.y(cBase + 18), BattleClause.ENDLESS);
        addRenderableWidget(endlessClauseButton);
        
        // Done button — bottom of the panel
        doneButton = Button.builder(
                Component.translatable("gui.brecher_trainers.gym_config.done"),
                btn -> this.onClose()
        ).bounds(layout.xCenter() - 30, layout.y(204 + getCooldownOffset()), 60, 20)
          .build();
        addRenderableWidget(doneButton);
        
        // refreshButtons dereferences every non-cooldown button, so it can only run once all of
        // them have been built above.
        refreshButtons();

        // Set initial button enablement
        setEditingControlsActive(isSynced);

        // Race guard: data slot sync may have already arrived before init() runs.
        // Check the latch immediately without clobbering server-authoritative config.
        if (menu.isBagItemsSynced() && !isSynced) {
            isSynced = true;
            menu.refreshFromDataSlots();
            currentConfig = menu.getLocalConfig();
            refreshButtons();
            setEditingControlsActive(true);
            // refreshButtons has already set this label. Setting it again has the same effect.
            bagItemsConfigButton.setMessage(getBagItemsButtonLabel());
        }
    }
    
    /**
     * Helper method to create a clause toggle button at the given position.
     */
    private net.minecraft.client.gui.components.Button createClauseButton(int x, int y, BattleClause clause) {
        // The label shows whether the clause is in the current config's enabled set. The tooltip
        // key uses the lower-cased enum name, so OHKO maps to
        // gui.brecher_trainers.gym_config.clause.ohko.tooltip.
        boolean enabled = currentConfig.enabledClauses().contains(clause);
        String clauseKey = clause.name().toLowerCase();
        return net.minecraft.client.gui.components.Button.builder(
                Component.literal(enabled ? "ON" : "OFF"),
                btn -> toggleClause(clause)
        ).bounds(x, y, 30, 14)
         .tooltip(Tooltip.create(Component.translatable("gui.brecher_trainers.gym_config.clause." + clauseKey + ".tooltip")))
         .build();
    }
    
    /**
     * Every edit handler follows the same order: replace currentConfig, run refreshButtons
     * (sanitize, relabel, mirror to the menu), then send. Refreshing first means the packet
     * carries the sanitized config.
     */
    private void cycleFormat() {
        currentConfig = currentConfig.withFormat(currentConfig.format().next()).sanitized();
        refreshButtons();
        syncConfigToServer();
    }
    
    private void cycleSize() {
        currentConfig = currentConfig.withTeamSize(currentConfig.teamSize().next()).sanitized();
        refreshButtons();
        syncConfigToServer();
    }
    
    /**
     * There is no explicit sanitized() call here, but refreshButtons sanitizes the config before
     * it is sent.
     */
    private void cycleType() {
        currentConfig = currentConfig.withTypeRestriction(currentConfig.typeRestriction().next());
        refreshButtons();
        syncConfigToServer();
    }
    
    /**
     * Reached only through a right-click on the type button, which mouseClicked intercepts.
     */
    private void cycleTypeReverse() {
        currentConfig = currentConfig.withTypeRestriction(currentConfig.typeRestriction().previous());
        refreshButtons();
        syncConfigToServer();
    }
    
    private void adjustLevelCap(int delta) {
        // Clamped to 5..100. For example, 98 with Shift+ gives min(100, 108) = 100, and 8 with
        // Shift- gives max(5, -2) = 5.
        int newCap = Math.max(5, 
                Math.min(100, currentConfig.levelCap() + delta));
        // Preserve the current enabled state when adjusting the value
        currentConfig = currentConfig.withLevelCap(newCap, currentConfig.levelCapEnabled());
        refreshButtons();
        syncConfigToServer();
    }
    
    /**
     * Flips only the enabled flag and leaves the cap value as it was.
     */
    private void toggleLevelCapEnabled() {
        // Toggle the enabled state
        currentConfig = currentConfig.withLevelCap(currentConfig.levelCap(), !currentConfig.levelCapEnabled());
        refreshButtons();
        syncConfigToServer();
    }
    
    private void adjustMinLevel(int delta) {
        // Plain addition with no bounds. For example, minLevel 3 with Shift- gives -7 at this
        // point, and any limit comes from withMinLevel or sanitized().
        int newMin = currentConfig.minLevel() + delta;
        // Preserve the current enabled state when adjusting the value
        currentConfig = currentConfig.withMinLevel(newMin, currentConfig.minLevelEnabled());
        refreshButtons();
        syncConfigToServer();
    }

    /**
     * Does not change currentConfig or the menu. It reads the minutes from the menu, clamps to the
     * packet's bounds and sends a GymCooldownPacket. Repeated clicks each start from the menu's
     * value, so the displayed number only moves once the menu's value changes.
     */
    private void adjustCooldown(int delta) {
        int current = menu.getCooldownMinutes();
        int newValue = Math.max(GymCooldownPacket.MIN_COOLDOWN_MINUTES,
                Math.min(GymCooldownPacket.MAX_COOLDOWN_MINUTES, current + delta));
        Services.network().sendToServer(new GymCooldownPacket(menu.getBlockPos(), newValue));
    }
    
    /**
     * Flips only the enabled flag and leaves the minimum level as it was.
     */
    private void toggleMinLevelEnabled() {
        // Toggle the enabled state
        currentConfig = currentConfig.withMinLevel(currentConfig.minLevel(), !currentConfig.minLevelEnabled());
        refreshButtons();
        syncConfigToServer();
    }

    /**
     * Cycles only the mode. The item list itself is edited on the separate bag items screen.
     */
    private void cycleBagItems() {
        currentConfig = currentConfig.withBagItemMode(currentConfig.bagItemMode().next());
        refreshButtons();
        syncConfigToServer();
    }

    /**
     * Steps the AI difficulty to the next value and sends the whole config.
     */
    private void cycleAI() {
        currentConfig = currentConfig.withAIDifficulty(currentConfig.aiDifficulty().next());
        refreshButtons();
        syncConfigToServer();
    }
    
    /**
     * Flips team preview and sends the whole config.
     */
    private void togglePreview() {
        currentConfig = currentConfig.withTeamPreview(!currentConfig.teamPreview());
        refreshButtons();
        syncConfigToServer();
    }
    
    private void toggleClause(BattleClause clause) {
        // Adds the clause to the enabled set if absent and removes it if present, going by the
        // method name and the ON/OFF labels.
        currentConfig = currentConfig.withClauseToggled(clause);
        refreshButtons();
        syncConfigToServer();
    }

    /**
     * minecraft is null until the screen has been initialised, and then nothing opens. This screen
     * is passed as the parent, and the item list comes back through updateBagItems.
     */
    private void openBagItemsScreen() {
        if (minecraft != null) {
            List<BagItemEntry> currentItems = currentConfig.bagItems();
            minecraft.setScreen(new GymBagItemsScreen(this, currentItems));
        }
    }

    /**
     * Called by GymBagItemsScreen when the item list is modified.
     * Updates the local config AND sends a full packet to the server.
     */
    public void updateBagItems(List<BagItemEntry> newItems) {
        // Goes through refreshButtons like the other edits, so the item count on the config button
        // and the menu's copy update before the full config is sent.
        currentConfig = currentConfig.withBagItems(newItems);
        refreshButtons();
        syncConfigToServer();
    }

    /**
     * Called by GymConfigMenu when the synced config arrives from the server.
     * Updates local state and enables editing.
     */
    public void onServerConfirmation() {
        isSynced = true;
        // Sync currentConfig from the menu's local config
        menu.refreshFromDataSlots();
        currentConfig = menu.getLocalConfig();
        if (formatButton != null) {
            refreshButtons();
            setEditingControlsActive(true);
        }
    }

    /**
     * Enable or disable all editing buttons.
     */
    private void setEditingControlsActive(boolean active) {
        // Includes the two cooldown buttons, which are null when cooldown is unsupported. The Done
        // button is deliberately absent.
        Button[] controls = {
            formatButton, sizeButton, typeButton,
            levelDecButton, levelIncButton, levelEnabledButton,
            minLevelDecButton, minLevelIncButton, minLevelEnabledButton,
            bagItemsButton, bagItemsConfigButton,
            aiButton, previewButton, compRulesButton,
            sleepClauseButton, speciesClauseButton, evasionClauseButton,
            itemClauseButton, ohkoClauseButton, endlessClauseButton,
            cooldownDecButton, cooldownIncButton
        };
        for (Button control : controls) {
            if (control != null) {
                control.active = active;
            }
        }
    }

    /**
     * Get the label for the bag items config button.
     * Shows the count of items configured.
     */
    private Component getBagItemsButtonLabel() {
        // The count is substituted into the translated label, so the button shows how many entries
        // the list holds, 0 for an empty list.
        int count = currentConfig.bagItems().size();
        return Component.translatable("gui.brecher_trainers.gym_config.bag_items_count", count);
    }

    private void applyCompRules() {
        // Replaces the config with the preset in one step, so every relabelled button and the sent
        // packet reflect it together.
        currentConfig = currentConfig.applyCompetitivePreset();
        refreshButtons();
        syncConfigToServer();
    }

    private void syncConfigToServer() {
        // Sends the complete config on every single edit, never a diff, so the server's copy
        // always matches the last state shown.
        Services.network().sendToServer(new GymConfigUpdatePacket(menu.getBlockPos(), currentConfig));
    }
    
    private void refreshButtons() {
        // Sanitizing here means currentConfig, the labels, the menu's copy and the next packet all
        // hold the same normalized values. The minimum level and level cap numbers are not set
        // here because renderLabels reads them from currentConfig every frame.
        currentConfig = currentConfig.sanitized();

        formatButton.setMessage(Component.literal(currentConfig.format().getDisplayName()));
        sizeButton.setMessage(Component.literal(String.valueOf(currentConfig.teamSize().getCount())));
        typeButton.setMessage(Component.literal(currentConfig.typeRestriction().getDisplayName()));
        minLevelEnabledButton.setMessage(Component.literal(currentConfig.minLevelEnabled() ? "ON" : "OFF"));
        levelEnabledButton.setMessage(Component.literal(currentConfig.levelCapEnabled() ? "ON" : "OFF"));
        bagItemsButton.setMessage(Component.literal(currentConfig.bagItemMode().getDisplayName()));
        bagItemsConfigButton.setMessage(getBagItemsButtonLabel());
        aiButton.setMessage(Component.literal(currentConfig.aiDifficulty().getDisplayName()));
        previewButton.setMessage(Component.literal(currentConfig.teamPreview() ? "ON" : "OFF"));

        // Update clause toggle buttons
        sleepClauseButton.setMessage(Component.literal(currentConfig.enabledClauses().contains(BattleClause.SLEEP) ? "ON" : "OFF"));
        speciesClauseButton.setMessage(Component.literal(currentConfig.enabledClauses().contains(BattleClause.SPECIES) ? "ON" : "OFF"));
        evasionClauseButton.setMessage(Component.literal(currentConfig.enabledClauses().contains(BattleClause.EVASION) ? "ON" : "OFF"));
        itemClauseButton.setMessage(Component.literal(currentConfig.enabledClauses().contains(BattleClause.ITEM) ? "ON" : "OFF"));
        ohkoClauseButton.setMessage(Component.literal(currentConfig.enabledClauses().contains(BattleClause.OHKO) ? "ON" : "OFF"));
        endlessClauseButton.setMessage(Component.literal(currentConfig.enabledClauses().contains(BattleClause.ENDLESS) ? "ON" : "OFF"));

        // Sync current config back to menu
        menu.setLocalConfig(currentConfig);
    }
    
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Runs after super.render so any tooltip is drawn on top of the panel and widgets.
        renderTooltip(guiGraphics, mouseX, mouseY);
    }
    
    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // Panel background
        guiGraphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF3F3F3F);
        // Border
        guiGraphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + 1, 0xFFAAAAAA);
        guiGraphics.fill(leftPos, topPos + imageHeight - 1, leftPos + imageWidth, topPos + imageHeight, 0xFF555555);
        guiGraphics.fill(leftPos, topPos, leftPos + 1, topPos + imageHeight, 0xFFAAAAAA);
        guiGraphics.fill(leftPos + imageWidth - 1, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF555555);

        // Section dividers
        int dividerColor = 0xFF555555;
        // The divider under the Match section sits at a fixed y=66.
        guiGraphics.fill(leftPos + 8, topPos + 66, leftPos + imageWidth - 8, topPos + 67, dividerColor);
        // Clauses divider — shifted when cooldown row is present
        guiGraphics.fill(leftPos + 8, topPos + 140 + getCooldownOffset(), leftPos + imageWidth - 8, topPos + 141 + getCooldownOffset(), dividerColor);
    }
    
    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // The title key depends on cooldown support, so a panel with the cooldown row is titled as
        // a trainer config.
        String titleKey = showCooldownControls
                ? "gui.brecher_trainers.trainer_config.title"
                : "gui.brecher_trainers.gym_config.title";
        guiGraphics.drawString(font, Component.translatable(titleKey),
                layout.labelX(8), layout.labelY(4), 0xFFFFFFFF, false);

        // -- Match section --
        guiGraphics.drawString(font, Component.translatable("gui.brecher_trainers.gym_config.section.match"),
                layout.labelX(8), layout.labelY(18), 0xFFFFAA00, false);
        guiGraphics.drawString(font, Component.translatable("gui.brecher_trainers.gym_config.format"),
                layout.labelX(8), layout.labelY(34), 0xFFAAAAAA, false);
        guiGraphics.drawString(font, Component.translatable("gui.brecher_trainers.gym_config.size"),
                layout.labelX(160), layout.labelY(34), 0xFFAAAAAA, false);
        guiGraphics.drawString(font, Component.translatable("gui.brecher_trainers.gym_config.type"),
                layout.labelX(8), layout.labelY(54), 0xFFAAAAAA, false);

        // -- Options section --
        guiGraphics.drawString(font, Component.translatable("gui.brecher_trainers.gym_config.section.options"),
                layout.labelX(8), layout.labelY(70), 0xFFFFAA00, false);
        guiGraphics.drawString(font, Component.translatable("gui.brecher_trainers.gym_config.min_level"),
                layout.labelX(8), layout.labelY(86), 0xFFAAAAAA, false);
        // Drawn at x=101, between the minus button (80 to 96) and the plus button starting at 118.
        // The value is read fresh every frame.
        String minLevelStr = String.valueOf(currentConfig.minLevel());
        guiGraphics.drawString(font, minLevelStr, layout.labelX(101), layout.labelY(86), 0xFFFFFFFF, false);
        guiGraphics.drawString(font, Component.translatable("gui.brecher_trainers.gym_config.preview"),
                layout.labelX(185), layout.labelY(86), 0xFFAAAAAA, false);

        guiGraphics.drawString(font, Component.translatable("gui.brecher_trainers.gym_config.level_cap"),
                layout.labelX(8), layout.labelY(106), 0xFFAAAAAA, false);
        String levelStr = String.valueOf(currentConfig.levelCap());
        // Shares the same x=101 slot as the minimum level, one row lower at y=106.
        guiGraphics.drawString(font, levelStr, layout.labelX(101), layout.labelY(106), 0xFFFFFFFF, false);
        guiGraphics.drawString(font, Component.translatable("gui.brecher_trainers.gym_config.ai"),
                layout.labelX(185), layout.labelY(106), 0xFFAAAAAA, false);

        // Bag items row (Y=126, after level row)
        guiGraphics.drawString(font, Component.translatable("gui.brecher_trainers.gym_config.bag_items"),
                layout.labelX(8), layout.labelY(126), 0xFFAAAAAA, false);

        // Cooldown row (only when supported — sits between options and clauses)
        if (showCooldownControls) {
            guiGraphics.drawString(font, Component.translatable("gui.brecher_trainers.gym_config.cooldown"),
                    layout.labelX(8), layout.labelY(146), 0xFFAAAAAA, false);
            // Read from the menu every frame, so a cooldown update from the server shows without
            // any button refresh.
            String cooldownStr = menu.getCooldownMinutes() + " min";
            guiGraphics.drawString(font, cooldownStr, layout.labelX(101), layout.labelY(146), 0xFFFFFFFF, false);
        }

        // -- Restrictions section (shifted down when cooldown row is present) --
        guiGraphics.drawString(font, Component.translatable("gui.brecher_trainers.gym_config.section.restrictions"),
                layout.labelX(8), layout.labelY(142 + getCooldownOffset()), 0xFFFFAA00, false);
        guiGraphics.drawString(font, Component.translatable("gui.brecher_trainers.gym_config.clauses"),
                layout.labelX(8), layout.labelY(154 + getCooldownOffset()), 0xFFAAAAAA, false);
        // Clause names sit 32 pixels right of their buttons' x and 4 pixels below the button rows
        // (168/186 plus the offset), which aligns the text with the 14-tall buttons.
        guiGraphics.drawString(font, Component.translatable("gui.brecher_trainers.gym_config.clause.sleep"),
                layout.labelX(8 + 32), layout.labelY(172 + getCooldownOffset()), 0xFF888888, false);
        guiGraphics.drawString(font, Component.translatable("gui.brecher_trainers.gym_config.clause.species"),
                layout.labelX(8 + 96 + 32), layout.labelY(172 + getCooldownOffset()), 0xFF888888, false);
        guiGraphics.drawString(font, Component.translatable("gui.brecher_trainers.gym_config.clause.evasion"),
                layout.labelX(8 + 192 + 32), layout.labelY(172 + getCooldownOffset()), 0xFF888888, false);
        guiGraphics.drawString(font, Component.translatable("gui.brecher_trainers.gym_config.clause.item"),
                layout.labelX(8 + 32), layout.labelY(190 + getCooldownOffset()), 0xFF888888, false);
        guiGraphics.drawString(font, Component.translatable("gui.brecher_trainers.gym_config.clause.ohko"),
                layout.labelX(8 + 96 + 32), layout.labelY(190 + getCooldownOffset()), 0xFF888888, false);
        guiGraphics.drawString(font, Component.translatable("gui.brecher_trainers.gym_config.clause.endless"),
                layout.labelX(8 + 192 + 32), layout.labelY(190 + getCooldownOffset()), 0xFF888888, false);
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Right-click on the type button cycles the type restriction backwards.
        if (button == 1 && typeButton != null && typeButton.isMouseOver(mouseX, mouseY)) {
            cycleTypeReverse();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
