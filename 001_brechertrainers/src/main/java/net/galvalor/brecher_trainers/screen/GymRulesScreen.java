/*
 * Client screen that shows a gym's battle rules, the trainer's team preview and whether the
 * viewing player may challenge. Eligible players get a Challenge button that sends a
 * ChallengeGymPacket with the gym's block position; everyone else gets a Close button. The
 * constructor sizes the panel from the preview count and eligibility. init then builds a
 * GymRulesLayout.Viewport from the screen height, places the one action button and clamps the
 * scroll position. renderContent draws the panel and border, draws the rules shifted up by
 * scrollOffset inside a scissor clipped to the body, then draws the scrollbar, and the wheel and
 * arrow keys move scrollOffset through scrollBy.
 */
package net.galvalor.brecher_trainers.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.galvalor.brecher_trainers.config.BattleClause;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.network.ChallengeGymPacket;
import net.galvalor.brecher_trainers.network.OpenGymRulesScreenPacket;
import net.galvalor.brecher_trainers.platform.Services;
import org.lwjgl.glfw.GLFW;

/**
 * Screen that displays gym battle rules to players.
 */
@Deprecated(forRemoval = true, since = "3.1.0")
public class GymRulesScreen extends AbstractBrecherScreen {

    private static final int GUI_WIDTH = 200;
    private static final int LINE_HEIGHT = 12;
    /**
     * Pixels moved per wheel notch or arrow key press, which is two LINE_HEIGHT rows.
     */
    private static final int SCROLL_STEP = 24;

    private static final int BG_COLOR = 0xFF202020;
    private static final int HEADER_COLOR = 0xFF40A0FF;

    private final BlockPos blockPos;
    private final GymBattleConfig config;
    private final boolean isOwner;
    private final boolean isEligible;
    private final List<String> eligibilityMessages;
    private final String trainerName;
    private final List<OpenGymRulesScreenPacket.TeamPreviewEntry> teamPreview;

    /**
     * Stays null until init runs, so rendering and the input handlers check it before using it.
     */
    private GymRulesLayout.Viewport viewport;
    /**
     * Pixel distance the body content is shifted upward; scrollBy and init keep it between 0 and
     * viewport.maxScroll().
     */
    private int scrollOffset;

    public GymRulesScreen(BlockPos blockPos, GymBattleConfig config, boolean isOwner,
                          boolean isEligible, List<String> eligibilityMessages,
                          String trainerName, List<OpenGymRulesScreenPacket.TeamPreviewEntry> teamPreview) {
        // A null preview counts as zero entries, so the preferred height can still be computed.
        super(Component.translatable("gui.brecher_trainers.gym_rules.title"), GUI_WIDTH,
                GymRulesLayout.preferredHeight(teamPreview == null ? 0 : teamPreview.size(), isEligible));
        this.blockPos = blockPos;
        this.config = config;
        this.isOwner = isOwner;
        this.isEligible = isEligible;
        this.eligibilityMessages = eligibilityMessages;
        this.trainerName = trainerName;
        // A null preview is swapped for an empty list so rendering can call isEmpty and get
        // without null checks.
        this.teamPreview = teamPreview != null ? teamPreview : List.of();
    }

    @Override
    protected void init() {
        super.init();
        // The viewport is rebuilt on every init, for example after a resize, and topPos is taken
        // from it so the panel follows the computed layout.
        viewport = GymRulesLayout.calculate(height, guiHeight);
        topPos = viewport.top();
        // A resize can shrink maxScroll below the current offset; an offset of 80 with a new
        // maxScroll of 30 becomes 30.
        scrollOffset = Math.min(scrollOffset, viewport.maxScroll());

        int buttonY = viewport.actionY();

        // Only one button is added: Challenge for eligible players, Close for everyone else, both
        // placed at the viewport's action row.
        if (isEligible) {
            // Challenge button (centered at bottom)
            addRenderableWidget(Button.builder(
                            Component.translatable("gui.brecher_trainers.gym_rules.challenge"),
                            btn -> challengeGym())
                    .bounds(leftPos + 50, buttonY, 100, 20)
                    .build());
        } else {
            // Close button (centered at bottom)
            addRenderableWidget(Button.builder(
                            Component.translatable("gui.brecher_trainers.gym_rules.close"),
                            btn -> onClose())
                    .bounds(leftPos + 60, buttonY, 80, 20)
                    .build());
        }
    }

    /**
     * Sends the gym block's position to the server, then closes the screen at once without waiting
     * for a reply.
     */
    private void challengeGym() {
        Services.network().sendToServer(new ChallengeGymPacket(blockPos));
        onClose();
    }

    @Override
    protected void renderContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Before init has built a viewport there is no layout, so nothing is drawn.
        if (viewport == null) {
            return;
        }

        // Panel background
        guiGraphics.fill(leftPos, topPos, leftPos + guiWidth, topPos + viewport.panelHeight(), BG_COLOR);
        renderViewportBorder(guiGraphics);

        // The scissor is inset one pixel on each side so scrolled content cannot paint over the
        // left and right border lines, and it is clipped vertically to the body area.
        guiGraphics.enableScissor(leftPos + 1, viewport.bodyTop(), leftPos + guiWidth - 1, viewport.bodyBottom());
        guiGraphics.pose().pushPose();
        // The finally block always pops the pose and disables the scissor, even if drawing throws,
        // so later rendering is neither shifted nor clipped.
        try {
            // A negative Y translation moves the whole content up by scrollOffset pixels.
            guiGraphics.pose().translate(0F, -scrollOffset, 0F);
            renderScrollableContent(guiGraphics);
        } finally {
            guiGraphics.pose().popPose();
            guiGraphics.disableScissor();
        }
        // The scrollbar is drawn after the pose and scissor are restored, so it stays fixed and is
        // not clipped.
        renderScrollbar(guiGraphics);
    }

    private void renderScrollableContent(GuiGraphics guiGraphics) {
        // Coordinates here are in unscrolled content space; the scroll translation is applied by
        // renderContent.
        int x = leftPos + 10;
        int y = topPos + 8;
        int lineHeight = LINE_HEIGHT;

        // Header with trainer/gym name
        String header = trainerName.isEmpty()
                ? Component.translatable("gui.brecher_trainers.gym_rules.title").getString()
                : trainerName;
        int headerWidth = font.width(header);
        // Centers the header in the panel; a header 80 pixels wide starts at leftPos + 60.
        guiGraphics.drawString(font, header, leftPos + (GUI_WIDTH - headerWidth) / 2, y, HEADER_COLOR, false);
        y += lineHeight + 4;

        // Divider line
        guiGraphics.fill(x, y, leftPos + GUI_WIDTH - 10, y + 1, 0xFF404040);
        y += 6;

        // Rules section
        guiGraphics.drawString(font, Component.translatable("gui.brecher_trainers.gym_rules.section.rules"),
                x, y, 0xFFFFAA00, false);
        y += lineHeight + 2;

        // Format
        renderLabelValue(guiGraphics, x, y, Component.translatable("gui.brecher_trainers.gym_rules.format").getString(),
                config.format().getDisplayName());
        y += lineHeight;

        // Team size
        renderLabelValue(guiGraphics, x, y, Component.translatable("gui.brecher_trainers.gym_rules.team_size").getString(),
                String.valueOf(config.teamSize().getCount()));
        y += lineHeight;

        // Type restriction
        String typeValue = config.typeRestriction().isAny()
                ? Component.translatable("gui.brecher_trainers.gym_rules.value.any").getString()
                : config.typeRestriction().getDisplayName();
        // "Any" is drawn in white, while a specific type uses that type's own color.
        int typeColor = config.typeRestriction().isAny() ? 0xFFFFFFFF : config.typeRestriction().getColor();
        renderLabelValueColored(guiGraphics, x, y, Component.translatable("gui.brecher_trainers.gym_rules.type_required").getString(), typeValue, typeColor);
        y += lineHeight;

        // Minimum level
        String minLevelValue = config.minLevelEnabled()
                ? String.valueOf(config.minLevel())
                : Component.translatable("gui.brecher_trainers.gym_rules.value.none").getString();
        renderLabelValue(guiGraphics, x, y, Component.translatable("gui.brecher_trainers.gym_rules.min_level").getString(), minLevelValue);
        y += lineHeight;

        // Level cap
        String levelValue = config.levelCapEnabled()
                ? String.valueOf(config.levelCap())
                : Component.translatable("gui.brecher_trainers.gym_rules.value.none").getString();
        renderLabelValue(guiGraphics, x, y, Component.translatable("gui.brecher_trainers.gym_rules.level_cap").getString(), levelValue);
        y += lineHeight;

        // Bag items
        String itemsValue = switch (config.bagItemMode()) {
            case DISABLED -> Component.translatable("gui.brecher_trainers.gym_rules.value.disabled").getString();
            case MAX_3 -> Component.translatable("gui.brecher_trainers.gym_rules.value.max_items", 3).getString();
            case UNLIMITED -> Component.translatable("gui.brecher_trainers.gym_rules.value.unlimited").getString();
        };
        renderLabelValue(guiGraphics, x, y, Component.translatable("gui.brecher_trainers.gym_rules.items").getString(), itemsValue);
        y += lineHeight;

        // AI Difficulty
        renderLabelValue(guiGraphics, x, y, Component.translatable("gui.brecher_trainers.gym_rules.difficulty").getString(),
                config.aiDifficulty().getDisplayName());
        y += lineHeight;

        // Team preview
        String previewValue = config.teamPreview()
                ? Component.translatable("gui.brecher_trainers.gym_rules.value.on").getString()
                : Component.translatable("gui.brecher_trainers.gym_rules.value.off").getString();
        renderLabelValue(guiGraphics, x, y, Component.translatable("gui.brecher_trainers.gym_rules.team_preview").getString(), previewValue);
        y += lineHeight;

        // Active clauses (if any)
        if (!config.enabledClauses().isEmpty()) {
            Set<BattleClause> clauses = config.enabledClauses();
            StringBuilder clauseStr = new StringBuilder();
            // At most four clause short names are listed, in the set's iteration order; six
            // clauses show four names followed by " +2 more".
            int maxDisplay = 4;
            int displayed = 0;
            for (BattleClause clause : clauses) {
                if (displayed >= maxDisplay) break;
                if (clauseStr.length() > 0) clauseStr.append(", ");
                clauseStr.append(clause.getShortName());
                displayed++;
            }
            if (clauses.size() > maxDisplay) {
                clauseStr.append(" +").append(clauses.size() - maxDisplay).append(" more");
            }
            renderLabelValue(guiGraphics, x, y, Component.translatable("gui.brecher_trainers.gym_rules.clauses").getString(), clauseStr.toString());
            y += lineHeight;
        }

        // Trainer's team preview (if provided)
        if (!teamPreview.isEmpty()) {
            guiGraphics.fill(x, y, leftPos + GUI_WIDTH - 10, y + 1, 0xFF404040);
            y += 6;
            guiGraphics.drawString(font, Component.translatable("gui.brecher_trainers.gym_rules.section.team"),
                    x, y, 0xFFFFAA00, false);
            y += lineHeight + 2;

            // Show up to 6 Pokémon in a compact grid (2 per row)
            int colWidth = 90;
            int rightX = x + colWidth;
            // Preview entries beyond GymRulesLayout.MAX_PREVIEW are not drawn.
            int shown = Math.min(teamPreview.size(), GymRulesLayout.MAX_PREVIEW);
            // Two entries go on each row, the even index on the left and the next one on the right
            // if it is within range; five entries make three rows, and the last row has only a
            // left entry.
            for (int i = 0; i < shown; i += 2) {
                OpenGymRulesScreenPacket.TeamPreviewEntry left = teamPreview.get(i);
                guiGraphics.drawString(font,
                        trimToWidth(formatPreviewEntry(left), colWidth - 4),
                        x, y, 0xFFFFFFFF, false);
                if (i + 1 < shown) {
                    OpenGymRulesScreenPacket.TeamPreviewEntry right = teamPreview.get(i + 1);
                    guiGraphics.drawString(font,
                            trimToWidth(formatPreviewEntry(right), colWidth - 4),
                            rightX, y, 0xFFFFFFFF, false);
                }
                y += lineHeight;
            }
        }

        // Eligibility section
        y += 4;
        guiGraphics.fill(x, y, leftPos + GUI_WIDTH - 10, y + 1, 0xFF404040);
        y += 6;
        guiGraphics.drawString(font, Component.translatable("gui.brecher_trainers.gym_rules.section.eligibility"),
                x, y, 0xFFFFAA00, false);
        y += lineHeight + 2;

        if (isEligible) {
            guiGraphics.drawString(font, Component.translatable("gui.brecher_trainers.gym_rules.eligible"),
                    x, y, 0xFF55FF55, false);
        } else {
            // Separate team composition issues from rule violations
            List<String> ruleViolations = new ArrayList<>();
            List<String> invalidPokemonNames = new ArrayList<>();

            // Messages may contain § formatting codes, so each § and the character after it are
            // removed before the prefix check and before display.
            for (String msg : eligibilityMessages) {
                // Strip color codes for detection and processing
                String stripped = msg.replaceAll("§.", "");

                // Messages starting with "Invalid Pokemon:" are split on commas into separate
                // names, dropping empty pieces, so "Invalid Pokemon: A, B" yields A and B; all
                // other messages count as rule violations.
                if (stripped.startsWith("Invalid Pokemon:")) {
                    // Extract Pokemon names for compact display
                    String pokemonList = stripped.substring("Invalid Pokemon:".length()).trim();
                    if (!pokemonList.isEmpty()) {
                        // Split by comma and add each individually
                        String[] names = pokemonList.split(",");
                        for (String name : names) {
                            String trimmed = name.trim();
                            if (!trimmed.isEmpty()) {
                                invalidPokemonNames.add(trimmed);
                            }
                        }
                    }
                } else {
                    ruleViolations.add(stripped);
                }
            }

            guiGraphics.drawString(font, Component.translatable("gui.brecher_trainers.gym_rules.ineligible"),
                    x, y, 0xFFFF5555, false);
            y += lineHeight;

            // Word-wrapped rule violations
            int indent = 8;
            // 200 - 20 - 8 gives a wrap width of 172 pixels.
            int maxWidth = GUI_WIDTH - 20 - indent;
            // One budget of six lines is shared by wrapped violation lines and invalid-name lines;
            // the "invalid Pokemon" heading does not count against it.
            int maxLines = 6; // Limit rule violation lines

            int linesRendered = 0;
            if (!ruleViolations.isEmpty()) {
                for (String msg : ruleViolations) {
                    if (linesRendered >= maxLines) break;

                    // Each violation gets a bullet and is wrapped to maxWidth, so one long
                    // violation can take several lines; the inner loop stops partway through a
                    // message once the budget is used up.
                    List<FormattedCharSequence> wrappedLines = font.split(FormattedText.of("• " + msg), maxWidth);
                    for (FormattedCharSequence line : wrappedLines) {
                        if (linesRendered >= maxLines) break;
                        guiGraphics.drawString(font, line, x + indent, y, 0xFFAAAAAA, false);
                        y += lineHeight;
                        linesRendered++;
                    }
                }
            }

            // Compact display for invalid Pokemon names
            if (!invalidPokemonNames.isEmpty() && linesRendered < maxLines) {
                guiGraphics.drawString(font, Component.translatable("gui.brecher_trainers.gym_rules.invalid_pokemon"),
                        x, y, 0xFFAAAAAA, false);
                y += lineHeight;

                // Display two names per line to save space
                for (int i = 0; i < invalidPokemonNames.size() && linesRendered < maxLines; i += 2) {
                    String line = "• " + invalidPokemonNames.get(i);
                    if (i + 1 < invalidPokemonNames.size()) {
                        line += ", " + invalidPokemonNames.get(i + 1);
                    }
                    guiGraphics.drawString(font, line, x + indent, y, 0xFFAAAAAA, false);
                    y += lineHeight;
                    linesRendered++;
                }
            }
        }
    }

    /**
     * Draws a one-pixel frame as four fills: top, bottom, left and right edges.
     */
    private void renderViewportBorder(GuiGraphics guiGraphics) {
        int bottom = topPos + viewport.panelHeight();
        int border = 0xFF505050;
        guiGraphics.fill(leftPos, topPos, leftPos + guiWidth, topPos + 1, border);
        guiGraphics.fill(leftPos, bottom - 1, leftPos + guiWidth, bottom, border);
        guiGraphics.fill(leftPos, topPos, leftPos + 1, bottom, border);
        guiGraphics.fill(leftPos + guiWidth - 1, topPos, leftPos + guiWidth, bottom, border);
    }

    private void renderScrollbar(GuiGraphics guiGraphics) {
        // When the content fits in the body there is nothing to scroll, so no track or thumb is
        // drawn.
        if (viewport.maxScroll() == 0) {
            return;
        }

        int trackX = leftPos + guiWidth - 5;
        int trackY = viewport.bodyTop() + 3;
        // The track is inset 3 pixels at the top and bottom and kept at least 1 pixel tall so
        // later divisions never divide by zero.
        int trackHeight = Math.max(1, viewport.bodyBottom() - trackY - 3);
        guiGraphics.fill(trackX, trackY, trackX + 3, trackY + trackHeight, 0xFF1A1A1A);

        // The thumb size follows the visible share of the content, trackHeight² / (trackHeight +
        // maxScroll), limited to 12..trackHeight; a track of 100 gives 50 with maxScroll 100, and
        // 10, raised to 12, with maxScroll 900.
        int thumbHeight = Math.min(trackHeight, Math.max(12, (trackHeight * trackHeight) / (trackHeight + viewport.maxScroll())));
        int thumbTravel = trackHeight - thumbHeight;
        // The thumb moves in proportion to scrollOffset / maxScroll; an offset of 50 of 100 with
        // 50 pixels of travel puts it at trackY + 25.
        int thumbY = trackY + (scrollOffset * thumbTravel / Math.max(1, viewport.maxScroll()));
        guiGraphics.fill(trackX, thumbY, trackX + 3, thumbY + thumbHeight, 0xFF606060);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel is handled here only when scrolling is possible and the pointer is over the
        // panel's body; otherwise the superclass handles it.
        if (viewport == null || viewport.maxScroll() <= 0
                || mouseX < leftPos || mouseX >= leftPos + guiWidth
                || mouseY < viewport.bodyTop() || mouseY >= viewport.bodyBottom()
                || scrollY == 0) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        // A positive scrollY, which is wheel up, lowers the offset and moves the view toward the
        // top.
        scrollBy(scrollY > 0 ? -SCROLL_STEP : SCROLL_STEP);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // When nothing can scroll, every key goes to the superclass unchanged.
        if (viewport == null || viewport.maxScroll() <= 0) {
            return super.keyPressed(keyCode, scanCode, modifiers);
        }

        if (keyCode == GLFW.GLFW_KEY_DOWN) {
            scrollBy(SCROLL_STEP);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_UP) {
            scrollBy(-SCROLL_STEP);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_PAGE_DOWN) {
            // Page keys move by the visible body height; Page Up uses the negated height.
            scrollBy(viewport.bodyBottom() - viewport.bodyTop());
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_PAGE_UP) {
            scrollBy(viewport.bodyTop() - viewport.bodyBottom());
            return true;
        }
        // Home and End set the offset directly to 0 or maxScroll, which are already within range,
        // so no clamping is needed.
        if (keyCode == GLFW.GLFW_KEY_HOME) {
            scrollOffset = 0;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_END) {
            scrollOffset = viewport.maxScroll();
            return true;
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void scrollBy(int delta) {
        // Clamps to 0..maxScroll, so repeated presses at either end leave the offset unchanged.
        scrollOffset = Math.max(0, Math.min(viewport.maxScroll(), scrollOffset + delta));
    }

    private void renderLabelValue(GuiGraphics guiGraphics, int x, int y, String label, String value) {
        renderLabelValueColored(guiGraphics, x, y, label, value, 0xFFFFFFFF);
    }

    private void renderLabelValueColored(GuiGraphics guiGraphics, int x, int y, String label, String value, int valueColor) {
        guiGraphics.drawString(font, label, x, y, 0xFFAAAAAA, false);
        int labelWidth = font.width(label);
        // The value starts 4 pixels after the label's measured width, so labels of any length line
        // up with their values.
        guiGraphics.drawString(font, value, x + labelWidth + 4, y, valueColor, false);
    }

    private String formatPreviewEntry(OpenGymRulesScreenPacket.TeamPreviewEntry entry) {
        // The translation receives the prettified species name and the entry's level.
        return Component.translatable("gui.brecher_trainers.gym_rules.team_entry",
                prettySpecies(entry.speciesId()), entry.level()).getString();
    }

    /** Converts "pokeball:prinplup" to "Prinplup". */
    private static String prettySpecies(String speciesId) {
        // A null or empty id is shown as "?".
        if (speciesId == null || speciesId.isEmpty()) {
            return "?";
        }
        String path = speciesId;
        int colon = speciesId.indexOf(':');
        // The namespace is removed only when the colon is not the last character; "abc:" keeps the
        // whole string.
        if (colon >= 0 && colon < speciesId.length() - 1) {
            path = speciesId.substring(colon + 1);
        }
        StringBuilder sb = new StringBuilder(path.length());
        // Underscore-separated words are capitalized and joined with spaces, so "ns:mr_mime"
        // becomes "Mr Mime"; empty pieces from repeated underscores are skipped, and the trailing
        // space is trimmed.
        for (String word : path.split("_")) {
            if (word.isEmpty()) continue;
            sb.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) sb.append(word.substring(1));
            sb.append(' ');
        }
        return sb.toString().trim();
    }

    private String trimToWidth(String text, int maxWidth) {
        // Text that already fits is returned without an ellipsis.
        if (font.width(text) <= maxWidth) return text;
        String ellipsis = "…";
        // Characters are dropped from the end until the text plus "…" fits, but at least one
        // character is always kept, so a very narrow width can still overflow.
        while (text.length() > 1 && font.width(text + ellipsis) > maxWidth) {
            text = text.substring(0, text.length() - 1);
        }
        return text + ellipsis;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }
}
