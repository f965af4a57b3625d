package net.galvalor.brecher_trainers.screen;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.galvalor.brecher_trainers.api.LeagueType;
import net.galvalor.brecher_trainers.client.BadgeBoxClientCache;
import net.galvalor.brecher_trainers.network.BadgeBoxFilter;
import net.galvalor.brecher_trainers.network.BadgeBoxRefreshPacket;
import net.galvalor.brecher_trainers.network.BadgeBoxSort;
import net.galvalor.brecher_trainers.network.TeleportRequestPacket;
import net.galvalor.brecher_trainers.network.data.BadgeBoxGymData;
import net.galvalor.brecher_trainers.network.data.BadgeBoxPlayerStats;
import net.galvalor.brecher_trainers.platform.Services;

/**
 * Deprecated legacy League Status client screen.
 */
@Deprecated(forRemoval = true, since = "3.1.0")
public class BadgeBoxScreen extends AbstractBrecherScreen {

    // UI Constants
    private static final int SCREEN_WIDTH = 280;
    private static final int SCREEN_HEIGHT = 220;
    private static final int ROW_HEIGHT = 18;
    private static final int VISIBLE_ROWS = 4; // Show 4 rows initially (can scroll for more)
    private static final String LEAGUE_STATUS_TITLE = "League Status";

    // Color Constants (ARGB format)
    private static final int COLOR_TEXT_HEADER = 0xFF666666; // Dark gray for headers
    private static final int COLOR_FRONTIER = 0xFFC0C0C0; // Silver for Frontier
    private static final int COLOR_UNIQUE_TEAL = 0xFF55FFAA; // Teal for Unique
    private static final int COLOR_STATUS_SHORT = 0xFFFFFF55; // Yellow for short wait times
    
    // Column positions (relative to the screen's left edge)
    // CRITICAL: Content must not exceed the list width (264) or it bleeds outside the screen
    // Go button is last, at the right edge
    private static final int COL_ICON_X = 10;        // Color box start (after 2px padding)
    private static final int COL_NAME_X = 28;        // Gym name start (18px indent)
    private static final int COL_NAME_WIDTH = 86;    // Max width for gym name (compressed)
    private static final int COL_TYPE_X = 118;       // "Tinker" / "Frontier" type label
    private static final int COL_LP_X = 172;         // LP value starts here (right-align target - compressed)
    private static final int COL_STATUS_X = 202;     // Status text start (compressed for longer text)
    private static final int COL_GO_BTN_X = 244;     // Go button start (immediately after status)
    private static final int COL_GO_BTN_WIDTH = 28;
    
    // Y positions - content must fit within screen
    private static final int HEADER_Y = 6;           // Title "League Status" at y=6
    private static final int STATS_Y = 22;           // Stats row (LP/Record/Unique) at y=22
    private static final int SHOWCASE_Y = 40;        // Showcase section starts at y=40
    private static final int DIVIDER_Y = 82;         // Divider line at y=82 (4px gap after showcase)
    private static final int LIST_HEADER_Y = 88;     // "Available Gyms (N):" list header at y=88 (6px gap after divider)
    private static final int COL_HEADERS_Y = 104;    // Column headers (Name/Type/LP/Status) at y=104
    private static final int GYM_LIST_Y = 118;       // Gym rows start at y=118
    private static final int GYM_LIST_HEIGHT = 72;   // 4 rows × 18px = 72px (y=118 to y=190)
    private static final int FOOTER_Y = 193;         // Footer hint at y=193 (3px gap after list)
    private static final int BUTTONS_Y = 202;        // Buttons at y=202

    // Filter and Sort State
    private BadgeBoxFilter currentFilter = BadgeBoxFilter.ALL;
    private BadgeBoxSort currentSort = BadgeBoxSort.NAME;
    private String tierLabelCache;
    private int tierLabelWidthCache;
    private int titleWidthCache;
    private int ellipsisWidthCache;
    private long screenOpenedTime;
    private static final long LOADING_TIMEOUT_MS = 5000L; // 5 second timeout

    // UI Widgets
    private GymList gymList;
    private long lastSeenGymDataVersion = -1L;
    private Button filterButton;
    private Button sortButton;
    private Button showcaseGoButton;
    private Button refreshButton;
    private Button previousPageButton;
    private Button nextPageButton;
    private Button closeButton;

    public BadgeBoxScreen() {
        super(Component.translatable("screen.brecher_trainers.badge_box"), SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    @Override
    protected void init() {
        super.init();
        screenOpenedTime = System.currentTimeMillis();

        // The cache outlives this screen, so filter and sort are taken from it. This keeps the
        // next request consistent with the rows still on display.
        BadgeBoxClientCache cache = BadgeBoxClientCache.get();
        if (cache.hasData()) {
            currentFilter = cache.getFilter();
            currentSort = cache.getSort();
        }

        // Filter button (cycles through ALL -> TINKER -> FRONTIER -> READY_ONLY)
        filterButton = Button.builder(Component.literal(getFilterButtonText()), btn -> {
            cycleFilter();
            btn.setMessage(Component.literal(getFilterButtonText()));
            // A new filter goes back to page 0 and clears the list, because the old page index may
            // be past the page count of the new result set.
            requestPage(0, true);
        })
        .bounds(leftPos + 140, topPos + 86, 50, 14)
        .build();
        addRenderableWidget(filterButton);

        // Sort button (cycles through NAME -> LP_REWARD -> COOLDOWN)
        sortButton = Button.builder(Component.literal(getSortButtonText()), btn -> {
            cycleSort();
            btn.setMessage(Component.literal(getSortButtonText()));
            // A new sort also goes back to page 0, since the old page would hold different gyms
            // under the new order.
            requestPage(0, true);
        })
        .bounds(leftPos + 194, topPos + 86, 76, 14)
        .build();
        addRenderableWidget(sortButton);

        // "Go" button for showcased gym (only visible when a showcase exists)
        showcaseGoButton = Button.builder(Component.literal("Go"), btn -> {
            // The showcase is read from the cache at click time, so a rotation after init is
            // picked up.
            Optional<BadgeBoxGymData> showcase = cache.getShowcasedGym();
            if (showcase.isPresent() && showcase.get().hasAnchor()) {
                teleportToGym(showcase.get());
            }
        })
        .bounds(leftPos + 222, topPos + 50, 50, 18)
        .tooltip(Tooltip.create(Component.translatable("gui.brecher_trainers.badge_box.showcase_go.tooltip")))
        .build();
        addRenderableWidget(showcaseGoButton);

        refreshButton = Button.builder(Component.literal("Refresh"), btn -> {
            // Refresh keeps the current page but clears what is shown, so the loading state
            // appears until the reply arrives.
            requestPage(cache.getPageIndex(), true);
        })
        .bounds(leftPos + 8, topPos + BUTTONS_Y, 60, 14)
        .build();
        addRenderableWidget(refreshButton);

        // Page navigation buttons
        previousPageButton = Button.builder(Component.literal("<"), btn -> {
            // Page 0 is the lower bound. The next-page button has no clamp here and relies on its
            // active state being set in updateButtonStates.
            requestPage(Math.max(0, cache.getPageIndex() - 1), false);
        })
        .bounds(leftPos + 72, topPos + BUTTONS_Y, 20, 14)
        .tooltip(Tooltip.create(Component.translatable("gui.brecher_trainers.badge_box.previous_page.tooltip")))
        .build();
        addRenderableWidget(previousPageButton);

        nextPageButton = Button.builder(Component.literal(">"), btn -> {
            requestPage(cache.getPageIndex() + 1, false);
        })
        .bounds(leftPos + 96, topPos + BUTTONS_Y, 20, 14)
        .tooltip(Tooltip.create(Component.translatable("gui.brecher_trainers.badge_box.next_page.tooltip")))
        .build();
        addRenderableWidget(nextPageButton);

        closeButton = Button.builder(Component.literal("Close"), btn -> onClose())
        .bounds(leftPos + 222, topPos + BUTTONS_Y, 50, 14)
        .build();
        addRenderableWidget(closeButton);

        // The list width is 280 - 16 = 264, the limit named in the column note.
        gymList = new GymList(minecraft, leftPos + 8, topPos + GYM_LIST_Y, SCREEN_WIDTH - 16, GYM_LIST_HEIGHT, ROW_HEIGHT);
        addRenderableWidget(gymList);
        refreshGymList();

        // Refresh only when this screen does not already have a matching server snapshot.
        updateButtonStates();
        // Visible data is cleared only when there is none yet. A stale snapshot stays on screen
        // while a fresh page 0 is requested.
        if (!cache.hasData() || cache.isStale(2000)) {
            requestPage(0, !cache.hasData());
        }
    }

    private void refreshGymList() {
        if (gymList != null) {
            gymList.refreshEntries();
        }
    }

    private void requestPage(int pageIndex, boolean clearVisibleData) {
        BadgeBoxClientCache cache = BadgeBoxClientCache.get();
        // A request the cache refuses is dropped silently, so nothing is cleared and the loading
        // timer is not reset. Callers must not assume a packet was sent.
        if (!cache.canIssueRequest()) {
            return;
        }
        // Clearing happens before the packet is sent, so the screen shows the loading state until
        // the reply fills the cache.
        if (clearVisibleData) {
            cache.clear();
            // Resetting the open time restarts the 5 second loading timeout. Without it, a
            // clearing request made after the first timeout would show the error text at once
            // instead of the loading dots.
            screenOpenedTime = System.currentTimeMillis();
        }
        Services.network().sendToServer(new BadgeBoxRefreshPacket(
            currentFilter,
            currentSort,
            pageIndex,
            cache.nextRequestId()
        ));
    }

    private void updateButtonStates() {
        BadgeBoxClientCache cache = BadgeBoxClientCache.get();
        boolean hasData = cache.hasData();
        boolean canRequest = cache.canIssueRequest();
        int totalMatches = cache.getTotalMatches();
        refreshButton.active = canRequest;
        filterButton.active = hasData && canRequest;
        // With one match or none, no sort can change the order, so sorting is disabled.
        sortButton.active = hasData && totalMatches > 1 && canRequest;
        previousPageButton.active = hasData && canRequest && cache.getPageIndex() > 0;
        // Next is enabled only while a later page exists. For example, index 2 with a page count
        // of 3 leaves it disabled.
        nextPageButton.active = hasData && canRequest && cache.getPageIndex() + 1 < cache.getPageCount();
        // The list is hidden with no matches so the no-match message can be drawn in its area.
        gymList.visible = hasData && totalMatches > 0;
        Optional<BadgeBoxGymData> showcase = cache.getShowcasedGym();
        // The showcase button is visible for any showcase but active only when that gym has an
        // anchor.
        showcaseGoButton.active = hasData && showcase.isPresent() && showcase.get().hasAnchor();
        showcaseGoButton.visible = hasData && showcase.isPresent();
    }

    private void cycleFilter() {
        this.currentFilter = switch (currentFilter) {
            case ALL -> BadgeBoxFilter.TINKER;
            case TINKER -> BadgeBoxFilter.FRONTIER;
            case FRONTIER -> BadgeBoxFilter.READY_ONLY;
            case READY_ONLY -> BadgeBoxFilter.ALL;
        };
    }

    private void cycleSort() {
        this.currentSort = switch (currentSort) {
            case NAME -> BadgeBoxSort.LP_REWARD;
            case LP_REWARD -> BadgeBoxSort.COOLDOWN;
            case COOLDOWN -> BadgeBoxSort.NAME;
        };
    }

    private String getFilterButtonText() {
        return switch (currentFilter) {
            case ALL -> "All";
            case TINKER -> "Tinker";
            case FRONTIER -> "Frontier";
            case READY_ONLY -> "Ready";
        };
    }

    private String getSortButtonText() {
        String label = switch (currentSort) {
            case NAME -> "Name";
            case LP_REWARD -> "LP";
            case COOLDOWN -> "Status";
        };
        return "Sort: " + label;
    }

    private void teleportToGym(BadgeBoxGymData gym) {
        if (gym != null && gym.hasAnchor()) {
            // Send teleport request to server
            Services.network().sendToServer(new TeleportRequestPacket(gym.gymUUID()));
            // Close screen after sending
            onClose();
        }
    }

    // ==================== Rendering ====================

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Custom frame background (dark gray + inner dark + border)
        g.fill(leftPos, topPos, leftPos + guiWidth, topPos + guiHeight, 0xFF3F3F3F);
        g.fill(leftPos + 2, topPos + 2, leftPos + guiWidth - 2, topPos + guiHeight - 2, 0xFF1A1A1A);
        renderBorder(g, 0xFF555555);

        BadgeBoxClientCache cache = BadgeBoxClientCache.get();
        
        // Check for loading state or timeout
        if (!cache.hasData()) {
            // The order matters. No data comes first, then an empty registry, then an empty filter
            // result.
            renderLoadingOrError(g);
        } else if (cache.getTotalRegistryGymCount() == 0) {
            renderEmptyState(g, cache);
        } else if (cache.getTotalMatches() == 0) {
            renderNoMatchesState(g, cache);
        } else {
            renderFullUI(g, cache);
        }
        // This runs every frame as well as in init, so button states follow cache changes that
        // arrive between ticks.
        updateButtonStates();
    }
    
    /**
     * Renders loading animation or error message with proper centering.
     */
    private void renderLoadingOrError(GuiGraphics g) {
        long elapsed = System.currentTimeMillis() - screenOpenedTime;
        
        // Elapsed time counts from opening or from the last request that cleared the cache.
        if (elapsed > LOADING_TIMEOUT_MS) {
            // Timeout - show error message centered in gym list area
            String errorText = "Failed to load gym data.";
            int errorWidth = font.width(errorText);
            // Centering uses the fixed 280px width. Text 120px wide starts 80px from the left
            // edge.
            g.drawString(font, errorText, leftPos + (SCREEN_WIDTH - errorWidth) / 2, topPos + 110 - 10, 0xFFFF5555, false);
            
            String retryText = "Click Refresh to retry.";
            int retryWidth = font.width(retryText);
            g.drawString(font, retryText, leftPos + (SCREEN_WIDTH - retryWidth) / 2, topPos + 110 + 4, 0xFF888888, false);
        } else {
            // Loading - show animated dots centered in gym list area
            int dots = (int)((elapsed / 500) % 4);
            String loadingText = "Loading gym data" + ".".repeat(dots);
            int loadingWidth = font.width(loadingText);
            g.drawString(font, loadingText, leftPos + (SCREEN_WIDTH - loadingWidth) / 2, topPos + 110 - 4, 0xFF888888, false);
        }
    }
    
    /**
     * Renders empty state with large centered message when no registered gyms exist.
     */
    private void renderEmptyState(GuiGraphics g, BadgeBoxClientCache cache) {
        // Title with tier badge if enabled
        g.drawString(font, LEAGUE_STATUS_TITLE, leftPos + 8, topPos + HEADER_Y, 0xFFFFFFFF, false);
        
        BadgeBoxPlayerStats stats = cache.getCachedStats();
        if (stats != null) {
            renderStats(g, stats, 0);
            renderTierBadge(g, stats);
        }
        
        // Large centered message
        String emptyText = "No registered gyms found.";
        int textWidth = font.width(emptyText);
        g.drawString(font, emptyText, leftPos + (SCREEN_WIDTH - textWidth) / 2, topPos + 110 - 4, 0xFF888888, false);
        
        String hintText = "Gyms appear after being registered.";
        int hintWidth = font.width(hintText);
        g.drawString(font, hintText, leftPos + (SCREEN_WIDTH - hintWidth) / 2, topPos + 110 + 10, COLOR_TEXT_HEADER, false);
    }
    
    /**
     * Renders no-matches state with filter/sort info preserved.
     */
    private void renderNoMatchesState(GuiGraphics g, BadgeBoxClientCache cache) {
        // Title
        g.drawString(font, LEAGUE_STATUS_TITLE, leftPos + 8, topPos + HEADER_Y, 0xFFFFFFFF, false);

        BadgeBoxPlayerStats stats = cache.getCachedStats();
        if (stats != null) {
            renderStats(g, stats, cache.getTotalRegistryGymCount());
            renderTierBadge(g, stats);
        }

        // Showcase remains visible
        renderShowcaseSection(g, cache);
        
        // Divider line above list header
        g.fill(leftPos + 8, topPos + DIVIDER_Y, leftPos + 8 + SCREEN_WIDTH - 16, topPos + DIVIDER_Y + 1, 0xFF555555);
        
        // List header showing zero matches
        String headerText = "Available Gyms (0):";
        g.drawString(font, headerText, leftPos + 8, topPos + LIST_HEADER_Y, 0xFF888888, false);
        
        // Large centered message in gym list area
        String emptyText = "No gyms match this filter.";
        int textWidth = font.width(emptyText);
        g.drawString(font, emptyText, leftPos + (SCREEN_WIDTH - textWidth) / 2, topPos + GYM_LIST_Y + 20, 0xFF888888, false);
        
        String hintText = "Choose another filter to keep browsing.";
        int hintWidth = font.width(hintText);
        g.drawString(font, hintText, leftPos + (SCREEN_WIDTH - hintWidth) / 2, topPos + GYM_LIST_Y + 34, COLOR_TEXT_HEADER, false);
        
        // Footer/actions still functional
        renderFooter(g, cache);
    }
    
    /**
     * Renders the full UI with gym list and all controls.
     */
    private void renderFullUI(GuiGraphics g, BadgeBoxClientCache cache) {
        BadgeBoxPlayerStats stats = cache.getCachedStats();
        int totalGyms = cache.getTotalRegistryGymCount();
        
        // Title at y=6 with integrated tier badge on the right
        g.drawString(font, LEAGUE_STATUS_TITLE, leftPos + 8, topPos + HEADER_Y, 0xFFFFFFFF, false);
        if (stats != null) {
            renderStats(g, stats, totalGyms);
            renderTierBadge(g, stats);
        }

        // === SHOWCASE SECTION (at y=40) ===
        renderShowcaseSection(g, cache);
        
        // Divider line at y=82
        g.fill(leftPos + 8, topPos + DIVIDER_Y, leftPos + 8 + SCREEN_WIDTH - 16, topPos + DIVIDER_Y + 1, 0xFF555555);

        // List header at y=88
        String headerText = "Available Gyms (" + cache.getTotalMatches() + "):";
        g.drawString(font, headerText, leftPos + 8, topPos + LIST_HEADER_Y, 0xFF888888, false);

        // Column headers at y=104
        g.drawString(font, "Name", leftPos + COL_NAME_X, topPos + COL_HEADERS_Y, COLOR_TEXT_HEADER, false);
        g.drawString(font, "Type", leftPos + COL_TYPE_X, topPos + COL_HEADERS_Y, COLOR_TEXT_HEADER, false);
        g.drawString(font, "LP", leftPos + COL_LP_X, topPos + COL_HEADERS_Y, COLOR_TEXT_HEADER, false);
        g.drawString(font, "Status", leftPos + COL_STATUS_X, topPos + COL_HEADERS_Y, COLOR_TEXT_HEADER, false);

        // Footer
        renderFooter(g, cache);
    }

    private void renderStats(GuiGraphics g, BadgeBoxPlayerStats stats, int totalGyms) {
        int y = topPos + STATS_Y;

        g.drawString(font, "LP:", leftPos + 8, y, 0xFF888888, false);
        // "%,d" groups digits by the default locale. In English, 12345 becomes "12,345".
        String lpValue = String.format("%,d", stats.currentLP());
        g.drawString(font, lpValue, leftPos + 26, y, 0xFFFFD700, false);

        g.drawString(font, "Record:", leftPos + 70, y, 0xFF888888, false);
        g.drawString(font, stats.getFormattedRecord(), leftPos + 118, y, 0xFFFFFFFF, false);

        g.drawString(font, "Unique:", leftPos + 180, y, 0xFF888888, false);
        // With no registered gyms this shows "0/0" without calling getFormattedUnique. The empty
        // state passes 0 on purpose to reach this branch.
        String unique = totalGyms > 0 ? stats.getFormattedUnique(totalGyms) : "0/0";
        g.drawString(font, unique, leftPos + 228, y, COLOR_UNIQUE_TEAL, false);
    }
    
    private void renderTierBadge(GuiGraphics g, BadgeBoxPlayerStats stats) {
        if (!stats.tiersEnabled()) {
            return;
        }
        
        // Get the gold color for tier value
        int tierColor = 0xFFFFD700;
        
        // Label and widths are measured once per screen instance. A language change while the
        // screen is open is not reflected until it is reopened.
        if (tierLabelCache == null) {
            tierLabelCache = Component.translatable("gui.brecher_trainers.badge_box_tier").getString() + " ";
            tierLabelWidthCache = font.width(tierLabelCache);
            titleWidthCache = font.width(LEAGUE_STATUS_TITLE);
            ellipsisWidthCache = font.width("...");
        }

        // An empty tier name is shown as "-".
        String rawValue = stats.tierName().isEmpty() ? "-" : stats.tierName();
        int y = topPos + HEADER_Y;
        // The right edge is leftPos + 272, matching the divider's right end.
        int rightEdge = leftPos + 8 + SCREEN_WIDTH - 16;
        // The badge never starts closer than 10px after the title.
        int minX = leftPos + 8 + titleWidthCache + 10;
        int maxValueWidth = Math.max(0, rightEdge - minX - tierLabelWidthCache);
        // If not even "..." fits after the label, the badge is skipped entirely.
        if (maxValueWidth < ellipsisWidthCache) {
            return;
        }
        String value = truncateWithEllipsis(rawValue, maxValueWidth);
        int totalWidth = tierLabelWidthCache + font.width(value);
        // The badge is right-aligned to the edge, but Math.max keeps it from sliding left over the
        // title.
        int x = Math.max(minX, rightEdge - totalWidth);
        
        // Draw label in gray, value in tier color
        g.drawString(font, tierLabelCache, x, y, 0xFF888888, false);
        g.drawString(font, value, x + tierLabelWidthCache, y, tierColor, false);
    }
    
    private void renderShowcaseSection(GuiGraphics g, BadgeBoxClientCache cache) {
        Optional<BadgeBoxGymData> showcaseOpt = cache.getShowcasedGym();
        
        if (showcaseOpt.isEmpty()) {
            // No showcase - show placeholder text
            g.drawString(font, "No gym showcased today", leftPos + 8, topPos + SHOWCASE_Y, 0xFF888888, false);
            return;
        }
        
        BadgeBoxGymData gym = showcaseOpt.get();
        
        // "* TODAY'S SHOWCASE *" header
        g.drawString(font, "* TODAY'S SHOWCASE *", leftPos + 8, topPos + SHOWCASE_Y, 0xFFFFD700, false);
        
        // Gym info row - full width now that Go button is separate
        String gymName = truncateWithEllipsis(gym.displayName(), 110);
        g.drawString(font, gymName, leftPos + 8, topPos + SHOWCASE_Y + 14, 0xFFFFFFFF, false);
        
        // "2x LP Bonus!" in green
        g.drawString(font, "2x LP Bonus!", leftPos + 130, topPos + SHOWCASE_Y + 14, 0xFF55FF55, false);
        
        // Timer row at y=68 (14px below gym name)
        String rotatesIn = "Rotates in: " + cache.getFormattedShowcaseRemaining();
        g.drawString(font, rotatesIn, leftPos + 8, topPos + SHOWCASE_Y + 28, 0xFF888888, false);
    }

    private void renderFooter(GuiGraphics g, BadgeBoxClientCache cache) {
        // Legend row at y=193
        String legend = "[Go] Teleport (LP cost)  [--] No anchor";
        g.drawString(font, legend, leftPos + 8, topPos + FOOTER_Y, 0xFF666666, false);
        
        long sec = cache.getSecondsSinceUpdate();
        // A negative age means there is no update time yet.
        String updated = sec >= 0 ? ("Updated: " + sec + "s ago") : "Updating...";
        g.drawString(font, updated, leftPos + 148, topPos + BUTTONS_Y + 2, 0xFF666666, false);

        // The page index is zero-based, so it is shown plus one.
        String pageText = (cache.getPageIndex() + 1) + "/" + cache.getPageCount();
        g.drawString(font, pageText, leftPos + 120, topPos + BUTTONS_Y + 2, 0xFF666666, false);
    }
    
    /**
     * Truncates text to fit within maxWidth, adding "..." if needed.
     */
    private String truncateWithEllipsis(String text, int maxWidth) {
        // A null name becomes "". Text that already fits is returned unchanged.
        if (text == null) return "";
        if (font.width(text) <= maxWidth) return text;
        
        String ellipsis = "...";
        int ellipsisWidth = font.width(ellipsis);
        // If maxWidth is below the width of "...", the loop appends nothing and the result is just
        // "..." even though it exceeds maxWidth. renderTierBadge checks for this first.
        int availableWidth = maxWidth - ellipsisWidth;
        
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Each step measures the whole prefix plus the next char, so the prefix grows only
            // while it stays within the space left for the ellipsis.
            if (font.width(sb.toString() + c) > availableWidth) break;
            sb.append(c);
        }
        return sb + ellipsis;
    }

    @Override
    public void tick() {
        super.tick();
        // The version starts at -1, so the first tick always rebuilds the list. Later ticks
        // rebuild only when the cache reports a new version.
        long v = BadgeBoxClientCache.get().getDataVersion();
        if (v != lastSeenGymDataVersion) {
            lastSeenGymDataVersion = v;
            BadgeBoxClientCache cache = BadgeBoxClientCache.get();
            if (cache.hasData()) {
                // Filter and sort are taken back from the cache response so the button labels
                // describe the data shown, even if they were cycled while a reply was pending.
                currentFilter = cache.getFilter();
                currentSort = cache.getSort();
                if (filterButton != null) {
                    filterButton.setMessage(Component.literal(getFilterButtonText()));
                }
                if (sortButton != null) {
                    sortButton.setMessage(Component.literal(getSortButtonText()));
                }
            }
            // This runs even without data, so a cleared cache empties the list.
            refreshGymList();
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a singleplayer game running while the screen is open.
        return false;
    }

    // ==================== Gym List Widget ====================

    private class GymList extends ContainerObjectSelectionList<GymList.GymEntry> {

        public GymList(Minecraft mc, int x, int y, int width, int height, int itemHeight) {
            // The parent constructor takes y but not x, so x is set afterwards.
            super(mc, width, height, y, itemHeight);
            setX(x);
        }

        @Override
        public int getRowWidth() {
            // Narrower than the list to allow for padding and prevent scrollbar overlap
            return 256;
        }

        @Override
        protected int getScrollbarPosition() {
            // The scrollbar sits 6px inside the list's right edge, within the 264px width.
            return getX() + this.width - 6;
        }

        @Override
        protected boolean isSelectedItem(int index) {
            // Selection is compared by entry identity. Rebuilding the entries in refreshEntries
            // therefore drops the selection.
            return this.getSelected() == this.getEntry(index);
        }

        @Override
        protected void renderSelection(GuiGraphics g, int top, int width, int height,
                                       int color, int hover) {
            // Center the selection box horizontally
            int entryLeft = getX() + (this.width - width) / 2;
            int entryRight = getX() + (this.width + width) / 2;
            
            // Custom gray selection highlight
            int fillColor = 0xFF404040;
            
            // Draw fill
            g.fill(entryLeft, top - 2, entryRight, top + height + 2, fillColor);
        }

        public void refreshEntries() {
            // Entries are rebuilt from scratch, so every refresh creates new Go buttons with fresh
            // tooltips.
            clearEntries();
            BadgeBoxClientCache cache = BadgeBoxClientCache.get();
            if (!cache.hasData()) return;

            List<BadgeBoxGymData> gyms = cache.getCachedGyms();
            
            for (BadgeBoxGymData gym : gyms) {
                addEntry(new GymEntry(gym));
            }
        }

        /**
         * Entry row displaying a single gym.
         * CRITICAL: Row height is 18px, but we render content at 12-14px within the row.
         */
        private class GymEntry extends ContainerObjectSelectionList.Entry<GymEntry> {
            private final BadgeBoxGymData gym;
            private final Button goButton;

            public GymEntry(BadgeBoxGymData gym) {
                this.gym = gym;
                String buttonText = gym.hasAnchor() ? "Go" : "--";
                this.goButton = Button.builder(Component.literal(buttonText), btn -> {
                        // Only gyms with an anchor can be teleported to
                        if (gym.hasAnchor()) {
                            teleportToGym(gym);
                        }
                    })
                    .bounds(0, 0, COL_GO_BTN_WIDTH, 14)
                    .tooltip(Tooltip.create(Component.translatable(gym.hasAnchor()
                        ? "gui.brecher_trainers.badge_box.gym_go.tooltip"
                        : "gui.brecher_trainers.badge_box.no_anchor.tooltip", gym.displayName())))
                    .createNarration(ignored -> {
                        // The cooldown is read when narration is requested, not when the entry is
                        // built, so it stays current.
                        long remaining = BadgeBoxClientCache.get().getGymCooldownRemainingSeconds(gym.gymUUID());
                        return Component.translatable(
                            "gui.brecher_trainers.badge_box.entry.narration",
                            gym.displayName(),
                            gym.leagueType() == LeagueType.TINKER ? "Tinker" : "Frontier",
                            gym.effectiveLP(),
                            BadgeBoxClientCache.formatCooldown(remaining),
                            gym.hasAnchor() ? "teleport available" : "no teleport anchor"
                        );
                    })
                    .build();
                // Gyms without an anchor get an inactive "--" button. The check in the click
                // handler is a second guard.
                this.goButton.active = gym.hasAnchor();
            }

            @Override
            public List<? extends GuiEventListener> children() {
                return List.of(goButton);
            }

            @Override
            public List<? extends NarratableEntry> narratables() {
                return List.of(goButton);
            }

            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int button) {
                // Any left click returns handled, even outside the Go button, so a click anywhere
                // on the row counts for that entry.
                return super.mouseClicked(mouseX, mouseY, button) || button == 0;
            }

            @Override
            public void render(GuiGraphics g, int index, int top, int left, int width, int height,
                               int mouseX, int mouseY, boolean hovered, float partialTick) {
                
                BadgeBoxClientCache cache = BadgeBoxClientCache.get();

                // === RENDER AT PROPER POSITIONS (within 18px row) ===
                int rowY = top + 2; // 2px padding from top of row, 14px tall content (ends at top+16)

                // Color box for type - 12px, starts at X+2
                int iconX = left + 2;
                // Every league type other than TINKER is drawn with the Frontier colour and label.
                int typeColor = gym.leagueType() == LeagueType.TINKER ? 0xFFFFD700 : COLOR_FRONTIER;
                g.fill(iconX, top + 2, iconX + 12, top + 14, typeColor);

                // Gym name - starts at X+20 (18px from left edge)
                String name = truncateWithEllipsis(gym.displayName(), COL_NAME_WIDTH);
                int nameColor = cache.isGymOnCooldown(gym.gymUUID()) ? 0xFF888888 : 0xFFFFFFFF;
                // Column constants are relative to the screen edge, while left is the row's edge.
                // The small per-column subtraction (8 or 10) shifts each one into the row.
                g.drawString(font, name, left + COL_NAME_X - 8, rowY, nameColor, false);

                // Type label
                String typeLabel = gym.leagueType() == LeagueType.TINKER ? "Tinker" : "Frontier";
                int typeLabelColor = gym.leagueType() == LeagueType.TINKER ? 0xFFFFD700 : COLOR_FRONTIER;
                g.drawString(font, typeLabel, left + COL_TYPE_X - 10, rowY, typeLabelColor, false);

                // LP column - right-align within column
                String lpText = String.valueOf(gym.effectiveLP());
                int lpWidth = font.width(lpText);
                int lpX = left + COL_LP_X - 8;
                int lpColor = cache.isGymOnCooldown(gym.gymUUID()) ? 0xFF888888 : 0xFFFFFFFF;
                // LP is right-aligned in a 20px slot. "150" at 18px wide starts at lpX + 2.
                // Anything wider than 20px starts left of lpX.
                g.drawString(font, lpText, lpX + (20 - lpWidth), rowY, lpColor, false);

                // Status column - unified cooldown display for all
                long remaining = cache.getGymCooldownRemainingSeconds(gym.gymUUID());
                String statusText = BadgeBoxClientCache.formatCooldown(remaining);
                int statusColor = BadgeBoxClientCache.getCooldownColor(remaining);
                g.drawString(font, statusText, left + COL_STATUS_X - 10, rowY, statusColor, false);

                // Go button - use explicit 14px height to ensure it's always clickable
                goButton.setX(left + COL_GO_BTN_X - 10);
                // The 14px button sits at the row top, inside the 18px row.
                goButton.setY(top);          // Full row top
                goButton.render(g, mouseX, mouseY, partialTick);
            }
        }
    }
}
