/*
 * Client-side screen that shows the player's league status, the day's showcased gym and a paged,
 * filtered, sorted list of gyms, all read from the shared BadgeBoxClientCache singleton. Setup
 * restores filter and sort from the cache, builds the widgets, fills the GymList from cached data
 * and asks the server for page 0 when the cache is empty or stale. Every page request goes out as
 * a BadgeBoxRefreshPacket carrying the local filter, sort, page index and a request id from the
 * cache. A per-tick check on the cache's data version rebuilds the rows when a reply lands. Each
 * frame picks one of four drawing states and then re-derives which widgets are enabled.
 */
package net.galvalor.brecher_trainers.screen;

import java.util.List;
import java.util.Optional;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_4265;
import net.minecraft.class_6379;
import net.minecraft.class_7919;
import net.galvalor.brecher_trainers.api.LeagueType;
import net.galvalor.brecher_trainers.client.BadgeBoxClientCache;
import net.galvalor.brecher_trainers.league.LeagueCatalog;
import net.galvalor.brecher_trainers.network.BadgeBoxFilter;
import net.galvalor.brecher_trainers.network.BadgeBoxRefreshPacket;
import net.galvalor.brecher_trainers.network.BadgeBoxSort;
import net.galvalor.brecher_trainers.network.ClientLeagueCatalog;
import net.galvalor.brecher_trainers.network.TeleportRequestPacket;
import net.galvalor.brecher_trainers.network.data.BadgeBoxGymData;
import net.galvalor.brecher_trainers.network.data.BadgeBoxPlayerStats;
import net.galvalor.brecher_trainers.platform.Services;

import org.jetbrains.annotations.Nullable;

@Deprecated(forRemoval = true, since = "3.1.0")
public class BadgeBoxScreen extends AbstractBrecherScreen {
    
    /**
     * Fixed panel size in pixels; loading, empty and error messages are centred horizontally with
     * (SCREEN_WIDTH - textWidth) / 2 from leftPos.
     */
    private static final int SCREEN_WIDTH = 280;
    private static final int SCREEN_HEIGHT = 220;
    private static final int ROW_HEIGHT = 18;
    private static final int VISIBLE_ROWS = 4;
    private static final String LEAGUE_STATUS_TITLE = "League Status";
    private static final int COLOR_TEXT_HEADER = 0xFF666666;
    private static final int COLOR_FRONTIER = 0xFFC0C0C0;
    private static final int COLOR_UNIQUE_TEAL = 0xFF55FFAA;
    private static final int COLOR_STATUS_SHORT = 0xFFFFFF55;

    /**
     * Column X offsets from leftPos used by the header labels; row rendering subtracts COL_ICON_X
     * from them so row cells line up under the same headers.
     */
    private static final int COL_ICON_X = 10;
    private static final int COL_NAME_X = 28;
    private static final int COL_NAME_WIDTH = 86;
    private static final int COL_TYPE_X = 118;
    private static final int COL_LP_X = 172;
    private static final int COL_STATUS_X = 202;
    private static final int COL_GO_BTN_X = 244;
    private static final int COL_GO_BTN_WIDTH = 28;

    /**
     * Vertical offsets from topPos for each band of the panel, top to bottom.
     */
    private static final int HEADER_Y = 6;
    private static final int STATS_Y = 22;
    private static final int SHOWCASE_Y = 40;
    private static final int DIVIDER_Y = 82;
    private static final int LIST_HEADER_Y = 88;
    private static final int COL_HEADERS_Y = 104;
    private static final int GYM_LIST_Y = 118;
    /**
     * 18 * 4 = 72 pixels, so the list spans topPos+118 to topPos+190 and ends just above FOOTER_Y
     * at 193.
     */
    private static final int GYM_LIST_HEIGHT = ROW_HEIGHT * VISIBLE_ROWS;
    private static final int FOOTER_Y = 193;
    private static final int BUTTONS_Y = 202;
    
    /**
     * Once this much time passes since screenOpenedTime with no cached data, the loading text is
     * replaced by the failure message.
     */
    private static final long LOADING_TIMEOUT_MS = 5000L;
    
    /**
     * Start of the current loading wait; it is reset on setup and whenever requestPage clears the
     * cache, so the timeout restarts with each clearing request.
     */
    private long screenOpenedTime;

    /**
     * Local filter and sort are what each request sends; they are overwritten from the cache when
     * cached data exists at setup or when a new data version arrives.
     */
    private BadgeBoxFilter currentFilter = BadgeBoxFilter.ALL;
    private BadgeBoxSort currentSort = BadgeBoxSort.NAME;

    /**
     * Measured once on the first tier-badge draw; a null tierLabelCache means none of the four
     * values have been measured yet.
     */
    private String tierLabelCache;
    private int tierLabelWidthCache;
    private int titleWidthCache;
    private int ellipsisWidthCache;
    
    private GymList gymList;
    /**
     * Starts at -1 so the first tick rebuilds the list unless the cache itself reports version -1.
     */
    private long lastSeenGymDataVersion = -1;
    

    private class_4185 filterButton;
    private class_4185 sortButton;
    private class_4185 showcaseGoButton;
    private class_4185 refreshButton;
    private class_4185 previousPageButton;
    private class_4185 nextPageButton;
    private class_4185 closeButton;
    
    public BadgeBoxScreen() {
        super(class_2561.method_43471("screen.brecher_trainers.badge_box"), SCREEN_WIDTH, SCREEN_HEIGHT);
    }
    
    @Override
    protected void method_25426() {
        super.method_25426();
        
        // Start the loading clock before anything can show the loading state.
        screenOpenedTime = System.currentTimeMillis();

        BadgeBoxClientCache cache = BadgeBoxClientCache.get();
        // Reopening the screen keeps the filter and sort the cached page was fetched with, so the
        // labels built below match the data on display.
        if (cache.hasData()) {
            currentFilter = cache.getFilter();
            currentSort = cache.getSort();
        }

        filterButton = class_4185.method_46430(
            class_2561.method_43470(getFilterButtonText()),
            button -> {
                // Cycle first so the relabel reads the new value, then fetch page 0 with the cache
                // cleared, since the old page index belongs to the previous filter's result set.
                cycleFilter();
                button.method_25355(class_2561.method_43470(getFilterButtonText()));
                requestPage(0, true);
            }
        )
        .method_46434(leftPos + 140, topPos + COL_HEADERS_Y - 18, 50, 14)
        .method_46431();
        method_37063(filterButton);
        
        sortButton = class_4185.method_46430(
            class_2561.method_43470(getSortButtonText()),
            button -> {
                // Same order as the filter handler: advance the sort, relabel, then reload from
                // page 0 with a cleared cache.
                cycleSort();
                button.method_25355(class_2561.method_43470(getSortButtonText()));
                requestPage(0, true);
            }
        )
        .method_46434(leftPos + 194, topPos + COL_HEADERS_Y - 18, 76, 14)
        .method_46431();
        method_37063(sortButton);
        
        showcaseGoButton = class_4185.method_46430(
            class_2561.method_43470("Go"),
            button -> {
                // Looks the showcase up at click time through the cache singleton captured above,
                // so it acts on whatever showcase the latest reply delivered.
                Optional<BadgeBoxGymData> showcaseGym = cache.getShowcasedGym();
                if (showcaseGym.isPresent() && showcaseGym.get().hasAnchor()) {
                    teleportToGym(showcaseGym.get());
                }
            }
        )
        .method_46434(leftPos + COL_GO_BTN_X - 22, topPos + SHOWCASE_Y + 10, 50, 18)
        .method_46436(class_7919.method_47407(class_2561.method_43471("gui.brecher_trainers.badge_box.showcase_go.tooltip")))
        .method_46431();
        method_37063(showcaseGoButton);

        // Re-fetches the page currently held in the cache and clears it, which also restarts the
        // loading timeout used by the failure message.
        refreshButton = class_4185.method_46430(
                class_2561.method_43470("Refresh"),
                button -> requestPage(cache.getPageIndex(), true)
            )
                .method_46434(leftPos + 8, topPos + BUTTONS_Y, 60, 14)
                .method_46431();
        method_37063(refreshButton);

        // Clamped at 0, so a click while on page 0 re-requests page 0 rather than -1; the cache is
        // kept so the old rows stay visible until the reply.
        previousPageButton = class_4185.method_46430(
                class_2561.method_43470("<"),
                button -> requestPage(Math.max(0, cache.getPageIndex() - 1), false)
            )
                .method_46434(leftPos + 72, topPos + BUTTONS_Y, 20, 14)
                .method_46436(class_7919.method_47407(class_2561.method_43471("gui.brecher_trainers.badge_box.previous_page.tooltip")))
                .method_46431();
        method_37063(previousPageButton);

        // Not clamped here; updateButtonStates disables this widget once pageIndex + 1 reaches
        // getPageCount().
        nextPageButton = class_4185.method_46430(
                class_2561.method_43470(">"),
                button -> requestPage(cache.getPageIndex() + 1, false)
            )
                .method_46434(leftPos + 96, topPos + BUTTONS_Y, 20, 14)
                .method_46436(class_7919.method_47407(class_2561.method_43471("gui.brecher_trainers.badge_box.next_page.tooltip")))
                .method_46431();
        method_37063(nextPageButton);
        
        closeButton = class_4185.method_46430(
            class_2561.method_43470("Close"),
            button -> method_25419()
        )
        .method_46434(leftPos + 222, topPos + BUTTONS_Y, 50, 14)
        .method_46431();
        method_37063(closeButton);
        
        // Placed 8 pixels in from the panel edge, 264 wide and 72 tall, with 18-pixel rows.
        gymList = new GymList(field_22787, leftPos + 8, topPos + GYM_LIST_Y, 
                             264, GYM_LIST_HEIGHT, ROW_HEIGHT);
        method_37063(gymList);

        // Fill rows from whatever the cache already holds, so a reopened screen shows earlier data
        // at once instead of waiting for the server.
        refreshGymList();

        updateButtonStates();
        // With no data the request clears the cache and shows the loading state; with data older
        // than isStale(2000L) it refetches page 0 while the old rows stay on screen.
        if (!cache.hasData() || cache.isStale(2000L)) {
            requestPage(0, !cache.hasData());
        }
    }
    
    private void refreshGymList() {
        if (gymList != null) {
            gymList.refreshEntries();
        }
    }

    /**
     * Does nothing at all, not even the clear, when the cache refuses a new request. When
     * clearing, the cache is emptied before sending, so rendering falls into the loading state
     * until the reply fills it again.
     */
    private void requestPage(int pageIndex, boolean clearVisibleData) {
        BadgeBoxClientCache cache = BadgeBoxClientCache.get();
        if (!cache.canIssueRequest()) {
            return;
        }
        if (clearVisibleData) {
            cache.clear();
            screenOpenedTime = System.currentTimeMillis();
        }
        Services.network().sendToServer(new BadgeBoxRefreshPacket(
                currentFilter,
                currentSort,
                pageIndex,
                cache.nextRequestId()));
    }

    /**
     * Runs at setup and after every frame, so enabled and visible flags always follow the current
     * cache contents. Example: pageIndex 2 with pageCount 3 gives 2 + 1 < 3 false, so next is off
     * while previous stays on.
     */
    private void updateButtonStates() {
        BadgeBoxClientCache cache = BadgeBoxClientCache.get();
        boolean hasData = cache.hasData();
        boolean canRequest = cache.canIssueRequest();
        int totalMatches = cache.getTotalMatches();
        
        refreshButton.field_22763 = canRequest;
        filterButton.field_22763 = hasData && canRequest;
        // Sorting needs more than one match to change anything, so a single-result page leaves it
        // off.
        sortButton.field_22763 = hasData && totalMatches > 1 && canRequest;
        previousPageButton.field_22763 = hasData && canRequest && cache.getPageIndex() > 0;
        nextPageButton.field_22763 = hasData && canRequest && cache.getPageIndex() + 1 < cache.getPageCount();
        gymList.field_22764 = hasData && totalMatches > 0;
        
        Optional<BadgeBoxGymData> showcase = cache.getShowcasedGym();
        // With a showcase but no anchor, the widget is shown (field_22764) yet not enabled
        // (field_22763).
        showcaseGoButton.field_22763 = hasData && showcase.isPresent() && showcase.get().hasAnchor();
        showcaseGoButton.field_22764 = hasData && showcase.isPresent();
    }

    private void cycleFilter() {
        // Fixed cycle ALL, TINKER, FRONTIER, READY_ONLY, then back to ALL; as a switch expression
        // over an enum it must cover every constant to compile.
        currentFilter = switch (currentFilter) {
            case ALL -> BadgeBoxFilter.TINKER;
            case TINKER -> BadgeBoxFilter.FRONTIER;
            case FRONTIER -> BadgeBoxFilter.READY_ONLY;
            case READY_ONLY -> BadgeBoxFilter.ALL;
        };
    }

    private void cycleSort() {
        // Fixed cycle NAME, LP_REWARD, COOLDOWN, then back to NAME.
        currentSort = switch (currentSort) {
            case NAME -> BadgeBoxSort.LP_REWARD;
            case LP_REWARD -> BadgeBoxSort.COOLDOWN;
            case COOLDOWN -> BadgeBoxSort.NAME;
        };
    }
    
    private String getFilterButtonText() {
        String label = switch (currentFilter) {
            case ALL -> "All";
            case TINKER -> "All official leagues";
            // The FRONTIER label is not a literal; it is the client-side catalog name for
            // LeagueCatalog.UNOFFICIAL.
            case FRONTIER -> ClientLeagueCatalog.name(LeagueCatalog.UNOFFICIAL);
            case READY_ONLY -> "Ready";
        };
        return label;
    }

    private String getSortButtonText() {
        String label = switch (currentSort) {
            case NAME -> "Name";
            case LP_REWARD -> "LP";
            case COOLDOWN -> "Status";
        };
        return "Sort: " + label;
    }
    
    /**
     * Sends only the gym's UUID and closes the screen right away without waiting for any server
     * reply; a null gym or one without an anchor does nothing.
     */
    private void teleportToGym(BadgeBoxGymData gym) {
        if (gym != null && gym.hasAnchor()) {
            Services.network().sendToServer(new TeleportRequestPacket(gym.gymUUID()));
            method_25419();
        }
    }

    @Override
    protected void renderContent(class_332 guiGraphics, int mouseX, int mouseY, float partialTicks) {

        // Two filled rectangles, the second inset by 2 pixels, make a frame around the dark panel
        // before the border is drawn.
        guiGraphics.method_25294(leftPos, topPos, 
                leftPos + guiWidth, topPos + guiHeight, 0xFF3F3F3F);
        guiGraphics.method_25294(leftPos + 2, topPos + 2, 
                leftPos + guiWidth - 2, topPos + guiHeight - 2, 0xFF1A1A1A);

        renderBorder(guiGraphics, 0xFF555555);

        BadgeBoxClientCache cache = BadgeBoxClientCache.get();
        // Order matters: missing data wins, then an empty registry, then a filter with zero
        // matches, and only then the full layout.
        if (!cache.hasData()) {
            renderLoadingOrError(guiGraphics);
        } else if (cache.getTotalRegistryGymCount() == 0) {
            renderEmptyState(guiGraphics, cache);
        } else if (cache.getTotalMatches() == 0) {
            renderNoMatchesState(guiGraphics, cache);
        } else {
            renderFullUI(guiGraphics, cache);
        }

        // Recomputed after drawing so the widgets match the state just chosen, including when a
        // reply arrives between frames.
        updateButtonStates();
    }
    
    private void renderLoadingOrError(class_332 guiGraphics) {
        // Measured from screenOpenedTime, which requestPage resets whenever it clears the cache.
        long elapsed = System.currentTimeMillis() - screenOpenedTime;
        
        if (elapsed > LOADING_TIMEOUT_MS) {
            String errorText = "Failed to load gym data.";
            int errorWidth = field_22793.method_1727(errorText);

            guiGraphics.method_51433(field_22793, errorText, 
                    leftPos + (SCREEN_WIDTH - errorWidth) / 2, topPos + 110 - 10, 
                    0xFFFF5555, false);
            
            String retryText = "Click Refresh to retry.";
            int retryWidth = field_22793.method_1727(retryText);

            guiGraphics.method_51433(field_22793, retryText, 
                    leftPos + (SCREEN_WIDTH - retryWidth) / 2, topPos + 110 + 4, 
                    0xFF888888, false);
        } else {
            // One more dot every 500 ms, wrapping after three; for example 1700 ms gives 1700 /
            // 500 = 3 dots, and 2100 ms gives 4 % 4 = 0 dots.
            int dots = (int) ((elapsed / 500) % 4);
            String loadingText = "Loading gym data" + ".".repeat(dots);
            int textWidth = field_22793.method_1727(loadingText);
            guiGraphics.method_51433(field_22793, loadingText, 
                    leftPos + (SCREEN_WIDTH - textWidth) / 2, topPos + 110 - 4, 
                    0xFF888888, false);
        }
    }
    
    private void renderEmptyState(class_332 guiGraphics, BadgeBoxClientCache cache) {

        guiGraphics.method_51433(field_22793, LEAGUE_STATUS_TITLE, 
                leftPos + 8, topPos + HEADER_Y, 0xFFFFFFFF, false);

        // A total of 0 is passed so the unique counter prints "0/0" and getFormattedUnique is not
        // called.
        BadgeBoxPlayerStats stats = cache.getCachedStats();
        if (stats != null) {
            renderStats(guiGraphics, stats, 0);
            renderTierBadge(guiGraphics, stats);
        }

        String emptyText = "No registered gyms found.";
        int emptyWidth = field_22793.method_1727(emptyText);

        guiGraphics.method_51433(field_22793, emptyText, 
                leftPos + (SCREEN_WIDTH - emptyWidth) / 2, topPos + 110 - 4, 
                0xFF888888, false);
        
        String hintText = "Gyms appear after being registered.";
        int hintWidth = field_22793.method_1727(hintText);

        guiGraphics.method_51433(field_22793, hintText, 
                leftPos + (SCREEN_WIDTH - hintWidth) / 2, topPos + 110 + 10, 
                COLOR_TEXT_HEADER, false);
    }

    /**
     * The header, stats, showcase and footer are kept so paging and the status line still make
     * sense when only the filter excludes everything.
     */
    private void renderNoMatchesState(class_332 guiGraphics, BadgeBoxClientCache cache) {
        guiGraphics.method_51433(field_22793, LEAGUE_STATUS_TITLE,
                leftPos + 8, topPos + HEADER_Y, 0xFFFFFFFF, false);

        BadgeBoxPlayerStats stats = cache.getCachedStats();
        if (stats != null) {
            renderStats(guiGraphics, stats, cache.getTotalRegistryGymCount());
            renderTierBadge(guiGraphics, stats);
        }

        renderShowcaseSection(guiGraphics, cache);

        // One-pixel divider spanning the same 264-pixel width as the gym list.
        guiGraphics.method_25294(leftPos + 8, topPos + DIVIDER_Y,
                leftPos + 8 + 264, topPos + DIVIDER_Y + 1, 0xFF555555);

        guiGraphics.method_51433(field_22793, "Available Gyms (0):",
                leftPos + 8, topPos + LIST_HEADER_Y, 0xFF888888, false);

        String emptyText = "No gyms match this filter.";
        int emptyWidth = field_22793.method_1727(emptyText);
        guiGraphics.method_51433(field_22793, emptyText,
                leftPos + (SCREEN_WIDTH - emptyWidth) / 2, topPos + GYM_LIST_Y + 20,
                0xFF888888, false);

        String hintText = "Choose another filter to keep browsing.";
        int hintWidth = field_22793.method_1727(hintText);
        guiGraphics.method_51433(field_22793, hintText,
                leftPos + (SCREEN_WIDTH - hintWidth) / 2, topPos + GYM_LIST_Y + 34,
                COLOR_TEXT_HEADER, false);

        renderFooter(guiGraphics, cache);
    }
    
    private void renderFullUI(class_332 guiGraphics, BadgeBoxClientCache cache) {
        BadgeBoxPlayerStats stats = cache.getCachedStats();
        int totalGyms = cache.getTotalRegistryGymCount();

        guiGraphics.method_51433(field_22793, LEAGUE_STATUS_TITLE, 
                leftPos + 8, topPos + HEADER_Y, 0xFFFFFFFF, false);

        if (stats != null) {
            renderStats(guiGraphics, stats, totalGyms);
            renderTierBadge(guiGraphics, stats);
        }

        renderShowcaseSection(guiGraphics, cache);

        guiGraphics.method_25294(leftPos + 8, topPos + DIVIDER_Y, 
                leftPos + 8 + 264, topPos + DIVIDER_Y + 1, 0xFF555555);

        // The count shown is the total number of matches across all pages, not the rows on the
        // current page.
        String headerText = "Available Gyms (" + cache.getTotalMatches() + "):";
        guiGraphics.method_51433(field_22793, headerText, 
                leftPos + 8, topPos + LIST_HEADER_Y, 0xFF888888, false);

        // Only the column titles are drawn here; the rows themselves are drawn by the GymList
        // widget.
        guiGraphics.method_51433(field_22793, "Name", leftPos + COL_NAME_X, topPos + COL_HEADERS_Y, 
                COLOR_TEXT_HEADER, false);
        guiGraphics.method_51433(field_22793, "Type", leftPos + COL_TYPE_X, topPos + COL_HEADERS_Y, 
                COLOR_TEXT_HEADER, false);
        guiGraphics.method_51433(field_22793, "LP", leftPos + COL_LP_X, topPos + COL_HEADERS_Y, 
                COLOR_TEXT_HEADER, false);
        guiGraphics.method_51433(field_22793, "Status", leftPos + COL_STATUS_X, topPos + COL_HEADERS_Y, 
                COLOR_TEXT_HEADER, false);

        renderFooter(guiGraphics, cache);
    }
    
    private void renderStats(class_332 guiGraphics, BadgeBoxPlayerStats stats, int totalGyms) {
        int y = topPos + STATS_Y;

        guiGraphics.method_51433(field_22793, "LP:", leftPos + 8, y, 0xFF888888, false);
        // "%,d" uses the default locale's grouping, so 12345 prints as "12,345" under an English
        // locale.
        String lpValue = String.format("%,d", stats.currentLP());
        guiGraphics.method_51433(field_22793, lpValue, leftPos + 26, y, 0xFFFFD700, false);

        guiGraphics.method_51433(field_22793, "Record:", leftPos + 70, y, 0xFF888888, false);
        guiGraphics.method_51433(field_22793, stats.getFormattedRecord(), leftPos + 118, y, 0xFFFFFFFF, false);

        guiGraphics.method_51433(field_22793, "Unique:", leftPos + 180, y, 0xFF888888, false);
        // A zero total skips getFormattedUnique and shows "0/0" directly.
        String uniqueText = totalGyms > 0 ? stats.getFormattedUnique(totalGyms) : "0/0";
        guiGraphics.method_51433(field_22793, uniqueText, leftPos + 228, y, COLOR_UNIQUE_TEAL, false);
    }

    /**
     * Right-aligns "label value" to leftPos+272 but never starts left of minX, which is 10 pixels
     * past the title. Example: title 70 and label 30 wide give minX = leftPos+88 and maxValueWidth
     * = 272 - 88 - 30 = 154; a 40-wide value gives totalWidth 70 and x = max(leftPos+88,
     * leftPos+202) = leftPos+202.
     */
    private void renderTierBadge(class_332 guiGraphics, BadgeBoxPlayerStats stats) {
        if (!stats.tiersEnabled()) {
            return;
        }

        // Widths are measured once and reused on later frames, so later font changes are not
        // picked up.
        if (tierLabelCache == null) {
            tierLabelCache = class_2561.method_43471("gui.brecher_trainers.badge_box_tier").getString() + " ";
            tierLabelWidthCache = field_22793.method_1727(tierLabelCache);
            titleWidthCache = field_22793.method_1727(LEAGUE_STATUS_TITLE);
            ellipsisWidthCache = field_22793.method_1727("...");
        }
        // An empty tier name is shown as "-".
        String rawValue = stats.tierName().isEmpty() ? "-" : stats.tierName();
        int y = topPos + HEADER_Y;
        int rightEdge = leftPos + 8 + 264;
        int minX = leftPos + 8 + titleWidthCache + 10;
        int maxValueWidth = Math.max(0, rightEdge - minX - tierLabelWidthCache);
        // If even "..." cannot fit after the label, the badge is skipped entirely.
        if (maxValueWidth < ellipsisWidthCache) {
            return;
        }

        String value = truncateWithEllipsis(rawValue, maxValueWidth);
        int totalWidth = tierLabelWidthCache + field_22793.method_1727(value);
        int x = Math.max(minX, rightEdge - totalWidth);

        guiGraphics.method_51433(field_22793, tierLabelCache, x, y, 0xFF888888, false);
        guiGraphics.method_51433(field_22793, value, x + tierLabelWidthCache, y, 0xFFFFD700, false);
    }

    private void renderShowcaseSection(class_332 guiGraphics, BadgeBoxClientCache cache) {
        Optional<BadgeBoxGymData> showcaseOpt = cache.getShowcasedGym();
        
        if (showcaseOpt.isEmpty()) {
            guiGraphics.method_51433(field_22793, "No gym showcased today", 
                    leftPos + 8, topPos + SHOWCASE_Y, 0xFF888888, false);
            return;
        }
        
        BadgeBoxGymData gym = showcaseOpt.get();

        guiGraphics.method_51433(field_22793, "* TODAY'S SHOWCASE *",
                leftPos + 8, topPos + SHOWCASE_Y, 0xFFFFD700, false);

        // Capped at 110 pixels so the name ends before "2x LP Bonus!", which starts at x offset
        // 130.
        String gymName = truncateWithEllipsis(gym.displayName(), 110);
        guiGraphics.method_51433(field_22793, gymName,
                leftPos + 8, topPos + SHOWCASE_Y + 14, 0xFFFFFFFF, false);

        guiGraphics.method_51433(field_22793, "2x LP Bonus!",
                leftPos + 130, topPos + SHOWCASE_Y + 14, 0xFF55FF55, false);

        String timerText = "Rotates in: " + cache.getFormattedShowcaseRemaining();
        guiGraphics.method_51433(field_22793, timerText,
                leftPos + 8, topPos + SHOWCASE_Y + 28, 0xFF888888, false);
        
    }
    
    private void renderFooter(class_332 guiGraphics, BadgeBoxClientCache cache) {
        guiGraphics.method_51433(field_22793, "[Go] Teleport (LP cost)  [--] No anchor", 
                leftPos + 8, topPos + FOOTER_Y, COLOR_TEXT_HEADER, false);

        // A negative value from the cache is shown as "Updating..." rather than a time.
        long secondsAgo = cache.getSecondsSinceUpdate();
        String updateText = secondsAgo >= 0 ? "Updated: " + secondsAgo + "s ago" : "Updating...";
        guiGraphics.method_51433(field_22793, updateText, 
                leftPos + 148, topPos + BUTTONS_Y + 2, COLOR_TEXT_HEADER, false);

        // Page index is zero-based in the cache and shown one-based, so index 0 of 3 pages reads
        // "1/3".
        String pageText = (cache.getPageIndex() + 1) + "/" + cache.getPageCount();
        guiGraphics.method_51433(field_22793, pageText, 
                leftPos + 120, topPos + BUTTONS_Y + 2, COLOR_TEXT_HEADER, false);
    }

    /**
     * Returns null as "" and fitting text unchanged; otherwise it keeps the longest prefix, built
     * one char at a time, whose width stays within maxWidth minus the width of "...", then appends
     * "...". When not even the first char fits, the result is just "...".
     */
    private String truncateWithEllipsis(String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        if (field_22793.method_1727(text) <= maxWidth) {
            return text;
        }

        String ellipsis = "...";
        int ellipsisWidth = field_22793.method_1727(ellipsis);
        int availableWidth = maxWidth - ellipsisWidth;

        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Measures the whole candidate prefix on each step, so the cost grows with the square
            // of the text length.
            if (field_22793.method_1727(sb.toString() + c) > availableWidth) {
                break;
            }
            sb.append(c);
        }

        return sb + ellipsis;
    }

    @Override
    public void method_25393() {
        super.method_25393();

        long v = BadgeBoxClientCache.get().getDataVersion();
        if (v != lastSeenGymDataVersion) {
            lastSeenGymDataVersion = v;
            BadgeBoxClientCache cache = BadgeBoxClientCache.get();
            if (cache.hasData()) {
                // Adopt the filter and sort stored with the new data so the labels and later
                // requests agree with what is on screen.
                currentFilter = cache.getFilter();
                currentSort = cache.getSort();
                // Guarded so a tick before setup has built the widgets does not fail.
                if (filterButton != null) {
                    filterButton.method_25355(class_2561.method_43470(getFilterButtonText()));
                }
                if (sortButton != null) {
                    sortButton.method_25355(class_2561.method_43470(getSortButtonText()));
                }
            }
            // Rebuilt even without data so a cleared cache also empties the rows.
            refreshGymList();
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    
    /**
     * Scrolling row list whose GymEntry rows read their gym and cooldown state from
     * BadgeBoxClientCache; the outer screen builds it in setup and refreshes it on each new data
     * version.
     */
    private class GymList extends class_4265<GymList.GymEntry> {

        public GymList(class_310 minecraft, int x, int y, int width, int height, int itemHeight) {
            // Width, height, y and row height go to the superclass constructor; x is set
            // separately through method_46421.
            super(minecraft, width, height, y, itemHeight);
            this.method_46421(x);
        }

        @Override
        public int method_25322() {
            // Fixed 256, narrower than the 264 list width.
            return 256;
        }

        @Override
        protected int method_25329() {
            // Offset 6 pixels in from the right edge; with x = leftPos+8 and width 264 this is
            // leftPos+266.
            return this.method_46426() + this.method_25368() - 6;
        }

        @Override
        protected boolean method_25332(int index) {
            // Compares by reference the object from method_25334 with the row from method_25326 at
            // the given index.
            return method_25334() == method_25326(index);
        }

        @Override
        protected void method_44398(class_332 guiGraphics, int top, int entryWidth, int entryHeight, 
                                       int outerColor, int innerColor) {

            // Centres a band of entryWidth inside the list width and extends it 2 pixels above and
            // below the row; with width 264 and entryWidth 256 it runs from x+4 to x+260.
            int left = this.method_46426() + (this.method_25368() - entryWidth) / 2;
            int right = this.method_46426() + (this.method_25368() + entryWidth) / 2;
            guiGraphics.method_25294(left, top - 2, right, top + entryHeight + 2, 0xFF404040);
        }

        public void refreshEntries() {
            // Existing rows are removed first, so a refresh without cached data leaves the list
            // empty.
            this.method_25339();

            BadgeBoxClientCache cache = BadgeBoxClientCache.get();
            if (!cache.hasData()) {
                return;
            }

            List<BadgeBoxGymData> gyms = cache.getCachedGyms();
            // One row per cached gym, in the order the cache returns them.
            for (BadgeBoxGymData gym : gyms) {
                this.method_25321(new GymEntry(gym));
            }
        }

        @Nullable
        public class_364 method_25399() {
            // Delegates to super.method_25336 and may return null.
            return super.method_25336();
        }
        
        /**
         * One row per gym, each owning a single widget built once in the constructor; a gym
         * without an anchor gets "--" and a disabled widget.
         */
        private class GymEntry extends class_4265.class_4266<GymEntry> {
            
            private final BadgeBoxGymData gym;
            private final class_4185 goButton;
            
            public GymEntry(BadgeBoxGymData gym) {
                this.gym = gym;

                String buttonText = gym.hasAnchor() ? "Go" : "--";
                this.goButton = class_4185.method_46430(
                    class_2561.method_43470(buttonText),
                    btn -> {
                        // Checked again at click time, matching the disabled state set below.
                        if (gym.hasAnchor()) {
                            teleportToGym(gym);
                        }
                    }
                )
                .method_46434(0, 0, COL_GO_BTN_WIDTH, 14)
                .method_46436(class_7919.method_47407(class_2561.method_43469(
                    gym.hasAnchor()
                        ? "gui.brecher_trainers.badge_box.gym_go.tooltip"
                        : "gui.brecher_trainers.badge_box.no_anchor.tooltip",
                    gym.displayName())))
                .method_46435(ignored -> {
                    long cooldownSeconds = BadgeBoxClientCache.get()
                            .getGymCooldownRemainingSeconds(gym.gymUUID());
                    return class_2561.method_43469(
                            "gui.brecher_trainers.badge_box.entry.narration",
                            gym.displayName(),
                            ClientLeagueCatalog.name(gym.leagueId()),
                            gym.effectiveLP(),
                            BadgeBoxClientCache.formatCooldown(cooldownSeconds),
                            gym.hasAnchor() ? "teleport available" : "no teleport anchor");
                })
                .method_46431();
                this.goButton.field_22763 = gym.hasAnchor();
            }
            
            @Override
            public List<? extends class_364> method_25396() {
                // The row's only child and only narratable element is its widget.
                return List.of(this.goButton);
            }
            
            @Override
            public List<? extends class_6379> method_37025() {
                return List.of(this.goButton);
            }
            
            @Override
            public boolean method_25402(double mouseX, double mouseY, int button) {
                // A left click (button 0) counts as handled anywhere on the row, even where the
                // superclass did not handle it.
                return super.method_25402(mouseX, mouseY, button) || (button == 0);
            }
            
            @Override
            public void method_25343(class_332 guiGraphics, int index, int top, int left, int width, int height, 
                             int mouseX, int mouseY, boolean hovered, float partialTick) {
                BadgeBoxClientCache cache = BadgeBoxClientCache.get();

                int textY = top + 2;
                int iconX = left + 2;

                int iconColor = gym.leagueType() == LeagueType.TINKER ? 0xFFFFD700 : COLOR_FRONTIER;
                guiGraphics.method_25294(iconX, top + 2, iconX + 12, top + 14, iconColor);

                String displayName = truncateWithEllipsis(gym.displayName(), COL_NAME_WIDTH);
                // Name and LP turn grey while the gym is on cooldown for this player.
                int nameColor = cache.isGymOnCooldown(gym.gymUUID()) ? 0xFF888888 : 0xFFFFFFFF;
                guiGraphics.method_51433(field_22793, displayName, 
                    left + 20, textY, nameColor, false);
                
                String typeText = ClientLeagueCatalog.name(gym.leagueId());
                int typeColor = gym.leagueType() == LeagueType.TINKER ? 0xFFFFD700 : COLOR_FRONTIER;
                guiGraphics.method_51433(field_22793, typeText, 
                    left + COL_TYPE_X - COL_ICON_X, textY, typeColor, false);
                
                String lpText = String.valueOf(gym.effectiveLP());
                int lpTextWidth = field_22793.method_1727(lpText);
                int lpColor = cache.isGymOnCooldown(gym.gymUUID()) ? 0xFF888888 : 0xFFFFFFFF;

                // The LP right edge sits at left + 172 + 22 - 10 = left+184; an 18-wide value
                // starts at left+166.
                int lpRightAlignedX = left + COL_LP_X + 22 - lpTextWidth - COL_ICON_X;
                guiGraphics.method_51433(field_22793, lpText, lpRightAlignedX, textY, lpColor, false);

                long cooldownSeconds = cache.getGymCooldownRemainingSeconds(gym.gymUUID());
                String statusText = BadgeBoxClientCache.formatCooldown(cooldownSeconds);
                int statusColor = BadgeBoxClientCache.getCooldownColor(cooldownSeconds);
                guiGraphics.method_51433(field_22793, statusText, 
                    left + COL_STATUS_X - COL_ICON_X, textY, statusColor, false);

                // The widget is moved to this frame's row position before drawing so its click
                // area follows scrolling.
                goButton.method_46421(left + COL_GO_BTN_X - COL_ICON_X);
                goButton.method_46419(top);
                goButton.method_25394(guiGraphics, mouseX, mouseY, partialTick);
            }
        }
    }
}
