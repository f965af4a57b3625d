package net.galvalor.brecher_trainers.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.galvalor.brecher_trainers.block.GymRewardDispenserBlock;
import net.galvalor.brecher_trainers.block.entity.GymRewardDispenserBlockEntity;
import net.galvalor.brecher_trainers.menu.GymRewardDispenserMenu;
import net.galvalor.brecher_trainers.network.GymRewardDispenserClaimPacket;
import net.galvalor.brecher_trainers.network.GymRewardDispenserConfigPacket;
import net.galvalor.brecher_trainers.network.GymRewardDispenserDeclinePacket;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.util.PermissionHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side screen for the Gym Reward Dispenser block.
 * <p>
 * Provides different interfaces for owners and players:
 * - Owners: configuration panel (enable/disable sets, quantities)
 * - Players: claiming interface with four possible states
 */
@Deprecated(forRemoval = true, since = "3.1.0")
public class GymRewardDispenserScreen extends AbstractContainerScreen<GymRewardDispenserMenu> {

  // === Standardized Dimensions ===
  private static final int OWNER_WIDTH = 256;
  private static final int OWNER_HEIGHT = 216;
  private static final int PLAYER_WIDTH = 256;
  private static final int PLAYER_HEIGHT = 166;

  // === Coherent Color Scheme ===
  private static final int COLOR_TEXT_PRIMARY = 0xFFFFFF;
  private static final int COLOR_TEXT_SECONDARY = 0xAAAAAA;
  private static final int COLOR_TEXT_MUTED = 0x666666;
  /**
   * Indexed by set number 0 to 2. Every per-set array in this class assumes exactly three sets.
   */
  private static final int[] SET_COLORS = {0x55FF55, 0x55AAFF, 0xFFAA55}; // Green, Blue, Orange
  private static final int COLOR_STATUS_READY = 0xFF5555;
  private static final int COLOR_STATUS_AVAILABLE = 0x55FF55;
  private static final int COLOR_STATUS_CLAIMED = 0xAAAAAA;
  private static final int COLOR_STATUS_ERROR = 0xFFAA00;

  // === Owner View Layout Constants ===
  private static final int TITLE_Y = 9;
  private static final int SET_HEADER_Y = 24;
  /**
   * Left edges of the three stock grids, 82px apart.
   */
  private static final int[] SET_X_POSITIONS = {20, 102, 184};

  // Stock grid (3x3)
  private static final int STOCK_GRID_Y = 38;
  private static final int CONTROL_ROW_Y = 94;

  // Player inventory
  private static final int PLAYER_INV_X = 24;
  private static final int PLAYER_INV_Y = 130;
  private static final int HOTBAR_Y = 188;

  // Status panel (right side)
  private static final int STATUS_COLUMN_X = 194;
  private static final int STATUS_COLUMN_Y = 154;

  // === Player View Layout Constants ===
  private static final int[] PLAYER_SET_CENTERS = {54, 128, 202};
  private static final int PLAYER_REWARD_Y = 50;
  private static final int PLAYER_CLAIM_BTN_Y = 96;

  private final boolean isOwner;

  // Owner widgets
  private Button infiniteToggle;
  private Button[] setToggleButtons = new Button[3];
  private Button[] qtyDecButtons = new Button[3];
  private Button[] qtyIncButtons = new Button[3];
  private Button modeToggle;

  // Player widgets
  private Button[] claimButtons = new Button[3];
  private Button[] lockedButtons = new Button[3];  // Read-only "Locked" buttons for READY state
  private Button claimAllButton;
  private Button leaveButton;

  // State frame for consistent rendering
  private GymRewardDispenserBlock.DispenserState frameState;

  /**
   * Cached preview items for the three sets
   */
  private final ItemStack[] cachedPreviewItems = new ItemStack[3];
  /**
   * These arrays run parallel to cachedPreviewItems and record the inputs the cached preview was
   * built from.
   */
  private final ItemStack[] lastSourceItems = new ItemStack[3];
  private final int[] lastItemsPerActivation = new int[3];
  private final GymRewardDispenserBlock.DispenserState[] lastCacheStates =
      new GymRewardDispenserBlock.DispenserState[3];

  public GymRewardDispenserScreen(GymRewardDispenserMenu menu,
                                  Inventory playerInventory,
                                  Component title) {
    super(menu, playerInventory, title);
    this.isOwner = menu.isOwner();

    // Different sizes for different views - standardized dimensions
    if (isOwner) {
      this.imageWidth = OWNER_WIDTH;
      this.imageHeight = OWNER_HEIGHT;
      // Matches the y of the inventory label drawn in renderOwnerLabels.
      this.inventoryLabelY = 118;
    } else {
      this.imageWidth = PLAYER_WIDTH;
      this.imageHeight = PLAYER_HEIGHT;
    }
  }

  @Override
  protected void init() {
    super.init();

    if (isOwner) {
      initOwnerView();
    } else {
      initPlayerView();
    }
  }

  /**
   * Initialize buttons for owner view
   */
  private void initOwnerView() {
    int x = leftPos;
    int y = topPos;

    // Creative mode toggle (top right, above status panel area)
    infiniteToggle = Button.builder(
            getCreativeModeText(),
            btn -> {
              toggleInfiniteMode();
              // The label is read from the menu, which changes only after the server applies the
              // toggle. updateOwnerState refreshes it every frame anyway.
              btn.setMessage(getCreativeModeText());
            })
        .bounds(x + 168, y + 6, 80, 14)
        .tooltip(Tooltip.create(Component.translatable("gui.brecher_trainers.reward_dispenser.creative_tooltip")))
        .build();
    // Disable for non-admins - they can still see it but not click it
    if (minecraft != null && minecraft.player != null && !minecraft.player.hasPermissions(2)) {
      infiniteToggle.active = false;
    }
    addRenderableWidget(infiniteToggle);

    // Set controls for each of the three sets
    for (int i = 0; i < 3; i++) {
      final int setIndex = i;
      int setX = SET_X_POSITIONS[i];

      // Enable/disable toggle (next to set header)
      boolean initialEnabled = menu.isSetEnabled(setIndex);
      setToggleButtons[i] = Button.builder(
              getToggleText(initialEnabled),
              btn -> toggleSetEnabled(setIndex)
          )
          .bounds(x + setX + 32, y + SET_HEADER_Y - 2, 24, 12)
          .build();
      addRenderableWidget(setToggleButtons[i]);

      // Quantity controls under the grid
      // Grid is 54px wide (3 slots * 18px), centered under it
      // Layout: [-] [qty] [+] centered under grid
      int controlCenter = setX + 27; // Center of the 54px grid

      qtyDecButtons[i] = Button.builder(
              Component.literal("-"),
              btn -> decrementQuantity(setIndex)
          )
          .bounds(x + controlCenter - 25, y + CONTROL_ROW_Y + 2, 14, 14)
          .build();
      addRenderableWidget(qtyDecButtons[i]);

      qtyIncButtons[i] = Button.builder(
              Component.literal("+"),
              btn -> incrementQuantity(setIndex)
          )
          .bounds(x + controlCenter + 11, y + CONTROL_ROW_Y + 2, 14, 14)
          .build();
      addRenderableWidget(qtyIncButtons[i]);
    }

    // Trigger mode toggle (ANY/ALL) in status panel area
    modeToggle = Button.builder(
            getModeButtonText(),
            btn -> {
              toggleTriggerMode();
              btn.setMessage(getModeButtonText());
            })
        .bounds(x + STATUS_COLUMN_X + 30, y + 118, 28, 16)
        .tooltip(Tooltip.create(getModeTooltip()))
        .build();
    addRenderableWidget(modeToggle);
  }

  /**
   * Initialize buttons for player view
   */
  private void initPlayerView() {
    int x = leftPos;
    int y = topPos;

    // Create claim buttons for each set (below reward preview boxes)
    for (int i = 0; i < 3; i++) {
      final int setIndex = i;
      int centerX = PLAYER_SET_CENTERS[i];

      // Claim button (active states)
      claimButtons[i] = Button.builder(
              Component.translatable("gui.brecher_trainers.reward_dispenser.btn.claim"),
              btn -> claimSet(setIndex))
          .bounds(x + centerX - 25, y + PLAYER_CLAIM_BTN_Y, 50, 16)
          .build();
      addRenderableWidget(claimButtons[i]);

      // Locked button (read-only, shown only in READY state)
      lockedButtons[i] = Button.builder(
              Component.translatable("gui.brecher_trainers.reward_dispenser.state.locked"),
              btn -> playLockedSound())
          .bounds(x + centerX - 25, y + PLAYER_CLAIM_BTN_Y, 50, 16)
          .build();
      addRenderableWidget(lockedButtons[i]);
    }

    // Bottom buttons - centered nicely
    claimAllButton = Button.builder(
            Component.translatable("gui.brecher_trainers.reward_dispenser.btn.claim_all"),
            btn -> claimAll())
        .bounds(x + 28, y + 138, 90, 18)
        .build();
    addRenderableWidget(claimAllButton);

    leaveButton = Button.builder(
            Component.translatable("gui.brecher_trainers.reward_dispenser.btn.close"),
            btn -> handlePlayerExit())
        .bounds(x + 138, y + 138, 90, 18)
        .build();
    addRenderableWidget(leaveButton);

    // Initialize button states
    updatePlayerButtonStates();
  }

  /**
   * Play a sound when the user clicks the locked button.
   */
  private void playLockedSound() {
    if (minecraft != null && minecraft.player != null) {
      minecraft.player.playSound(SoundEvents.VILLAGER_NO, 1.0f, 1.0f);
    }
  }

  /**
   * Handle player exit - declines the rewards if the dispenser is available.
   */
  private void handlePlayerExit() {
    GymRewardDispenserBlock.DispenserState state = getDispenserState();
    // A decline packet is sent only when rewards are waiting. In any other state the screen just
    // closes.
    if (state == GymRewardDispenserBlock.DispenserState.AVAILABLE) {
      // Leave the rewards unclaimed for now
      leaveForNow();
    } else {
      // Nothing to decline, just close
      onClose();
    }
  }

  /**
   * Get creative mode toggle text.
   */
  private Component getCreativeModeText() {
    boolean isCreative = menu.isInfiniteMode();
    return Component.translatable(isCreative ?
        "gui.brecher_trainers.reward_dispenser.creative_on" :
        "gui.brecher_trainers.reward_dispenser.creative_off");
  }

  /**
   * Get toggle button text (ON/OFF).
   */
  private Component getToggleText(boolean enabled) {
    return Component.translatable(enabled ?
        "gui.brecher_trainers.reward_dispenser.toggle.on" :
        "gui.brecher_trainers.reward_dispenser.toggle.off");
  }

  /**
   * Get trigger mode button text.
   */
  private Component getModeButtonText() {
    GymRewardDispenserBlockEntity.TriggerMode mode = menu.getTriggerMode();
    return Component.translatable(mode == GymRewardDispenserBlockEntity.TriggerMode.ANY ?
        "gui.brecher_trainers.reward_dispenser.mode.any" :
        "gui.brecher_trainers.reward_dispenser.mode.all");
  }

  /**
   * Get trigger mode tooltip.
   */
  private Component getModeTooltip() {
    GymRewardDispenserBlockEntity.TriggerMode mode = menu.getTriggerMode();
    return Component.translatable(mode == GymRewardDispenserBlockEntity.TriggerMode.ANY ?
        "gui.brecher_trainers.reward_dispenser.mode.tooltip.any" :
        "gui.brecher_trainers.reward_dispenser.mode.tooltip.all");
  }

  /**
   * Toggle infinite/creative mode.
   */
  private void toggleInfiniteMode() {
    boolean newMode = !menu.isInfiniteMode();
    Services.network().sendToServer(new GymRewardDispenserConfigPacket(
        menu.getDispenser().getBlockPos(),
        -1, // Special marker for infinite mode toggle
        newMode ? 1 : 0
    ));
  }

  /**
   * Toggle a set's enabled state.
   */
  private void toggleSetEnabled(int setIndex) {
    boolean currentEnabled = menu.isSetEnabled(setIndex);
    boolean newEnabled = !currentEnabled;
    // The slot field is negative to mark a set toggle. Sets 0, 1 and 2 map to -2, -3 and -4, which
    // keeps them clear of -1 (infinite mode), -5 (trigger mode) and the non-negative quantity
    // indices.
    Services.network().sendToServer(new GymRewardDispenserConfigPacket(
        menu.getDispenser().getBlockPos(),
        -(setIndex + 2), // Special marker for set enable/disable
        newEnabled ? 1 : 0
    ));
    // Update local button immediately
    if (setToggleButtons[setIndex] != null) {
      setToggleButtons[setIndex].setMessage(getToggleText(newEnabled));
    }
  }

  /**
   * Toggle trigger mode (ANY/ALL).
   */
  private void toggleTriggerMode() {
    // No target value is sent. The value field is 0, and only the -5 marker tells the packet what
    // to do.
    Services.network().sendToServer(new GymRewardDispenserConfigPacket(
        menu.getDispenser().getBlockPos(),
        -5, // Special marker for trigger mode toggle
        0
    ));
  }

  /**
   * Increment quantity for a set.
   */
  private void incrementQuantity(int setIndex) {
    int current = menu.getItemsPerActivation(setIndex);
    // Quantities stay within 1 to 64. These are the same bounds updateOwnerState uses to enable
    // the plus and minus buttons.
    if (current < GymRewardDispenserConfigPacket.MAX_ITEMS_PER_ACTIVATION) {
      Services.network().sendToServer(new GymRewardDispenserConfigPacket(
          menu.getDispenser().getBlockPos(),
          setIndex,
          current + 1
      ));
    }
  }

  /**
   * Decrement quantity for a set.
   */
  private void decrementQuantity(int setIndex) {
    int current = menu.getItemsPerActivation(setIndex);
    // Never sends a quantity below 1.
    if (current > GymRewardDispenserConfigPacket.MIN_ITEMS_PER_ACTIVATION) {
      Services.network().sendToServer(new GymRewardDispenserConfigPacket(
          menu.getDispenser().getBlockPos(),
          setIndex,
          current - 1
      ));
    }
  }

  /**
   * Claim a single set.
   */
  private void claimSet(int setIndex) {
    Services.network().sendToServer(new GymRewardDispenserClaimPacket(
        menu.getDispenser().getBlockPos(),
        setIndex
    ));
  }

  /**
   * Claim all available rewards.
   */
  private void claimAll() {
    Services.network().sendToServer(new GymRewardDispenserClaimPacket(
        menu.getDispenser().getBlockPos(),
        -1 // Special marker for claim all
    ));
  }

  /**
   * Leave without claiming - for available state.
   */
  private void leaveForNow() {
    // Send decline packet to server
    Services.network().sendToServer(new GymRewardDispenserDeclinePacket(
        menu.getDispenser().getBlockPos()
    ));
    // Close the screen
    onClose();
  }

  /**
   * Update button visibility and states based on dispenser state.
   */
  private void updatePlayerButtonStates() {
    // Before initPlayerView has built the buttons, or in the owner view, there is nothing to
    // update.
    if (isOwner || claimAllButton == null || leaveButton == null) {
      return;
    }

    GymRewardDispenserBlock.DispenserState state = getDispenserState();

    // Claim All: only when AVAILABLE
    boolean canClaim = state == GymRewardDispenserBlock.DispenserState.AVAILABLE;
    boolean isReady = state == GymRewardDispenserBlock.DispenserState.READY;

    claimAllButton.visible = canClaim;
    claimAllButton.active = canClaim;

    // "Leave for now" vs "Close" - change text and width based on state
    leaveButton.setMessage(Component.translatable(canClaim ?
        "gui.brecher_trainers.reward_dispenser.btn.decline" :
        "gui.brecher_trainers.reward_dispenser.btn.close"));
    // Resize for longer text
    leaveButton.setWidth(canClaim ? 90 : 80);
    // Without Claim All, the 80px button is centered: (256 - 80) / 2 = 88. Otherwise it sits at
    // 138, beside Claim All at 28.
    leaveButton.setX(leftPos + (canClaim ? 138 : (imageWidth - 80) / 2));

    for (int i = 0; i < 3; i++) {
      // Check if there's an item in the dispense slot - disable claim if empty
      Slot dispenseSlot = menu.getDispenseSlot(i);
      // A missing slot counts as empty, which leaves the claim button visible but inactive.
      boolean hasItem = dispenseSlot != null && !dispenseSlot.getItem().isEmpty();

      // Claim buttons: visible in AVAILABLE state, active if has item
      claimButtons[i].visible = canClaim;
      claimButtons[i].active = canClaim && hasItem;

      // Locked buttons: visible only in READY state
      lockedButtons[i].visible = isReady;
      // Left active so clicks reach playLockedSound. An inactive button would ignore them.
      lockedButtons[i].active = isReady; // Always active - just plays a sound
    }
  }

  @Override
  protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    int x = leftPos;
    int y = topPos;

    // Dark main background
    graphics.fill(x, y, x + imageWidth, y + imageHeight, ModScreenColors.PANEL_BACKGROUND);

    // Border for depth
    graphics.fill(x, y, x + imageWidth, y + 1, ModScreenColors.BORDER_DARK);
    graphics.fill(x, y + imageHeight - 1, x + imageWidth, y + imageHeight,
        ModScreenColors.BORDER_DARK);
    graphics.fill(x, y, x + 1, y + imageHeight, ModScreenColors.BORDER_DARK);
    graphics.fill(x + imageWidth - 1, y, x + imageWidth, y + imageHeight,
        ModScreenColors.BORDER_DARK);

    if (isOwner) {
      renderOwnerBackground(graphics, x, y);
    } else {
      renderPlayerBackground(graphics, x, y);
    }
  }

  /**
   * Render the owner configuration panel background.
   */
  private void renderOwnerBackground(GuiGraphics graphics, int x, int y) {
    // === Stock grids for each set (3x3) ===
    for (int setIndex = 0; setIndex < 3; setIndex++) {
      int setX = SET_X_POSITIONS[setIndex];

      // 3x3 stock grid
      for (int row = 0; row < 3; row++) {
        for (int col = 0; col < 3; col++) {
          // The 18px frame starts 1px before the slot position, so it surrounds the 16px item.
          int slotX = x + setX + col * 18 - 1;
          int slotY = y + STOCK_GRID_Y + row * 18 - 1;
          renderSlotBackground(graphics, slotX, slotY);
        }
      }
    }

    // === Player inventory ===
    for (int row = 0; row < 3; row++) {
      for (int col = 0; col < 9; col++) {
        int slotX = x + PLAYER_INV_X + col * 18 - 1;
        int slotY = y + PLAYER_INV_Y + row * 18 - 1;
        renderSlotBackground(graphics, slotX, slotY);
      }
    }

    // === Hotbar ===
    for (int col = 0; col < 9; col++) {
      int slotX = x + PLAYER_INV_X + col * 18 - 1;
      int slotY = y + HOTBAR_Y - 1;
      renderSlotBackground(graphics, slotX, slotY);
    }
  }

  /**
   * Render the player claiming panel background.
   */
  private void renderPlayerBackground(GuiGraphics graphics, int x, int y) {
    GymRewardDispenserBlock.DispenserState state = this.frameState;

    // Draw reward preview boxes in every state except ERROR
    if (state != GymRewardDispenserBlock.DispenserState.ERROR) {
      for (int i = 0; i < 3; i++) {
        // An 18px box centered on the set. The item is drawn at center - 8, one pixel inside it.
        int slotX = x + PLAYER_SET_CENTERS[i] - 9;
        int slotY = y + PLAYER_REWARD_Y;
        renderSlotBackground(graphics, slotX, slotY);
      }
    }
  }

  /**
   * Render a slot background in the standard Minecraft style.
   */
  private void renderSlotBackground(GuiGraphics graphics, int slotX, int slotY) {
    // Darker slot background
    graphics.fill(slotX, slotY, slotX + 18, slotY + 18, ModScreenColors.PANEL_BACKGROUND_DARK);
    // Top-left highlight (light border)
    graphics.fill(slotX, slotY, slotX + 18, slotY + 1, ModScreenColors.SLOT_BORDER_LIGHT);
    graphics.fill(slotX, slotY, slotX + 1, slotY + 18, ModScreenColors.SLOT_BORDER_LIGHT);
    // Bottom-right shadow (dark border)
    graphics.fill(slotX + 17, slotY, slotX + 18, slotY + 18,
        ModScreenColors.PANEL_BACKGROUND_DARKEST);
    graphics.fill(slotX, slotY + 17, slotX + 18, slotY + 18,
        ModScreenColors.PANEL_BACKGROUND_DARKEST);
  }

  @Override
  protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    if (isOwner) {
      renderOwnerLabels(graphics);
    } else {
      renderPlayerLabels(graphics);
    }

    // Show special indicator if masquerading as visitor
    if (PermissionHelper.isMasqueradingAsVisitor(minecraft.player)) {
      Component visitorText = Component.translatable("gui.brecher_trainers.reward_dispenser.visitor_mode");
      int textWidth = font.width(visitorText);
      int labelX = (imageWidth - textWidth) / 2;
      graphics.drawString(font, visitorText, labelX, imageHeight - 10, COLOR_STATUS_READY, false);
    }
  }

  /**
   * Render labels for the owner configuration view.
   */
  private void renderOwnerLabels(GuiGraphics graphics) {
    // Title
    graphics.drawString(font,
        Component.translatable("gui.brecher_trainers.reward_dispenser.title"),
        8, TITLE_Y,
        COLOR_TEXT_PRIMARY, false);

    // Set headers with colors
    for (int i = 0; i < 3; i++) {
      int setX = SET_X_POSITIONS[i];
      boolean enabled = menu.isSetEnabled(i);
      int headerColor = enabled ? SET_COLORS[i] : COLOR_TEXT_MUTED;

      // Set label (SET 1, SET 2, SET 3)
      graphics.drawString(font,
          Component.translatable("gui.brecher_trainers.reward_dispenser.set_label", i + 1),
          setX, SET_HEADER_Y, headerColor, false);

      // Quantity label centered under the grid, between the controls
      int qty = menu.getItemsPerActivation(i);
      Component qtyComponent = Component.translatable("gui.brecher_trainers.reward_dispenser.qty_format", qty);
      String qtyText = qtyComponent.getString();
      int qtyWidth = font.width(qtyText);
      // Uses the same 54px-grid center as the buttons in initOwnerView, so the text sits between
      // them.
      int gridCenter = setX + 27; // Center of 54px grid
      int qtyX = gridCenter - qtyWidth / 2;
      int qtyColor = enabled ? COLOR_TEXT_PRIMARY : COLOR_TEXT_MUTED;
      graphics.drawString(font,
          Component.literal(qtyText),
          qtyX, CONTROL_ROW_Y + 5,
          qtyColor, false);
    }

    // Player inventory label
    graphics.drawString(font,
        Component.translatable("gui.brecher_trainers.reward_dispenser.inventory_label"),
        8, 118, COLOR_TEXT_MUTED, false);

    // Trigger mode label
    graphics.drawString(font,
        Component.translatable("gui.brecher_trainers.reward_dispenser.mode_label"),
        STATUS_COLUMN_X, 122, COLOR_TEXT_MUTED, false);

    // Status legend
    renderStatusLegend(graphics);
  }

  /**
   * Render status states with current state highlighted.
   */
  private void renderStatusLegend(GuiGraphics graphics) {
    GymRewardDispenserBlock.DispenserState currentState = this.frameState;
    int mutedColor = 0x555555;

    // States with their labels and colors
    String[] states = {
        Component.translatable("gui.brecher_trainers.reward_dispenser.state.ready").getString(),
        Component.translatable("gui.brecher_trainers.reward_dispenser.state.available").getString(),
        Component.translatable("gui.brecher_trainers.reward_dispenser.state.claimed").getString(),
        Component.translatable("gui.brecher_trainers.reward_dispenser.state.error").getString()
    };

    int[] stateColors = {COLOR_STATUS_READY, COLOR_STATUS_AVAILABLE, COLOR_STATUS_CLAIMED, COLOR_STATUS_ERROR};

    GymRewardDispenserBlock.DispenserState[] stateEnums = {
        GymRewardDispenserBlock.DispenserState.READY,
        GymRewardDispenserBlock.DispenserState.AVAILABLE,
        GymRewardDispenserBlock.DispenserState.CLAIMED,
        GymRewardDispenserBlock.DispenserState.ERROR
    };

    int xPos = STATUS_COLUMN_X;
    int yPos = STATUS_COLUMN_Y;
    int lineSpacing = 14;

    for (int i = 0; i < states.length; i++) {
      int labelY = yPos + i * lineSpacing;
      boolean isCurrent = currentState == stateEnums[i];

      if (isCurrent) {
        // Highlight current state with background and arrow
        int textWidth = font.width(states[i]);
        int arrowWidth = font.width("<");
        // Keeps the RGB and replaces the alpha with 0x30. For example, 0xFF5555 becomes
        // 0x30FF5555.
        int bgColor = (stateColors[i] & 0x00FFFFFF) | 0x30000000;
        // The highlight spans the text, the 3px gap, the arrow and about 3px of padding.
        graphics.fill(xPos - 2, labelY - 1, xPos + textWidth + arrowWidth + 6, labelY + 10, bgColor);

        // Current state in brighter color
        graphics.drawString(font, states[i], xPos, labelY, stateColors[i], false);
        graphics.drawString(font, "<", xPos + textWidth + 3, labelY, stateColors[i], false);
      } else {
        graphics.drawString(font, states[i], xPos, labelY, mutedColor, false);
      }
    }

    // "STATUS" header
    graphics.drawString(font,
        Component.translatable("gui.brecher_trainers.reward_dispenser.status_label").getString(),
        xPos, yPos - 12, COLOR_TEXT_MUTED, false);
  }

  /**
   * Render labels for the player claiming view.
   */
  private void renderPlayerLabels(GuiGraphics graphics) {
    GymRewardDispenserBlock.DispenserState state = this.frameState;

    // === Header Section ===
    // Title on left
    graphics.drawString(font,
        Component.translatable("gui.brecher_trainers.reward_dispenser.player.gym_rewards"),
        8, 6, COLOR_TEXT_PRIMARY, false);

    // "Gym" text in colored color (like owner view)
    graphics.drawString(font,
        Component.translatable("gui.brecher_trainers.reward_dispenser.player.gym"),
        90, 6, SET_COLORS[1], false); // Use blue from SET_COLORS

    // State status on right
    renderStatusLabel(graphics, 200, 6);

    // === State-specific content (headers only - previews rendered in renderPlayerPreviewItems) ===
    switch (state) {
      // The switch covers all four states. frameState is never null here because render sets it
      // first.
      case READY -> renderPlayerReadyState(graphics);
      case AVAILABLE -> renderPlayerAvailableState(graphics);
      case CLAIMED -> renderPlayerClaimedState(graphics);
      case ERROR -> renderPlayerErrorState(graphics);
    }
  }

  /**
   * Get the preview item for a set, using cache if available.
   * Cache is invalidated when source items, quantities, or state change.
   */
  private ItemStack getSetPreviewItem(int setIndex) {
    // Disabled sets return EMPTY without touching the cache. Re-enabling a set falls through to
    // the normal validity check.
    if (!menu.isSetEnabled(setIndex)) {
      return ItemStack.EMPTY;
    }

    // Check if cache is valid
    if (isPreviewCacheValid(setIndex) && cachedPreviewItems[setIndex] != null) {
      return cachedPreviewItems[setIndex];
    }

    // Cache miss - compute new preview
    ItemStack sourceItem = getCurrentSourceItem(setIndex);
    if (sourceItem.isEmpty()) {
      cachedPreviewItems[setIndex] = ItemStack.EMPTY;
    } else {
      ItemStack preview = sourceItem.copy();
      // In states other than AVAILABLE, the count shows the per-activation quantity, not the stock
      // stack's size. For example, 32 in stock with a quantity of 4 previews as 4.
      if (frameState != GymRewardDispenserBlock.DispenserState.AVAILABLE) {
        // Scale quantity for READY, CLAIMED, ERROR states
        preview.setCount(menu.getItemsPerActivation(setIndex));
      }
      // AVAILABLE uses actual count from dispense slot
      cachedPreviewItems[setIndex] = preview;
    }

    // Update cache state
    lastSourceItems[setIndex] = sourceItem.isEmpty() ? ItemStack.EMPTY : sourceItem.copy();
    lastItemsPerActivation[setIndex] = menu.getItemsPerActivation(setIndex);
    lastCacheStates[setIndex] = frameState;

    return cachedPreviewItems[setIndex];
  }

  /**
   * Check if the preview cache for a set is still valid.
   */
  private boolean isPreviewCacheValid(int setIndex) {
    // State changed - invalidate
    if (lastCacheStates[setIndex] != frameState) {
      return false;
    }

    // Check source item
    ItemStack currentSource = getCurrentSourceItem(setIndex);
    ItemStack cachedSource = lastSourceItems[setIndex];

    // A null cached source means no preview has been computed yet. It is treated as matching only
    // an empty source.
    if (cachedSource == null) {
      return currentSource == null || currentSource.isEmpty();
    }

    if (currentSource == null || currentSource.isEmpty()) {
      return cachedSource.isEmpty();
    }

    // Compare item, count, and quantity multiplier
    return ItemStack.isSameItemSameComponents(currentSource, cachedSource) &&
           currentSource.getCount() == cachedSource.getCount() &&
           menu.getItemsPerActivation(setIndex) == lastItemsPerActivation[setIndex];
  }

  /**
   * Get the current source item for preview (from stock based on state).
   */
  private ItemStack getCurrentSourceItem(int setIndex) {
    if (frameState == GymRewardDispenserBlock.DispenserState.AVAILABLE) {
      // In AVAILABLE state, use actual dispense slot contents
      Slot dispenseSlot = menu.getDispenseSlot(setIndex);
      return dispenseSlot != null ? dispenseSlot.getItem() : ItemStack.EMPTY;
    } else {
      // In other states, show generic representation from stock
      for (int slotInSet = 0; slotInSet < 9; slotInSet++) {
        Slot stockSlot = menu.getStockSlot(setIndex, slotInSet);
        if (stockSlot != null && !stockSlot.getItem().isEmpty()) {
          return stockSlot.getItem();
        }
      }
    }
    return ItemStack.EMPTY;
  }

  /**
   * Render READY state - prompt to defeat gym leaders (headers only, no expensive per-frame work).
   */
  private void renderPlayerReadyState(GuiGraphics graphics) {
    // Prominent header
    graphics.drawString(font,
        Component.translatable("gui.brecher_trainers.reward_dispenser.player.unlock_hint"),
        48, 20, COLOR_TEXT_SECONDARY, false);

    // Set labels with colors
    for (int i = 0; i < 3; i++) {
      int centerX = PLAYER_SET_CENTERS[i];
      boolean enabled = menu.isSetEnabled(i);

      // Set label in set's color
      graphics.drawString(font,
          Component.translatable("gui.brecher_trainers.reward_dispenser.set_label", i + 1),
          centerX - 14, 36, enabled ? SET_COLORS[i] : COLOR_TEXT_MUTED, false);

      if (!enabled) {
        // Disabled set - show dash
        graphics.drawString(font,
            Component.literal("---"),
            centerX - 8, 54, COLOR_TEXT_MUTED, false);
      }
    }

    // Complete gym prompt
    graphics.drawString(font,
        Component.translatable("gui.brecher_trainers.reward_dispenser.player.complete_hint"),
        55, 120, COLOR_TEXT_MUTED, false);
  }

  /**
   * Render the preview items for enabled sets (called every frame - keep fast).
   */
  private void renderPlayerPreviewItems(GuiGraphics graphics, int mouseX, int mouseY) {
    GymRewardDispenserBlock.DispenserState state = this.frameState;
    if (state == GymRewardDispenserBlock.DispenserState.ERROR) {
      return;
    }

    for (int i = 0; i < 3; i++) {
      ItemStack previewItem = getSetPreviewItem(i);
      if (!previewItem.isEmpty()) {
        int centerX = PLAYER_SET_CENTERS[i];
        int renderX = leftPos + centerX - 8;
        int renderY = topPos + PLAYER_REWARD_Y + 1;

        graphics.renderItem(previewItem, renderX, renderY);
        graphics.renderItemDecorations(font, previewItem, renderX, renderY);
      }
    }
  }

  /**
   * Get the hovered preview item for tooltip rendering.
   * Returns null if not hovering over a preview item.
   */
  @Nullable
  private ItemStack getHoveredPreviewItem(int mouseX, int mouseY) {
    GymRewardDispenserBlock.DispenserState state = this.frameState;
    if (state == GymRewardDispenserBlock.DispenserState.ERROR) {
      return null;
    }

    for (int i = 0; i < 3; i++) {
      int centerX = PLAYER_SET_CENTERS[i];
      int slotX = leftPos + centerX - 9;
      int slotY = topPos + PLAYER_REWARD_Y;

      // This hit box covers the whole 18x18 preview box, drawn at center - 9.
      if (mouseX >= slotX && mouseX < slotX + 18 && mouseY >= slotY && mouseY < slotY + 18) {
        ItemStack preview = getSetPreviewItem(i);
        if (!preview.isEmpty()) {
          return preview;
        }
      }
    }
    return null;
  }

  /**
   * Render AVAILABLE state - actual rewards waiting (headers and item info only).
   * Actual items are rendered in renderSlot() since they are menu slots.
   */
  private void renderPlayerAvailableState(GuiGraphics graphics) {
    // Prominent header with positive tone
    graphics.drawString(font,
        Component.translatable("gui.brecher_trainers.reward_dispenser.player.claim_hint"),
        68, 20, COLOR_TEXT_SECONDARY, false);

    // For each set, show set label and item info (items rendered via renderSlot)
    for (int i = 0; i < 3; i++) {
      int centerX = PLAYER_SET_CENTERS[i];

      // Set label in set's color
      graphics.drawString(font,
          Component.translatable("gui.brecher_trainers.reward_dispenser.set_label", i + 1),
          centerX - 14, 36, SET_COLORS[i], false);

      // Show item info if slot has items (items rendered separately in renderSlot)
      Slot dispenseSlot = menu.getDispenseSlot(i);
      if (dispenseSlot != null) {
        ItemStack item = dispenseSlot.getItem();
        if (!item.isEmpty()) {
          // Quantity - centered below the slot
          Component qtyComponent = Component.translatable("gui.brecher_trainers.reward_dispenser.qty_format", item.getCount());
          int qtyWidth = font.width(qtyComponent);
          graphics.drawString(font,
              qtyComponent,
              centerX - qtyWidth / 2, 70, COLOR_TEXT_PRIMARY, false);

          // Item name centered below the quantity (first letters)
          String name = item.getHoverName().getString();
          // Names longer than 8 characters are cut to 7 plus "...", so "Diamond Sword" becomes
          // "Diamond...".
          if (name.length() > 8) {
            name = name.substring(0, 7) + "...";
          }
          int nameWidth = font.width(name);
          graphics.drawString(font,
              Component.literal(name),
              centerX - nameWidth / 2, 82, COLOR_TEXT_SECONDARY, false);
        }
      }
    }

    // Collection prompt
    graphics.drawString(font,
        Component.translatable("gui.brecher_trainers.reward_dispenser.player.claim_one_hint"),
        80, 120, COLOR_TEXT_MUTED, false);
  }

  /**
   * Render CLAIMED state - rewards already collected.
   */
  private void renderPlayerClaimedState(GuiGraphics graphics) {
    // Success header
    graphics.drawString(font,
        Component.translatable("gui.brecher_trainers.reward_dispenser.player.collected"),
        88, 20, COLOR_STATUS_AVAILABLE, false);

    // "Received" text under where items would be
    Component receivedText = Component.translatable("gui.brecher_trainers.reward_dispenser.player.received");
    // The same text is used for all three sets, so its width is measured once.
    int textWidth = font.width(receivedText);
    for (int i = 0; i < 3; i++) {
      int centerX = PLAYER_SET_CENTERS[i];

      // Set label in their color
      graphics.drawString(font,
          Component.translatable("gui.brecher_trainers.reward_dispenser.set_label", i + 1),
          centerX - 14, 36, SET_COLORS[i], false);

      // "Received" text
      graphics.drawString(font, receivedText,
          centerX - textWidth / 2, 100, SET_COLORS[i], false);
    }

    // Come back prompt
    graphics.drawString(font,
        Component.translatable("gui.brecher_trainers.reward_dispenser.player.check_inventory"),
        56, 120, COLOR_TEXT_MUTED, false);
  }

  /**
   * Render ERROR state - configuration problem.
   */
  private void renderPlayerErrorState(GuiGraphics graphics) {
    int centerX = imageWidth / 2;

    Component msg1 = Component.translatable("gui.brecher_trainers.reward_dispenser.player.config_error");
    int msg1Width = font.width(msg1);
    graphics.drawString(font, msg1, centerX - msg1Width / 2, 50, COLOR_STATUS_ERROR, false);

    Component msg2 = Component.translatable("gui.brecher_trainers.reward_dispenser.player.no_rewards");
    int msg2Width = font.width(msg2);
    graphics.drawString(font, msg2, centerX - msg2Width / 2, 70, COLOR_TEXT_MUTED, false);
  }

  /**
   * Render status label with state info.
   */
  private void renderStatusLabel(GuiGraphics graphics, int x, int y) {
    GymRewardDispenserBlock.DispenserState state = this.frameState;  // Use cached state
    // READY reads "locked" to players but "ready" to owners. All other states read the same in
    // both views.
    Component stateText = switch (state) {
      case READY -> isOwner ?
          Component.translatable("gui.brecher_trainers.reward_dispenser.state.ready") :
          Component.translatable("gui.brecher_trainers.reward_dispenser.state.locked");
      case AVAILABLE -> Component.translatable("gui.brecher_trainers.reward_dispenser.state.available");
      case CLAIMED -> Component.translatable("gui.brecher_trainers.reward_dispenser.state.claimed");
      case ERROR -> Component.translatable("gui.brecher_trainers.reward_dispenser.state.error");
    };

    int color = switch (state) {
      case READY -> COLOR_STATUS_READY;
      case AVAILABLE -> COLOR_STATUS_AVAILABLE;
      case CLAIMED -> COLOR_STATUS_CLAIMED;
      case ERROR -> COLOR_STATUS_ERROR;
    };

    graphics.drawString(font, stateText, x, y, color, false);
  }

  @Override
  protected void renderSlot(GuiGraphics graphics, Slot slot) {
    if (isOwner) {
      // Owner view: render all slots normally using parent method
      // This handles position, background (if has item), and items correctly
      if (slot instanceof GymRewardDispenserMenu.DispenseSlot) {
        // Hide dispense slots in owner view
        return;
      }
      super.renderSlot(graphics, slot);
    } else {
      // Player view: only render items in dispense slots, grid background handles slot rendering
      if (slot instanceof GymRewardDispenserMenu.DispenseSlot) {
        GymRewardDispenserBlock.DispenserState state = this.frameState;
        if (state == GymRewardDispenserBlock.DispenserState.AVAILABLE) {
          // Render items only when available
          // Render the slot content (item) - background is drawn by renderPlayerBackground()
          // Calculate position from slot index rather than slot.x/y
          int menuSlotIndex = menu.slots.indexOf(slot);
          // This assumes the three dispense slots sit at menu indices 27, 28 and 29, in set order.
          // For example, index 28 gives set 1 and center 128. A slot at any other index would read
          // outside PLAYER_SET_CENTERS.
          int setIndex = menuSlotIndex - 27; // Slots 27-29 are dispense slots
          int renderX = leftPos + PLAYER_SET_CENTERS[setIndex] - 8;
          // Same spot as the preview items, so AVAILABLE and the other states line up.
          int renderY = topPos + PLAYER_REWARD_Y + 1; // +1 to account for slot border in background

          ItemStack itemstack = slot.getItem();
          if (!itemstack.isEmpty()) {
            // Render item centered in the slot from background grid
            graphics.renderItem(itemstack, renderX, renderY);
            graphics.renderItemDecorations(font, itemstack, renderX, renderY);
          }
        }
      }
    }
  }

  @Nullable
  private Slot findSlot(double mouseX, double mouseY) {
    for (Slot slot : menu.slots) {
      if (isHovering(slot, mouseX, mouseY) && slot.isActive()) {
        // In player view, only dispense slots in AVAILABLE state can be hovered
        if (isOwner || (slot instanceof GymRewardDispenserMenu.DispenseSlot &&
                        frameState == GymRewardDispenserBlock.DispenserState.AVAILABLE)) {
          return slot;
        }
      }
    }
    return null;
  }

  private boolean isHovering(Slot slot, double mouseX, double mouseY) {
    // Custom hover detection for player dispense slots
    if (!isOwner && slot instanceof GymRewardDispenserMenu.DispenseSlot) {
      // Calculate slot position from index
      int menuSlotIndex = menu.slots.indexOf(slot);
      // Uses the same index-to-set rule as renderSlot, so the hit box lines up with where the item
      // is drawn. Dispense slots must stay at menu indices 27 to 29.
      int setIndex = menuSlotIndex - 27;
      int slotX = leftPos + PLAYER_SET_CENTERS[setIndex] - 8;
      int slotY = topPos + PLAYER_REWARD_Y + 1;
      // The hit area is the 16x16 item area at the drawn position, not the slot's own x/y.
      return mouseX >= slotX && mouseX < slotX + 16 &&
             mouseY >= slotY && mouseY < slotY + 16;
    }
    // Use default for standard slots
    return super.isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY);
  }

  @Override
  protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
    // Don't show slot tooltips when items are picked up (e.g., during drag-and-drop)
    if (menu.getCarried().isEmpty()) {
      // First, check for generic preview tooltips (player view)
      if (!isOwner) {
        ItemStack previewItem = getHoveredPreviewItem(mouseX, mouseY);
        // A preview tooltip takes precedence, and returns early so no slot tooltip is drawn over
        // it.
        if (previewItem != null) {
          graphics.renderTooltip(font, previewItem, mouseX, mouseY);
          return;
        }
      }

      // Then check for slot tooltips
      Slot slot = findSlot(mouseX, mouseY);
      if (slot != null && slot.hasItem()) {
        graphics.renderTooltip(font, slot.getItem(), mouseX, mouseY);
      }
    }
  }

  @Override
  public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    // Capture state once per frame for consistent rendering
    this.frameState = getDispenserState();

    super.render(graphics, mouseX, mouseY, partialTick);

    // Render dimmed overlay AFTER all items are rendered
    if (isOwner) {
      for (int i = 0; i < 3; i++) {
        if (!menu.isSetEnabled(i)) {
          // Draw overlay on the stock grid only
          int gridX = leftPos + SET_X_POSITIONS[i];
          int gridY = topPos + STOCK_GRID_Y;
          int gridSize = 3 * 18; // 54px
          // Equal start and end colors give a flat, half-transparent fill. It is drawn after
          // super.render so it covers the items in the stock grid.
          graphics.fillGradient(gridX, gridY, gridX + gridSize, gridY + gridSize,
              0x80000000, 0x80000000);
        }
      }
    } else {
      // Player view: render preview items on top of background
      if (frameState != GymRewardDispenserBlock.DispenserState.AVAILABLE) {
        // For READY, CLAIMED, ERROR - render generic preview boxes with scaled quantities
        renderPlayerPreviewItems(graphics, mouseX, mouseY);
      }
      // For AVAILABLE, items are rendered via renderSlot() since they're actual menu slots

      // CLAIMED overlay
      renderClaimedOverlay(graphics);
    }

    // Called after the overlays so the tooltip sits on top of them.
    this.renderTooltip(graphics, mouseX, mouseY);

    // Update button states based on context
    if (isOwner) {
      // Button flags are updated after this frame's widgets have already been drawn. A state
      // change therefore shows on the buttons one frame later.
      updateOwnerState();
    } else {
      updatePlayerButtonStates();
    }
  }

  /**
   * Render a dimming overlay on the player's enabled sets when status is CLAIMED.
   */
  private void renderClaimedOverlay(GuiGraphics graphics) {
    GymRewardDispenserBlock.DispenserState state = this.frameState;
    // Only enabled sets are dimmed, and only in the player view once rewards are claimed.
    if (state != GymRewardDispenserBlock.DispenserState.CLAIMED || isOwner) {
      return;
    }

    // Dim each enabled set position
    for (int i = 0; i < 3; i++) {
      if (menu.isSetEnabled(i)) {
        int itemX = leftPos + PLAYER_SET_CENTERS[i] - 8;
        // The overlay is shifted 1px outward on every side, so it covers the 18px preview box, not
        // just the item.
        int itemY = topPos + PLAYER_REWARD_Y + 1;

        // Draw semi-transparent dark overlay above the item
        graphics.pose().pushPose();
        // Items are rendered at a raised depth. Without this shift, the fill would be drawn
        // beneath the item rather than over it.
        graphics.pose().translate(0, 0, 200);
        graphics.fill(itemX - 1, itemY - 1, itemX + 17, itemY + 17, 0x80000000);
        graphics.pose().popPose();
      }
    }
  }

  /**
   * Update owner view state - disable toggles based on current state.
   */
  private void updateOwnerState() {
    GymRewardDispenserBlock.DispenserState state = this.frameState;
    // While rewards wait to be claimed, every owner control is disabled. This stops the
    // configuration from changing under a pending claim.
    boolean configurationLocked = (state == GymRewardDispenserBlock.DispenserState.AVAILABLE);

    // Update infinite toggle
    if (infiniteToggle != null) {
      infiniteToggle.setMessage(getCreativeModeText());
      // Non-admins see it but can't interact
      infiniteToggle.active = !configurationLocked && minecraft != null && minecraft.player != null && minecraft.player.hasPermissions(2);
    }

    // Update set toggles
    for (int i = 0; i < 3; i++) {
      if (setToggleButtons[i] != null) {
        boolean enabled = menu.isSetEnabled(i);
        setToggleButtons[i].setMessage(getToggleText(enabled));
        setToggleButtons[i].active = !configurationLocked;
      }
    }

    // Update quantity buttons
    for (int i = 0; i < 3; i++) {
      if (qtyDecButtons[i] != null && qtyIncButtons[i] != null) {
        boolean enabled = menu.isSetEnabled(i);
        int qty = menu.getItemsPerActivation(i);
        qtyDecButtons[i].active = !configurationLocked && enabled &&
            qty > GymRewardDispenserConfigPacket.MIN_ITEMS_PER_ACTIVATION;
        qtyIncButtons[i].active = !configurationLocked && enabled &&
            qty < GymRewardDispenserConfigPacket.MAX_ITEMS_PER_ACTIVATION;
      }
    }

    // Update mode toggle
    if (modeToggle != null) {
      modeToggle.setMessage(getModeButtonText());
      modeToggle.setTooltip(Tooltip.create(getModeTooltip()));
      modeToggle.active = !configurationLocked;
    }
  }

  /**
   * Get the current state of the dispenser.
   */
  private GymRewardDispenserBlock.DispenserState getDispenserState() {
    // With no dispenser, no level, or a different block at the position, the screen falls back to
    // READY. The player then sees only the Locked buttons.
    if (menu.getDispenser() != null && menu.getDispenser().getLevel() != null) {
      BlockState state = menu.getDispenser()
          .getLevel().getBlockState(menu.getDispenser().getBlockPos());
      if (state.getBlock() instanceof GymRewardDispenserBlock) {
        return state.getValue(GymRewardDispenserBlock.STATE);
      }
    }
    // Default to READY as fallback
    return GymRewardDispenserBlock.DispenserState.READY;
  }
}
