package net.galvalor.brecher_trainers.screen;

/**
 * Shared color constants for mod screens.
 *
 * <p>Centralizes color values used across mod screens for consistency.
 * Colors are ARGB format (0xAARRGGBB).</p>
 */
public final class ModScreenColors {

    /**
     * Every value here carries an explicit alpha byte in the top 8 bits, e.g. 0xC0 in SCREEN_DIM
     * is 192/255, about 75%. LeagueShopScreen fills its panel, list and slot rectangles with these
     * constants, while its private text colors leave the alpha byte out.
     */
    private ModScreenColors() {
        // Utility class - prevent instantiation
    }

    // ========================================================================
    // Background Colors
    // ========================================================================

    /** Semi-transparent dark background behind menu items (0xC0 = 75% opacity) */
    public static final int SCREEN_DIM = 0xC0101010;

    /** Main screen/panel background - dark gray */
    public static final int PANEL_BACKGROUND = 0xFF3F3F3F;

    /** Darker variant for slots and recessed areas */
    public static final int PANEL_BACKGROUND_DARK = 0xFF2A2A2A;

    /** Darkest background for deep recesses */
    public static final int PANEL_BACKGROUND_DARKEST = 0xFF1A1A1A;

    /** Section background */
    public static final int SECTION_BACKGROUND = 0xFF4A4A4A;

    // ========================================================================
    // Border Colors
    // ========================================================================

    /** Primary border color */
    public static final int BORDER = 0xFF505050;

    /** Light border color */
    public static final int BORDER_LIGHT = 0xFF555555;

    /** Dark border for depth effect */
    public static final int BORDER_DARK = 0xFF101010;

    /** Slot inner border for beveled effect */
    public static final int SLOT_BORDER_LIGHT = 0xFF5A5A5A;

    // ========================================================================
    // Item Row Colors (for items/NPCs lists)
    // ========================================================================

    /** Trade/item row background */
    public static final int ITEM_ROW_BACKGROUND = 0xFF353535;

    /** Item row hover/highlight color */
    public static final int ITEM_ROW_HOVER = 0xFF404040;

    /** Scrollbar thumb color - gray */
    public static final int SCROLLBAR_THUMB = 0xFF606060;

    // ========================================================================
    // Text Colors
    // ========================================================================

    /** Header/title text - gold */
    public static final int HEADER_TEXT = 0xFFFFAA00;

    /** General body text - light gray */
    public static final int BODY_TEXT = 0xFFAAAAAA;

    /** Subtle/muted text - dimmed */
    public static final int MUTED_TEXT = 0xFF888888;

    /** Bright white text */
    public static final int WHITE_TEXT = 0xFFFFFFFF;

    /** Success/positive text - green */
    public static final int SUCCESS = 0xFF55FF55;

    /** Error/warning text - red */
    public static final int ERROR = 0xFFFF5555;

    /** LP currency / gold accent */
    public static final int LP_GOLD = 0xFFFFD700;
}
