/*
 * Builds the client screens for the trainer features on the brecher_core declarative UI: the badge
 * box, the guide book, gym rules, the gym controller, gym config with its bag-item and item-picker
 * sub-screens, the reward dispenser and the league shop. Each entry point creates a private state
 * object and passes its build method to UiScreenFactory or UiMenuScreenFactory, which call it to
 * produce a UiNode tree. Build stores the UiController it receives. Tick and click handlers later
 * call invalidate on that controller to request a rebuild, mostly when a watched revision or
 * signature changes. User actions reach the server only as packets sent through
 * Services.network().
 */
package net.galvalor.brecher_trainers.screen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.minecraft.class_124;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_6862;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.galvalor.brecher_core.client.DeclarativeMenuScreen;
import net.galvalor.brecher_core.client.DeclarativeScreen;
import net.galvalor.brecher_core.client.UiMenuScreenFactory;
import net.galvalor.brecher_core.client.UiScreenFactory;
import net.galvalor.brecher_core.ui.Ui;
import net.galvalor.brecher_core.ui.UiAdaptiveArrangement;
import net.galvalor.brecher_core.ui.UiAdaptiveSpec;
import net.galvalor.brecher_core.ui.UiAlignment;
import net.galvalor.brecher_core.ui.UiControlSize;
import net.galvalor.brecher_core.ui.UiInsets;
import net.galvalor.brecher_core.ui.UiItemTooltipPolicy;
import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.UiModifier;
import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.UiNodePayload;
import net.galvalor.brecher_core.ui.UiNumberRange;
import net.galvalor.brecher_core.ui.UiOption;
import net.galvalor.brecher_core.ui.UiSizeConstraints;
import net.galvalor.brecher_core.ui.UiSpacing;
import net.galvalor.brecher_core.ui.UiTone;
import net.galvalor.brecher_core.ui.UiTooltip;
import net.galvalor.brecher_core.ui.UiVirtualExtentMode;
import net.galvalor.brecher_core.ui.UiVirtualListSpec;
import net.galvalor.brecher_core.ui.screen.UiController;
import net.galvalor.brecher_core.ui.screen.UiMenuChromeSpec;
import net.galvalor.brecher_core.ui.screen.UiMenuContext;
import net.galvalor.brecher_core.ui.screen.UiMenuScreenSpec;
import net.galvalor.brecher_core.ui.screen.UiModalSpec;
import net.galvalor.brecher_core.ui.screen.UiOverflow;
import net.galvalor.brecher_core.ui.screen.UiScreenHost;
import net.galvalor.brecher_core.ui.screen.UiScreenSpec;
import net.galvalor.brecher_core.ui.screen.UiWindowChrome;
import net.galvalor.brecher_core.ui.screen.UiWindowSize;
import net.galvalor.brecher_core.ui.screen.UiWindowSpec;
import net.galvalor.brecher_core.ui.theme.UiElevation;
import net.galvalor.brecher_core.ui.theme.UiMetrics;
import net.galvalor.brecher_core.ui.theme.UiTheme;
import net.galvalor.brecher_core.ui.theme.UiThemes;
import net.galvalor.brecher_trainers.block.GymRewardDispenserBlock;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock;
import net.galvalor.brecher_trainers.book.CraftingHintPageData;
import net.galvalor.brecher_trainers.book.GuideBookContent;
import net.galvalor.brecher_trainers.book.GuideBookPage;
import net.galvalor.brecher_trainers.book.ImagePageData;
import net.galvalor.brecher_trainers.book.ItemShowcasePageData;
import net.galvalor.brecher_trainers.book.TableOfContentsPageData;
import net.galvalor.brecher_trainers.book.TextPageData;
import net.galvalor.brecher_trainers.client.BadgeBoxClientCache;
import net.galvalor.brecher_trainers.config.AIDifficulty;
import net.galvalor.brecher_trainers.config.BagItemEntry;
import net.galvalor.brecher_trainers.config.BagItemMode;
import net.galvalor.brecher_trainers.config.BattleClause;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.config.GymBattleFormat;
import net.galvalor.brecher_trainers.config.PokemonType;
import net.galvalor.brecher_trainers.config.TeamSize;
import net.galvalor.brecher_trainers.league.LeagueDefinition;
import net.galvalor.brecher_trainers.menu.GymConfigMenu;
import net.galvalor.brecher_trainers.menu.GymControllerMenu;
import net.galvalor.brecher_trainers.menu.GymRewardDispenserMenu;
import net.galvalor.brecher_trainers.menu.LeagueShopMenu;
import net.galvalor.brecher_trainers.network.BadgeBoxFilter;
import net.galvalor.brecher_trainers.network.BadgeBoxRefreshPacket;
import net.galvalor.brecher_trainers.network.BadgeBoxSort;
import net.galvalor.brecher_trainers.network.BadgeLedgerSyncPacket;
import net.galvalor.brecher_trainers.network.ChallengeGymPacket;
import net.galvalor.brecher_trainers.network.ClientBadgeData;
import net.galvalor.brecher_trainers.network.ClientLeagueCatalog;
import net.galvalor.brecher_trainers.network.ClientLeagueData;
import net.galvalor.brecher_trainers.network.ClientShopData;
import net.galvalor.brecher_trainers.network.GymBadgeConfigPacket;
import net.galvalor.brecher_trainers.network.GymConfigUpdatePacket;
import net.galvalor.brecher_trainers.network.GymCooldownPacket;
import net.galvalor.brecher_trainers.network.GymLinkPacket;
import net.galvalor.brecher_trainers.network.GymRewardDispenserClaimPacket;
import net.galvalor.brecher_trainers.network.GymRewardDispenserConfigPacket;
import net.galvalor.brecher_trainers.network.GymRewardDispenserDeclinePacket;
import net.galvalor.brecher_trainers.network.OpenGymRulesScreenPacket;
import net.galvalor.brecher_trainers.network.ShopBuyPacket;
import net.galvalor.brecher_trainers.network.TeleportRequestPacket;
import net.galvalor.brecher_trainers.network.data.BadgeBoxGymData;
import net.galvalor.brecher_trainers.network.data.BadgeBoxPlayerStats;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.shop.TradeOffer;

/**
 * Holds only static entry points, per-screen state classes and layout helpers, and every screen
 * opened here uses TRAINER_THEME together with one of the window specs below.
 */
public final class TrainerScreens {

    /**
     * Derives the shared theme from the graphite-charcoal preset under its own id, replacing the
     * metrics with the compact values listed here and flattening elevation to FLAT.
     */
    static final UiTheme TRAINER_THEME = UiThemes.COBBLEMON_GRAPHITE_CHARCOAL.derive(
            "brecher_trainers_compact_graphite_charcoal")
            .metrics(new UiMetrics(2, 3, 5, 8, 14, UiInsets.symmetric(5, 6),
                    UiInsets.symmetric(3, 4), 14, 16, 18, 3, 1, 4, 7))
            .elevation(UiElevation.FLAT)
            .build();
    /**
     * The badge box, guide book and gym rules use this reading window. Equal preferred and maximum
     * widths fix it at 440, and content beyond 94% of the height scrolls.
     */
    static final UiWindowSpec READING_WINDOW = UiWindowSpec.centered(UiWindowSize.WIDE)
            .chrome(UiWindowChrome.TITLE_CLOSE).overflow(UiOverflow.AUTO_SCROLL)
            .preferredWidth(440).maximumWidth(440).maximumHeightFraction(0.94)
            .pauseScreen(false).rootSurface(true).build();
    /**
     * Same shape as the reading window but 460 wide, used by the bag-item editor and by the item
     * picker opened from it.
     */
    static final UiWindowSpec MANAGEMENT_WINDOW = UiWindowSpec.centered(UiWindowSize.WIDE)
            .chrome(UiWindowChrome.TITLE_CLOSE).overflow(UiOverflow.AUTO_SCROLL)
            .preferredWidth(460).maximumWidth(460).maximumHeightFraction(0.94)
            .pauseScreen(false).rootSurface(true).build();
    /**
     * The menu-backed screens (controller, config, reward and shop) use this widest window, 520,
     * which may take up to 96% of the height.
     */
    static final UiWindowSpec MENU_WINDOW = UiWindowSpec.centered(UiWindowSize.WIDE)
            .chrome(UiWindowChrome.TITLE_CLOSE).overflow(UiOverflow.AUTO_SCROLL)
            .preferredWidth(520).maximumWidth(520).maximumHeightFraction(0.96)
            .pauseScreen(false).rootSurface(true).build();
    /**
     * Dialog window for the badge picker modal; preferred and maximum widths differ, so it may
     * grow from 420 to 460.
     */
    private static final UiWindowSpec PICKER_WINDOW = UiWindowSpec.dialog(UiWindowSize.WIDE)
            .overflow(UiOverflow.AUTO_SCROLL).preferredWidth(420).maximumWidth(460)
            .maximumHeightFraction(0.88).build();
    /**
     * Compact dialog used by the yes/no confirmations for gym reset and badge generation bump.
     */
    private static final UiWindowSpec CONFIRM_WINDOW = UiWindowSpec.dialog(UiWindowSize.COMPACT)
            .overflow(UiOverflow.AUTO_SCROLL).preferredWidth(300).maximumWidth(340)
            .maximumHeightFraction(0.80).build();

    private TrainerScreens() {}

    /**
     * A fresh BadgeState is created on each opening. Filter, sort and league therefore come back
     * from BadgeBoxClientCache in open, not from this object.
     */
    public static void openBadgeBox() {
        BadgeState state = new BadgeState();
        // Binds the state's methods as callbacks: build produces the tree, open restores the
        // cached query and may send the first request, and tick drives refreshes.
        UiScreenFactory.open(UiScreenSpec.builder(class_2561.method_43471("screen.brecher_trainers.badge_box"), state::build)
                .theme(TRAINER_THEME).window(READING_WINDOW).onOpen(state::open).onTick(state::tick).build());
    }

    /**
     * Only a scroll handler is registered and no tick, so the guide rebuilds only on navigation.
     * Its page index lives in the new GuideState and starts at 0 on each opening.
     */
    public static void openGuideBook() {
        GuideState state = new GuideState();
        UiScreenFactory.open(UiScreenSpec.builder(class_2561.method_43471("item.brecher_trainers.guide_book"), state::build)
                .theme(TRAINER_THEME).window(READING_WINDOW).onScroll(state::scroll).build());
    }

    /**
     * Opens a read-only rules view for the gym at pos using data the server supplied. owner
     * switches the status badge to an owner preview, and eligible gates the Challenge button.
     */
    public static void openGymRules(
            class_2338 pos,
            GymBattleConfig config,
            boolean owner,
            boolean eligible,
            List<String> messages,
            String trainerName,
            List<OpenGymRulesScreenPacket.TeamPreviewEntry> team) {
        // List.copyOf gives the state unmodifiable lists, so later changes to the caller's lists
        // do not reach the screen; it throws if either list or any element is null.
        RulesState state = new RulesState(
                pos, config, owner, eligible, List.copyOf(messages), trainerName, List.copyOf(team));
        UiScreenFactory.open(UiScreenSpec.builder(
                        class_2561.method_43471("gui.brecher_trainers.gym_rules.title"), state::build)
                .theme(TRAINER_THEME).window(READING_WINDOW).build());
    }

    /**
     * The builder lambda forwards the context's controller to ControllerState.build, and tick
     * polls the menu, badge data and league catalog revisions.
     */
    public static DeclarativeMenuScreen<GymControllerMenu> controller(
            GymControllerMenu menu, class_1661 inventory, class_2561 title) {
        ControllerState state = new ControllerState(menu);
        return UiMenuScreenFactory.create(UiMenuScreenSpec.builder(
                        menu, inventory, title,
                        (UiMenuContext<GymControllerMenu> context) -> state.build(context.controller()))
                .layout(TrainerMenuLayouts.GYM_CONTROLLER).theme(TRAINER_THEME).window(MENU_WINDOW)
                .onTick(state::tick).build());
    }

    /**
     * ConfigState.open must run before any edit is possible. It installs the bag-items sync
     * callback that sets synced, and canEdit requires synced.
     */
    public static DeclarativeMenuScreen<GymConfigMenu> config(
            GymConfigMenu menu, class_1661 inventory, class_2561 title) {
        ConfigState state = new ConfigState(menu);
        return UiMenuScreenFactory.create(UiMenuScreenSpec.builder(
                        menu, inventory, title,
                        (UiMenuContext<GymConfigMenu> context) -> state.build(context.controller()))
                .layout(TrainerMenuLayouts.GYM_CONFIG).theme(TRAINER_THEME).window(MENU_WINDOW)
                .onOpen(state::open).onTick(state::tick).build());
    }

    /**
     * Takes its layout from the menu itself. The familiar chrome has its title and inventory label
     * turned off because the state draws its own header badges.
     */
    public static DeclarativeMenuScreen<GymRewardDispenserMenu> reward(
            GymRewardDispenserMenu menu, class_1661 inventory, class_2561 title) {
        RewardState state = new RewardState(menu);
        return UiMenuScreenFactory.create(UiMenuScreenSpec.builder(
                        menu, inventory, title,
                        (UiMenuContext<GymRewardDispenserMenu> context) -> state.build(context.controller()))
                .layout(menu.getUiLayout()).theme(TRAINER_THEME)
                .chrome(UiMenuChromeSpec.familiar().title(false).inventoryLabel(false).build())
                .window(MENU_WINDOW)
                .onTick(state::tick).build());
    }

    /**
     * Wires both tick and mouse scroll to ShopState. On dispose it ends the ClientShopData session
     * for menu.field_7763 of the same menu the screen was built from.
     */
    public static DeclarativeMenuScreen<LeagueShopMenu> shop(
            LeagueShopMenu menu, class_1661 inventory, class_2561 title) {
        ShopState state = new ShopState(menu);
        return UiMenuScreenFactory.create(UiMenuScreenSpec.builder(
                        menu, inventory, title,
                        (UiMenuContext<LeagueShopMenu> context) -> state.build(context.controller()))
                .layout(menu.getUiLayout()).theme(TRAINER_THEME)
                .chrome(UiMenuChromeSpec.familiar().title(false).inventoryLabel(false).build())
                .window(MENU_WINDOW)
                .onTick(state::tick).onScroll(state::scroll)
                .onDispose(() -> ClientShopData.endSession(menu.field_7763)).build());
    }

    /**
     * Drives the badge box, which shows either a paged, server-filtered gym list or a local
     * gallery of earned badges. Requests pass through a one-slot queue (pendingPage and
     * pendingClear) that flushRequest drains whenever the cache allows another request. Tick
     * rebuilds when any of four revisions changes or a new wall-clock second begins.
     */
    private static final class BadgeState {
        private BadgeBoxFilter filter = BadgeBoxFilter.ALL;
        private BadgeBoxSort sort = BadgeBoxSort.NAME;
        /**
         * An empty leagueId means no league is selected. When it is non-empty, filter is held at
         * ALL and the league id is sent instead.
         */
        private String leagueId = "";
        private boolean readyOnly;
        /**
         * -1 means no request is queued. Any value of 0 or more is the page to ask for once the
         * cache accepts a request.
         */
        private int pendingPage = -1;
        /**
         * Sticky until the next flush: if any request merged into the queue asked for a clear, the
         * request that is finally sent clears the cache.
         */
        private boolean pendingClear;
        /**
         * The revision fields start at -1, so the first tick most likely sees a difference and
         * rebuilds.
         */
        private long leagueRevision = -1L;
        private UiController controller;
        private long revision = -1L;
        private long lastSecond = -1L;
        private long ledgerRevision = -1L;
        private long definitionRevision = -1L;
        /**
         * When true, the earned-badge gallery replaces the gym list, the query controls and the
         * paging footer.
         */
        private boolean showBadges;

        /**
         * Restores the last filter, sort, league and ready-only choice from the shared cache and
         * drops a league that is no longer valid. It then asks for page 0 if the cache has no data
         * or isStale(2000L) reports it old. The cache is cleared only when it had no data, so
         * stale rows stay visible until the reply arrives.
         */
        void open() {
            BadgeBoxClientCache cache = BadgeBoxClientCache.get();
            // Recording the catalog revision here stops the first tick from treating the current
            // catalog as a change and sending a second page-0 request.
            leagueRevision = ClientLeagueCatalog.revision();
            filter = cache.getFilter();
            sort = cache.getSort();
            leagueId = cache.getLeagueId();
            readyOnly = cache.isReadyOnly();
            validateLeagueSelection();
            if (!cache.hasData() || cache.isStale(2000L)) {
                request(0, !cache.hasData());
            }
        }

        /**
         * Assembles the header, stats, query controls, body and paging from BadgeBoxClientCache on
         * every rebuild. The body shows exactly one of four cases, in this order: no data (loading
         * or timed out), zero registered gyms, zero matches, or the virtual gym list.
         */
        UiNode build(UiController value) {
            this.controller = value;
            BadgeBoxClientCache cache = BadgeBoxClientCache.get();
            // earnedCount comes from the local badge ledger rather than the server page, so the
            // toggle label and the Badges metric work before any page arrives.
            int earnedCount = ClientLeagueData.getEarnedBadges().size();
            UiNode header = Ui.toolbar(
                    Ui.flexSpacer(),
                    Ui.button(key("badge:toggle"), class_2561.method_43469(
                            showBadges ? "gui.brecher_trainers.badge_box.show_gyms"
                                    : "gui.brecher_trainers.badge_box.show_badges", earnedCount), () -> {
                                // Toggling only flips local view state and rebuilds; no request is
                                // sent.
                                showBadges = !showBadges;
                                controller.invalidate();
                            }).controlSize(UiControlSize.COMPACT),
                    Ui.button(key("badge:refresh"), "Refresh", () -> request(cache.getPageIndex(), true))
                            .withModifier(UiModifier.builder().enabled(!showBadges && cache.canIssueRequest())
                                    .controlSize(UiControlSize.COMPACT).build()));
            // The filter select's current value is the league id when a league is chosen and the
            // filter enum name otherwise, so one dropdown covers both kinds of option from
            // filterOptions.
            UiNode controls = Ui.toolbar(
                    Ui.select(key("badge:filter"), TrainerScreens.filterOptions(),
                                    leagueId.isEmpty() ? filter.name() : leagueId, next -> {
                        // Only ALL and TINKER are filter enum names, and any other value is
                        // treated as a league id. Picking a league sets filter to ALL and leagueId
                        // to that id, while picking TINKER clears leagueId.
                        if (next.equals(BadgeBoxFilter.ALL.name())
                                || next.equals(BadgeBoxFilter.TINKER.name())) {
                            filter = BadgeBoxFilter.valueOf(next);
                            leagueId = "";
                        } else {
                            filter = BadgeBoxFilter.ALL;
                            leagueId = next;
                        }
                        // Every query change restarts at page 0 and clears the cache, because the
                        // rows already held belong to a different query.
                        request(0, true);
                    }).withModifier(TrainerScreens.grow(1)),
                    Ui.checkbox(key("badge:ready"), "Ready only", readyOnly,
                            next -> {
                                readyOnly = next;
                                request(0, true);
                            }),
                    Ui.select(key("badge:sort"), TrainerScreens.sortOptions(), sort.name(), next -> {
                        // valueOf relies on sortOptions using BadgeBoxSort constant names as
                        // option ids; any other id would throw IllegalArgumentException.
                        sort = BadgeBoxSort.valueOf(next);
                        request(0, true);
                    }).withModifier(TrainerScreens.grow(1)));
            UiNode body;
            // Without data, the message depends on isRequestInFlight. While a request is in flight
            // it shows loading; otherwise the last request is reported as timed out.
            if (!cache.hasData()) {
                body = Ui.section(Ui.indeterminateMeter(),
                        Ui.heading(cache.isRequestInFlight() ? "Loading league gyms…" : "Badge Box unavailable"),
                        Ui.wrappedText(cache.isRequestInFlight()
                                ? "Requesting the current server-authoritative page."
                                : "The last request timed out. Refresh to retry."));
            } else if (cache.getTotalRegistryGymCount() == 0) {
                body = Ui.section(Ui.badge("EMPTY", UiTone.INFORMATION),
                        Ui.heading("No registered gyms"),
                        Ui.wrappedText("Registered gyms will appear here when the league opens."));
            } else if (cache.getTotalMatches() == 0) {
                body = Ui.section(Ui.badge("NO MATCHES", UiTone.WARNING),
                        Ui.heading("No gyms match this filter"),
                        Ui.wrappedText("Choose another league or show all gyms."));
            } else {
                List<BadgeBoxGymData> gyms = cache.getCachedGyms();
                // Rows are virtualized with measured extents and keyed by gym UUID, so each row
                // keeps its identity across rebuilds. The list height is capped at 154.
                body = Ui.virtualList(key("badge:scroll"),
                                UiVirtualListSpec.builder(gyms, gym -> key("badge:row:" + gym.gymUUID()),
                                        (rowKey, gym) -> gymRow(gym))
                                        .estimatedExtent(26).overscan(2)
                                        .extentMode(UiVirtualExtentMode.MEASURED).build())
                        .withModifier(TrainerScreens.cappedHeight(154));
            }
            // With no stats yet, only the Badges metric appears. Once stats arrive, League Points,
            // Record and Unique Clears join it, and Unique Clears is formatted against the
            // registry gym count.
            BadgeBoxPlayerStats stats = cache.getCachedStats();
            UiNode statsNode = stats == null
                    ? Ui.autoGrid(90, metric(
                            class_2561.method_43471("gui.brecher_trainers.badge_box.metric.badges").getString(),
                            Integer.toString(earnedCount), UiTone.ACCENT))
                    : Ui.autoGrid(90,
                            metric("League Points", Integer.toString(stats.currentLP()), UiTone.ACCENT),
                            metric("Record", stats.getFormattedRecord(), UiTone.INFORMATION),
                            metric("Unique Clears", stats.getFormattedUnique(
                                    cache.getTotalRegistryGymCount()), UiTone.SUCCESS),
                            metric(class_2561.method_43471("gui.brecher_trainers.badge_box.metric.badges")
                                    .getString(), Integer.toString(earnedCount), UiTone.ACCENT));
            // The gallery view has no paging footer because it shows the whole local ledger at
            // once.
            if (showBadges) {
                return TrainerScreens.page(header, Ui.column(statsNode, badgeGallery()));
            }
            // Previous is enabled only past page 0, and Next only while page + 1 is below the page
            // count; both also need canIssueRequest. For page index 1 of 3 the label reads "Page 2
            // / 3" and both buttons are enabled. Page turns pass clear as false, so the cache is
            // kept.
            UiNode paging = Ui.toolbar(
                    Ui.button(key("badge:previous"), "← Previous",
                                    () -> request(cache.getPageIndex() - 1, false))
                            .withModifier(UiModifier.builder().enabled(cache.canIssueRequest()
                                            && cache.getPageIndex() > 0)
                                    .controlSize(UiControlSize.COMPACT).build()),
                    Ui.text("Page " + (cache.getPageIndex() + 1) + " / " + cache.getPageCount())
                            .withModifier(TrainerScreens.grow(1)),
                    Ui.button(key("badge:next"), "Next →", () -> request(cache.getPageIndex() + 1, false))
                            .withModifier(UiModifier.builder().enabled(cache.canIssueRequest()
                                            && cache.getPageIndex() + 1 < cache.getPageCount())
                                    .controlSize(UiControlSize.COMPACT).build()));
            return TrainerScreens.page(header, Ui.column(statsNode, controls, body), paging);
        }

        /**
         * Lists every earned badge from the local ledger with the newest awardedAtMs first. Ties
         * are broken by the gym UUID text so the order is stable between rebuilds, and each slot
         * is keyed by gym UUID.
         */
        private UiNode badgeGallery() {
            List<BadgeLedgerSyncPacket.BadgeLedgerEntry> badges = ClientLeagueData.getEarnedBadges().values()
                    .stream()
                    .sorted(Comparator
                            .comparingLong(BadgeLedgerSyncPacket.BadgeLedgerEntry::awardedAtMs)
                            .reversed()
                            .thenComparing(entry -> entry.gymUUID().toString()))
                    .toList();
            if (badges.isEmpty()) {
                return Ui.section(Ui.badge(class_2561.method_43471(
                        "gui.brecher_trainers.badge_box.gallery.empty_chip"), UiTone.INFORMATION),
                        Ui.heading(class_2561.method_43471(
                                "gui.brecher_trainers.badge_box.gallery.empty_title")),
                        Ui.wrappedText(class_2561.method_43471(
                                "gui.brecher_trainers.badge_box.gallery.empty_body")));
            }
            // When field_1724 is null, the display stacks are built with an all-zero UUID and the
            // name "Player" instead of values from field_1724.
            class_310 minecraft = class_310.method_1551();
            UUID playerUUID = minecraft.field_1724 == null ? new UUID(0L, 0L) : minecraft.field_1724.method_5667();
            String playerName = minecraft.field_1724 == null ? "Player"
                    : minecraft.field_1724.method_7334().getName();
            List<UiNode> slots = badges.stream()
                    .map(entry -> Ui.itemSlot(
                            ClientBadgeData.createDisplayStack(entry, playerUUID, playerName),
                            UiItemTooltipPolicy.VANILLA, UiTooltip.EMPTY).toBuilder()
                            .key(key("badge:earned:" + entry.gymUUID())).build())
                    .toList();
            // The gallery scrolls inside a 148 height cap and lays its slots out in an autoGrid of
            // 36.
            return Ui.scroll(key("badge:gallery"), Ui.autoGrid(36, slots.toArray(UiNode[]::new)))
                    .withModifier(TrainerScreens.cappedHeight(148));
        }

        /**
         * Builds one row per gym. A remaining cooldown of 0 or less counts as READY, and positive
         * seconds are shown through BadgeBoxClientCache.formatCooldown with a warning tone.
         */
        private UiNode gymRow(BadgeBoxGymData gym) {
            BadgeBoxClientCache cache = BadgeBoxClientCache.get();
            long cooldown = cache.getGymCooldownRemainingSeconds(gym.gymUUID());
            boolean ready = cooldown <= 0L;
            // Travel sends a TeleportRequestPacket for the gym and closes the screen at once. When
            // the gym has no anchor, the button is disabled and reads "No anchor".
            UiNode go = Ui.button(key("badge:gym:" + gym.gymUUID()),
                    gym.hasAnchor() ? "Travel" : "No anchor", () -> {
                        Services.network().sendToServer(new TeleportRequestPacket(gym.gymUUID()));
                        controller.close();
                    }).withModifier(TrainerScreens.enabled(gym.hasAnchor()));
            // The visible label is cut to 48 characters by compactLabel, while the tooltip keeps
            // the full text. go already carries the enabled flag, so copying its modifier changes
            // only the control size to DENSE and keeps that flag.
            return Ui.section(Ui.toolbar(
                    Ui.text(TrainerScreens.compactLabel(gym.displayName() + " • " + gym.ownerName()
                            + " • " + ClientLeagueCatalog.name(gym.leagueId()), 48))
                            .tooltip(gym.displayName() + " • " + gym.ownerName() + " • "
                                    + ClientLeagueCatalog.name(gym.leagueId()))
                            .withModifier(TrainerScreens.grow(1)),
                    Ui.badge(gym.effectiveLP() + " LP", UiTone.ACCENT),
                    Ui.badge(ready ? "READY" : BadgeBoxClientCache.formatCooldown(cooldown),
                            ready ? UiTone.SUCCESS : UiTone.WARNING),
                    go.withModifier(go.modifier().toBuilder()
                            .controlSize(UiControlSize.DENSE).build())))
                    .toBuilder().key(key("badge:row:" + gym.gymUUID())).build();
        }

        /**
         * Queues the page, merges the clear flag, tries to send at once, and rebuilds so the
         * button states reflect the request. A negative page is ignored, which makes Previous on
         * page 0 do nothing.
         */
        private void request(int page, boolean clear) {
            if (page < 0) return;
            pendingPage = page;
            pendingClear |= clear;
            flushRequest();
            if (controller != null) controller.invalidate();
        }

        /**
         * Sends the queued request only when one exists and the cache allows a request; otherwise
         * it stays queued and each tick calls this again. The pending fields are reset before
         * sending, so one queued request produces at most one packet.
         */
        private void flushRequest() {
            BadgeBoxClientCache cache = BadgeBoxClientCache.get();
            if (pendingPage < 0 || !cache.canIssueRequest()) return;
            int page = pendingPage;
            // The clear happens here at send time rather than when the request is queued, so
            // existing rows stay on screen while the cache is refusing requests.
            if (pendingClear) cache.clear();
            pendingPage = -1;
            pendingClear = false;
            // Each packet carries the full current query together with a fresh id from
            // cache.nextRequestId.
            Services.network().sendToServer(new BadgeBoxRefreshPacket(
                    filter, sort, page, cache.nextRequestId(), leagueId, readyOnly));
        }

        /**
         * A selected league that is absent from ClientLeagueCatalog or marked retired is dropped,
         * which returns the query to all leagues.
         */
        private void validateLeagueSelection() {
            if (leagueId.isEmpty()) return;
            var selected = ClientLeagueCatalog.all().get(class_2960.method_12829(leagueId));
            if (selected == null || selected.retired()) {
                leagueId = "";
                filter = BadgeBoxFilter.ALL;
            }
        }

        /**
         * Reports whether the filter or sort dropdown is open by reading the host state stored
         * under those two keys. It answers false if the current screen is not a DeclarativeScreen
         * or has no host.
         */
        private boolean queryDropdownOpen() {
            var screen = class_310.method_1551().field_1755;
            if (!(screen instanceof DeclarativeScreen declarative)) return false;
            UiScreenHost host = declarative.host();
            return host != null && ((Boolean) host.state(key("badge:filter"))
                    .map(state -> state.dropdownOpen()).orElse(false) || (Boolean) host.state(
                    key("badge:sort")).map(state -> state.dropdownOpen()).orElse(false));
        }

        /**
         * On each tick, a league catalog change revalidates the selection and refetches page 0
         * with a clear, and any queued request is retried. The screen then rebuilds if the cache
         * data, badge ledger or badge definitions changed, or if a new second began while no query
         * dropdown is open. The per-second rebuild keeps cooldown badges counting down, and it is
         * skipped while a dropdown is open.
         */
        void tick(UiController ignored) {
            BadgeBoxClientCache cache = BadgeBoxClientCache.get();
            long second = System.currentTimeMillis() / 1000L;
            if (leagueRevision != ClientLeagueCatalog.revision()) {
                leagueRevision = ClientLeagueCatalog.revision();
                validateLeagueSelection();
                request(0, true);
            }
            flushRequest();
            long nextLedgerRevision = ClientLeagueData.getBadgeLedgerVersion();
            long nextDefinitionRevision = ClientBadgeData.dataVersion();
            if (revision != cache.getDataVersion()
                    || (second != lastSecond && !queryDropdownOpen())
                    || ledgerRevision != nextLedgerRevision
                    || definitionRevision != nextDefinitionRevision) {
                revision = cache.getDataVersion();
                lastSecond = second;
                ledgerRevision = nextLedgerRevision;
                definitionRevision = nextDefinitionRevision;
                // controller is assigned only in build, so this relies on build having run before
                // the first tick that sees a change.
                controller.invalidate();
            }
        }
    }

    /**
     * Pages through GuideBookContent using previous/next buttons, the mouse wheel and
     * table-of-contents links. page is the only state kept, and build clamps it into range every
     * time.
     */
    private static final class GuideState {
        private int page;
        private UiController controller;

        UiNode build(UiController value) {
            this.controller = value;
            GuideBookContent content = GuideBookContent.get();
            int total = content.getTotalPages();
            // Clamps page into [0, total-1], or to 0 when there are no pages; with 5 pages, a
            // stored 7 becomes 4. getPage below is then asked only for an index in that range.
            page = Math.max(0, Math.min(page, Math.max(0, total - 1)));
            // With zero pages, a placeholder section is shown and content is not asked for any
            // page.
            UiNode body = total == 0
                    ? Ui.section(Ui.badge("EMPTY", UiTone.WARNING),
                            Ui.heading("Guide content unavailable"),
                            Ui.wrappedText("Reload resources or reconnect to restore the Trainer's Handbook."))
                    : guidePage(content.getPage(page).orElseThrow(), content);
            // The counter reads "Page 0 / 0" when there are no pages instead of "Page 1 / 0", and
            // Next stays disabled because page + 1 is never below 0.
            UiNode navigation = Ui.toolbar(
                    Ui.button(key("guide:previous"), "← Previous", () -> move(-1))
                            .withModifier(UiModifier.builder().enabled(page > 0)
                                    .controlSize(UiControlSize.COMPACT).build()),
                    Ui.text(categoryName(content)).withModifier(TrainerScreens.grow(1)),
                    Ui.text("Page " + (total == 0 ? 0 : page + 1) + " / " + total)
                            .withModifier(TrainerScreens.grow(1)),
                    Ui.button(key("guide:next"), "Next →", () -> move(1))
                            .withModifier(UiModifier.builder().enabled(page + 1 < total)
                                    .controlSize(UiControlSize.COMPACT).build()));
            return TrainerScreens.page(navigation, Ui.scroll(key("guide:page-scroll"), body)
                    .withModifier(TrainerScreens.cappedHeight(274)));
        }

        /**
         * Chooses a layout by the page's runtime type: text, image, item showcase, crafting hint
         * or table of contents. Any other type falls through to an UNSUPPORTED PAGE notice that
         * names getType.
         */
        private UiNode guidePage(GuideBookPage current, GuideBookContent content) {
            if (current instanceof TextPageData text) {
                return Ui.section(TrainerScreens.heading(text.titleKey()),
                        Ui.wrappedText(class_2561.method_43471(text.bodyKey())));
            }
            if (current instanceof ImagePageData image) {
                // When class_2960.method_12829 returns null for the image resource string, an
                // INVALID IMAGE badge is shown instead of a texture.
                class_2960 texture = class_2960.method_12829(image.imageResource());
                UiNode visual = texture == null
                        ? Ui.badge("INVALID IMAGE", UiTone.DANGER)
                        : Ui.imageRegion(texture, 114, 100, 0, 0, 114, 100,
                                UiNodePayload.ImageScale.FIT);
                // An empty caption key produces a zero-size spacer in place of caption text.
                return Ui.section(TrainerScreens.heading(image.titleKey()), visual,
                        image.captionKey().isEmpty() ? Ui.spacer(0, 0)
                                : Ui.wrappedText(class_2561.method_43471(image.captionKey())));
            }
            if (current instanceof ItemShowcasePageData showcase) {
                // Showcase slots are keyed by item id, and ids that do not resolve still display
                // through the fallback stack returned by stack.
                List<UiNode> items = showcase.items().stream()
                        .map(id -> Ui.itemSlot(TrainerScreens.stack(id), UiItemTooltipPolicy.VANILLA,
                                UiTooltip.EMPTY).toBuilder().key(key("guide:item:" + id)).build())
                        .toList();
                return Ui.section(TrainerScreens.heading(showcase.titleKey()),
                        Ui.autoGrid(36, items.toArray(UiNode[]::new)),
                        TrainerScreens.translated(showcase.descriptionKey()));
            }
            if (current instanceof CraftingHintPageData crafting) {
                List<UiNode> ingredients = crafting.ingredients().stream()
                        .map(id -> Ui.itemSlot(TrainerScreens.stack(id))).toList();
                return Ui.section(TrainerScreens.heading(crafting.titleKey()),
                        Ui.heading("Result"), Ui.itemSlot(TrainerScreens.stack(crafting.resultItem())),
                        Ui.heading("Ingredients"), Ui.autoGrid(36, ingredients.toArray(UiNode[]::new)),
                        TrainerScreens.translated(crafting.descriptionKey()));
            }
            // Each category button jumps to getPageIndexForCategory for its id, and the next build
            // clamps the result into range.
            if (current instanceof TableOfContentsPageData contents) {
                List<UiNode> categories = content.resolveCategories(contents.categoryIds()).stream()
                        .map(category -> Ui.button(key("guide:category:" + category.id()),
                                class_2561.method_43471(category.nameKey()), () -> {
                                    page = content.getPageIndexForCategory(category.id());
                                    controller.invalidate();
                                })).toList();
                return Ui.section(TrainerScreens.heading(contents.titleKey()),
                        Ui.column(categories.toArray(UiNode[]::new)));
            }
            return Ui.section(Ui.badge("UNSUPPORTED PAGE", UiTone.DANGER),
                    Ui.wrappedText("Unknown guide page type: " + current.getType()));
        }

        /**
         * Returns an empty string when the current page has no category.
         */
        private String categoryName(GuideBookContent content) {
            return content.getCategoryForPage(page)
                    .map(category -> class_2561.method_43471(category.nameKey()).getString()).orElse("");
        }

        /**
         * Clamps to [0, total-1]. With zero pages, min gives -1 and max then lifts it to 0. The
         * total is read fresh from GuideBookContent, not taken from the last build.
         */
        private void move(int delta) {
            page = Math.max(0, Math.min(GuideBookContent.get().getTotalPages() - 1, page + delta));
            controller.invalidate();
        }

        /**
         * Wheel up (positive sy) moves back a page and wheel down moves forward. The return value
         * says whether page changed, so it is false at the first or last page and for purely
         * horizontal scrolling.
         */
        boolean scroll(UiController ignored, double x, double y, double sx, double sy) {
            if (sy == 0.0) return false;
            int old = page;
            move(sy > 0.0 ? -1 : 1);
            return page != old;
        }
    }

    /**
     * Holds the read-only rules view: summary cards, enabled clauses, an optional team preview,
     * the server's eligibility messages and a Challenge button. All state except previewExpanded
     * and the controller is fixed when the screen opens.
     */
    private static final class RulesState {
        private final class_2338 pos;
        private final GymBattleConfig config;
        private final boolean owner;
        private final boolean eligible;
        private final List<String> messages;
        private final String trainerName;
        private final List<OpenGymRulesScreenPacket.TeamPreviewEntry> team;
        private boolean previewExpanded;
        private UiController controller;

        RulesState(class_2338 pos, GymBattleConfig config, boolean owner, boolean eligible,
                List<String> messages, String trainerName,
                List<OpenGymRulesScreenPacket.TeamPreviewEntry> team) {
            this.pos = pos;
            this.config = config;
            this.owner = owner;
            this.eligible = eligible;
            this.messages = messages;
            this.trainerName = trainerName;
            this.team = team;
        }

        UiNode build(UiController value) {
            this.controller = value;
            // The party card shows CHECK with a warning tone only when a team was sent and it is
            // larger than the configured team size (see partyFits).
            UiNode summary = TrainerScreens.rulesSummaryGrid(
                    TrainerScreens.ruleCard("Battle format", config.format().getDisplayName(),
                            "RULE", UiTone.INFORMATION),
                    TrainerScreens.ruleCard("Party size", partyCount(),
                            partyFits() ? "PASS" : "CHECK", partyFits() ? UiTone.SUCCESS : UiTone.WARNING),
                    TrainerScreens.ruleCard("Type", config.typeRestriction().getDisplayName(),
                            "RULE", UiTone.INFORMATION),
                    TrainerScreens.ruleCard("Level range", levelRange(), "RULE", UiTone.INFORMATION));
            // Clause badges use the short name upper-cased with Locale.ROOT, so the text does not
            // depend on the client locale; their tone comes from clauseTone.
            List<UiNode> clauses = config.enabledClauses().stream()
                    .map(clause -> Ui.badge(clause.getShortName().toUpperCase(java.util.Locale.ROOT),
                            TrainerScreens.clauseTone(clause))).toList();
            UiNode clausePanel = Ui.toolbar(Ui.text("Clauses"), clauses.isEmpty()
                    ? Ui.text("No clauses enabled")
                    : Ui.flow(clauses.toArray(UiNode[]::new)).withModifier(TrainerScreens.gap(UiSpacing.XS)));
            // The expanded grid appears only when preview is on and the team is non-empty;
            // otherwise the one-line summary is shown. Its button is disabled for an empty team,
            // and team never changes, so preview cannot be expanded with nothing to show.
            UiNode party = previewExpanded && !team.isEmpty()
                    ? Ui.column(
                            Ui.toolbar(Ui.text("Selected Team").withModifier(TrainerScreens.grow(1)),
                                    Ui.badge(team.size() + " READY", UiTone.SUCCESS),
                                    Ui.button(key("rules:preview"), "Hide team", () -> {
                                        previewExpanded = false;
                                        controller.invalidate();
                                    }).controlSize(UiControlSize.DENSE)),
                            Ui.scroll(key("rules:team-scroll"), Ui.autoGrid(92, teamCards()))
                                    .withModifier(TrainerScreens.cappedHeight(106)))
                    : Ui.toolbar(Ui.text(partySummary()).withModifier(TrainerScreens.grow(1)),
                            Ui.button(key("rules:preview"),
                                    previewExpanded ? "Hide team" : "Preview team", () -> {
                                        previewExpanded = !previewExpanded;
                                        controller.invalidate();
                                    }).withModifier(TrainerScreens.enabled(!team.isEmpty())));
            // The feedback tone follows eligibility, whether or not the server sent any messages.
            UiNode feedback = Ui.badge(feedbackMessage(),
                    eligible ? UiTone.INFORMATION : UiTone.DANGER);
            // Sends ChallengeGymPacket for the stored position and closes the screen; the button
            // is enabled only when eligible.
            UiNode challenge = Ui.button(key("rules:challenge"), "Challenge", () -> {
                Services.network().sendToServer(new ChallengeGymPacket(pos));
                controller.close();
            }).withModifier(UiModifier.builder().enabled(eligible).tone(UiTone.ACCENT).build());
            UiNode status = Ui.toolbar(Ui.badge(owner ? "OWNER PREVIEW" : "GYM CHALLENGE", UiTone.WARNING),
                    Ui.heading(trainerName).withModifier(TrainerScreens.grow(1)),
                    Ui.badge(eligible ? "ELIGIBLE" : "INELIGIBLE",
                            eligible ? UiTone.SUCCESS : UiTone.DANGER));
            UiNode body = Ui.column(summary, clausePanel, party, feedback)
                    .withModifier(UiModifier.builder().gap(UiSpacing.SM).build());
            return TrainerScreens.page(status, body, Ui.toolbar(Ui.flexSpacer(),
                    Ui.button(key("rules:close"), "Close", controller::close), challenge));
        }

        /**
         * Cards are numbered from 1 in team order. Their keys combine index and species id, so two
         * entries of the same species stay distinct.
         */
        private UiNode[] teamCards() {
            UiNode[] cards = new UiNode[team.size()];
            for (int index = 0; index < team.size(); index++) {
                OpenGymRulesScreenPacket.TeamPreviewEntry entry = team.get(index);
                String species = speciesName(entry);
                cards[index] = Ui.panel(Ui.toolbar(
                        Ui.badge(Integer.toString(index + 1), UiTone.INFORMATION),
                        Ui.heading(species).withModifier(TrainerScreens.grow(1)),
                        Ui.text("Lv. " + entry.level())))
                        .toBuilder().key(key("rules:team:" + index + ":" + entry.speciesId())).build();
            }
            return cards;
        }

        /**
         * An empty team gives "Max N"; otherwise the text is "k of N", so 4 entries with a team
         * size of 6 read "4 of 6".
         */
        private String partyCount() {
            return team.isEmpty()
                    ? "Max " + config.teamSize().getCount()
                    : team.size() + " of " + config.teamSize().getCount();
        }

        /**
         * An empty team always fits, so nothing is flagged when no team entries were sent.
         */
        private boolean partyFits() {
            return team.isEmpty() || team.size() <= config.teamSize().getCount();
        }

        /**
         * With no entries, the summary states that preview is disabled for this challenge;
         * otherwise it joins the species names with ", ".
         */
        private String partySummary() {
            if (team.isEmpty()) return "Team preview is disabled for this challenge.";
            return "Selected party • " + String.join(", ",
                    team.stream().map(this::speciesName).toList());
        }

        /**
         * Drops everything up to the first ':' and formats the rest with pretty, so
         * "mod:iron_hands" becomes "Iron hands". An id without ':' is used whole.
         */
        private String speciesName(OpenGymRulesScreenPacket.TeamPreviewEntry entry) {
            int separator = entry.speciesId().indexOf(':');
            return TrainerScreens.pretty(separator < 0 ? entry.speciesId()
                    : entry.speciesId().substring(separator + 1));
        }

        /**
         * Both limits give "min–cap", only a minimum gives "min+", only a cap gives "≤ cap", and
         * neither gives "Open".
         */
        private String levelRange() {
            if (config.minLevelEnabled() && config.levelCapEnabled()) {
                return config.minLevel() + "–" + config.levelCap();
            }
            if (config.minLevelEnabled()) return config.minLevel() + "+";
            if (config.levelCapEnabled()) return "≤ " + config.levelCap();
            return "Open";
        }

        /**
         * Server messages, joined with spaces, take precedence over the generic eligibility
         * sentence.
         */
        private String feedbackMessage() {
            if (!messages.isEmpty()) return String.join(" ", messages);
            return eligible
                    ? "Your party meets the challenge requirements."
                    : "Your party does not meet the challenge requirements.";
        }
    }

    /**
     * Builds the gym controller view: status badges, badge assignment, linked arena blocks and the
     * reset and unlink actions. The menu holds the synced data, and this state only remembers
     * revisions so tick can rebuild when the menu, badge data or league catalog changes.
     */
    private static final class ControllerState {
        private final GymControllerMenu menu;
        private UiController controller;
        /**
         * All three revisions start at -1, so the first tick rebuilds.
         */
        private int revision = -1;
        private long badgeRevision = -1L;
        private long leagueRevision = -1L;

        ControllerState(GymControllerMenu menu) { this.menu = menu; }

        UiNode build(UiController value) {
            this.controller = value;
            List<GymControllerMenu.LinkedBlockData> linkedBlocks = menu.getLinkedBlocks();
            // The league badge looks the name up by passing the menu's league id through
            // class_2960.method_12829. The link count uses the same list as the table below.
            UiNode statusBadges = Ui.flow(
                    Ui.badge(ClientLeagueCatalog.name(class_2960.method_12829(menu.getLeagueId())),
                            UiTone.INFORMATION),
                    Ui.badge(menu.isGymCompleted() ? "Arena completed" : "Arena ready",
                            menu.isGymCompleted() ? UiTone.SUCCESS : UiTone.INFORMATION),
                    Ui.badge(menu.getCooldownMinutes() + " min cooldown", UiTone.INFORMATION),
                    Ui.badge(linkedBlocks.size() + " links", UiTone.ACCENT))
                    .withModifier(UiModifier.builder().gap(UiSpacing.SM)
                            .size(UiSizeConstraints.grow(1)).build());
            // Reset does nothing directly. It opens a confirmation modal, and only that modal's
            // Reset button calls menu.resetGym.
            UiNode status = Ui.toolbar(statusBadges,
                    Ui.button(key("controller:reset"), "Reset gym", () -> confirmReset(value))
                            .withModifier(UiModifier.builder().tone(UiTone.WARNING)
                                    .controlSize(UiControlSize.COMPACT).build()))
                    .withModifier(TrainerScreens.gap(UiSpacing.MD));
            UiNode badge = badgeSection(value);
            // An empty link list shows a placeholder. Otherwise a measured virtual list takes its
            // item keys from linkedBlockKey, the same key row puts on each row node, so the two
            // always agree.
            UiNode links = linkedBlocks.isEmpty()
                    ? Ui.section(Ui.badge("EMPTY", UiTone.WARNING),
                            Ui.wrappedText("No trainer spawners, puzzle blocks, or triggers are linked."))
                    : Ui.virtualList(key("controller:links"),
                            UiVirtualListSpec.builder(linkedBlocks, this::linkedBlockKey, (rowKey, block) -> row(block))
                                    .estimatedExtent(24).overscan(2)
                                    .extentMode(UiVirtualExtentMode.MEASURED).build())
                            .withModifier(TrainerScreens.cappedHeight(130));
            return TrainerScreens.page(status, Ui.column(badge,
                    Ui.toolbar(Ui.heading("Linked Arena Blocks"), Ui.flexSpacer(),
                            Ui.text(linkedBlocks.size() + " total"))
                            .withModifier(UiModifier.builder().padding(UiInsets.symmetric(2, 0)).build()),
                    links), Ui.toolbar(Ui.button(key("controller:unlink-all"), "Unlink all", this::unlinkAll)
                            .withModifier(UiModifier.builder().enabled(!linkedBlocks.isEmpty())
                                    .controlSize(UiControlSize.COMPACT).build()),
                    Ui.flexSpacer(), Ui.button(key("controller:close"), "Close", value::close)));
        }

        /**
         * Shows the badge the gym resolves to, whether it follows the type default, and a Change
         * button. The display name falls back in steps: a known definition gives its
         * league-specific name, an unknown but parsed id gives the raw id text, and an unparsable
         * id gives the unavailable translation.
         */
        private UiNode badgeSection(UiController value) {
            class_2960 resolvedId = class_2960.method_12829(menu.getResolvedBadgeId());
            class_1799 preview = ClientBadgeData.createPreviewStack(
                    resolvedId, class_2960.method_12829(menu.getLeagueId()));
            class_2561 displayName = ClientBadgeData.get(resolvedId)
                    .map(badge -> class_2561.method_43470(ClientBadgeData.name(badge.id(),
                            class_2960.method_12829(menu.getLeagueId()))))
                    .orElseGet(() -> resolvedId == null
                            ? class_2561.method_43471("gui.brecher_trainers.gym_controller.badge.unavailable")
                            : class_2561.method_43470(resolvedId.toString()));
            // An empty stored badge id means the gym follows its type's default, which is why the
            // picker's default choice sends an empty id.
            boolean followsDefault = menu.getBadgeId().isEmpty();
            GymControllerBlockEntity gym = menu.getBlockEntity();
            String typeName = gym == null ? "Gym"
                    : gym.getGymType().getDisplayName();
            // Assignment is allowed when field_1724 passes method_5687(2), held in operator, or
            // owns the gym. When field_1724 is null neither holds, so the button is disabled and
            // an owner-only note is added.
            class_746 localPlayer = class_310.method_1551().field_1724;
            boolean operator = localPlayer != null && localPlayer.method_5687(2);
            boolean canAssign = operator || localPlayer != null && gym != null
                    && gym.isOwner(localPlayer.method_5667());
            List<UiNode> assignment = new ArrayList<>();
            assignment.add(Ui.toolbar(Ui.text(
                            class_2561.method_43471("gui.brecher_trainers.gym_controller.badge.section")),
                    Ui.itemSlot(preview, UiItemTooltipPolicy.VANILLA, UiTooltip.EMPTY).toBuilder()
                            .key(key("controller:badge:preview")).build(),
                    Ui.column(
                            Ui.heading(displayName),
                            Ui.text(followsDefault
                                    ? class_2561.method_43469(
                                            "gui.brecher_trainers.gym_controller.badge.default_for", typeName)
                                    : class_2561.method_43471("gui.brecher_trainers.gym_controller.badge.assigned"))
                    ).withModifier(TrainerScreens.grow(1)),
                    Ui.button(key("controller:badge:change"),
                            class_2561.method_43471("gui.brecher_trainers.gym_controller.badge.change"),
                            () -> openBadgePicker(value)).withModifier(
                            UiModifier.builder().enabled(canAssign).controlSize(UiControlSize.COMPACT)
                                    .align(UiAlignment.Horizontal.STRETCH, UiAlignment.Vertical.CENTER)
                                    .build())
            ).withModifier(TrainerScreens.gap(UiSpacing.MD)));
            if (!canAssign) {
                assignment.add(Ui.wrappedText(class_2561.method_43471(
                        "gui.brecher_trainers.gym_controller.badge.change_owner_only")));
            }
            // When the menu reports the resolved badge's definition as missing, a danger badge
            // names the resolved id.
            if (menu.isBadgeDefinitionMissing()) {
                assignment.add(Ui.badge(class_2561.method_43469(
                        "gui.brecher_trainers.gym_controller.badge.definition_missing",
                        menu.getResolvedBadgeId()), UiTone.DANGER));
            }
            return Ui.section(Ui.column(assignment.toArray(UiNode[]::new)));
        }

        /**
         * Opens the picker as a modal over this screen, and its builder runs on each modal
         * rebuild. It shows a loading meter until ClientBadgeData.isReady, then lists a default
         * choice followed by every known badge. Operators also get the generation counter and a
         * button that opens a further confirmation.
         */
        private void openBadgePicker(UiController value) {
            value.openModal(UiModalSpec.builder(
                    class_2561.method_43471("gui.brecher_trainers.gym_controller.badge.picker.title"),
                    modal -> {
                        if (!ClientBadgeData.isReady()) {
                            return Ui.section(Ui.indeterminateMeter(),
                                    Ui.wrappedText(class_2561.method_43471(
                                            "gui.brecher_trainers.gym_controller.badge.picker.loading")));
                        }
                        class_746 localPlayer = class_310.method_1551().field_1724;
                        boolean operator = localPlayer != null && localPlayer.method_5687(2);
                        List<UiNode> choices = new ArrayList<>();
                        GymControllerBlockEntity gym = menu.getBlockEntity();
                        // Without a block entity there is no gym type, so defaultId stays null and
                        // the default tile is labelled with the unavailable text.
                        class_2960 defaultId = gym == null ? null
                                : ClientBadgeData.defaultFor(gym.getGymType());
                        class_2561 defaultName = ClientBadgeData.get(defaultId)
                                .map(badge -> class_2561.method_43470(ClientBadgeData.name(
                                        badge.id(), class_2960.method_12829(menu.getLeagueId()))))
                                .orElseGet(() -> defaultId == null
                                        ? class_2561.method_43471(
                                                "gui.brecher_trainers.gym_controller.badge.unavailable")
                                        : class_2561.method_43470(defaultId.toString()));
                        // The default choice sends an empty badge id, which returns the gym to
                        // following its type default; its preview still uses the default badge's
                        // id.
                        choices.add(badgeChoice("default", "", defaultId, class_2561.method_43469(
                                "gui.brecher_trainers.gym_controller.badge.picker.default", defaultName), modal));
                        for (ClientBadgeData.BadgeView badge : ClientBadgeData.all()) {
                            choices.add(badgeChoice(badge.id().toString(), badge.id().toString(), badge.id(),
                                    class_2561.method_43470(ClientBadgeData.name(
                                            badge.id(), class_2960.method_12829(menu.getLeagueId()))), modal));
                        }
                        // Non-operators get a zero-size spacer in place of the generation row.
                        UiNode generation = operator
                                ? Ui.toolbar(Ui.text(class_2561.method_43469(
                                            "gui.brecher_trainers.gym_controller.badge.generation",
                                            menu.getBadgeGeneration())).withModifier(TrainerScreens.grow(1)),
                                    Ui.button(key("controller:badge:bump"), class_2561.method_43471(
                                            "gui.brecher_trainers.gym_controller.badge.new_generation"),
                                            () -> confirmBadgeGeneration(modal))
                                            .withModifier(TrainerScreens.tone(UiTone.WARNING)))
                                : Ui.spacer(0, 0);
                        return Ui.section(generation, Ui.scroll(key("controller:badge:picker:grid"),
                                        Ui.autoGrid(76, choices.toArray(UiNode[]::new)))
                                        .withModifier(TrainerScreens.cappedHeight(232)),
                                Ui.toolbar(Ui.flexSpacer(), Ui.button(key("controller:badge:picker:cancel"),
                                        class_2561.method_43471(
                                                "gui.brecher_trainers.gym_controller.badge.picker.cancel"),
                                        modal::dismissModal)));
                    }).window(PICKER_WINDOW).build());
        }

        /**
         * Choosing a tile sends SET_BADGE with the chosen id and the generation the menu currently
         * shows, then dismisses only the picker modal. The preview stack uses previewId, which
         * differs from badgeId for the default tile.
         */
        private UiNode badgeChoice(String keySuffix, String badgeId, class_2960 previewId,
                class_2561 label, UiController modal) {
            return Ui.actionSurface(key("controller:badge:choice:" + keySuffix), () -> {
                Services.network().sendToServer(new GymBadgeConfigPacket(menu.getBlockPos(),
                        GymBadgeConfigPacket.Action.SET_BADGE, badgeId, menu.getBadgeGeneration()));
                modal.dismissModal();
            }, Ui.itemSlot(ClientBadgeData.createPreviewStack(
                            previewId, class_2960.method_12829(menu.getLeagueId())),
                            UiItemTooltipPolicy.VANILLA, UiTooltip.EMPTY),
                    Ui.text(label));
        }

        /**
         * This is opened from the picker, so value is the picker's modal controller and the
         * confirmation stacks above it. Confirm sends BUMP_GENERATION with the current stored
         * badge id and generation, then dismisses the confirmation; Cancel dismisses it without
         * sending anything.
         */
        private void confirmBadgeGeneration(UiController value) {
            value.openModal(UiModalSpec.builder(class_2561.method_43471(
                    "gui.brecher_trainers.gym_controller.badge.bump.title"), modal -> Ui.section(
                    Ui.wrappedText(class_2561.method_43471(
                            "gui.brecher_trainers.gym_controller.badge.bump.warning")),
                    Ui.toolbar(Ui.button(key("controller:badge:bump:confirm"), class_2561.method_43471(
                            "gui.brecher_trainers.gym_controller.badge.bump.confirm"), () -> {
                                Services.network().sendToServer(new GymBadgeConfigPacket(menu.getBlockPos(),
                                        GymBadgeConfigPacket.Action.BUMP_GENERATION,
                                        menu.getBadgeId(), menu.getBadgeGeneration()));
                                modal.dismissModal();
                            }).withModifier(TrainerScreens.tone(UiTone.DANGER)),
                            Ui.button(key("controller:badge:bump:cancel"), class_2561.method_43471(
                                    "gui.brecher_trainers.gym_controller.badge.bump.cancel"),
                                    modal::dismissModal)))).window(CONFIRM_WINDOW).build());
        }

        /**
         * Keys combine the type name and pos.method_10063(), so blocks of different types at the
         * same position still get separate rows.
         */
        private UiKey linkedBlockKey(GymControllerMenu.LinkedBlockData block) {
            return key("controller:row:" + block.getTypeName() + ":" + block.pos.method_10063());
        }

        /**
         * The status column's minimum, preferred and maximum widths are all 60, so every row's
         * badge occupies the same width.
         */
        private UiNode row(GymControllerMenu.LinkedBlockData block) {
            String id = block.getTypeName() + ":" + block.pos.method_10063();
            UiNode statusColumn = Ui.stack(
                    TrainerScreens.centeredStatusBadge(block.getStatusText(),
                            block.isDefeated ? UiTone.SUCCESS : UiTone.INFORMATION))
                    .withModifier(UiModifier.builder()
                            .size(UiSizeConstraints.width(60, 60, 60)).build());
            return Ui.section(Ui.toolbar(
                    Ui.text(block.getTypeName() + " • " + block.pos.method_10263() + ", "
                            + block.pos.method_10264() + ", " + block.pos.method_10260())
                            .withModifier(TrainerScreens.grow(1)),
                    statusColumn,
                    Ui.button(key("controller:unlink:" + id), "Unlink", () -> unlink(block))
                            .controlSize(UiControlSize.COMPACT))
                    .withModifier(TrainerScreens.gap(UiSpacing.MD))).toBuilder()
                    .key(linkedBlockKey(block)).build();
        }

        /**
         * The reset goes through menu.resetGym rather than a packet sent from this class, and
         * Cancel only dismisses the modal.
         */
        private void confirmReset(UiController value) {
            value.openModal(UiModalSpec.builder(class_2561.method_43470("Reset Gym"), modal ->
                    Ui.section(Ui.wrappedText("Reset arena progress and all linked block state?"),
                            Ui.toolbar(Ui.button(key("controller:reset-confirm"), "Reset", () -> {
                                        menu.resetGym();
                                        modal.dismissModal();
                                    }).withModifier(TrainerScreens.tone(UiTone.DANGER)), Ui.flexSpacer(),
                                    Ui.button(key("controller:reset-cancel"), "Cancel", modal::dismissModal))))
                    .window(CONFIRM_WINDOW).build());
        }

        /**
         * Unlinks one block by sending the controller position with the block's position and type.
         */
        private void unlink(GymControllerMenu.LinkedBlockData block) {
            Services.network().sendToServer(new GymLinkPacket(menu.getBlockPos(), block.pos, block.type,
                    GymLinkPacket.Action.UNLINK, GymLinkPacket.LinkType.CONTROLLER_LINK));
        }

        /**
         * Sends a single UNLINK_ALL packet for this controller instead of one UNLINK per row.
         */
        private void unlinkAll() {
            Services.network().sendToServer(new GymLinkPacket(menu.getBlockPos(), class_2338.field_10980,
                    GymLinkedBlock.BlockType.TRAINER_SPAWNER, GymLinkPacket.Action.UNLINK_ALL,
                    GymLinkPacket.LinkType.CONTROLLER_LINK));
        }

        /**
         * Rebuilds when the league catalog revision, the menu's client sync revision or the badge
         * data version changes. Like the badge box, it uses the controller stored by build, so
         * build must run before a change is detected here.
         */
        void tick(UiController ignored) {
            if (leagueRevision != ClientLeagueCatalog.revision()) {
                leagueRevision = ClientLeagueCatalog.revision();
                controller.invalidate();
            }
            long nextBadgeRevision = ClientBadgeData.dataVersion();
            if (revision != menu.getClientSyncRevision()
                    || badgeRevision != nextBadgeRevision) {
                revision = menu.getClientSyncRevision();
                badgeRevision = nextBadgeRevision;
                controller.invalidate();
            }
        }
    }

    /**
     * Edits a gym battle config by keeping a local GymBattleConfig copy and sending the whole
     * config to the server after every change. Editing waits for the bag-item sync and for owner
     * status, and a 20-tick countdown drives the SAVING label.
     */
    private static final class ConfigState {
        private final GymConfigMenu menu;
        /**
         * The working copy, replaced by each mutate and, when bag items sync, by the menu's
         * refreshed config.
         */
        private GymBattleConfig config;
        private UiController controller;
        private boolean synced;
        private boolean lastOwner;
        /**
         * lastOwner and lastCooldown let tick rebuild only when the menu's synced values actually
         * change.
         */
        private int lastCooldown;
        /**
         * Ticks left to show SAVING…; mutate and updateCooldown set it to 20, and tick counts it
         * down.
         */
        private int autosaveTicks;

        /**
         * Snapshots the menu's current values, so the screen is editable from its first build if
         * bag items had already synced.
         */
        ConfigState(GymConfigMenu menu) {
            this.menu = menu;
            this.config = menu.getLocalConfig();
            this.synced = menu.isBagItemsSynced();
            this.lastOwner = menu.isOwner();
            this.lastCooldown = menu.getCooldownMinutes();
        }

        /**
         * Installs a callback that runs once bag items sync. It refreshes the menu from its data
         * slots, reloads the working config, marks the state synced, and rebuilds if build has
         * already run. Until then every control stays disabled.
         */
        void open() {
            menu.setOnBagItemsSynced(() -> {
                menu.refreshFromDataSlots();
                config = menu.getLocalConfig();
                synced = true;
                if (controller != null) controller.invalidate();
            });
        }

        /**
         * Rebuilds the whole form from the working config, and editableControl disables each
         * control unless canEdit holds.
         */
        UiNode build(UiController value) {
            this.controller = value;
            boolean editable = canEdit();
            UiNode readiness = Ui.badge(autosaveLabel(), autosaveTone());
            List<UiNode> clauses = new ArrayList<>();
            // Adds one checkbox per BattleClause constant. Its handler toggles the clause in the
            // working config rather than setting it to the checkbox's new value.
            for (BattleClause clause : BattleClause.values()) {
                clauses.add(Ui.checkbox(key("config:clause:" + clause.name().toLowerCase(java.util.Locale.ROOT)),
                                clause.getShortName(), config.enabledClauses().contains(clause),
                                selected -> mutate(current -> current.withClauseToggled(clause)))
                        .withModifier(TrainerScreens.editableControl(editable)));
            }
            UiNode competitivePreset = Ui.button(key("config:competitive"), "Competitive preset",
                            () -> mutate(GymBattleConfig::applyCompetitivePreset))
                    .withModifier(TrainerScreens.editableControl(editable));
            // The format select offers only the formats configurableGymFormats allows for the
            // current format.
            UiNode battlePanel = TrainerScreens.configColumn(
                    Ui.form(Ui.formField("Battle format", enumSelect("config:format",
                                    TrainerScreens.configurableGymFormats(config.format()), config.format(), GymBattleFormat::getDisplayName,
                                    next -> mutate(current -> current.withFormat(next)))),
                            Ui.formField("AI difficulty", enumSelect("config:ai", AIDifficulty.values(),
                                    config.aiDifficulty(), AIDifficulty::getDisplayName,
                                    next -> mutate(current -> current.withAIDifficulty(next)))),
                            Ui.formField("Type restriction", enumSelect("config:type", PokemonType.values(),
                                    config.typeRestriction(), PokemonType::getDisplayName,
                                    next -> mutate(current -> current.withTypeRestriction(next))))
                    ));
            // The cooldown field appears only when the menu supports cooldowns. It accepts 1 to 60
            // minutes and shows the menu's synced value, not anything stored in config.
            UiNode cooldown = menu.supportsCooldown()
                    ? Ui.toolbar(Ui.text("Cooldown (min)").withModifier(TrainerScreens.grow(1)),
                            Ui.numberField(key("config:cooldown"), menu.getCooldownMinutes(),
                                    new UiNumberRange(1, 60, 1), next -> updateCooldown(next.intValue()))
                                    .withModifier(TrainerScreens.editableControl(editable))
                                    .size(UiSizeConstraints.width(38, 42, 46)))
                            .withModifier(TrainerScreens.gap(UiSpacing.XS))
                    : Ui.spacer(0, 0);
            // The minimum's upper bound stays one below the cap while the cap is enabled, and is
            // 100 otherwise; a cap of 50 gives a range of 1 to 49.
            UiNode minimumLevel = Ui.numberField(key("config:min-level"), config.minLevel(),
                            new UiNumberRange(1, config.levelCapEnabled() ? config.levelCap() - 1 : 100, 1),
                            next -> mutate(current -> current.withMinLevel(next.intValue(), current.minLevelEnabled())))
                    .withModifier(TrainerScreens.editableControl(editable))
                    .size(UiSizeConstraints.width(38, 42, 46))
                    .tooltip("Reject challengers with Pokémon below this level.");
            // The cap field accepts 5 to 100 whatever the minimum is.
            UiNode levelCap = Ui.numberField(key("config:level-cap"), config.levelCap(),
                            new UiNumberRange(5, 100, 1),
                            next -> mutate(current -> current.withLevelCap(next.intValue(), current.levelCapEnabled())))
                    .withModifier(TrainerScreens.editableControl(editable))
                    .size(UiSizeConstraints.width(38, 42, 46))
                    .tooltip("Challenger Pokémon above this level are scaled down for battle.");
            // Each checkbox keeps the stored level and changes only its enabled flag, while each
            // number field keeps the flag and changes only the level.
            UiNode teamPanel = TrainerScreens.configColumn(
                    Ui.form(Ui.formField("Team size", enumSelect("config:size", TeamSize.values(),
                            config.teamSize(), TeamSize::getDisplayName,
                            next -> mutate(current -> current.withTeamSize(next))))),
                    Ui.toolbar(Ui.checkbox(key("config:min-enabled"), "Min level",
                                    config.minLevelEnabled(), next -> mutate(current ->
                                            current.withMinLevel(current.minLevel(), next)))
                                    .withModifier(TrainerScreens.editableControl(editable)).grow()
                                    .tooltip("Reject challengers with Pokémon below this level."),
                            minimumLevel).withModifier(TrainerScreens.gap(UiSpacing.XS)),
                    Ui.toolbar(Ui.checkbox(key("config:cap-enabled"), "Level cap",
                                    config.levelCapEnabled(), next -> mutate(current ->
                                            current.withLevelCap(current.levelCap(), next)))
                                    .withModifier(TrainerScreens.editableControl(editable)).grow()
                                    .tooltip("Challenger Pokémon above this level are scaled down for battle."),
                            levelCap).withModifier(TrainerScreens.gap(UiSpacing.XS)),
                    cooldown
            );
            UiNode clauseList = Ui.flow(clauses.toArray(UiNode[]::new))
                    .withModifier(TrainerScreens.gap(UiSpacing.XS));
            UiNode rulesPanel = TrainerScreens.configColumn(
                    Ui.checkbox(key("config:preview"), "Show team preview", config.teamPreview(),
                                    next -> mutate(current -> current.withTeamPreview(next)))
                            .withModifier(TrainerScreens.editableControl(editable))
                            .tooltip(class_2561.method_43471("gui.brecher_trainers.gym_config.preview.tooltip")),
                    Ui.text("Battle clauses").withModifier(TrainerScreens.scale(0.78)), clauseList
            );
            UiNode dashboard = TrainerScreens.configDashboard(
                    battlePanel, teamPanel, rulesPanel
            );
            // The badge counts configured item types against a limit of 10, the same limit
            // BagState enforces. Edit items opens a separate screen whose Done result goes through
            // mutate, so the result is dropped if editing is no longer allowed when it arrives.
            UiNode bagControls = Ui.panel(Ui.flow(Ui.text("Bag item use")
                            .withModifier(TrainerScreens.scale(0.78)),
                    enumSelect("config:bag-mode", BagItemMode.values(), config.bagItemMode(),
                            BagItemMode::getDisplayName,
                            next -> mutate(current -> current.withBagItemMode(next)))
                            .size(UiSizeConstraints.width(58, 66, 72)),
                    Ui.badge(config.bagItems().size() + " / 10 types", UiTone.INFORMATION),
                    Ui.button(key("config:bag-items"), "Edit items…", () -> TrainerScreens.openBag(
                                    config.bagItems(), next -> mutate(current -> current.withBagItems(next))))
                            .withModifier(UiModifier.builder().enabled(editable).tone(UiTone.ACCENT)
                                    .controlSize(UiControlSize.DENSE).build())
            ).withModifier(TrainerScreens.gap(UiSpacing.XS)))
                    .withModifier(UiModifier.builder().gap(UiSpacing.XS)
                            .padding(UiInsets.symmetric(2, 2)).build());
            return TrainerScreens.page(Ui.toolbar(Ui.text(configSummary()).withModifier(TrainerScreens.grow(1)),
                    competitivePreset, readiness),
                    Ui.column(dashboard, bagControls).withModifier(TrainerScreens.gap(UiSpacing.XS)),
                    Ui.toolbar(Ui.flexSpacer(), Ui.button(key("config:done"), "Close", value::close)));
        }

        /**
         * Ignores the change unless editing is allowed. Otherwise it applies the change,
         * normalizes the result with sanitized, sends the full config in a GymConfigUpdatePacket
         * and shows SAVING… for 20 ticks. Each call restarts the count, so rapid edits keep the
         * label until 20 ticks after the last one.
         */
        private void mutate(UnaryOperator<GymBattleConfig> change) {
            if (!canEdit()) return;
            config = change.apply(config).sanitized();
            Services.network().sendToServer(new GymConfigUpdatePacket(menu.getBlockPos(), config));
            autosaveTicks = 20;
            controller.invalidate();
        }

        /**
         * Cooldown travels in its own GymCooldownPacket and is not stored in config. The displayed
         * value refreshes when tick sees the menu's cooldown change.
         */
        private void updateCooldown(int minutes) {
            if (!canEdit()) return;
            Services.network().sendToServer(new GymCooldownPacket(menu.getBlockPos(), minutes));
            autosaveTicks = 20;
            controller.invalidate();
        }

        /**
         * Builds a select whose option ids are enum constant names and whose labels come from the
         * given function. The handler maps the chosen name back to its constant and ignores a name
         * that matches none.
         */
        private <E extends Enum<E>> UiNode enumSelect(
                String id, E[] values, E selected, Function<E, String> label, Consumer<E> changed) {
            List<UiOption> options = Arrays.stream(values)
                    .map(value -> UiOption.of(value.name(), class_2561.method_43470(label.apply(value))))
                    .toList();
            return Ui.select(key(id), options, selected.name(), next -> {
                        for (E value : values) {
                            if (value.name().equals(next)) { changed.accept(value); return; }
                        }
                    }).withModifier(TrainerScreens.editableControl(canEdit()));
        }

        /**
         * Editing is allowed only after bag items have synced and only while the menu reports the
         * player as owner.
         */
        private boolean canEdit() { return synced && menu.isOwner(); }

        /**
         * Picks the status label in priority order: loading, then the owner requirement, then
         * SAVING… while the countdown runs, and otherwise AUTOSAVE READY.
         */
        private String autosaveLabel() {
            if (!synced) return "LOADING SERVER CONFIG";
            if (!menu.isOwner()) return "OWNER ACCESS REQUIRED";
            return autosaveTicks > 0 ? "SAVING…" : "AUTOSAVE READY";
        }

        /**
         * The tone is success only when editable and idle; loading, non-owner and saving all show
         * a warning tone.
         */
        private UiTone autosaveTone() {
            return canEdit() && autosaveTicks <= 0 ? UiTone.SUCCESS : UiTone.WARNING;
        }

        /**
         * Joins the format name, team size name, level summary and clause count with " • ".
         */
        private String configSummary() {
            return config.format().getDisplayName() + " • " + config.teamSize().getDisplayName()
                    + " • " + levelSummary() + " • " + config.enabledClauses().size() + " clauses";
        }

        /**
         * Covers the same cases as the rules screen's levelRange, with a "Lv." prefix; when
         * neither limit is enabled the text is "Open levels".
         */
        private String levelSummary() {
            if (config.minLevelEnabled() && config.levelCapEnabled()) {
                return "Lv. " + config.minLevel() + "–" + config.levelCap();
            }
            if (config.minLevelEnabled()) return "Lv. " + config.minLevel() + "+";
            if (config.levelCapEnabled()) return "Lv. ≤ " + config.levelCap();
            return "Open levels";
        }

        /**
         * Rebuilds when the synced cooldown or owner flag changes. It also rebuilds once when the
         * SAVING countdown reaches zero, so the label returns to AUTOSAVE READY. The pre-decrement
         * runs only while the count is positive, so the count stops at 0.
         */
        void tick(UiController ignored) {
            int cooldown = menu.getCooldownMinutes();
            if (cooldown != lastCooldown) {
                lastCooldown = cooldown;
                controller.invalidate();
            }
            boolean owner = menu.isOwner();
            if (owner != lastOwner) {
                lastOwner = owner;
                controller.invalidate();
            }
            if (autosaveTicks > 0 && --autosaveTicks == 0) {
                controller.invalidate();
            }
        }
    }

    /**
     * Opens the bag-item editor as a separate screen, and commit receives the edited list only
     * when Done is pressed.
     */
    private static void openBag(List<BagItemEntry> initial, Consumer<List<BagItemEntry>> commit) {
        BagState state = new BagState(initial, commit);
        UiScreenFactory.open(UiScreenSpec.builder(
                class_2561.method_43471("gui.brecher_trainers.bag_items.title"),
                state::build).theme(TRAINER_THEME).window(MANAGEMENT_WINDOW).build());
    }

    /**
     * Edits a private copy of the bag items. Done passes an unmodifiable copy to commit and
     * closes, while Cancel closes without calling commit.
     */
    private static final class BagState {
        private final List<BagItemEntry> draft;
        private final Consumer<List<BagItemEntry>> commit;
        private UiController controller;

        BagState(List<BagItemEntry> initial, Consumer<List<BagItemEntry>> commit) {
            this.draft = new ArrayList<>(initial);
            this.commit = commit;
        }

        UiNode build(UiController value) {
            this.controller = value;
            List<UiNode> rows = new ArrayList<>();
            // Each row captures its own index. Remove and quantity edits use that index and then
            // rebuild at once, so the next build gives the rows fresh indices.
            for (int i = 0; i < draft.size(); i++) {
                int index = i;
                BagItemEntry entry = draft.get(i);
                rows.add(Ui.section(Ui.toolbar(Ui.itemSlot(TrainerScreens.stack(entry.itemId())).toBuilder()
                                .key(key("bag:item:" + entry.itemId())).build(),
                        Ui.text(TrainerScreens.stack(entry.itemId()).method_7964())
                                .withModifier(TrainerScreens.grow(1)),
                        Ui.text("Qty"),
                        Ui.numberField(key("bag:quantity:" + entry.itemId()), entry.quantity(),
                                new UiNumberRange(1, 99, 1), next -> {
                                    // The field's range keeps quantities between 1 and 99, and
                                    // each edit replaces the entry with a new BagItemEntry for the
                                    // same item id.
                                    draft.set(index, new BagItemEntry(entry.itemId(), next.intValue()));
                                    controller.invalidate();
                                }).withModifier(UiModifier.builder()
                                .size(UiSizeConstraints.width(42, 48, 54))
                                .controlSize(UiControlSize.DENSE).build()),
                        Ui.button(key("bag:remove:" + entry.itemId()), "Remove", () -> {
                            draft.remove(index); controller.invalidate();
                        }).withModifier(UiModifier.builder().tone(UiTone.DANGER)
                                .controlSize(UiControlSize.DENSE).build()))).toBuilder()
                        .key(key("bag:row:" + entry.itemId())).build());
            }
            UiNode list = rows.isEmpty()
                    ? Ui.section(Ui.badge("EMPTY", UiTone.INFORMATION),
                            Ui.wrappedText("No battle items configured."))
                    : Ui.scroll(key("bag:list"), Ui.column(rows.toArray(UiNode[]::new)))
                            .withModifier(TrainerScreens.cappedHeight(184));
            // Add is disabled once 10 items are present; it opens the item picker with add as the
            // callback.
            return TrainerScreens.page(Ui.toolbar(Ui.badge(draft.size() + " / 10 ITEMS", UiTone.ACCENT),
                    Ui.flexSpacer(), Ui.button(key("bag:add"), "Add battle item",
                            () -> TrainerScreens.openSelection(this::add)).withModifier(
                            UiModifier.builder().enabled(draft.size() < 10)
                                    .controlSize(UiControlSize.COMPACT).build())), list,
                    Ui.toolbar(Ui.button(key("bag:done"), "Done", () -> {
                        // commit receives an unmodifiable snapshot, so draft edits made after Done
                        // cannot reach it.
                        commit.accept(List.copyOf(draft)); value.close();
                    }).withModifier(TrainerScreens.tone(UiTone.ACCENT)), Ui.flexSpacer(),
                    Ui.button(key("bag:cancel"), "Cancel", value::close)));
        }

        /**
         * Adds an item with quantity 1, but only below 10 entries and only if its id is not
         * already present, which keeps the row keys built from item ids unique.
         */
        private void add(String id) {
            if (draft.size() < 10 && draft.stream().noneMatch(item -> item.itemId().equals(id))) {
                draft.add(new BagItemEntry(id, 1)); controller.invalidate();
            }
        }
    }

    /**
     * Opens the item picker as its own screen; picking an item calls the callback and closes the
     * picker.
     */
    private static void openSelection(Consumer<String> selected) {
        SelectionState state = new SelectionState(selected);
        UiScreenFactory.open(UiScreenSpec.builder(
                class_2561.method_43471("gui.brecher_trainers.item_selection.title"),
                state::build).theme(TRAINER_THEME).window(MANAGEMENT_WINDOW).build());
    }

    /**
     * Runs a search picker over battleItems(), which is computed once per picker. Each rebuild
     * filters it with TrainerScreenPolicy.filterCatalog using the current search text.
     */
    private static final class SelectionState {
        private final Consumer<String> selected;
        private final List<String> catalog = TrainerScreens.battleItems();
        private String search = "";
        private UiController controller;

        SelectionState(Consumer<String> selected) { this.selected = selected; }

        UiNode build(UiController value) {
            this.controller = value;
            List<String> matches = TrainerScreenPolicy.filterCatalog(catalog, search);
            List<UiNode> tiles = matches.stream().map(id -> {
                        UiKey itemKey = key("selection:item:" + id);
                        // The callback runs before close, so BagState.add has already updated the
                        // draft when the picker goes away.
                        return Ui.actionSurface(itemKey, () -> { selected.accept(id); value.close(); },
                                Ui.itemSlot(TrainerScreens.stack(id), UiItemTooltipPolicy.VANILLA, UiTooltip.EMPTY),
                                Ui.text(TrainerScreens.stack(id).method_7964()));
                    }).toList();
            UiNode results = matches.isEmpty()
                    ? Ui.section(Ui.badge("NO MATCHES", UiTone.WARNING), Ui.wrappedText("Try a different item name."))
                    : Ui.scroll(key("selection:grid"), Ui.autoGrid(76, tiles.toArray(UiNode[]::new)))
                            .withModifier(TrainerScreens.cappedHeight(164));
            // Each edit stores the search text and rebuilds, so the matches and the result count
            // follow the field as it is typed in.
            return TrainerScreens.page(Ui.toolbar(Ui.textField(key("selection:search"), search,
                            "Search items…", next -> { search = next; controller.invalidate(); })
                            .withModifier(TrainerScreens.grow(1)),
                    Ui.badge(matches.size() + " RESULTS", UiTone.INFORMATION)), results,
                    Ui.toolbar(Ui.flexSpacer(), Ui.button(key("selection:cancel"), "Cancel", value::close)));
        }
    }

    /**
     * Builds the reward dispenser view. Owners get per-set configuration beside the live reward
     * inventory canvas, and everyone else gets claim buttons for each set's output slot. Tick
     * computes a signature of the relevant synced values and rebuilds only when it changes.
     */
    private static final class RewardState {
        private final GymRewardDispenserMenu menu;
        private UiController controller;
        /**
         * Starts empty, so the first tick's signature differs and triggers a rebuild.
         */
        private String signature = "";

        RewardState(GymRewardDispenserMenu menu) { this.menu = menu; }

        UiNode build(UiController value) {
            this.controller = value;
            boolean owner = menu.isOwner();
            // Reads the dispenser state from the STATE property of
            // menu.getDispenser().method_11010() through method_11654.
            GymRewardDispenserBlock.DispenserState state =
                    menu.getDispenser().method_11010().method_11654(GymRewardDispenserBlock.STATE);
            // Gives the canvas a fixed size equal to the layout's canvas width and height.
            UiNode canvas = Ui.menuCanvas(key("reward:canvas"), menu.getUiLayout().canvasWidth(),
                    menu.getUiLayout().canvasHeight())
                    .withModifier(UiModifier.builder().size(UiSizeConstraints.fixed(
                            menu.getUiLayout().canvasWidth(), menu.getUiLayout().canvasHeight())).build());
            UiNode controls = owner ? ownerControls() : playerControls(state, value);
            // The header shows the state name upper-cased with Locale.ROOT, with a tone from
            // rewardTone; the controls panel is given a grow weight of 1 inside the grid.
            return TrainerScreens.page(Ui.toolbar(Ui.badge(owner ? "OWNER" : "PLAYER", UiTone.INFORMATION),
                    Ui.flexSpacer(), Ui.badge(state.method_15434().toUpperCase(java.util.Locale.ROOT),
                            TrainerScreens.rewardTone(state))), Ui.autoGrid(202,
                    Ui.section(Ui.heading(owner ? "Live Reward Inventory" : "Claim Outputs"), canvas),
                    controls.withModifier(controls.modifier().toBuilder().size(UiSizeConstraints.grow(1)).build())));
        }

        /**
         * Builds the owner controls. A set's quantity is sent under its own index, and its enabled
         * toggle under -(set + 2), so sets 0, 1 and 2 use -2, -3 and -4. Infinite stock uses -1,
         * and the trigger-mode button sends -5 with value 0. Toggles send 1 for on and 0 for off.
         */
        private UiNode ownerControls() {
            List<UiNode> sets = new ArrayList<>();
            for (int i = 0; i < GymRewardDispenserMenu.getNumSets(); i++) {
                int set = i;
                // The quantity shown passes through rewardQuantity so it fits the 1 to 64 field
                // range. The last badge reads CHECK when setHasIssue reports a problem for the set
                // and READY otherwise.
                sets.add(Ui.section(Ui.toolbar(Ui.heading("Set " + (i + 1)).withModifier(TrainerScreens.grow(1)),
                        Ui.toggle(key("reward:enabled:" + i), "Enabled", menu.isSetEnabled(i),
                                        next -> sendConfig(-(set + 2), next ? 1 : 0))
                                .controlSize(UiControlSize.DENSE),
                        Ui.text("Qty"),
                        Ui.numberField(key("reward:quantity:" + i),
                                        TrainerScreens.rewardQuantity(menu.getItemsPerActivation(i)),
                                        new UiNumberRange(1, 64, 1),
                                        next -> sendConfig(set, next.intValue()))
                                .withModifier(UiModifier.builder()
                                        .size(UiSizeConstraints.width(38, 44, 50))
                                        .controlSize(UiControlSize.DENSE).build()),
                        Ui.badge(menu.getSetStockCount(i) + " STOCK", UiTone.INFORMATION),
                        menu.setHasIssue(i) ? Ui.badge("CHECK", UiTone.DANGER) : Ui.badge("READY", UiTone.SUCCESS))));
            }
            return Ui.section(Ui.toolbar(Ui.toggle(key("reward:infinite"), "Infinite stock", menu.isInfiniteMode(),
                    next -> sendConfig(-1, next ? 1 : 0)).controlSize(UiControlSize.DENSE),
                    Ui.flexSpacer(), Ui.button(key("reward:trigger-mode"),
                            "Trigger: " + menu.getTriggerMode().name(), () -> sendConfig(-5, 0))
                            .controlSize(UiControlSize.DENSE)), Ui.column(sets.toArray(UiNode[]::new)));
        }

        /**
         * Builds one claim row per set. A Claim button is enabled only while the state is
         * AVAILABLE and the slot's stack does not report method_7960, the case the code treats as
         * claimable. Claim all also needs at least one claimable slot.
         */
        private UiNode playerControls(GymRewardDispenserBlock.DispenserState state, UiController value) {
            boolean available = state == GymRewardDispenserBlock.DispenserState.AVAILABLE;
            boolean hasClaimableOutput = false;
            List<UiNode> claims = new ArrayList<>();
            for (int i = 0; i < GymRewardDispenserMenu.getNumSets(); i++) {
                int set = i;
                class_1799 output = menu.getDispenseSlot(i).method_7677();
                hasClaimableOutput |= !output.method_7960();
                claims.add(Ui.section(Ui.toolbar(
                        output.method_7960() ? TrainerScreens.emptyRewardPreview() : Ui.itemSlot(output),
                        Ui.text(output.method_7960() ? class_2561.method_43470("No reward") : output.method_7964())
                                .withModifier(TrainerScreens.grow(1)),
                        Ui.button(key("reward:claim:" + i), "Claim", () -> {
                            // releaseOpeningSnapshot is called on the menu before the claim packet
                            // is sent; the packet carries the dispenser position and the set
                            // index.
                            menu.releaseOpeningSnapshot();
                            Services.network().sendToServer(new GymRewardDispenserClaimPacket(
                                    menu.getDispenser().method_11016(), set));
                        }).withModifier(TrainerScreens.enabled(available && !output.method_7960())))));
            }
            return Ui.section(Ui.heading("Claim Rewards"), Ui.column(claims.toArray(UiNode[]::new)),
                    Ui.toolbar(Ui.button(key("reward:claim-all"), "Claim all", () -> {
                                // Set index -1 asks for every set in one packet.
                                menu.releaseOpeningSnapshot();
                                Services.network().sendToServer(new GymRewardDispenserClaimPacket(
                                        menu.getDispenser().method_11016(), -1));
                            }).withModifier(UiModifier.builder().enabled(available && hasClaimableOutput)
                                    .tone(UiTone.ACCENT).build()),
                    Ui.button(key("reward:decline"), available ? "Leave for now" : "Close", () -> {
                        if (available) Services.network().sendToServer(new GymRewardDispenserDeclinePacket(
                                menu.getDispenser().method_11016()));
                        value.close();
                    })));
        }

        // Non-negative indices set a reward set's quantity; negative ones address toggles and modes.
        private void sendConfig(int index, int value) {
            Services.network().sendToServer(new GymRewardDispenserConfigPacket(
                    menu.getDispenser().method_11016(), index, value));
        }

        void tick(UiController ignored) {
            // The signature folds together the dispenser's block state, the infinite flag, the
            // trigger mode, the per-activation counts of sets 0 to 2, and each set's output slot
            // item, count and method_57380 hash, enabled flag, stock count and issue flag. The
            // screen is rebuilt only when this string changes, not on every tick.
            StringBuilder next = new StringBuilder(menu.getDispenser().method_11010().toString())
                    .append(':').append(menu.isInfiniteMode()).append(':')
                    .append(menu.getItemsPerActivation(0)).append(':')
                    .append(menu.getItemsPerActivation(1)).append(':')
                    .append(menu.getItemsPerActivation(2)).append(':')
                    .append(menu.getTriggerMode());
            for (int set = 0; set < GymRewardDispenserMenu.getNumSets(); set++) {
                class_1799 output = menu.getDispenseSlot(set).method_7677();
                next.append(':').append(output.method_7909()).append('@')
                        .append(output.method_7947()).append('#')
                        .append(output.method_57380().hashCode())
                        .append('|').append(menu.isSetEnabled(set))
                        .append('|').append(menu.getSetStockCount(set))
                        .append('|').append(menu.setHasIssue(set));
            }
            String nextSignature = next.toString();
            if (!nextSignature.equals(signature)) {
                signature = nextSignature;
                controller.invalidate();
            }
        }
    }

    /**
     * Runs the league shop, which lists trades four per page with a two-click buy confirmation
     * beside the player's inventory canvas. This state tracks only the page, the armed offer, and
     * timing for the click debounce and rebuilds.
     */
    private static final class ShopState {
        private static final int PAGE_SIZE = 4;
        private static final long CONFIRM_MS = 3000L;
        private final LeagueShopMenu menu;
        private UiController controller;
        private int page;
        /**
         * Trade id of the offer awaiting its second click, or null; it counts as armed only within
         * CONFIRM_MS of confirmationStart.
         */
        private String confirming;
        private long confirmationStart;
        /**
         * Time of the last accepted buy click, used to ignore further clicks within 250 ms of it.
         */
        private long lastClick;
        private long revision = -1L;
        private long lastSecond = -1L;

        ShopState(LeagueShopMenu menu) { this.menu = menu; }

        UiNode build(UiController value) {
            this.controller = value;
            List<TradeOffer> all = menu.getTrades();
            // pages is the trade count divided by PAGE_SIZE, rounded up, with a minimum of 1. Nine
            // trades give (9 + 3) / 4 = 3 pages, and an empty list still reads "Page 1 / 1".
            int pages = Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
            // The page passes through TrainerScreenPolicy.clampPage before slicing; changePage
            // applies only the lower bound, so this is where the upper bound is applied.
            page = TrainerScreenPolicy.clampPage(page, all.size(), PAGE_SIZE);
            // For page 2 of 9 trades, start is 8 and the slice ends at min(9, 12) = 9, so the last
            // page holds one trade.
            int start = page * PAGE_SIZE;
            List<UiNode> trades = all.subList(start, Math.min(all.size(), start + PAGE_SIZE))
                    .stream().map(this::tradeRow).toList();
            UiNode canvas = Ui.menuCanvas(key("shop:canvas"), menu.getUiLayout().canvasWidth(),
                    menu.getUiLayout().canvasHeight())
                    .withModifier(UiModifier.builder().size(UiSizeConstraints.fixed(
                            menu.getUiLayout().canvasWidth(), menu.getUiLayout().canvasHeight())).build());
            // Until ClientShopData is ready, a loading meter replaces the catalog even if trades
            // exist. An empty page after loading shows the EMPTY notice.
            UiNode catalog = !ClientShopData.isReady()
                    ? Ui.section(Ui.indeterminateMeter(), Ui.heading("Loading shop catalog…"))
                    : trades.isEmpty() ? Ui.section(Ui.badge("EMPTY", UiTone.WARNING), Ui.heading("No offers available"))
                    : Ui.column(trades.toArray(UiNode[]::new));
            UiNode pagination = Ui.toolbar(
                    Ui.button(key("shop:previous"), "← Previous", () -> changePage(-1))
                            .withModifier(UiModifier.builder().enabled(page > 0)
                                    .controlSize(UiControlSize.DENSE).build()),
                    Ui.text("Page " + (page + 1) + " / " + pages).withModifier(TrainerScreens.grow(1)),
                    Ui.button(key("shop:next"), "Next →", () -> changePage(1))
                            .withModifier(UiModifier.builder().enabled(page + 1 < pages)
                                    .controlSize(UiControlSize.DENSE).build())).withModifier(TrainerScreens.gap(UiSpacing.MD));
            return TrainerScreens.page(Ui.toolbar(Ui.flexSpacer(),
                    Ui.badge(menu.getPlayerLP() + " LP", UiTone.SUCCESS)),
                    TrainerScreens.shopDashboard(
                            Ui.section(Ui.heading("Catalog"), catalog, pagination),
                            Ui.section(Ui.heading("Player Inventory"), canvas)));
        }

        /**
         * Purchase state for each row comes from ClientShopData by trade id. armed is computed at
         * build time, so a row leaves Confirm? only on a rebuild, which tick forces while an offer
         * is armed.
         */
        private UiNode tradeRow(TradeOffer trade) {
            ClientShopData.PurchaseInfo info = ClientShopData.getPurchaseInfo(trade.tradeId());
            boolean armed = trade.tradeId().equals(confirming)
                    && System.currentTimeMillis() - confirmationStart < CONFIRM_MS;
            // A negative purchasesRemaining is shown as Unlimited stock.
            UiTooltip tooltip = UiTooltip.of(
                    class_2561.method_43470("Price: " + trade.lpCost() + " LP").method_27692(class_124.field_1075),
                    class_2561.method_43470("Tier: " + trade.minTier()).method_27692(class_124.field_1080),
                    class_2561.method_43470("Stock: " + (info.purchasesRemaining() < 0
                            ? "Unlimited" : info.purchasesRemaining()))
            );
            // The label is chosen in priority order: Confirm? while armed, then the buy price when
            // purchasable, then an m:ss countdown while a cooldown remains, and otherwise a short
            // unavailable reason. The button stays disabled unless canPurchase holds, whether
            // armed or not.
            String label = armed ? "Confirm?" : info.canPurchase()
                    ? "Buy \u2022 " + trade.lpCost() + " LP"
                    : info.cooldownRemainingMs() > 0L
                    ? TrainerScreens.formatCooldown(info.cooldownRemainingMs())
                    : TrainerScreens.compactUnavailableReason(trade, info.unavailableReason());
            return Ui.row(Ui.itemSlot(trade.createItemStack(), UiItemTooltipPolicy.APPEND, tooltip).toBuilder()
                    .key(key("shop:item:" + trade.tradeId())).build(),
                    Ui.column(Ui.heading(trade.createItemStack().method_7964()),
                            Ui.text("×" + trade.quantity() + " • " + trade.itemId()))
                            .withModifier(TrainerScreens.grow(1)),
                    Ui.button(key("shop:buy:" + trade.tradeId()), label, () -> buy(trade))
                            .withModifier(UiModifier.builder().enabled(info.canPurchase())
                                    .tone(armed ? UiTone.WARNING : UiTone.ACCENT)
                                    .controlSize(UiControlSize.DENSE).build()))
                    .withModifier(TrainerScreens.gap(UiSpacing.MD)).toBuilder().key(key("shop:row:" + trade.tradeId())).build();
        }

        /**
         * The first click arms the offer, and a second click on the same offer within 3000 ms
         * sends ShopBuyPacket and disarms it. A click less than 250 ms after the last accepted one
         * is dropped, so a double click at 0 and 100 ms only arms, while a click at 1000 ms
         * confirms. Clicking a different offer moves the arming to that offer.
         */
        private void buy(TradeOffer trade) {
            long now = System.currentTimeMillis();
            if (now - lastClick < 250L) return;
            lastClick = now;
            if (trade.tradeId().equals(confirming) && now - confirmationStart < CONFIRM_MS) {
                Services.network().sendToServer(new ShopBuyPacket(trade.tradeId()));
                confirming = null;
            } else {
                confirming = trade.tradeId();
                confirmationStart = now;
            }
            controller.invalidate();
        }

        /**
         * Changing page always disarms any pending confirmation. Only the lower bound of 0 applies
         * here; build applies the upper bound.
         */
        private void changePage(int delta) {
            page = Math.max(0, page + delta);
            confirming = null;
            controller.invalidate();
        }

        /**
         * Wheel up moves to the previous page and wheel down to the next. It reports whether page
         * changed, so scrolling up on the first page returns false.
         */
        boolean scroll(UiController ignored, double x, double y, double sx, double sy) {
            if (sy == 0.0) return false;
            int old = page;
            changePage(sy > 0.0 ? -1 : 1);
            return page != old;
        }

        void tick(UiController ignored) {
            long now = System.currentTimeMillis();
            // The armed offer expires once CONFIRM_MS has passed since it was armed, and it is
            // cleared before the rebuild check below.
            boolean expired = confirming != null && now - confirmationStart >= CONFIRM_MS;
            long nextRevision = ClientShopData.getDataVersion();
            long second = now / 1000L;
            if (expired) confirming = null;
            // While an offer is armed, this rebuilds every tick so the "Confirm?" label reverts
            // once the 3000 ms window ends. The shop data version is also picked up here, and a
            // rebuild runs once per wall-clock second so cooldown labels count down.
            if (expired || revision != nextRevision || confirming != null || second != lastSecond) {
                revision = nextRevision;
                lastSecond = second;
                controller.invalidate();
            }
        }
    }

    /**
     * Clamps a synced per-activation count into the field's 1 to 64 range, so 0 shows as 1 and 100
     * shows as 64.
     */
    static int rewardQuantity(int syncedValue) {
        return Math.max(1, Math.min(64, syncedValue));
    }

    /**
     * A fixed 18 by 18 panel holding a dash, used in place of an item slot when a set has no
     * reward.
     */
    static UiNode emptyRewardPreview() {
        return Ui.panel(Ui.text("—"))
                .withModifier(UiModifier.builder()
                        .size(UiSizeConstraints.fixed(18, 18)).build());
    }

    /**
     * Centers the badge on both axes; the controller rows place it in their fixed-width status
     * column.
     */
    static UiNode centeredStatusBadge(String label, UiTone tone) {
        return Ui.badge(label, tone).align(
                UiAlignment.Horizontal.CENTER,
                UiAlignment.Vertical.CENTER);
    }


    /**
     * The standard screen frame: header, body wrapped in a column, and footer. The width
     * constraint is width(280, 420, Integer.MAX_VALUE), with the last argument in the same
     * position where cappedHeight passes its maximum.
     */
    static UiNode page(UiNode header, UiNode body, UiNode footer) {
        return Ui.page(header, Ui.column(body), footer)
                .withModifier(UiModifier.builder()
                        .size(UiSizeConstraints.width(280, 420, Integer.MAX_VALUE))
                        .build());
    }


    /**
     * The same frame without a footer, used by the badge gallery view and the guide.
     */
    static UiNode page(UiNode header, UiNode body) {
        return Ui.page(header, Ui.column(body))
                .withModifier(UiModifier.builder()
                        .size(UiSizeConstraints.width(280, 420, Integer.MAX_VALUE))
                        .build());
    }

    /**
     * A stat tile: a small label at 0.75 text scale above a heading in the given tone.
     */
    private static UiNode metric(String label, String value, UiTone tone) {
        return Ui.panel(Ui.text(label).withModifier(scale(0.75)),
                Ui.heading(value).withModifier(tone(tone)));
    }

    /**
     * Rules cards go into an autoGrid of 96, while configDashboard uses 128 for the wider config
     * panels.
     */
    static UiNode rulesSummaryGrid(UiNode... cards) {
        return Ui.autoGrid(96, cards);
    }

    static UiNode configDashboard(
            UiNode... panels) {
        return Ui.autoGrid(128, panels);
    }

    /**
     * Places the catalog and inventory panels in an adaptive layout that is a column by default
     * and switches to a row at the 410 breakpoint. Each panel is constrained to width(202, 250,
     * 250), stretched horizontally and top-aligned, and given a fixed key.
     */
    static UiNode shopDashboard(
            UiNode catalogPanel,
            UiNode inventoryPanel) {
        UiModifier cell = UiModifier.builder()
                .size(UiSizeConstraints.width(202, 250, 250))
                .align(UiAlignment.Horizontal.STRETCH, UiAlignment.Vertical.START)
                .build();
        UiNode catalog = catalogPanel.withModifier(cell).toBuilder()
                .key(key("shop:catalog-panel")).build();
        UiNode inventory = inventoryPanel.withModifier(cell).toBuilder()
                .key(key("shop:inventory-panel")).build();
        UiAdaptiveSpec responsive = UiAdaptiveSpec.builder(UiAdaptiveArrangement.column().build())
                .breakpoint(410, UiAdaptiveArrangement.row().build())
                .build();
        return Ui.adaptive(responsive, new UiNode[] { catalog, inventory })
                .withModifier(gap(UiSpacing.SM));
    }

    /**
     * A rule card: a small label at 0.72 scale above the value heading and a state badge such as
     * RULE, PASS or CHECK.
     */
    private static UiNode ruleCard(
            String label,
            String value,
            String state,
            UiTone tone) {
        return Ui.panel(
                Ui.text(label).withModifier(scale(0.72)),
                Ui.toolbar(
                        Ui.heading(value).withModifier(grow(1)),
                        Ui.badge(state, tone)));
    }

    /**
     * Wraps the contents in a column inside a padded panel with extra-small gaps; the three config
     * dashboard panels are built with it.
     */
    private static UiNode configColumn(UiNode... contents) {
        return Ui.panel(Ui.column(contents).withModifier(
                        gap(UiSpacing.XS)))
                .withModifier(UiModifier.builder()
                        .gap(UiSpacing.XS)
                        .padding(UiInsets.symmetric(3, 2)).build());
    }

    /**
     * TRIPLES is offered only when the config already uses it, so a triples config still finds its
     * current value in the list. Every other config can choose only SINGLES or DOUBLES.
     */
    static GymBattleFormat[] configurableGymFormats(GymBattleFormat current) {
        return current == GymBattleFormat.TRIPLES
                ? GymBattleFormat.values()
                : new GymBattleFormat[] {
                GymBattleFormat.SINGLES,
                GymBattleFormat.DOUBLES
        };
    }

    /**
     * The switch covers each BattleClause constant with no default, so a newly added constant will
     * not compile here until it is given a tone.
     */
    private static UiTone clauseTone(BattleClause clause) {
        return switch (clause) {
            case SLEEP, EVASION -> UiTone.WARNING;
            case OHKO, ENDLESS -> UiTone.DANGER;
            case SPECIES, ITEM -> UiTone.INFORMATION;
        };
    }

    /**
     * A null or empty key gives a zero-size spacer, so guide pages without a title still build.
     */
    private static UiNode heading(String translationKey) {
        return translationKey == null || translationKey.isEmpty()
                ? Ui.spacer(0, 0)
                : Ui.heading(class_2561.method_43471(translationKey));
    }

    /**
     * Applies the same null-or-empty rule as heading, for body text.
     */
    private static UiNode translated(String key) {
        return key == null || key.isEmpty()
                ? Ui.spacer(0, 0)
                : Ui.wrappedText(class_2561.method_43471(key));
    }

    /**
     * Resolves an item id string through class_7923.field_41178. An id that
     * class_2960.method_12829 cannot parse, or one whose lookup returns class_1802.field_8162,
     * gives a class_1802.field_8077 stack instead, so callers always get a stack to display.
     */
    private static class_1799 stack(String itemId) {
        class_2960 id = class_2960.method_12829(itemId);
        if (id == null) return new class_1799(class_1802.field_8077);
        class_1792 item = class_7923.field_41178.method_10223(id);
        return item == class_1802.field_8162 ? new class_1799(class_1802.field_8077) : new class_1799(item);
    }

    /**
     * Collects every entry of class_7923.field_41178 that is in at least one of six cobblemon
     * tags, testing each entry against each tag built with class_6862.method_40092. It returns
     * their ids as strings in natural order, and an entry in several tags appears once because the
     * registry is walked once.
     */
    private static List<String> battleItems() {
        Set<class_2960> tags = Set.of(
                class_2960.method_60655("cobblemon", "battle_items"),
                class_2960.method_60655("cobblemon", "potions"),
                class_2960.method_60655("cobblemon", "revives"),
                class_2960.method_60655("cobblemon", "ethers"),
                class_2960.method_60655("cobblemon", "restores"),
                class_2960.method_60655("cobblemon", "remedies"));
        return class_7923.field_41178.method_29722().stream()
                .filter(entry -> tags.stream().anyMatch(id -> entry.getValue().method_40131()
                        .method_40220(class_6862.method_40092(class_7924.field_41197, id))))
                .map(entry -> entry.getKey().method_29177().toString()).sorted().toList();
    }

    /**
     * Option ids are "ALL", "TINKER", and then each non-retired league's id string sorted by
     * display name. BadgeState's select handler relies on only the first two being filter names.
     */
    private static List<UiOption> filterOptions() {
        List<UiOption> options = new ArrayList<>();
        options.add(option("ALL", "All leagues"));
        options.add(option("TINKER", "All official leagues"));
        ClientLeagueCatalog.all().values().stream()
                .filter(league -> !league.retired())
                .sorted(Comparator.comparing(LeagueDefinition::displayName))
                .forEach(league -> options.add(option(
                        league.id().toString(), league.displayName())));
        return options;
    }

    /**
     * The option ids must equal BadgeBoxSort constant names because the sort handler passes them
     * to valueOf.
     */
    private static List<UiOption> sortOptions() {
        return List.of(option("NAME", "Sort: Name"), option("LP_REWARD", "Sort: LP"),
                option("COOLDOWN", "Sort: Status"));
    }

    /**
     * Keeps strings of at most maxLength characters and otherwise cuts to maxLength - 1 characters
     * followed by "…". A 60-character label with a limit of 48 becomes 47 characters plus the
     * ellipsis.
     */
    private static String compactLabel(String value, int maxLength) {
        return value.length() <= maxLength
                ? value
                : value.substring(0, maxLength - 1) + "…";
    }

    private static UiOption option(String id, String label) { return UiOption.of(id, class_2561.method_43470(label)); }

    /**
     * Every node key is prefixed with "trainers:". Code that reads a node's host state must build
     * the same key, as queryDropdownOpen does for the filter and sort selects.
     */
    private static UiKey key(String value) { return UiKey.of("trainers:" + value); }

    private static UiModifier grow(float weight) {
        return UiModifier.builder().size(UiSizeConstraints.grow(weight)).build();
    }

    /**
     * Sets a minimum and preferred height of 0 and the given maximum, so scroll and list regions
     * can grow only up to max.
     */
    private static UiModifier cappedHeight(int max) {
        return UiModifier.builder().size(UiSizeConstraints.height(0, 0, max)).build();
    }

    private static UiModifier enabled(boolean value) {
        return UiModifier.builder().enabled(value).build();
    }

    /**
     * Config controls keep the DENSE size whether enabled or not, so their size does not change
     * when editing becomes allowed.
     */
    private static UiModifier editableControl(boolean value) {
        return UiModifier.builder().enabled(value).controlSize(UiControlSize.DENSE).build();
    }

    private static UiModifier tone(UiTone value) {
        return UiModifier.builder().tone(value).build();
    }

    private static UiModifier scale(double value) { return UiModifier.builder().textScale(value).build(); }

    private static UiModifier gap(UiSpacing value) { return UiModifier.builder().gap(value).build(); }

    /**
     * Lower-cases with Locale.ROOT, turns underscores into spaces and capitalizes only the first
     * character, so "IRON_HANDS" becomes "Iron hands". An empty string is returned unchanged.
     */
    private static String pretty(String value) {
        String normalized = value.toLowerCase(java.util.Locale.ROOT).replace('_', ' ');
        return normalized.isEmpty() ? normalized : Character.toUpperCase(normalized.charAt(0))
                + normalized.substring(1);
    }

    /**
     * Like clauseTone, this switch has no default, so every DispenserState constant needs its own
     * case here.
     */
    private static UiTone rewardTone(GymRewardDispenserBlock.DispenserState state) {
        return switch (state) {
            case AVAILABLE -> UiTone.SUCCESS;
            case READY -> UiTone.WARNING;
            case ERROR -> UiTone.DANGER;
            case CLAIMED -> UiTone.INFORMATION;
        };
    }

    /**
     * Formats milliseconds as minutes and zero-padded seconds and drops partial seconds. 125000
     * gives "2:05", 59999 gives "0:59", and any negative input gives "0:00".
     */
    private static String formatCooldown(long milliseconds) {
        long seconds = Math.max(0L, milliseconds / 1000L);
        return String.format(java.util.Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
    }

    /**
     * Shortens the server's reason for the buy button. A null reason gives "Unavailable", and a
     * tier lock, checked before the reason text, gives "Tier N" with the trade's minimum tier. Two
     * known messages get short forms, and any other reason is shown as it is.
     */
    private static String compactUnavailableReason(TradeOffer trade, String reason) {
        if (reason == null) return "Unavailable";
        if (ClientShopData.isTierLocked(trade)) return "Tier " + trade.minTier();
        if ("Not enough LP".equals(reason)) return "Need LP";
        if ("Purchase limit reached".equals(reason)) return "Limit reached";
        return reason;
    }
}
