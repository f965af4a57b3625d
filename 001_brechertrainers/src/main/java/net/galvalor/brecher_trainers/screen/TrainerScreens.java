/*
 * Builds the client screens for the trainer features: a badge box, a guide book, a gym rules
 * prompt, the gym controller, gym config, reward dispenser and league shop menus, plus a bag item
 * editor and an item picker that the config screen opens. Each entry point creates a private state
 * object and hands its build method to UiScreenFactory or UiMenuScreenFactory, together with one
 * shared theme and a window spec. build stores the UiController it receives and returns a fresh
 * UiNode tree. User actions change the state or send a packet to the server, then call invalidate
 * so build runs again. tick hooks compare revision counters, the clock or a signature string
 * against cached values and invalidate only when something changed. Nested editors report their
 * result back through Consumer callbacks, so the config screen applies a bag edit through its own
 * mutate path.
 */
package net.galvalor.brecher_trainers.screen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.galvalor.brecher_core.client.DeclarativeMenuScreen;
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
import net.galvalor.brecher_core.ui.screen.UiMenuScreenSpec;
import net.galvalor.brecher_core.ui.screen.UiModalSpec;
import net.galvalor.brecher_core.ui.screen.UiOverflow;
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

/** Entry adapters for the trainer screens and menus. */
public final class TrainerScreens {

    /**
     * Every screen and menu below uses this one theme, so they share the same metrics and flat
     * elevation. It is derived from a built-in base theme, and the metric values are passed to
     * UiMetrics as they stand.
     */
    static final UiTheme TRAINER_THEME =
            UiThemes.COBBLEMON_GRAPHITE_CHARCOAL
                    .derive("brecher_trainers_compact_graphite_charcoal")
                    .metrics(new UiMetrics(2, 3, 5,
                            8, 14, UiInsets.symmetric(5, 6), UiInsets.symmetric(3, 4),
                            14, 16, 18,
                            3, 1, 4, 7))
                    .elevation(UiElevation.FLAT)
                    .build();

    /**
     * Window for the badge box, guide book and gym rules. Preferred and maximum width are both
     * 440, so the width is fixed at 440. Height may reach 94% of the screen before content
     * scrolls, and the game is not paused while the window is open.
     */
    static final UiWindowSpec READING_WINDOW = UiWindowSpec.centered(UiWindowSize.WIDE)
            .chrome(UiWindowChrome.TITLE_CLOSE)
            .overflow(UiOverflow.AUTO_SCROLL)
            .preferredWidth(440).maximumWidth(440)
            .maximumHeightFraction(0.94)
            .pauseScreen(false).rootSurface(true)
            .build();

    /**
     * Window for the bag item editor and the item selection screen. It has the same settings as
     * the reading window except for the fixed width of 460.
     */
    static final UiWindowSpec MANAGEMENT_WINDOW = UiWindowSpec.centered(UiWindowSize.WIDE)
            .chrome(UiWindowChrome.TITLE_CLOSE)
            .overflow(UiOverflow.AUTO_SCROLL)
            .preferredWidth(460).maximumWidth(460)
            .maximumHeightFraction(0.94)
            .pauseScreen(false).rootSurface(true)
            .build();

    /**
     * Window for the four container-backed menus. At 520 it is the widest window here and may use
     * up to 96% of the screen height, so the inventory canvas and the controls fit side by side.
     */
    static final UiWindowSpec MENU_WINDOW = UiWindowSpec.centered(UiWindowSize.WIDE)
            .chrome(UiWindowChrome.TITLE_CLOSE)
            .overflow(UiOverflow.AUTO_SCROLL)
            .preferredWidth(520).maximumWidth(520)
            .maximumHeightFraction(0.96)
            .pauseScreen(false).rootSurface(true)
            .build();

    /**
     * Dialog window for the badge picker modal. It starts at 420 wide and may grow to 460, and its
     * height is capped at 88% of the screen, with auto-scroll beyond that.
     */
    private static final UiWindowSpec PICKER_WINDOW = UiWindowSpec.dialog(UiWindowSize.WIDE)
            .overflow(UiOverflow.AUTO_SCROLL)
            .preferredWidth(420).maximumWidth(460)
            .maximumHeightFraction(0.88)
            .build();

    /**
     * Compact dialog window for the reset and badge-generation confirmation modals. It is 300 to
     * 340 wide and at most 80% of the screen tall.
     */
    private static final UiWindowSpec CONFIRM_WINDOW = UiWindowSpec.dialog(UiWindowSize.COMPACT)
            .overflow(UiOverflow.AUTO_SCROLL)
            .preferredWidth(300).maximumWidth(340)
            .maximumHeightFraction(0.80)
            .build();

    /**
     * Private constructor, because the class only offers static entry points and shared helpers.
     */
    private TrainerScreens() {}

    /**
     * Each open gets a new BadgeState, so a reopened badge box starts from the defaults until
     * open() restores the filter and sort from the client cache. tick is wired in so server
     * replies and the passing seconds on cooldowns trigger rebuilds.
     */
    public static void openBadgeBox() {
        BadgeState state = new BadgeState();
        UiScreenFactory.open(UiScreenSpec.builder(
                        Component.translatable("screen.brecher_trainers.badge_box"), state::build)
                .theme(TRAINER_THEME)
                .window(READING_WINDOW)
                .onOpen(state::open)
                .onTick(state::tick)
                .build());
    }

    /**
     * The page index lives in GuideState, so every open starts at page 0. The scroll hook lets the
     * mouse wheel turn pages.
     */
    public static void openGuideBook() {
        GuideState state = new GuideState();
        UiScreenFactory.open(UiScreenSpec.builder(
                        Component.translatable("item.brecher_trainers.guide_book"), state::build)
                .theme(TRAINER_THEME)
                .window(READING_WINDOW)
                .onScroll(state::scroll)
                .build());
    }

    /**
     * The arguments come from the server's rules packet. The screen has no tick hook, so it shows
     * this snapshot until the player acts or the screen is reopened.
     */
    public static void openGymRules(BlockPos pos, GymBattleConfig config, boolean owner,
                                    boolean eligible, List<String> messages,
                                    String trainerName,
                                    List<OpenGymRulesScreenPacket.TeamPreviewEntry> team) {
        // List.copyOf returns unmodifiable lists, so the state cannot be changed through the
        // caller's lists. It throws NullPointerException if either list, or any element in it, is
        // null.
        RulesState state = new RulesState(
                pos, config, owner, eligible, List.copyOf(messages), trainerName,
                List.copyOf(team));
        UiScreenFactory.open(UiScreenSpec.builder(
                        Component.translatable("gui.brecher_trainers.gym_rules.title"),
                        state::build)
                .theme(TRAINER_THEME)
                .window(READING_WINDOW)
                .build());
    }

    /**
     * Unlike the plain screens, the menu entries return the screen to their caller instead of
     * opening it. The builder lambda takes the factory's context and passes only its controller on
     * to build. The slot layout comes from TrainerMenuLayouts.
     */
    public static DeclarativeMenuScreen<GymControllerMenu> controller(
            GymControllerMenu menu, Inventory inventory, Component title) {
        ControllerState state = new ControllerState(menu);
        return UiMenuScreenFactory.create(UiMenuScreenSpec.builder(
                        menu, inventory, title,
                        context -> state.build(context.controller()))
                .layout(TrainerMenuLayouts.GYM_CONTROLLER)
                .theme(TRAINER_THEME)
                .window(MENU_WINDOW)
                .onTick(state::tick)
                .build());
    }

    /**
     * Same wiring as the controller menu, plus onOpen. That hook registers the callback that
     * enables editing once the server has synced the bag items.
     */
    public static DeclarativeMenuScreen<GymConfigMenu> config(
            GymConfigMenu menu, Inventory inventory, Component title) {
        ConfigState state = new ConfigState(menu);
        return UiMenuScreenFactory.create(UiMenuScreenSpec.builder(
                        menu, inventory, title,
                        context -> state.build(context.controller()))
                .layout(TrainerMenuLayouts.GYM_CONFIG)
                .theme(TRAINER_THEME)
                .window(MENU_WINDOW)
                .onOpen(state::open)
                .onTick(state::tick)
                .build());
    }

    /**
     * Here the layout is taken from the menu itself. The familiar chrome has its title and
     * inventory label switched off, because the page draws its own header badges.
     */
    public static DeclarativeMenuScreen<GymRewardDispenserMenu> reward(
            GymRewardDispenserMenu menu, Inventory inventory, Component title) {
        RewardState state = new RewardState(menu);
        return UiMenuScreenFactory.create(UiMenuScreenSpec.builder(
                        menu, inventory, title,
                        context -> state.build(context.controller()))
                .layout(menu.getUiLayout())
                .theme(TRAINER_THEME)
                .chrome(UiMenuChromeSpec.familiar()
                        .title(false).inventoryLabel(false)
                        .build())
                .window(MENU_WINDOW)
                .onTick(state::tick)
                .build());
    }

    /**
     * The shop gets a scroll hook for paging. onDispose ends the ClientShopData session for this
     * menu's containerId when the screen is disposed.
     */
    public static DeclarativeMenuScreen<LeagueShopMenu> shop(
            LeagueShopMenu menu, Inventory inventory, Component title) {
        ShopState state = new ShopState(menu);
        return UiMenuScreenFactory.create(UiMenuScreenSpec.builder(
                        menu, inventory, title,
                        context -> state.build(context.controller()))
                .layout(menu.getUiLayout())
                .theme(TRAINER_THEME)
                .chrome(UiMenuChromeSpec.familiar()
                        .title(false).inventoryLabel(false)
                        .build())
                .window(MENU_WINDOW)
                .onTick(state::tick)
                .onScroll(state::scroll)
                .onDispose(() -> ClientShopData.endSession(menu.containerId))
                .build());
    }

    /**
     * Holds the badge box's view choices and the values seen at the last rebuild. The data itself
     * is read from BadgeBoxClientCache and ClientLeagueData on each build, not copied here.
     */
    private static final class BadgeState {
        private BadgeBoxFilter filter = BadgeBoxFilter.ALL;
        private BadgeBoxSort sort = BadgeBoxSort.NAME;
        private UiController controller;
        /**
         * The four -1 fields record the cache, ledger and badge-definition versions and the
         * wall-clock second at the last rebuild. lastSecond starting at -1 makes the first tick
         * after opening rebuild.
         */
        private long revision = -1L;
        private long lastSecond = -1L;
        private long ledgerRevision = -1L;
        private long definitionRevision = -1L;
        /**
         * false shows the paged gym list with filter, sort and paging; true shows the earned badge
         * gallery. The header toggle flips it.
         */
        private boolean showBadges;

        /**
         * The filter and sort are restored only when the cache holds data, since before that its
         * values are not backed by a reply. A request for page 0 is sent when there is no data or
         * the cache reports isStale(2000L). The cache is cleared only when it had no data, so
         * stale rows stay visible while the refresh is in flight.
         */
        void open() {
            BadgeBoxClientCache cache = BadgeBoxClientCache.get();
            if (cache.hasData()) {
                filter = cache.getFilter();
                sort = cache.getSort();
            }
            if (!cache.hasData() || cache.isStale(2000L)) {
                request(0, !cache.hasData());
            }
        }

        /**
         * Runs on every invalidate. It re-reads the cache singleton each time, so it always shows
         * the latest server page. earnedCount is the size of the earned-badge ledger map and feeds
         * both the toggle label and the Badges metric.
         */
        UiNode build(UiController value) {
            controller = value;
            BadgeBoxClientCache cache = BadgeBoxClientCache.get();
            int earnedCount = ClientLeagueData.getEarnedBadges().size();
            // The toggle label names the view you would switch to, with the earned count as its
            // argument. Refresh reloads the current page with clear set, and it is enabled only in
            // the gym view and while the cache allows a new request.
            UiNode header = Ui.toolbar(
                    Ui.flexSpacer(),
                    Ui.button(key("badge:toggle"),
                                    Component.translatable(showBadges
                                                    ? "gui.brecher_trainers.badge_box.show_gyms"
                                                    : "gui.brecher_trainers.badge_box.show_badges",
                                    earnedCount),
                                    () -> { showBadges = !showBadges; controller.invalidate(); })
                            .controlSize(UiControlSize.COMPACT),
                    Ui.button(key("badge:refresh"), "Refresh",
                                    () -> request(cache.getPageIndex(), true))
                            .withModifier(UiModifier.builder()
                                    .enabled(!showBadges && cache.canIssueRequest())
                                    .controlSize(UiControlSize.COMPACT).build()));
            // Option ids are passed to BadgeBoxFilter.valueOf and BadgeBoxSort.valueOf, so
            // filterOptions and sortOptions must use the exact constant names, or valueOf throws
            // IllegalArgumentException. Any change to the filter or sort resets to page 0 and
            // clears the cache, because the old rows no longer match.
            UiNode controls = Ui.toolbar(
                    Ui.select(key("badge:filter"), filterOptions(), filter.name(), next -> {
                                filter = BadgeBoxFilter.valueOf(next);
                                request(0, true);
                            })
                            .withModifier(grow(1f)),
                    Ui.select(key("badge:sort"), sortOptions(), sort.name(), next -> {
                                sort = BadgeBoxSort.valueOf(next);
                                request(0, true);
                            })
                            .withModifier(grow(1f)));
            // The body picks one of four states in order: no data (loading while a request is in
            // flight, otherwise a timed-out message), no registered gyms at all, no gyms matching
            // the filter, and finally the row list.
            UiNode body;
            if (!cache.hasData()) {
                body = Ui.section(Ui.indeterminateMeter(),
                        Ui.heading(cache.isRequestInFlight()
                                ? "Loading league gyms…" : "Badge Box unavailable"),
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
                // The virtual list keys each row by gym UUID, the same key gymRow puts on its
                // section, so rows keep their identity when the page reloads or reorders. Rows are
                // estimated at 26 and then measured, and the list is capped at 154 high.
                body = Ui.virtualList(key("badge:scroll"), UiVirtualListSpec.builder(
                                gyms, gym -> key("badge:row:" + gym.gymUUID()),
                                (rowKey, gym) -> gymRow(gym))
                        .estimatedExtent(26).overscan(2)
                        .extentMode(UiVirtualExtentMode.MEASURED).build())
                        .withModifier(cappedHeight(154));
            }
            // Without player stats from the server, only the locally known badge count is shown.
            // With stats, the grid shows LP, record, unique clears measured against the registry
            // gym count, and badges.
            BadgeBoxPlayerStats stats = cache.getCachedStats();
            UiNode statsNode = stats == null
                    ? Ui.autoGrid(90, metric(
                            Component.translatable(
                                    "gui.brecher_trainers.badge_box.metric.badges").getString(),
                            Integer.toString(earnedCount), UiTone.ACCENT))
                    : Ui.autoGrid(90,
                            metric("League Points", Integer.toString(stats.currentLP()),
                                    UiTone.ACCENT),
                            metric("Record", stats.getFormattedRecord(), UiTone.INFORMATION),
                            metric("Unique Clears",
                                    stats.getFormattedUnique(cache.getTotalRegistryGymCount()),
                                    UiTone.SUCCESS),
                            metric(Component.translatable(
                                            "gui.brecher_trainers.badge_box.metric.badges")
                                            .getString(),
                                    Integer.toString(earnedCount), UiTone.ACCENT));
            // The gallery view returns early with just the header, so it has no filter, sort or
            // paging controls.
            if (showBadges) {
                return page(header, Ui.column(statsNode, badgeGallery()));
            }
            // Previous and Next request neighbouring pages without clearing, so the current rows
            // stay visible until the reply arrives. The label is 1-based: with page index 2 of 3
            // it reads "Page 3 / 3", and Next is disabled because 2 + 1 is not below 3.
            UiNode paging = Ui.toolbar(
                    Ui.button(key("badge:previous"), "← Previous",
                                    () -> request(cache.getPageIndex() - 1, false))
                            .withModifier(UiModifier.builder()
                                    .enabled(cache.canIssueRequest()
                                            && cache.getPageIndex() > 0)
                                    .controlSize(UiControlSize.COMPACT).build()),
                    Ui.text("Page " + (cache.getPageIndex() + 1)
                                    + " / " + cache.getPageCount())
                            .withModifier(grow(1f)),
                    Ui.button(key("badge:next"), "Next →",
                                    () -> request(cache.getPageIndex() + 1, false))
                            .withModifier(UiModifier.builder()
                                    .enabled(cache.canIssueRequest()
                                            && cache.getPageIndex() + 1 < cache.getPageCount())
                                    .controlSize(UiControlSize.COMPACT).build()));
            return page(header, Ui.column(statsNode, controls, body), paging);
        }

        /**
         * Orders earned badges newest first by award time. Ties fall back to the gym UUID string,
         * so the order stays the same from one rebuild to the next.
         */
        private UiNode badgeGallery() {
            List<BadgeLedgerSyncPacket.BadgeLedgerEntry> badges = ClientLeagueData.getEarnedBadges()
                    .values().stream()
                    .sorted(Comparator
                            .comparingLong(
                                    BadgeLedgerSyncPacket.BadgeLedgerEntry::awardedAtMs)
                            .reversed()
                            .thenComparing(entry -> entry.gymUUID().toString()))
                    .toList();
            // With no earned badges, the gallery shows a translated empty-state section instead of
            // an empty grid.
            if (badges.isEmpty()) {
                return Ui.section(
                        Ui.badge(Component.translatable(
                                "gui.brecher_trainers.badge_box.gallery.empty_chip"),
                                UiTone.INFORMATION),
                        Ui.heading(Component.translatable(
                                "gui.brecher_trainers.badge_box.gallery.empty_title")),
                        Ui.wrappedText(Component.translatable(
                                "gui.brecher_trainers.badge_box.gallery.empty_body")));
            }
            // The display stacks take the local player's UUID and name. When there is no local
            // player, an all-zero UUID and the literal name "Player" are passed instead.
            Minecraft minecraft = Minecraft.getInstance();
            UUID playerUUID = minecraft.player == null
                    ? new UUID(0L, 0L) : minecraft.player.getUUID();
            String playerName = minecraft.player == null
                    ? "Player" : minecraft.player.getGameProfile().getName();
            // Each slot is keyed by gym UUID, which the ledger map is keyed by, so slots keep a
            // stable identity across rebuilds.
            List<UiNode> slots = badges.stream()
                    .map(entry -> Ui.itemSlot(
                                    ClientBadgeData.createDisplayStack(
                                            entry, playerUUID, playerName),
                                    UiItemTooltipPolicy.VANILLA, UiTooltip.EMPTY)
                            .toBuilder().key(key("badge:earned:" + entry.gymUUID())).build())
                    .toList();
            // The gallery scrolls inside a grid of 36-wide cells and is capped at 148 high.
            return Ui.scroll(key("badge:gallery"),
                            Ui.autoGrid(36, slots.toArray(UiNode[]::new)))
                    .withModifier(cappedHeight(148));
        }

        /**
         * Builds one gym row. The cooldown counts as ready at zero or below, so a negative
         * remaining time also shows READY, in success tone. Travel sends a teleport request for
         * the gym and closes the screen. The button is disabled, and reads "No anchor", when the
         * gym has no anchor.
         */
        private UiNode gymRow(BadgeBoxGymData gym) {
            BadgeBoxClientCache cache = BadgeBoxClientCache.get();
            long cooldown = cache.getGymCooldownRemainingSeconds(gym.gymUUID());
            boolean ready = cooldown <= 0L;
            UiNode go = Ui.button(key("badge:gym:" + gym.gymUUID()),
                            gym.hasAnchor() ? "Travel" : "No anchor", () -> {
                                Services.network().sendToServer(
                                        new TeleportRequestPacket(gym.gymUUID()));
                                controller.close();
                            })
                    .withModifier(enabled(gym.hasAnchor()));
            // The type name replaces underscores with spaces, so a constant named A_B shows as "A
            // B". The button's modifier is built from go.modifier(), so the enabled flag set above
            // is kept while the dense size is added.
            UiNode row = Ui.toolbar(
                    Ui.text(gym.displayName() + " • " + gym.ownerName() + " • "
                            + gym.gymType().name().replace('_', ' '))
                            .withModifier(grow(1f)),
                    Ui.badge(gym.effectiveLP() + " LP", UiTone.ACCENT),
                    Ui.badge(ready ? "READY"
                                    : BadgeBoxClientCache.formatCooldown(cooldown),
                            ready ? UiTone.SUCCESS : UiTone.WARNING),
                    go.withModifier(go.modifier().toBuilder()
                            .controlSize(UiControlSize.DENSE).build()));
            // The section is keyed like the virtual-list row key, so the list and the node agree
            // on identity.
            return Ui.section(row).toBuilder()
                    .key(key("badge:row:" + gym.gymUUID())).build();
        }

        /**
         * Does nothing for a negative page or while the cache refuses new requests. Upper bounds
         * are not checked here; the paging buttons keep within the page count. Clearing first
         * makes build show the loading state. Each request takes a fresh id from the cache.
         * invalidate is skipped while controller is still null, because open() can call this
         * before the first build.
         */
        private void request(int page, boolean clear) {
            BadgeBoxClientCache cache = BadgeBoxClientCache.get();
            if (page < 0 || !cache.canIssueRequest()) return;
            if (clear) cache.clear();
            Services.network().sendToServer(new BadgeBoxRefreshPacket(
                    filter, sort, page, cache.nextRequestId()));
            if (controller != null) controller.invalidate();
        }

        /**
         * Rebuilds when the cache data, the badge ledger, the badge definitions or the wall-clock
         * second changes. The per-second check keeps the cooldown badges in the gym rows counting
         * down.
         */
        void tick(UiController ignored) {
            BadgeBoxClientCache cache = BadgeBoxClientCache.get();
            long second = System.currentTimeMillis() / 1000L;
            long nextLedgerRevision = ClientLeagueData.getBadgeLedgerVersion();
            long nextDefinitionRevision = ClientBadgeData.dataVersion();
            if (revision != cache.getDataVersion() || second != lastSecond
                    || ledgerRevision != nextLedgerRevision
                    || definitionRevision != nextDefinitionRevision) {
                revision = cache.getDataVersion();
                lastSecond = second;
                ledgerRevision = nextLedgerRevision;
                definitionRevision = nextDefinitionRevision;
                controller.invalidate();
            }
        }
    }

    /**
     * Tracks the current guide page. GuideBookContent is fetched again on each build, so reloaded
     * content is picked up on the next rebuild.
     */
    private static final class GuideState {
        private int page;
        private UiController controller;

        UiNode build(UiController value) {
            controller = value;
            GuideBookContent content = GuideBookContent.get();
            int total = content.getTotalPages();
            // Clamps the page into the current content, since content can shrink after a reload.
            // With 5 pages and page 7, min(7, 4) gives 4. With 0 pages the upper bound is max(0,
            // -1) = 0, so page becomes 0.
            page = Math.max(0, Math.min(page, Math.max(0, total - 1)));
            // The empty branch keeps getPage from being asked for a page in empty content.
            // Otherwise orElseThrow throws NoSuchElementException if getPage returns empty for the
            // clamped index.
            UiNode body = total == 0
                    ? Ui.section(Ui.badge("EMPTY", UiTone.WARNING),
                    Ui.heading("Guide content unavailable"),
                    Ui.wrappedText(
                            "Reload resources or reconnect to restore the Trainer's Handbook."))
                    : guidePage(content.getPage(page).orElseThrow(), content);
            // The counter is 1-based and reads "Page 0 / 0" when there is no content. Next is
            // enabled only while page + 1 is below the total.
            UiNode navigation = Ui.toolbar(
                    Ui.button(key("guide:previous"), "← Previous", () -> move(-1))
                            .withModifier(UiModifier.builder()
                                    .enabled(page > 0).controlSize(UiControlSize.COMPACT)
                                    .build()),
                    Ui.text(categoryName(content)).withModifier(grow(1f)),
                    Ui.text("Page " + (total == 0 ? 0 : page + 1) + " / " + total)
                            .withModifier(grow(1f)),
                    Ui.button(key("guide:next"), "Next →", () -> move(1))
                            .withModifier(UiModifier.builder()
                                    .enabled(page + 1 < total)
                                    .controlSize(UiControlSize.COMPACT).build()));
            // The page body scrolls inside a box capped at 274 high, so long pages do not stretch
            // the window.
            return page(navigation,
                    Ui.scroll(key("guide:page-scroll"), body).withModifier(cappedHeight(274)));
        }

        /**
         * Dispatches on the concrete page type with pattern-matching instanceof, checking text,
         * image, item showcase, crafting hint and table of contents in that order. Any other type
         * falls through to a danger badge that prints its getType value.
         */
        private UiNode guidePage(GuideBookPage current, GuideBookContent content) {
            if (current instanceof TextPageData textPage) {
                return Ui.section(heading(textPage.titleKey()),
                        Ui.wrappedText(Component.translatable(textPage.bodyKey())));
            }
            // ResourceLocation.tryParse returns null for a malformed id, which turns into an
            // INVALID IMAGE badge instead of an exception. A valid texture is drawn from a 114 by
            // 100 region at the origin, scaled to fit. An empty caption key leaves a zero-size
            // spacer.
            if (current instanceof ImagePageData imagePage) {
                ResourceLocation texture =
                        ResourceLocation.tryParse(imagePage.imageResource());
                UiNode image = texture == null
                        ? Ui.badge("INVALID IMAGE", UiTone.DANGER)
                        : Ui.imageRegion(texture, 114, 100, 0, 0, 114, 100,
                        UiNodePayload.ImageScale.FIT);
                return Ui.section(heading(imagePage.titleKey()), image,
                        imagePage.captionKey().isEmpty()
                                ? Ui.spacer(0, 0)
                                : Ui.wrappedText(
                                Component.translatable(imagePage.captionKey())));
            }
            // Each showcase id goes through stack(), so an unparseable or unregistered id shows as
            // a barrier item instead of failing. Slots are keyed by the item id.
            if (current instanceof ItemShowcasePageData showcasePage) {
                List<UiNode> items = showcasePage.items().stream()
                        .map(id -> Ui.itemSlot(stack(id),
                                        UiItemTooltipPolicy.VANILLA, UiTooltip.EMPTY)
                                .toBuilder().key(key("guide:item:" + id)).build())
                        .toList();
                return Ui.section(heading(showcasePage.titleKey()),
                        Ui.autoGrid(36, items.toArray(UiNode[]::new)),
                        translated(showcasePage.descriptionKey()));
            }
            // Shows the result item and an ingredient grid, both resolved through stack() with the
            // same barrier fallback. The optional description comes from translated(), which skips
            // a null or empty key.
            if (current instanceof CraftingHintPageData hintPage) {
                List<UiNode> ingredients = hintPage.ingredients().stream()
                        .map(id -> Ui.itemSlot(stack(id))).toList();
                return Ui.section(heading(hintPage.titleKey()),
                        Ui.heading("Result"), Ui.itemSlot(stack(hintPage.resultItem())),
                        Ui.heading("Ingredients"),
                        Ui.autoGrid(36, ingredients.toArray(UiNode[]::new)),
                        translated(hintPage.descriptionKey()));
            }
            // Each category button jumps to the first page index that the content reports for that
            // category and rebuilds. resolveCategories decides which of the listed ids produce
            // buttons.
            if (current instanceof TableOfContentsPageData contentsPage) {
                List<UiNode> categories = content.resolveCategories(
                                contentsPage.categoryIds()).stream()
                        .map(category -> Ui.button(
                                key("guide:category:" + category.id()),
                                Component.translatable(category.nameKey()), () -> {
                                    // The index is stored without bounds checks here, because the
                                    // next build clamps page into the content's range.
                                    page = content.getPageIndexForCategory(category.id());
                                    controller.invalidate();
                                }))
                        .toList();
                return Ui.section(heading(contentsPage.titleKey()),
                        Ui.column(categories.toArray(UiNode[]::new)));
            }
            return Ui.section(Ui.badge("UNSUPPORTED PAGE", UiTone.DANGER),
                    Ui.wrappedText("Unknown guide page type: " + current.getType()));
        }

        /**
         * Returns an empty string when the current page has no category, leaving that label blank
         * in the toolbar.
         */
        private String categoryName(GuideBookContent content) {
            return content.getCategoryForPage(page)
                    .map(c -> Component.translatable(c.nameKey()).getString()).orElse("");
        }

        /**
         * Clamps the result into [0, total - 1]. With 3 pages at page 2, delta +1 gives min(2, 3)
         * = 2, so the page stays put. With 0 pages, min(-1, page + delta) is -1 and max lifts it
         * to 0.
         */
        private void move(int delta) {
            page = Math.max(0, Math.min(
                    GuideBookContent.get().getTotalPages() - 1, page + delta));
            controller.invalidate();
        }

        /**
         * A positive vertical scroll (wheel up) goes back a page, and a negative one goes forward.
         * The method returns true only when the page actually changed, so scrolling past either
         * end is reported as not handled. Horizontal-only scrolls, where sy is 0, are ignored.
         */
        boolean scroll(UiController ignored, double x, double y, double sx, double sy) {
            if (sy == 0) return false;
            int old = page;
            move(sy > 0 ? -1 : 1);
            return page != old;
        }
    }

    /**
     * Holds the server's rules snapshot for one gym plus one local flag for the team preview. Only
     * previewExpanded changes after construction, and the rebuilds it triggers happen only through
     * the preview buttons.
     */
    private static final class RulesState {
        private final BlockPos pos;
        private final GymBattleConfig config;
        private final boolean owner;
        private final boolean eligible;
        private final List<String> messages;
        private final String trainerName;
        private final List<OpenGymRulesScreenPacket.TeamPreviewEntry> team;

        private boolean previewExpanded;
        private UiController controller;

        RulesState(BlockPos pos, GymBattleConfig config, boolean owner,
                   boolean eligible, List<String> messages, String trainerName,
                   List<OpenGymRulesScreenPacket.TeamPreviewEntry> team) {
            this.pos = pos;
            this.config = config;
            this.owner = owner;
            this.eligible = eligible;
            this.messages = messages;
            this.trainerName = trainerName;
            this.team = team;
        }

        /**
         * Assembles the status header, the four rule cards, the clause row, the party section, the
         * feedback badge and the Close and Challenge footer.
         */
        UiNode build(UiController value) {
            controller = value;
            // The party-size card reads PASS when the team fits the configured size, or when no
            // team preview was sent; otherwise it reads CHECK in warning tone.
            UiNode summary = rulesSummaryGrid(
                    ruleCard("Battle format", config.format().getDisplayName(),
                            "RULE", UiTone.INFORMATION),
                    ruleCard("Party size", partyCount(),
                            partyFits() ? "PASS" : "CHECK",
                            partyFits() ? UiTone.SUCCESS : UiTone.WARNING),
                    ruleCard("Type", config.typeRestriction().getDisplayName(),
                            "RULE", UiTone.INFORMATION),
                    ruleCard("Level range", levelRange(), "RULE", UiTone.INFORMATION));
            // One badge per enabled clause, with its short name upper-cased using Locale.ROOT so
            // the text does not change with the player's locale. The tone comes from clauseTone.
            List<UiNode> clauses = config.enabledClauses().stream()
                    .map(clause -> Ui.badge(clause.getShortName().toUpperCase(Locale.ROOT),
                    clauseTone(clause))).toList();
            UiNode clausePanel = Ui.toolbar(Ui.text("Clauses"),
                    clauses.isEmpty()
                            ? Ui.text("No clauses enabled")
                            : Ui.flow(clauses.toArray(UiNode[]::new))
                                    .withModifier(gap(UiSpacing.XS)));
            // The expanded team grid shows only when the preview is on and a team was sent.
            // Otherwise a summary row is shown, whose preview button is disabled for an empty
            // team. Both branches use the key rules:preview, so the toggle keeps its identity as
            // the layout switches.
            UiNode party = previewExpanded && !team.isEmpty()
                    ? Ui.column(Ui.toolbar(Ui.text("Selected Team").withModifier(grow(1f)),
                            Ui.badge(team.size() + " READY", UiTone.SUCCESS),
                            Ui.button(key("rules:preview"), "Hide team", () -> {
                                previewExpanded = false;
                                controller.invalidate();
                            }).controlSize(UiControlSize.DENSE)),
                            Ui.scroll(key("rules:team-scroll"),
                                    Ui.autoGrid(92, teamCards())).withModifier(cappedHeight(106)))
                    : Ui.toolbar(Ui.text(partySummary()).withModifier(grow(1f)),
                    Ui.button(key("rules:preview"),
                            previewExpanded ? "Hide team" : "Preview team", () -> {
                                previewExpanded = !previewExpanded;
                                controller.invalidate();
                            }).withModifier(enabled(!team.isEmpty())));
            // Shows the server's messages, or a generic line, in danger tone when the player is
            // ineligible.
            UiNode feedback = Ui.badge(feedbackMessage(),
                    eligible ? UiTone.INFORMATION : UiTone.DANGER);
            // Sends a challenge for the gym at the stored position and closes the screen. The
            // button is enabled only when the snapshot marked the player as eligible; the server
            // receives only the position.
            UiNode challenge = Ui.button(key("rules:challenge"), "Challenge", () -> {
                        Services.network().sendToServer(new ChallengeGymPacket(pos));
                        controller.close();
                    })
                    .withModifier(UiModifier.builder()
                            .enabled(eligible)
                            .tone(UiTone.ACCENT).build());
            // The header always uses warning tone for its first badge, whose text tells an owner's
            // preview apart from a real challenge.
            UiNode status = Ui.toolbar(
                    Ui.badge(owner ? "OWNER PREVIEW" : "GYM CHALLENGE", UiTone.WARNING),
                    Ui.heading(trainerName).withModifier(grow(1f)),
                    Ui.badge(eligible ? "ELIGIBLE" : "INELIGIBLE",
                            eligible ? UiTone.SUCCESS : UiTone.DANGER));
            UiNode body = Ui.column(summary, clausePanel, party, feedback)
                    .withModifier(UiModifier.builder().gap(UiSpacing.SM).build());
            return page(status, body,
                    Ui.toolbar(Ui.flexSpacer(),
                            Ui.button(key("rules:close"), "Close", controller::close),
                            challenge));
        }

        /**
         * Builds one card per team entry. Keys combine the list index and species id, so two
         * entries of the same species still get distinct keys. The badge shows the 1-based slot
         * number.
         */
        private UiNode[] teamCards() {
            UiNode[] cards = new UiNode[team.size()];
            for (int index = 0; index < team.size(); index++) {
                OpenGymRulesScreenPacket.TeamPreviewEntry entry = team.get(index);
                String species = speciesName(entry);
                cards[index] = Ui.panel(Ui.toolbar(
                        Ui.badge(Integer.toString(index + 1), UiTone.INFORMATION),
                        Ui.heading(species).withModifier(grow(1f)),
                        Ui.text("Lv. " + entry.level())))
                        .toBuilder()
                        .key(key("rules:team:" + index + ":" + entry.speciesId()))
                        .build();
            }
            return cards;
        }

        /**
         * With 3 team entries and a team size of 6 this gives "3 of 6". With no team preview it
         * gives "Max 6".
         */
        private String partyCount() {
            return team.isEmpty()
                    ? "Max " + config.teamSize().getCount()
                    : team.size() + " of " + config.teamSize().getCount();
        }

        /**
         * An empty team counts as fitting, because the client then has nothing to check against
         * the limit.
         */
        private boolean partyFits() {
            return team.isEmpty() || team.size() <= config.teamSize().getCount();
        }

        /**
         * Lists the prettified species names joined by commas. With no team, it says the preview
         * is disabled for this challenge.
         */
        private String partySummary() {
            if (team.isEmpty()) return "Team preview is disabled for this challenge.";
            return "Selected party • " + String.join(", ",
                    team.stream().map(this::speciesName).toList());
        }

        /**
         * Drops everything up to the first colon, then prettifies the rest. An id "ns:long_name"
         * becomes "Long name". An id without a colon is prettified whole.
         */
        private String speciesName(OpenGymRulesScreenPacket.TeamPreviewEntry entry) {
            int separator = entry.speciesId().indexOf(':');
            return pretty(separator < 0
                    ? entry.speciesId() : entry.speciesId().substring(separator + 1));
        }

        /**
         * With min 10 and cap 50 both on, this gives "10–50". Only the minimum gives "10+", only
         * the cap gives "≤ 50", and neither gives "Open".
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
         * Server messages take priority and are joined with single spaces. The generic sentences
         * are used only when the server sent none.
         */
        private String feedbackMessage() {
            if (!messages.isEmpty()) return String.join(" ", messages);
            return eligible ? "Your party meets the challenge requirements."
                    : "Your party does not meet the challenge requirements.";
        }
    }

    /**
     * Redraws the controller menu whenever the menu's client sync revision or the badge definition
     * data changes. Both counters start at -1 and are compared on each tick.
     */
    private static final class ControllerState {
        private final GymControllerMenu menu;
        private UiController controller;
        private int revision = -1;
        private long badgeRevision = -1L;

        ControllerState(GymControllerMenu menu) {
            this.menu = menu;
        }

        /**
         * Shows status badges and the reset action, the badge assignment section, and the
         * linked-block list with per-row and bulk unlink.
         */
        UiNode build(UiController value) {
            controller = value;
            List<GymControllerMenu.LinkedBlockData> linkedBlocks = menu.getLinkedBlocks();
            UiNode statusBadges = Ui.flow(
                            Ui.badge(menu.isGymCompleted()
                                    ? "Arena completed" : "Arena ready",
                                    menu.isGymCompleted()
                                            ? UiTone.SUCCESS : UiTone.INFORMATION),
                            Ui.badge(menu.getCooldownMinutes() + " min cooldown",
                                    UiTone.INFORMATION),
                            Ui.badge(linkedBlocks.size() + " links", UiTone.ACCENT))
                    .withModifier(UiModifier.builder()
                            .gap(UiSpacing.SM)
                            .size(UiSizeConstraints.grow(1f))
                            .build());
            // Reset opens a confirmation modal instead of resetting at once, because it wipes
            // arena progress and all linked block state.
            UiNode status = Ui.toolbar(
                            statusBadges,
                            Ui.button(key("controller:reset"), "Reset gym",
                                            () -> confirmReset(value))
                                    .withModifier(UiModifier.builder()
                                            .tone(UiTone.WARNING)
                                            .controlSize(UiControlSize.COMPACT).build()))
                    .withModifier(gap(UiSpacing.MD));
            UiNode badge = badgeSection(value);
            // Rows are keyed through linkedBlockKey, the same key row() puts on each section, so
            // list identity and node identity agree. The list is capped at 130 high.
            UiNode links = linkedBlocks.isEmpty()
                    ? Ui.section(Ui.badge("EMPTY", UiTone.WARNING),
                    Ui.wrappedText("No trainer spawners, puzzle blocks, or triggers are linked."))
                    : Ui.virtualList(key("controller:links"),
                            UiVirtualListSpec.builder(
                                    linkedBlocks, this::linkedBlockKey,
                                    (rowKey, block) -> row(block))
                                    .estimatedExtent(24).overscan(2)
                                    .extentMode(UiVirtualExtentMode.MEASURED).build())
                            .withModifier(cappedHeight(130));
            // The footer's Unlink all button is disabled when nothing is linked.
            return page(status, Ui.column(badge,
                            Ui.toolbar(Ui.heading("Linked Arena Blocks"),
                                            Ui.flexSpacer(),
                                            Ui.text(linkedBlocks.size() + " total"))
                                    .withModifier(UiModifier.builder()
                                            .padding(UiInsets.symmetric(2, 0)).build()),
                            links),
                    Ui.toolbar(
                            Ui.button(key("controller:unlink-all"), "Unlink all",
                                            this::unlinkAll)
                                    .withModifier(UiModifier.builder()
                                            .enabled(!linkedBlocks.isEmpty())
                                            .controlSize(UiControlSize.COMPACT).build()),
                            Ui.flexSpacer(),
                            Ui.button(key("controller:close"), "Close", value::close)));
        }

        /**
         * Shows the resolved badge, its name, and whether it follows the gym type's default or was
         * assigned. The change button is enabled for permission level 2 operators or the gym's
         * owner. This check only enables the button; the badge is set by the server when it
         * handles GymBadgeConfigPacket.
         */
        private UiNode badgeSection(UiController value) {
            // An empty id (no badge resolved) reads as null, as does a malformed id for tryParse.
            // That null carries through to the preview stack and selects the "unavailable" name
            // below.
            String resolvedBadgeId = menu.getResolvedBadgeId();
            ResourceLocation resolvedId = resolvedBadgeId.isEmpty() ? null : ResourceLocation.tryParse(resolvedBadgeId);
            ItemStack preview = ClientBadgeData.createPreviewStack(resolvedId);
            // Name lookup order: the badge definition's display name, then the translated
            // "unavailable" text when there is no id, then the raw id string when a definition is
            // missing.
            Component displayName = ClientBadgeData.get(resolvedId)
                    .<Component>map(view -> Component.literal(view.displayName()))
                    .orElseGet(() -> resolvedId == null
                            ? Component.translatable(
                                    "gui.brecher_trainers.gym_controller.badge.unavailable")
                            : Component.literal(resolvedId.toString()));
            // An empty explicit badge id means the gym uses its type's default, even though the
            // resolved id above may be non-empty. The type name falls back to "Gym" when the block
            // entity is absent.
            boolean followsDefault = menu.getBadgeId().isEmpty();
            GymControllerBlockEntity gym = menu.getBlockEntity();
            String typeName = gym == null ? "Gym" : gym.getGymType().getDisplayName();
            LocalPlayer localPlayer = Minecraft.getInstance().player;
            boolean operator = localPlayer != null && localPlayer.hasPermissions(2);
            boolean canAssign = operator || (localPlayer != null && gym != null
                    && gym.isOwner(localPlayer.getUUID()));
            List<UiNode> assignment = new ArrayList<>();
            assignment.add(Ui.toolbar(
                    Ui.text(Component.translatable("gui.brecher_trainers.gym_controller.badge.section")),
                    Ui.itemSlot(preview, UiItemTooltipPolicy.VANILLA, UiTooltip.EMPTY)
                            .toBuilder().key(key("controller:badge:preview")).build(),
                    Ui.column(Ui.heading(displayName), Ui.text(followsDefault
                            ? Component.translatable(
                            "gui.brecher_trainers.gym_controller.badge.default_for", typeName)
                            : Component.translatable(
                            "gui.brecher_trainers.gym_controller.badge.assigned")))
                            .withModifier(grow(1f)),
                    Ui.button(key("controller:badge:change"),
                                    Component.translatable(
                                            "gui.brecher_trainers.gym_controller.badge.change"),
                                    () -> openBadgePicker(value))
                            .withModifier(UiModifier.builder()
                                    .enabled(canAssign)
                                    .controlSize(UiControlSize.COMPACT)
                                    .align(UiAlignment.Horizontal.STRETCH,
                                            UiAlignment.Vertical.CENTER)
                                    .build()))
                    .withModifier(gap(UiSpacing.MD)));
            // Players who cannot reassign see a short explanation below the disabled button.
            if (!canAssign) {
                assignment.add(Ui.wrappedText(Component.translatable(
                        "gui.brecher_trainers.gym_controller.badge.change_owner_only")));
            }
            // Flags a resolved id that has no badge definition on the client, naming the id.
            if (menu.isBadgeDefinitionMissing()) {
                assignment.add(Ui.badge(Component.translatable(
                        "gui.brecher_trainers.gym_controller.badge.definition_missing",
                        menu.getResolvedBadgeId()), UiTone.DANGER));
            }
            return Ui.section(Ui.column(assignment.toArray(UiNode[]::new)));
        }

        /**
         * The modal body is a lambda, so it is evaluated again on each modal build. It shows a
         * loading meter until the client badge data is ready, then offers the default choice
         * first, followed by one choice per known badge.
         */
        private void openBadgePicker(UiController value) {
            value.openModal(UiModalSpec.builder(
                    Component.translatable(
                            "gui.brecher_trainers.gym_controller.badge.picker.title"),
                    modal -> {
                        if (!ClientBadgeData.isReady()) {
                            return Ui.section(Ui.indeterminateMeter(),
                                    Ui.wrappedText(Component.translatable(
                                            "gui.brecher_trainers.gym_controller.badge.picker.loading")));
                        }
                        LocalPlayer localPlayer = Minecraft.getInstance().player;
                        boolean operator = localPlayer != null
                                && localPlayer.hasPermissions(2);
                        List<UiNode> choices = new ArrayList<>();
                        GymControllerBlockEntity gym = menu.getBlockEntity();
                        // Without a block entity there is no gym type, so the default id is null.
                        // The default choice's label then uses the translated "unavailable" text.
                        ResourceLocation defaultId = gym == null ? null
                                : ClientBadgeData.defaultFor(gym.getGymType());
                        Component defaultName = ClientBadgeData.get(defaultId)
                                .<Component>map(view -> Component.literal(view.displayName()))
                                .orElseGet(() -> defaultId == null
                                        ? Component.translatable(
                                        "gui.brecher_trainers.gym_controller.badge.unavailable")
                                        : Component.literal(defaultId.toString()));
                        // The default choice sends an empty badge id, which the server is told to
                        // store. Its key suffix is the literal "default"; badge ids always print
                        // as namespace:path with a colon, so it cannot collide with them.
                        choices.add(badgeChoice("default", "", defaultId,
                                Component.translatable(
                                        "gui.brecher_trainers.gym_controller.badge.picker.default",
                                        defaultName), modal));
                        // Every known badge gets a choice keyed and labelled by its own id and
                        // display name.
                        for (ClientBadgeData.BadgeView badge : ClientBadgeData.all()) {
                            choices.add(badgeChoice(badge.id().toString(), badge.id().toString(),
                                    badge.id(),
                                    Component.literal(badge.displayName()), modal));
                        }
                        // Only permission level 2 operators see the generation row. Its button
                        // opens a second confirmation instead of bumping at once; other players
                        // get an empty spacer.
                        UiNode generation = operator
                                ? Ui.toolbar(Ui.text(Component.translatable(
                                                        "gui.brecher_trainers.gym_controller.badge.generation",
                                                        menu.getBadgeGeneration()))
                                                .withModifier(grow(1f)),
                                        Ui.button(key("controller:badge:bump"), Component.translatable(
                                                        "gui.brecher_trainers.gym_controller.badge.new_generation"),
                                                        () -> confirmBadgeGeneration(modal))
                                                .withModifier(tone(UiTone.WARNING)))
                                : Ui.spacer(0, 0);
                        // The choices form a scrolling grid of 76-wide cells capped at 232 high,
                        // above a Cancel button that dismisses the modal.
                        return Ui.section(generation,
                                Ui.scroll(key("controller:badge:picker:grid"),
                                                Ui.autoGrid(76, choices.toArray(UiNode[]::new)))
                                        .withModifier(cappedHeight(232)),
                                Ui.toolbar(Ui.flexSpacer(), Ui.button(
                                                key("controller:badge:picker:cancel"),
                                                Component.translatable(
                                                        "gui.brecher_trainers.gym_controller.badge.picker.cancel"),
                                                modal::dismissModal)));
                    })
                    .window(PICKER_WINDOW)
                    .build());
        }

        /**
         * Each choice sends SET_BADGE with the badge id and menu.getBadgeGeneration(), both read
         * when the choice is clicked, and then dismisses the picker.
         */
        private UiNode badgeChoice(String keySuffix, String badgeId,
                                    ResourceLocation previewId, Component label,
                                    UiController modal) {
            return Ui.actionSurface(key("controller:badge:choice:" + keySuffix), () -> {
                        Services.network().sendToServer(new GymBadgeConfigPacket(
                                menu.getBlockPos(), GymBadgeConfigPacket.Action.SET_BADGE,
                                badgeId, menu.getBadgeGeneration()));
                        modal.dismissModal();
                    },
                    Ui.itemSlot(ClientBadgeData.createPreviewStack(previewId),
                            UiItemTooltipPolicy.VANILLA, UiTooltip.EMPTY),
                    Ui.text(label));
        }

        /**
         * Opened from the picker, so value here is the picker's controller. Confirm sends
         * BUMP_GENERATION with the current badge id and generation. Both buttons dismiss through
         * the confirmation's own controller.
         */
        private void confirmBadgeGeneration(UiController value) {
            value.openModal(UiModalSpec.builder(
                    Component.translatable(
                            "gui.brecher_trainers.gym_controller.badge.bump.title"),
                    modal -> Ui.section(
                            Ui.wrappedText(Component.translatable(
                                    "gui.brecher_trainers.gym_controller.badge.bump.warning")),
                            Ui.toolbar(
                                    Ui.button(key("controller:badge:bump:confirm"),
                                                    Component.translatable(
                                                            "gui.brecher_trainers.gym_controller.badge.bump.confirm"),
                                                    () -> {
                                                        Services.network().sendToServer(
                                                                new GymBadgeConfigPacket(
                                                                        menu.getBlockPos(),
                                                                        GymBadgeConfigPacket.Action.BUMP_GENERATION,
                                                                        menu.getBadgeId(),
                                                                        menu.getBadgeGeneration()));
                                                        modal.dismissModal();
                                                    })
                                            .withModifier(tone(UiTone.DANGER)),
                                    Ui.button(key("controller:badge:bump:cancel"),
                                            Component.translatable(
                                                    "gui.brecher_trainers.gym_controller.badge.bump.cancel"),
                                            modal::dismissModal))))
                    .window(CONFIRM_WINDOW)
                    .build());
        }

        /**
         * The key joins the block's type name with its position packed into a long by
         * BlockPos.asLong, so two blocks of one type at different positions get different keys.
         */
        private UiKey linkedBlockKey(GymControllerMenu.LinkedBlockData block) {
            return key("controller:row:" + block.getTypeName() + ":" + block.pos.asLong());
        }

        /**
         * The status column has a fixed width of 60, so the status badges line up across rows
         * whatever the text length. Defeated blocks show in success tone.
         */
        private UiNode row(GymControllerMenu.LinkedBlockData block) {
            String id = block.getTypeName() + ":" + block.pos.asLong();
            UiNode statusColumn = Ui.stack(centeredStatusBadge(block.getStatusText(),
                    block.isDefeated ? UiTone.SUCCESS : UiTone.INFORMATION))
                    .withModifier(UiModifier.builder()
                            .size(UiSizeConstraints.width(60, 60, 60)).build());
            UiNode row = Ui.toolbar(
                    Ui.text(block.getTypeName() + " • " + block.pos.getX() + ", "
                                    + block.pos.getY() + ", " + block.pos.getZ())
                            .withModifier(grow(1f)),
                    statusColumn,
                    Ui.button(key("controller:unlink:" + id), "Unlink",
                                    () -> unlink(block))
                            .controlSize(UiControlSize.COMPACT))
                    .withModifier(gap(UiSpacing.MD));
            return Ui.section(row).toBuilder().key(linkedBlockKey(block)).build();
        }

        /**
         * Confirming calls menu.resetGym() directly and then dismisses. Cancel only dismisses the
         * modal.
         */
        private void confirmReset(UiController value) {
            value.openModal(UiModalSpec.builder(Component.literal("Reset Gym"), modal -> Ui.section(
                                    Ui.wrappedText("Reset arena progress and all linked block state?"),
                                    Ui.toolbar(Ui.button(key("controller:reset-confirm"), "Reset", () -> {
                                                        menu.resetGym();
                                                        modal.dismissModal();
                                                    })
                                                    .withModifier(tone(UiTone.DANGER)),
                                            Ui.flexSpacer(),
                                            Ui.button(key("controller:reset-cancel"), "Cancel",
                                                    modal::dismissModal))))
                    .window(CONFIRM_WINDOW)
                    .build());
        }

        /**
         * Sends an UNLINK for one block, identified by the controller position, the block's
         * position and the block's type.
         */
        private void unlink(GymControllerMenu.LinkedBlockData block) {
            Services.network().sendToServer(new GymLinkPacket(
                    menu.getBlockPos(), block.pos, block.type,
                    GymLinkPacket.Action.UNLINK, GymLinkPacket.LinkType.CONTROLLER_LINK));
        }

        /**
         * Sends UNLINK_ALL for this controller. The target position and type fields carry
         * BlockPos.ZERO and TRAINER_SPAWNER.
         */
        private void unlinkAll() {
            Services.network().sendToServer(new GymLinkPacket(
                    menu.getBlockPos(), BlockPos.ZERO, GymLinkedBlock.BlockType.TRAINER_SPAWNER,
                    GymLinkPacket.Action.UNLINK_ALL, GymLinkPacket.LinkType.CONTROLLER_LINK));
        }

        /**
         * Both counters are updated together before invalidating, so one change triggers exactly
         * one rebuild.
         */
        void tick(UiController ignored) {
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
     * Edits a local copy of the gym's battle config. Each change is applied locally, sanitized and
     * sent whole to the server. Editing stays locked until the server has synced the bag items and
     * the player is the owner. lastOwner and lastCooldown let tick notice synced changes that
     * build depends on.
     */
    private static final class ConfigState {
        private final GymConfigMenu menu;
        private GymBattleConfig config;
        private UiController controller;
        private boolean synced;
        private boolean lastOwner;
        private int lastCooldown;
        private int autosaveTicks;

        /**
         * Starts from the menu's current local config and sync flag, so a menu that is already
         * synced is editable on the first build.
         */
        ConfigState(GymConfigMenu menu) {
            this.menu = menu;
            this.config = menu.getLocalConfig();
            this.synced = menu.isBagItemsSynced();
            this.lastOwner = menu.isOwner();
            this.lastCooldown = menu.getCooldownMinutes();
        }

        /**
         * When the bag-item sync arrives, the config is refreshed from the data slots and
         * reloaded, and editing unlocks. The null check covers a sync that arrives before the
         * first build has set controller.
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
         * editable is computed once per build and passed to every control. A change in ownership
         * or sync therefore takes effect at the next rebuild, which tick and the sync callback
         * trigger.
         */
        UiNode build(UiController value) {
            controller = value;
            boolean editable = canEdit();
            UiNode readiness = Ui.badge(autosaveLabel(), autosaveTone());
            List<UiNode> clauses = new ArrayList<>();
            // One checkbox per clause constant, keyed by its lower-cased name. The callback
            // ignores the reported value and flips the clause through withClauseToggled, so the
            // config stays the single source of truth for what is checked.
            for (BattleClause clause : BattleClause.values()) {
                clauses.add(Ui.checkbox(key("config:clause:"
                                                + clause.name().toLowerCase(Locale.ROOT)),
                                clause.getShortName(),
                                config.enabledClauses().contains(clause),
                                selected -> mutate(current -> current.withClauseToggled(clause)))
                        .withModifier(editableControl(editable)));
            }
            // Applies the config's competitive preset through mutate, so the preset is sanitized
            // and sent like any other edit.
            UiNode competitivePreset = Ui.button(key("config:competitive"),
                            "Competitive preset",
                            () -> mutate(GymBattleConfig::applyCompetitivePreset))
                    .withModifier(editableControl(editable));
            // The format choices come from configurableGymFormats, so triples is offered only
            // while it is the current format.
            UiNode battlePanel = configColumn(Ui.form(
                    Ui.formField("Battle format", enumSelect("config:format",
                            configurableGymFormats(config.format()), config.format(),
                            GymBattleFormat::getDisplayName,
                            next -> mutate(current -> current.withFormat(next)))),
                    Ui.formField("AI difficulty", enumSelect("config:ai", AIDifficulty.values(),
                            config.aiDifficulty(), AIDifficulty::getDisplayName,
                            next -> mutate(current -> current.withAIDifficulty(next)))),
                    Ui.formField("Type restriction", enumSelect("config:type",
                            PokemonType.values(), config.typeRestriction(),
                            PokemonType::getDisplayName,
                            next -> mutate(current -> current.withTypeRestriction(next))))));
            // The cooldown is shown only when the menu supports it. Its value is read from the
            // menu's synced data, not from the local config, and changes go out as a separate
            // cooldown packet limited to that packet's range.
            UiNode cooldown = menu.supportsCooldown()
                    ? Ui.toolbar(Ui.text("Cooldown (min)").withModifier(grow(1f)),
                    Ui.numberField(key("config:cooldown"), menu.getCooldownMinutes(),
                                    new UiNumberRange(GymCooldownPacket.MIN_COOLDOWN_MINUTES,
                                            GymCooldownPacket.MAX_COOLDOWN_MINUTES, 1),
                                    next -> updateCooldown(next.intValue()))
                            .withModifier(editableControl(editable))
                            .size(UiSizeConstraints.width(38, 42, 46)))
                    .withModifier(gap(UiSpacing.XS))
                    : Ui.spacer(0, 0);
            // With the level cap on, the minimum stays below the cap.
            UiNode minimumLevel = Ui.numberField(key("config:min-level"), config.minLevel(),
                            new UiNumberRange(1, config.levelCapEnabled() ? config.levelCap() - 1
                                    : 100, 1),
                            next -> mutate(current -> current.withMinLevel(next.intValue(),
                                    current.minLevelEnabled())))
                    .withModifier(editableControl(editable))
                    .size(UiSizeConstraints.width(38, 42, 46))
                    .tooltip("Reject challengers with Pokémon below this level.");
            // The cap may range from 5 to 100. Its enabled flag is passed through unchanged, so
            // editing the number never switches the rule on or off.
            UiNode levelCap = Ui.numberField(key("config:level-cap"), config.levelCap(),
                            new UiNumberRange(5, 100, 1),
                            next -> mutate(current -> current.withLevelCap(next.intValue(),
                                    current.levelCapEnabled())))
                    .withModifier(editableControl(editable))
                    .size(UiSizeConstraints.width(38, 42, 46))
                    .tooltip("Challenger Pokémon above this level are scaled down for battle.");
            // Each level rule is one row: its checkbox followed by its value field.
            UiNode teamPanel = configColumn(Ui.form(Ui.formField("Team size",
                    enumSelect("config:size", TeamSize.values(), config.teamSize(),
                            TeamSize::getDisplayName, next -> mutate(current -> current.withTeamSize(next))))),
                    Ui.toolbar(
                            Ui.checkbox(key("config:min-enabled"), "Min level",
                                            config.minLevelEnabled(),
                                            next -> mutate(current -> current.withMinLevel(
                                                    current.minLevel(), next)))
                                    .withModifier(editableControl(editable))
                                    .grow()
                                    .tooltip("Reject challengers with Pokémon below this level."),
                            minimumLevel)
                            .withModifier(gap(UiSpacing.XS)),
                    Ui.toolbar(
                            Ui.checkbox(key("config:cap-enabled"), "Level cap",
                                            config.levelCapEnabled(),
                                            next -> mutate(current -> current.withLevelCap(
                                                    current.levelCap(), next)))
                                    .withModifier(editableControl(editable))
                                    .grow()
                                    .tooltip("Challenger Pokémon above this level are scaled down for battle."),
                            levelCap).withModifier(gap(UiSpacing.XS)),
                    cooldown);
            // Clause checkboxes flow and wrap with extra-small gaps.
            UiNode clauseList = Ui.flow(clauses.toArray(UiNode[]::new))
                            .withModifier(gap(UiSpacing.XS));
            // The team preview checkbox sits with the clause list in the third dashboard panel,
            // under a smaller "Battle clauses" label.
            UiNode rulesPanel = configColumn(
                    Ui.checkbox(key("config:preview"), "Show team preview",
                                    config.teamPreview(),
                                    next -> mutate(current -> current.withTeamPreview(next)))
                            .withModifier(editableControl(editable))
                            .tooltip(Component.translatable(
                                    "gui.brecher_trainers.gym_config.preview.tooltip")),
                    Ui.text("Battle clauses").withModifier(scale(0.78)),
                    clauseList);
            // The three panels are placed by configDashboard's auto grid, so they wrap on narrow
            // windows.
            UiNode dashboard = configDashboard(battlePanel, teamPanel, rulesPanel);
            // Edit opens the bag screen with the current item list. Its result goes through
            // mutate, so a bag edit finished after the player lost edit rights is dropped when
            // Done is pressed. The mode select changes only the bag use mode.
            UiNode bagControls = Ui.panel(Ui.flow(
                            Ui.text("Bag item use").withModifier(scale(0.78)),
                            enumSelect("config:bag-mode", BagItemMode.values(),
                                    config.bagItemMode(), BagItemMode::getDisplayName,
                                    next -> mutate(current -> current.withBagItemMode(next)))
                                    .size(UiSizeConstraints.width(58, 66, 72)),
                            Ui.badge(config.bagItems().size() + " / 10 types", UiTone.INFORMATION),
                            Ui.button(key("config:bag-items"), "Edit items…",
                                    () -> openBag(config.bagItems(),
                                            next -> mutate(current -> current.withBagItems(next))))
                                    .withModifier(UiModifier.builder()
                                            .enabled(editable).tone(UiTone.ACCENT)
                                            .controlSize(UiControlSize.DENSE).build()))
                    .withModifier(gap(UiSpacing.XS)))
                    .withModifier(UiModifier.builder()
                            .gap(UiSpacing.XS)
                            .padding(UiInsets.symmetric(2, 2))
                            .build());
            // The header shows a one-line config summary beside the preset button and the
            // save-state badge.
            return page(Ui.toolbar(Ui.text(configSummary()).withModifier(grow(1f)),
                            competitivePreset, readiness),
                    Ui.column(dashboard, bagControls).withModifier(gap(UiSpacing.XS)),
                    Ui.toolbar(Ui.flexSpacer(),
                            Ui.button(key("config:done"), "Close", value::close)));
        }

        /**
         * The order matters. First the edit gate is checked, then the change is applied and
         * sanitized, so the server gets exactly the config the screen shows. Then the whole config
         * is sent, the saving label starts, and the screen is rebuilt.
         */
        private void mutate(UnaryOperator<GymBattleConfig> change) {
            if (!canEdit()) return;
            config = change.apply(config).sanitized();
            Services.network().sendToServer(
                    new GymConfigUpdatePacket(menu.getBlockPos(), config));
            // The label reads SAVING… for 20 ticks after the latest change, and each new change
            // restarts the count.
            autosaveTicks = 20;
            controller.invalidate();
        }

        /**
         * No local state changes here. The field shows the new value only after the server syncs
         * it back into the menu, which tick detects through lastCooldown.
         */
        private void updateCooldown(int minutes) {
            if (!canEdit()) return;
            Services.network().sendToServer(new GymCooldownPacket(menu.getBlockPos(), minutes));
            autosaveTicks = 20;
            controller.invalidate();
        }

        /**
         * Options are keyed by enum constant name and labelled through the given function. The
         * callback searches values for the chosen name and calls changed only on a match, so a
         * name outside the offered subset, such as a format dropped by configurableGymFormats, is
         * ignored.
         */
        private <E extends Enum<E>> UiNode enumSelect(String id, E[] values, E selected,
                                                       Function<E, String> label,
                                                       Consumer<E> changed) {
            List<UiOption> options = Arrays.stream(values)
                    .map(value -> UiOption.of(value.name(), Component.literal(label.apply(value))))
                    .toList();
            return Ui.select(key(id), options, selected.name(), next -> {
                        for (E value : values) {
                            if (value.name().equals(next)) {
                                changed.accept(value);
                                return;
                            }
                        }
                    })
                    .withModifier(editableControl(canEdit()));
        }

        /**
         * Both conditions are needed: before the bag-items sync the local config may be
         * incomplete, and only the owner may save.
         */
        private boolean canEdit() {
            return synced && menu.isOwner();
        }

        /**
         * Sync state comes first, then ownership, then the save state, so a non-owner never sees
         * SAVING….
         */
        private String autosaveLabel() {
            if (!synced) return "LOADING SERVER CONFIG";
            if (!menu.isOwner()) return "OWNER ACCESS REQUIRED";
            return autosaveTicks > 0 ? "SAVING…" : "AUTOSAVE READY";
        }

        /**
         * Warning tone covers both the locked states and an active save; success tone means
         * editable and idle.
         */
        private UiTone autosaveTone() {
            return !canEdit() || autosaveTicks > 0 ? UiTone.WARNING : UiTone.SUCCESS;
        }

        /**
         * A config with two clauses enabled ends with "• 2 clauses"; the format and team size
         * parts use their display names.
         */
        private String configSummary() {
            return config.format().getDisplayName() + " • "
                    + config.teamSize().getDisplayName() + " • "
                    + levelSummary() + " • "
                    + config.enabledClauses().size() + " clauses";
        }

        /**
         * With min 10 and cap 50 both on, this gives "Lv. 10–50"; only the minimum gives "Lv.
         * 10+", and neither gives "Open levels".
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
         * Polls the synced cooldown and owner flag, because the menu gives no callback for them.
         * The pre-decrement runs only while autosaveTicks is positive, so the count stops at 0 and
         * rebuilds once at that moment: set to 20, the 20th tick after the last change flips
         * SAVING… back to AUTOSAVE READY.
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
     * Opens the bag editor as its own screen. commit receives the edited list only when the player
     * presses Done.
     */
    private static void openBag(List<BagItemEntry> initial,
                                Consumer<List<BagItemEntry>> commit) {
        BagState state = new BagState(initial, commit);
        UiScreenFactory.open(UiScreenSpec.builder(
                        Component.translatable("gui.brecher_trainers.bag_items.title"),
                        state::build)
                .theme(TRAINER_THEME)
                .window(MANAGEMENT_WINDOW)
                .build());
    }

    /**
     * Edits a private draft copy of the bag list. Nothing reaches commit until Done; Cancel closes
     * and discards the draft.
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
            controller = value;
            List<UiNode> rows = new ArrayList<>();
            // Each row captures its index. Because every edit rebuilds at once, the captured
            // indexes match the draft's positions again after a removal shifts later entries.
            for (int i = 0; i < draft.size(); i++) {
                int index = i;
                BagItemEntry entry = draft.get(i);
                rows.add(Ui.section(Ui.toolbar(
                                Ui.itemSlot(stack(entry.itemId()))
                                        .toBuilder().key(key("bag:item:" + entry.itemId())).build(),
                                Ui.text(stack(entry.itemId()).getHoverName()).withModifier(grow(1f)),
                                Ui.text("Qty"),
                                Ui.numberField(key("bag:quantity:" + entry.itemId()),
                                                entry.quantity(),
                                                new UiNumberRange(1, 99, 1), next -> {
                                                    // Records are replaced, not changed in place: the
                                                    // entry at index becomes a new BagItemEntry with the
                                                    // same id and the new quantity, limited by the 1 to
                                                    // 99 range.
                                                    draft.set(index, new BagItemEntry(
                                                            entry.itemId(), next.intValue()));
                                                    controller.invalidate();
                                                })
                                        .withModifier(UiModifier.builder()
                                                .size(UiSizeConstraints.width(42, 48, 54))
                                                .controlSize(UiControlSize.DENSE).build()),
                                Ui.button(key("bag:remove:" + entry.itemId()), "Remove", () -> {
                                            // Removal by index shifts later entries down. The
                                            // rebuild right after gives the remaining rows their
                                            // new indexes.
                                            draft.remove(index);
                                            controller.invalidate();
                                        })
                                        .withModifier(UiModifier.builder()
                                                .tone(UiTone.DANGER)
                                                .controlSize(UiControlSize.DENSE).build())))
                        .toBuilder().key(key("bag:row:" + entry.itemId())).build());
            }
            // An empty draft shows an EMPTY section instead of a blank scroll area; otherwise the
            // rows scroll inside a box capped at 184 high.
            UiNode list = rows.isEmpty()
                    ? Ui.section(Ui.badge("EMPTY", UiTone.INFORMATION),
                    Ui.wrappedText("No battle items configured."))
                    : Ui.scroll(key("bag:list"), Ui.column(rows.toArray(UiNode[]::new)))
                    .withModifier(cappedHeight(184));
            // Add is enabled only while the draft holds fewer than GymBattleConfig.MAX_BAG_ITEMS
            // entries. It opens the item picker with add as the callback.
            return page(Ui.toolbar(Ui.badge(draft.size() + " / 10 ITEMS", UiTone.ACCENT),
                            Ui.flexSpacer(),
                            Ui.button(key("bag:add"), "Add battle item",
                                            () -> openSelection(this::add))
                                    .withModifier(UiModifier.builder()
                                            .enabled(draft.size() < GymBattleConfig.MAX_BAG_ITEMS)
                                            .controlSize(UiControlSize.COMPACT).build())),
                    list,
                    Ui.toolbar(Ui.button(key("bag:done"), "Done", () -> {
                                        // Done hands commit an unmodifiable copy, so later changes
                                        // to the draft cannot reach the caller, and then closes
                                        // the editor.
                                        commit.accept(List.copyOf(draft));
                                        value.close();
                                    })
                                    .withModifier(tone(UiTone.ACCENT)),
                            Ui.flexSpacer(),
                            Ui.button(key("bag:cancel"), "Cancel", value::close)));
        }

        /**
         * Ignores the pick when the draft is full or already holds that item id, so each item
         * appears at most once. New entries start at quantity 1.
         */
        private void add(String id) {
            if (draft.size() >= GymBattleConfig.MAX_BAG_ITEMS
                    || draft.stream().anyMatch(item -> item.itemId().equals(id))) {
                return;
            }
            draft.add(new BagItemEntry(id, 1));
            controller.invalidate();
        }
    }

    /**
     * Opens the item picker as its own screen. selected receives the chosen registry id string.
     */
    private static void openSelection(Consumer<String> selected) {
        SelectionState state = new SelectionState(selected);
        UiScreenFactory.open(UiScreenSpec.builder(
                        Component.translatable("gui.brecher_trainers.item_selection.title"),
                        state::build)
                .theme(TRAINER_THEME)
                .window(MANAGEMENT_WINDOW)
                .build());
    }

    /**
     * catalog is built once per picker, when the state is created. Only the search text changes
     * afterwards, and each build filters the catalog through TrainerScreenPolicy.filterCatalog.
     */
    private static final class SelectionState {
        private final Consumer<String> selected;
        private final List<String> catalog = battleItems();
        private String search = "";
        private UiController controller;

        SelectionState(Consumer<String> selected) {
            this.selected = selected;
        }

        UiNode build(UiController value) {
            controller = value;
            List<String> matches = TrainerScreenPolicy.filterCatalog(catalog, search);
            // Clicking a tile passes its id to the callback and then closes the picker. In the bag
            // editor that callback is add, which rebuilds the editor.
            List<UiNode> tiles = matches.stream().map(id -> {
                UiKey itemKey = key("selection:item:" + id);
                return Ui.actionSurface(itemKey, () -> {
                                    selected.accept(id);
                                value.close();
                    },
                                Ui.itemSlot(stack(id), UiItemTooltipPolicy.VANILLA, UiTooltip.EMPTY),
                    Ui.text(stack(id).getHoverName()));
            }).toList();
            // No matches shows a hint section instead of an empty grid; otherwise tiles scroll in
            // a grid of 76-wide cells capped at 164 high.
            UiNode results = matches.isEmpty()
                    ? Ui.section(Ui.badge("NO MATCHES", UiTone.WARNING),
                    Ui.wrappedText("Try a different item name."))
                    : Ui.scroll(key("selection:grid"),
                                    Ui.autoGrid(76, tiles.toArray(UiNode[]::new)))
                            .withModifier(cappedHeight(164));
            // Every keystroke stores the text and rebuilds, so the result count badge and the grid
            // follow the typed search.
            return page(Ui.toolbar(Ui.textField(key("selection:search"), search, "Search items…",
                            next -> {
                                search = next;
                                controller.invalidate();
                            })
                            .withModifier(grow(1f)),
                    Ui.badge(matches.size() + " RESULTS", UiTone.INFORMATION)),
                    results,
                    Ui.toolbar(Ui.flexSpacer(),
                            Ui.button(key("selection:cancel"), "Cancel", value::close)));
        }
    }

    /**
     * Shows the owner's set configuration or the player's claim view for a reward dispenser.
     * signature condenses everything the view shows into one string, so tick can detect any change
     * with a single comparison.
     */
    private static final class RewardState {
        private final GymRewardDispenserMenu menu;
        private UiController controller;
        private String signature = "";

        RewardState(GymRewardDispenserMenu menu) {
            this.menu = menu;
        }

        /**
         * Reads the dispenser's STATE property from its block state on each build, so the header
         * badge and the claim buttons follow the block.
         */
        UiNode build(UiController value) {
            controller = value;
            boolean owner = menu.isOwner();
            GymRewardDispenserBlock.DispenserState state =
                    menu.getDispenser().getBlockState().getValue(GymRewardDispenserBlock.STATE);
            // The canvas is fixed to the layout's exact size, so the menu's slot grid lines up
            // with the item slots the screen draws.
            UiNode canvas = Ui.menuCanvas(key("reward:canvas"),
                            menu.getUiLayout().canvasWidth(), menu.getUiLayout().canvasHeight())
                    .withModifier(UiModifier.builder().size(UiSizeConstraints.fixed(
                                    menu.getUiLayout().canvasWidth(),
                                    menu.getUiLayout().canvasHeight()))
                            .build());
            // The controls panel grows to fill the grid cell beside the canvas.
            UiNode controls = owner ? ownerControls() : playerControls(state, value);
            return page(Ui.toolbar(Ui.badge(owner ? "OWNER" : "PLAYER", UiTone.INFORMATION),
                            Ui.flexSpacer(),
                            Ui.badge(state.getSerializedName().toUpperCase(Locale.ROOT),
                                    rewardTone(state))),
                    Ui.autoGrid(202,
                            Ui.section(Ui.heading(owner ? "Live Reward Inventory" : "Claim Outputs"),
                                    canvas),
                            controls.withModifier(controls.modifier().toBuilder()
                                    .size(UiSizeConstraints.grow(1f)).build())));
        }

        /**
         * Config indexes encode the setting: a set index of 0 or more sets that set's quantity, -1
         * toggles infinite stock, -(set + 2) sets a set's enabled flag (set 0 gives -2, set 1
         * gives -3), and the trigger-mode button sends -5 with value 0. Toggles send 1 for on and
         * 0 for off.
         */
        private UiNode ownerControls() {
            List<UiNode> sets = new ArrayList<>();
            for (int i = 0; i < GymRewardDispenserMenu.getNumSets(); i++) {
                int set = i;
                sets.add(Ui.section(Ui.toolbar(
                        Ui.heading("Set " + (i + 1)).withModifier(grow(1f)),
                        Ui.toggle(key("reward:enabled:" + i), "Enabled",
                                        menu.isSetEnabled(i),
                                        next -> sendConfig(-(set + 2), next ? 1 : 0))
                                .controlSize(UiControlSize.DENSE),
                        Ui.text("Qty"),
                        Ui.numberField(key("reward:quantity:" + i),
                                        rewardQuantity(menu.getItemsPerActivation(i)),
                                        new UiNumberRange(
                                                GymRewardDispenserConfigPacket.MIN_ITEMS_PER_ACTIVATION,
                                                GymRewardDispenserConfigPacket.MAX_ITEMS_PER_ACTIVATION,
                                                1),
                                        next -> sendConfig(set, next.intValue()))
                                .withModifier(UiModifier.builder()
                                        .size(UiSizeConstraints.width(38, 44, 50))
                                        .controlSize(UiControlSize.DENSE).build()),
                        Ui.badge(menu.getSetStockCount(i) + " STOCK", UiTone.INFORMATION),
                        menu.setHasIssue(i)
                                ? Ui.badge("CHECK", UiTone.DANGER)
                                : Ui.badge("READY", UiTone.SUCCESS))));
            }
            return Ui.section(Ui.toolbar(
                            Ui.toggle(key("reward:infinite"), "Infinite stock",
                                    menu.isInfiniteMode(),
                                    next -> sendConfig(-1, next ? 1 : 0))
                                    .controlSize(UiControlSize.DENSE),
                            Ui.flexSpacer(),
                            Ui.button(key("reward:trigger-mode"),
                                            "Trigger: " + menu.getTriggerMode().name(),
                                            () -> sendConfig(-5, 0))
                                    .controlSize(UiControlSize.DENSE)),
                    Ui.column(sets.toArray(UiNode[]::new)));
        }

        /**
         * A claim is possible only while the dispenser state is AVAILABLE and the set's output
         * slot is not empty. Claim all is enabled when at least one output slot holds an item.
         */
        private UiNode playerControls(GymRewardDispenserBlock.DispenserState state,
                                      UiController value) {
            boolean available = state == GymRewardDispenserBlock.DispenserState.AVAILABLE;
            boolean hasClaimableOutput = false;
            List<UiNode> claims = new ArrayList<>();
            for (int i = 0; i < GymRewardDispenserMenu.getNumSets(); i++) {
                int set = i;
                var output = menu.getDispenseSlot(i).getItem();
                // ORs each slot's non-empty check into one flag, so Claim all stays enabled while
                // at least one output holds an item.
                hasClaimableOutput |= !output.isEmpty();
                claims.add(Ui.section(Ui.toolbar(
                        output.isEmpty()
                                ? emptyRewardPreview()
                                : Ui.itemSlot(output),
                        Ui.text(output.isEmpty() ? Component.literal("No reward") : output.getHoverName())
                                .withModifier(grow(1f)),
                        Ui.button(key("reward:claim:" + i), "Claim", () -> {
                                    // The opening snapshot is released before the claim packet is
                                    // sent.
                                    menu.releaseOpeningSnapshot();
                                    Services.network().sendToServer(
                                            new GymRewardDispenserClaimPacket(
                                                    menu.getDispenser().getBlockPos(), set));
                                })
                                .withModifier(enabled(available && !output.isEmpty())))));
            }
            return Ui.section(Ui.heading("Claim Rewards"),
                    Ui.column(claims.toArray(UiNode[]::new)),
                    Ui.toolbar(
                            Ui.button(key("reward:claim-all"), "Claim all", () -> {
                                        // Set index -1 in the claim packet requests all sets at
                                        // once.
                                        menu.releaseOpeningSnapshot();
                                        Services.network().sendToServer(
                                                new GymRewardDispenserClaimPacket(
                                                        menu.getDispenser().getBlockPos(), -1));
                                    })
                                    .withModifier(UiModifier.builder()
                                            .enabled(available && hasClaimableOutput)
                                            .tone(UiTone.ACCENT).build()),
                            Ui.button(key("reward:decline"), available ? "Leave for now" : "Close", () -> {
                                        // The decline packet is sent only while rewards are
                                        // available. In any other state the button reads Close and
                                        // only closes the screen.
                                        if (available) {
                                            Services.network().sendToServer(
                                                    new GymRewardDispenserDeclinePacket(
                                                            menu.getDispenser().getBlockPos()));
                                        }
                                        value.close();
                                    })));
        }

        /**
         * Every owner control sends the dispenser's position with an encoded index and value, as
         * described in ownerControls.
         */
        private void sendConfig(int index, int value) {
            Services.network().sendToServer(new GymRewardDispenserConfigPacket(
                    menu.getDispenser().getBlockPos(), index, value));
        }

        // Rebuilds only when the block state, settings or output slots change.
        void tick(UiController ignored) {
            // The signature includes the block state, infinite mode, the trigger mode, the
            // quantities of sets 0 to 2, each output slot's item, count and component patch hash,
            // and each set's enabled flag, stock count and issue flag (the owner's STOCK and CHECK
            // badges).
            StringBuilder next = new StringBuilder(
                    menu.getDispenser().getBlockState().toString()).append(':')
                    .append(menu.isInfiniteMode()).append(':')
                    .append(menu.getTriggerMode().name()).append(':')
                    .append(menu.getItemsPerActivation(0)).append(':')
                    .append(menu.getItemsPerActivation(1)).append(':')
                    .append(menu.getItemsPerActivation(2));
            for (int set = 0; set < GymRewardDispenserMenu.getNumSets(); set++) {
                var output = menu.getDispenseSlot(set).getItem();
                next.append(':').append(output.getItem()).append('@')
                        .append(output.getCount()).append('#')
                        .append(output.getComponentsPatch().hashCode());
                next.append(':').append(menu.getSetStockCount(set)).append('/')
                        .append(menu.setHasIssue(set)).append('/')
                        .append(menu.isSetEnabled(set));
            }
            String nextSignature = next.toString();
            // signature starts empty, and the built string always contains ':' separators, so the
            // first tick always rebuilds.
            if (!nextSignature.equals(signature)) {
                signature = nextSignature;
                controller.invalidate();
            }
        }
    }

    /**
     * Pages the catalog four offers at a time. A purchase needs two clicks on the same offer
     * within CONFIRM_MS, and any click less than 250 ms after the previous one is ignored.
     * revision and lastSecond let tick rebuild for new shop data and for countdowns.
     */
    private static final class ShopState {
        private static final int PAGE_SIZE = 4;
        private static final long CONFIRM_MS = 3000L;
        private final LeagueShopMenu menu;
        private UiController controller;
        private int page;
        private String confirming;
        private long confirmationStart;
        private long lastClick;
        private long revision = -1L;
        private long lastSecond = -1L;

        ShopState(LeagueShopMenu menu) { this.menu = menu; }

        UiNode build(UiController value) {
            controller = value;
            var all = menu.getTrades();
            // Ceiling division with a floor of one page: 9 offers give (9 + 3) / 4 = 3 pages, and
            // 0 offers still give 1, so the label never reads "/ 0".
            int pages = Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
            // The page goes through clampPage on every build, because the offer list can shrink
            // between syncs.
            page = TrainerScreenPolicy.clampPage(page, all.size(), PAGE_SIZE);
            // With 9 offers on page 2, start is 8 and the end is min(9, 12) = 9, so the last page
            // holds one row.
            int start = page * PAGE_SIZE;
            List<UiNode> trades = all.subList(start, Math.min(all.size(), start + PAGE_SIZE)).stream()
                    .map(this::tradeRow).toList();
            UiNode canvas = Ui.menuCanvas(key("shop:canvas"),
                            menu.getUiLayout().canvasWidth(), menu.getUiLayout().canvasHeight())
                    .withModifier(UiModifier.builder().size(UiSizeConstraints.fixed(
                                    menu.getUiLayout().canvasWidth(),
                                    menu.getUiLayout().canvasHeight()))
                            .build());
            // Loading takes priority over empty: until the catalog is ready, even a missing offer
            // list shows the loading meter.
            UiNode catalog = !ClientShopData.isReady()
                    ? Ui.section(Ui.indeterminateMeter(), Ui.heading("Loading shop catalog…"))
                    : trades.isEmpty()
                    ? Ui.section(Ui.badge("EMPTY", UiTone.WARNING), Ui.heading("No offers available"))
                    : Ui.column(trades.toArray(UiNode[]::new));
            // Previous and Next go through changePage, which clamps and disarms any pending
            // confirmation.
            UiNode pagination = Ui.toolbar(
                            Ui.button(key("shop:previous"), "← Previous", () -> changePage(-1))
                                    .withModifier(UiModifier.builder()
                                            .enabled(page > 0)
                                            .controlSize(UiControlSize.DENSE).build()),
                            Ui.text("Page " + (page + 1) + " / " + pages)
                                    .withModifier(grow(1f)),
                            Ui.button(key("shop:next"), "Next →", () -> changePage(1))
                                    .withModifier(UiModifier.builder()
                                            .enabled(page + 1 < pages)
                                            .controlSize(UiControlSize.DENSE).build()))
                    .withModifier(gap(UiSpacing.MD));
            // The LP balance sits alone on the right of the header. The catalog and inventory
            // panels go to shopDashboard, which switches them between a column and a row.
            return page(Ui.toolbar(Ui.flexSpacer(),
                            Ui.badge(menu.getPlayerLP() + " LP", UiTone.SUCCESS)),
                    shopDashboard(
                            Ui.section(Ui.heading("Catalog"), catalog, pagination),
                            Ui.section(Ui.heading("Player Inventory"), canvas)));
        }

        /**
         * A row counts as armed only when its trade id matches the pending confirmation and less
         * than CONFIRM_MS has passed. Because this is worked out from the clock on each build, a
         * confirmation lapses visually at the first rebuild after 3000 ms.
         */
        private UiNode tradeRow(TradeOffer trade) {
            var info = ClientShopData.getPurchaseInfo(trade.tradeId());
            boolean armed = trade.tradeId().equals(confirming)
                    && System.currentTimeMillis() - confirmationStart < CONFIRM_MS;
            // A negative purchasesRemaining is shown as Unlimited stock.
            UiTooltip tooltip = UiTooltip.of(
                    Component.literal("Price: " + trade.lpCost() + " LP")
                            .withStyle(ChatFormatting.AQUA),
                    Component.literal("Tier: " + trade.minTier())
                            .withStyle(ChatFormatting.GRAY),
                    Component.literal("Stock: "
                            + (info.purchasesRemaining() < 0 ? "Unlimited" : info.purchasesRemaining())));
            // The label's priority is: the confirm prompt, then the price when purchasable, then a
            // cooldown countdown, then a short unavailable reason.
            String label = armed ? "Confirm?"
                    : info.canPurchase() ? "Buy • " + trade.lpCost() + " LP"
                    : info.cooldownRemainingMs() > 0 ? formatCooldown(info.cooldownRemainingMs())
                    : compactUnavailableReason(trade, info.unavailableReason());
            // The buy button is enabled only when the offer can be purchased, so an offer cannot
            // be armed while it is unavailable.
            return Ui.row(
                            Ui.itemSlot(trade.createItemStack(), UiItemTooltipPolicy.APPEND, tooltip)
                                    .toBuilder().key(key("shop:item:" + trade.tradeId()))
                                    .build(),
                            Ui.column(Ui.heading(trade.createItemStack().getHoverName()),
                                            Ui.text("×" + trade.quantity() + " • " + trade.itemId()))
                                    .withModifier(grow(1f)),
                            Ui.button(key("shop:buy:" + trade.tradeId()), label, () -> buy(trade))
                                    .withModifier(UiModifier.builder()
                                            .enabled(info.canPurchase())
                                            .tone(armed ? UiTone.WARNING : UiTone.ACCENT)
                                            .controlSize(UiControlSize.DENSE).build()))
                    .withModifier(gap(UiSpacing.MD)).toBuilder()
                    .key(key("shop:row:" + trade.tradeId())).build();
        }

        /**
         * Clicks 200 ms apart count once. The first click arms the offer. A second click on the
         * same offer within 3000 ms sends the purchase and disarms. Clicking a different offer
         * moves the arming to it and restarts the window.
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
         * The target is clamped so paging cannot leave the range. Any real page change drops a
         * pending confirmation, so a confirm cannot carry over to a page where its offer is not
         * shown.
         */
        private void changePage(int delta) {
            int next = TrainerScreenPolicy.clampPage(
                    Math.max(0, page + delta), menu.getTrades().size(), PAGE_SIZE);
            if (next == page) return;
            page = next;
            confirming = null;
            controller.invalidate();
        }

        /**
         * Works like the guide's scroll: wheel up goes back a page, and it returns true only when
         * the page changed.
         */
        boolean scroll(UiController ignored, double x, double y, double sx, double sy) {
            if (sy == 0) return false;
            int old = page;
            changePage(sy > 0 ? -1 : 1);
            return page != old;
        }

        /**
         * Expiry is checked before the rebuild decision and clears confirming. When the armed time
         * runs out, the last rebuild therefore draws the normal label.
         */
        void tick(UiController ignored) {
            long now = System.currentTimeMillis();
            boolean expired = confirming != null && now - confirmationStart >= CONFIRM_MS;
            long nextRevision = ClientShopData.getDataVersion();
            long second = now / 1000L;
            if (expired) confirming = null;
            // Rebuilding on every tick while a confirmation is armed keeps the button label
            // current, because tradeRow works out the armed state from the clock rather than from
            // a stored flag. On expiry the field is cleared before the rebuild, so the last
            // rebuild shows the normal label again. A rebuild also runs once per wall-clock second
            // so cooldown labels count down.
            if (expired || revision != nextRevision || confirming != null || second != lastSecond) {
                revision = nextRevision;
                lastSecond = second;
                controller.invalidate();
            }
        }
    }

    /**
     * Values below the packet minimum show as the minimum and values above the maximum show as the
     * maximum; values in range pass unchanged.
     */
    static int rewardQuantity(int syncedValue) {
        return Math.max(GymRewardDispenserConfigPacket.MIN_ITEMS_PER_ACTIVATION,
                Math.min(GymRewardDispenserConfigPacket.MAX_ITEMS_PER_ACTIVATION, syncedValue));
    }

    /**
     * Keeps a fixed 18 by 18 space with a dash where an output item slot would be, so empty and
     * filled claim rows share one layout.
     */
    static UiNode emptyRewardPreview() {
        return Ui.panel(Ui.text("—"))
                .withModifier(UiModifier.builder()
                        .size(UiSizeConstraints.fixed(18, 18))
                        .build());
    }

    /**
     * Centres the badge on both axes within its parent, which the controller's fixed-width status
     * column relies on.
     */
    static UiNode centeredStatusBadge(String label, UiTone tone) {
        return Ui.badge(label, tone)
                .align(UiAlignment.Horizontal.CENTER, UiAlignment.Vertical.CENTER);
    }

    /**
     * The page is at least 280 wide, prefers 420 and has no upper bound. The body is wrapped in a
     * column, so callers may pass any single node.
     */
    static UiNode page(UiNode header, UiNode body, UiNode footer) {
        return Ui.page(header, Ui.column(body), footer)
                .withModifier(UiModifier.builder()
                        .size(UiSizeConstraints.width(280, 420, Integer.MAX_VALUE))
                        .build());
    }

    /**
     * Same sizing as the three-part page, for screens without a footer.
     */
    static UiNode page(UiNode header, UiNode body) {
        return Ui.page(header, Ui.column(body))
                .withModifier(UiModifier.builder()
                        .size(UiSizeConstraints.width(280, 420, Integer.MAX_VALUE))
                        .build());
    }

    /**
     * A metric shows a small label at 0.75 text scale over a heading value coloured by the given
     * tone.
     */
    private static UiNode metric(String label, String value, UiTone tone) {
        return Ui.panel(Ui.text(label).withModifier(scale(0.75)),
                Ui.heading(value).withModifier(tone(tone)));
    }

    /**
     * Lays the rule cards out in an auto grid with a cell setting of 96, so they wrap in narrower
     * windows.
     */
    static UiNode rulesSummaryGrid(UiNode... cards) {
        return Ui.autoGrid(96, cards);
    }

    /**
     * Lays the config panels out in an auto grid with a cell setting of 128.
     */
    static UiNode configDashboard(UiNode... panels) {
        return Ui.autoGrid(128, panels);
    }

    /**
     * Both panels take the same cell modifier, 202 to 250 wide and stretched horizontally, and are
     * keyed so they keep their identity when the arrangement switches. Below a width of 410 they
     * stack in a column; at 410 and above they sit side by side in a row.
     */
    static UiNode shopDashboard(UiNode catalogPanel, UiNode inventoryPanel) {
        UiModifier cell = UiModifier.builder()
                .size(UiSizeConstraints.width(202, 250, 250))
                .align(UiAlignment.Horizontal.STRETCH, UiAlignment.Vertical.START)
                .build();
        UiNode catalog = catalogPanel.withModifier(cell).toBuilder()
                .key(key("shop:catalog-panel")).build();
        UiNode inventory = inventoryPanel.withModifier(cell).toBuilder()
                .key(key("shop:inventory-panel")).build();
        UiAdaptiveSpec responsive = UiAdaptiveSpec
                .builder(UiAdaptiveArrangement.column().build())
                .breakpoint(410, UiAdaptiveArrangement.row().build())
                .build();
        return Ui.adaptive(responsive, catalog, inventory)
                .withModifier(gap(UiSpacing.SM));
    }

    /**
     * The label is drawn at 0.72 text scale, above the value heading and a state badge.
     */
    private static UiNode ruleCard(String label, String value, String state, UiTone tone) {
        return Ui.panel(Ui.text(label).withModifier(scale(0.72)),
                Ui.toolbar(Ui.heading(value).withModifier(grow(1f)), Ui.badge(state, tone)));
    }

    /**
     * Wraps the contents in a padded panel with extra-small gaps. The config dashboard uses it for
     * all three of its panels.
     */
    private static UiNode configColumn(UiNode... contents) {
        return Ui.panel(Ui.column(contents).withModifier(gap(UiSpacing.XS)))
                .withModifier(UiModifier.builder()
                        .gap(UiSpacing.XS)
                        .padding(UiInsets.symmetric(3, 2))
                        .build());
    }

    /**
     * Offers singles and doubles, or every format when triples is already selected.
     */
    static GymBattleFormat[] configurableGymFormats(GymBattleFormat current) {
        // Keeping triples in the list while it is the current value lets the select display it;
        // once another format is chosen, triples is no longer offered.
        return current == GymBattleFormat.TRIPLES
                ? GymBattleFormat.values()
                : new GymBattleFormat[] {
                        GymBattleFormat.SINGLES, GymBattleFormat.DOUBLES};
    }

    /**
     * A switch expression over the enum with no default, so it returns a tone for each of the six
     * constants listed here.
     */
    private static UiTone clauseTone(BattleClause clause) {
        return switch (clause) {
            case OHKO, ENDLESS -> UiTone.DANGER;
            case SLEEP, EVASION -> UiTone.WARNING;
            case SPECIES, ITEM -> UiTone.INFORMATION;
        };
    }

    /**
     * A null or empty key yields a zero-size spacer, so pages without a title keep their structure
     * and show no raw key.
     */
    private static UiNode heading(String translationKey) {
        return translationKey == null || translationKey.isEmpty()
                ? Ui.spacer(0, 0) : Ui.heading(Component.translatable(translationKey));
    }

    /**
     * Same null-or-empty rule as heading, but renders wrapped body text.
     */
    private static UiNode translated(String key) {
        return key == null || key.isEmpty()
                ? Ui.spacer(0, 0) : Ui.wrappedText(Component.translatable(key));
    }

    /**
     * Two fallbacks lead to a barrier stack: an id that tryParse rejects, and an id the item
     * registry does not know, for which the defaulted registry returns air.
     */
    private static ItemStack stack(String itemId) {
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        if (id == null) return new ItemStack(Items.BARRIER);
        Item item = BuiltInRegistries.ITEM.get(id);
        return item == Items.AIR ? new ItemStack(Items.BARRIER) : new ItemStack(item);
    }

    /**
     * Scans every registered item and keeps those whose built-in holder is in any of six cobblemon
     * item tags. The ids are sorted as strings, so the picker lists them alphabetically by
     * namespace:path. Tag membership is read from the holders at call time.
     */
    private static List<String> battleItems() {
        Set<ResourceLocation> tags = Set.of(
                ResourceLocation.fromNamespaceAndPath("cobblemon", "battle_items"),
                ResourceLocation.fromNamespaceAndPath("cobblemon", "potions"),
                ResourceLocation.fromNamespaceAndPath("cobblemon", "revives"),
                ResourceLocation.fromNamespaceAndPath("cobblemon", "ethers"),
                ResourceLocation.fromNamespaceAndPath("cobblemon", "restores"),
                ResourceLocation.fromNamespaceAndPath("cobblemon", "remedies"));
        return BuiltInRegistries.ITEM.entrySet().stream()
                .filter(entry -> tags.stream().anyMatch(id -> entry.getValue()
                        .builtInRegistryHolder().is(TagKey.create(Registries.ITEM, id))))
                .map(entry -> entry.getKey().location().toString())
                .sorted().toList();
    }

    /**
     * Option ids must match BadgeBoxFilter constant names, because the filter select turns them
     * back into constants with valueOf.
     */
    private static List<UiOption> filterOptions() {
        return List.of(option("ALL", "All gyms"), option("TINKER", "Tinker League"),
                option("FRONTIER", "Frontier League"), option("READY_ONLY", "Ready only"));
    }

    /**
     * Option ids must match BadgeBoxSort constant names for the same valueOf lookup.
     */
    private static List<UiOption> sortOptions() {
        return List.of(option("NAME", "Sort: Name"), option("LP_REWARD", "Sort: LP"),
                option("COOLDOWN", "Sort: Status"));
    }

    private static UiOption option(String id, String label) {
        return UiOption.of(id, Component.literal(label));
    }

    /**
     * Every key gets the trainers: prefix, which keeps this screen's keys apart from keys made
     * elsewhere without it.
     */
    private static UiKey key(String value) { return UiKey.of("trainers:" + value); }

    private static UiModifier grow(float weight) {
        return UiModifier.builder().size(UiSizeConstraints.grow(weight)).build();
    }

    /**
     * Sets minimum 0, preferred 0 and the given maximum height, so a region takes no more room
     * than its content and scrolls beyond max.
     */
    private static UiModifier cappedHeight(int max) {
        return UiModifier.builder().size(UiSizeConstraints.height(0, 0, max)).build();
    }

    private static UiModifier enabled(boolean value) {
        return UiModifier.builder().enabled(value).build();
    }

    /**
     * Combines the enabled flag with the dense control size that every config control uses.
     */
    private static UiModifier editableControl(boolean value) {
        return UiModifier.builder().enabled(value).controlSize(UiControlSize.DENSE).build();
    }

    private static UiModifier tone(UiTone value) {
        return UiModifier.builder().tone(value).build();
    }

    private static UiModifier scale(double value) {
        return UiModifier.builder().textScale(value).build();
    }

    private static UiModifier gap(UiSpacing value) {
        return UiModifier.builder().gap(value).build();
    }

    /**
     * Lower-cases with Locale.ROOT, turns underscores into spaces and capitalises only the first
     * character: "LONG_NAME" becomes "Long name". An empty string is returned unchanged.
     */
    private static String pretty(String value) {
        String normalized = value.toLowerCase(Locale.ROOT).replace('_', ' ');
        return normalized.isEmpty() ? normalized
                : Character.toUpperCase(normalized.charAt(0)) + normalized.substring(1);
    }

    /**
     * A switch expression over the four dispenser states with no default; each state maps to one
     * header badge tone.
     */
    private static UiTone rewardTone(GymRewardDispenserBlock.DispenserState state) {
        return switch (state) {
            case AVAILABLE -> UiTone.SUCCESS;
            case ERROR -> UiTone.DANGER;
            case READY -> UiTone.WARNING;
            case CLAIMED -> UiTone.INFORMATION;
        };
    }

    /**
     * 125000 ms becomes 125 s and is shown as "2:05". Integer division truncates toward zero and
     * negatives are lifted to 0, so -500 ms shows "0:00".
     */
    private static String formatCooldown(long milliseconds) {
        long seconds = Math.max(0, milliseconds / 1000L);
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A null reason shows "Unavailable". The tier lock is checked before the reason text and shows
     * the required tier. Two known reason texts are shortened, and any other reason is shown
     * unchanged.
     */
    private static String compactUnavailableReason(TradeOffer trade, String reason) {
        if (reason == null) return "Unavailable";
        if (ClientShopData.isTierLocked(trade)) return "Tier " + trade.minTier();
        if ("Not enough LP".equals(reason)) return "Need LP";
        if ("Purchase limit reached".equals(reason)) return "Limit reached";
        return reason;
    }
}
