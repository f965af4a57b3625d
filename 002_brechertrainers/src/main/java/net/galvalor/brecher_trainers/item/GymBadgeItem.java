/*
 * Builds and displays badge stacks whose identity lives in a custom tag. mint stamps a completed
 * grant's badge, gym, player, time, generation and optional league into that tag, while preview
 * writes only the badge and league ids. Both then go through applyVisual, which sets model data
 * and either a fixed name or, for display names holding "{league_name}", a stored LeagueBadgeName
 * with the fixed name removed. The name override, the inventory tick and the tooltip all read that
 * tag back, using leagueOf to recover the league.
 */
package net.galvalor.brecher_trainers.item;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1814;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_9279;
import net.minecraft.class_9280;
import net.minecraft.class_9334;
import net.galvalor.brecher_trainers.badge.BadgeDefinition;
import net.galvalor.brecher_trainers.badge.BadgeDefinitionRegistry;
import net.galvalor.brecher_trainers.badge.BadgeGrantSnapshot;
import net.galvalor.brecher_trainers.badge.BadgeLeagueNames;
import net.galvalor.brecher_trainers.league.LeagueCatalog;
import net.galvalor.brecher_trainers.network.ClientBadgeData;
import net.galvalor.brecher_trainers.network.ClientLeagueCatalog;
import net.galvalor.brecher_trainers.registry.ModRegistries;

/**
 * A physical league badge minted from a badge grant.
 */
public final class GymBadgeItem extends class_1792 {

    public GymBadgeItem(class_1792.class_1793 properties) {
        super(properties.method_7889(1).method_7894(class_1814.field_8907));
    }

    /**
     * Every grant field is copied into the tag except leagueId, which is written only when
     * non-null; a badge without LeagueId later gets its league from BadgeLeagueNames.legacyLeague
     * of its badge id. The fallback name, such as "Rock Badge" for gym name "Rock", is used only
     * when definition is null.
     */
    public static class_1799 mint(BadgeDefinition definition, BadgeGrantSnapshot grant) {
        class_1799 stack = new class_1799(ModRegistries.GYM_BADGE.get());
        class_2487 tag = new class_2487();
        tag.method_10582("BadgeId", grant.badgeId().toString());
        tag.method_25927("GymUUID", grant.gymUUID());
        tag.method_10582("GymName", grant.gymName());
        tag.method_25927("PlayerUUID", grant.playerUUID());
        tag.method_10582("PlayerName", grant.playerName());
        tag.method_10544("AwardedAt", grant.completedAtMs());
        tag.method_10569("Generation", grant.generation());
        if (grant.leagueId() != null) {
            tag.method_10582("LeagueId", grant.leagueId().toString());
        }
        // The tag must be stored before applyVisual, because its templated branch reads this
        // component back and adds LeagueBadgeName to it.
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(tag));
        applyVisual(stack, definition, grant.gymName() + " Badge", grant.leagueId());
        // Set after applyVisual and only here, so preview stacks never get this component value.
        stack.method_57379(class_9334.field_50073, class_1814.field_8903);
        return stack;
    }

    public static class_1799 preview(BadgeDefinition definition, class_2960 badgeId) {
        return preview(definition, badgeId, BadgeLeagueNames.legacyLeague(badgeId));
    }

    /**
     * Writes only BadgeId and LeagueId, each only when non-null, and never GymUUID, so the tooltip
     * of a preview stack shows the unstamped line. With a null badgeId and no definition, the name
     * falls back to "Gym Badge".
     */
    public static class_1799 preview(BadgeDefinition definition, class_2960 badgeId,
                                    class_2960 leagueId) {
        class_1799 stack = new class_1799(ModRegistries.GYM_BADGE.get());
        class_2487 tag = new class_2487();
        if (leagueId != null) tag.method_10582("LeagueId", leagueId.toString());
        if (badgeId != null) tag.method_10582("BadgeId", badgeId.toString());
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(tag));
        applyVisual(stack, definition, badgeId == null ? "Gym Badge" : badgeId.toString(), leagueId);
        return stack;
    }

    /**
     * A null definition gives model data 0 and the plain fallback name. A templated display name
     * is expanded now but kept only as LeagueBadgeName, while the fixed name component is removed
     * so method_7864 can rebuild the name; any other name is set directly as literal text.
     */
    private static void applyVisual(class_1799 stack, BadgeDefinition definition, String fallbackName,
                                    class_2960 leagueId) {
        int modelData = definition == null ? 0 : definition.customModelData();
        stack.method_57379(class_9334.field_49637, new class_9280(modelData));
        String name = definition == null ? fallbackName : BadgeLeagueNames.expand(
                definition.displayName(), LeagueCatalog.name(leagueId));
        if (definition != null && definition.displayName().contains("{league_name}")) {
            // Rebuilds the component from the existing tag plus LeagueBadgeName, so the keys
            // written by mint or preview are kept.
            class_2487 tag = stack.method_57825(class_9334.field_49628,
                            class_9279.field_49302).method_57461();
            tag.method_10582("LeagueBadgeName", name);
            stack.method_57379(class_9334.field_49628, class_9279.method_57456(tag));
            stack.method_57381(class_9334.field_50239);
        } else {
            stack.method_57379(class_9334.field_50239, class_2561.method_43470(name));
        }
    }

    /**
     * An explicit LeagueId entry wins; otherwise the league is derived from the badge id, so older
     * stacks without LeagueId still resolve a league.
     */
    private static class_2960 leagueOf(class_2487 tag, class_2960 badgeId) {
        return tag.method_10545("LeagueId")
                ? class_2960.method_12829(tag.method_10558("LeagueId"))
                : BadgeLeagueNames.legacyLeague(badgeId);
    }

    /**
     * Tries sources in order: the client badge view when present and the stack is templated
     * (stored LeagueBadgeName or templated view name), then a templated registry definition
     * expanded with LeagueCatalog, then the stored LeagueBadgeName, then the parent's name.
     */
    @Override
    public class_2561 method_7864(class_1799 stack) {
        class_2487 tag = stack.method_57825(class_9334.field_49628, class_9279.field_49302).method_57461();
        class_2960 id = class_2960.method_12829(tag.method_10558("BadgeId"));
        var view = ClientBadgeData.get(id);
        if (view.isPresent() && (tag.method_10545("LeagueBadgeName")
                || view.orElseThrow().displayName().contains("{league_name}"))) {
            return class_2561.method_43470(ClientBadgeData.name(id, leagueOf(tag, id)));
        }
        var definition = BadgeDefinitionRegistry.get(id);
        if (definition.isPresent() && definition.orElseThrow().displayName().contains("{league_name}")) {
            return class_2561.method_43470(BadgeLeagueNames.expand(definition.orElseThrow().displayName(),
                    LeagueCatalog.name(leagueOf(tag, id))));
        }
        return tag.method_10545("LeagueBadgeName")
                ? class_2561.method_43470(tag.method_10558("LeagueBadgeName"))
                : super.method_7864(stack);
    }

    /**
     * Keeps a templated badge's stored name in step with the league catalog. It stops early for
     * ids with no registry definition, for non-templated names, and when no fixed name is present
     * and the new expansion equals LeagueBadgeName. For example, a stored "Old Champion" against a
     * fresh "New Champion" triggers one rewrite, after which later ticks return early.
     */
    @Override
    public void method_7888(class_1799 stack, class_1937 level, class_1297 entity, int slot, boolean selected) {
        if (level.method_8608()) return;
        class_2487 tag = stack.method_57825(class_9334.field_49628, class_9279.field_49302).method_57461();
        class_2960 id = class_2960.method_12829(tag.method_10558("BadgeId"));
        var definition = BadgeDefinitionRegistry.get(id);
        if (definition.isEmpty() || !definition.orElseThrow().displayName().contains("{league_name}")) {
            return;
        }
        String currentName = BadgeLeagueNames.expand(definition.orElseThrow().displayName(),
                LeagueCatalog.name(leagueOf(tag, id)));
        if (!stack.method_57826(class_9334.field_50239) && currentName.equals(tag.method_10558("LeagueBadgeName"))) {
            return;
        }
        applyVisual(stack, definition.orElseThrow(), "Gym Badge", leagueOf(tag, id));
    }

    /**
     * The description line comes first, expanded with client league names. Without a GymUUID entry
     * the unstamped line ends the tooltip; otherwise a blank spacer precedes gym, earner, date and
     * generation, each shown only when its key exists.
     */
    @Override
    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip,
                                class_1836 flag) {
        class_2487 tag = stack.method_57825(class_9334.field_49628, class_9279.field_49302).method_57461();
        class_2960 badgeId = tag.method_10545("BadgeId")
                ? class_2960.method_12829(tag.method_10558("BadgeId")) : null;
        ClientBadgeData.get(badgeId).flatMap(ClientBadgeData.BadgeView::description).ifPresent(description ->
                tooltip.add(
                        class_2561.method_43469("item.brecher_trainers.gym_badge.tooltip.description",
                                        BadgeLeagueNames.expand(description,
                                                ClientLeagueCatalog.name(leagueOf(tag, badgeId))))
                                .method_27692(class_124.field_1080)));
        if (!tag.method_25928("GymUUID")) {
            tooltip.add(class_2561.method_43471("item.brecher_trainers.gym_badge.tooltip.unstamped")
                    .method_27692(class_124.field_1080));
            return;
        }
        tooltip.add(class_2561.method_43473());
        if (tag.method_10545("GymName")) {
            tooltip.add(class_2561.method_43469("item.brecher_trainers.gym_badge.tooltip.gym",
                            tag.method_10558("GymName"))
                    .method_27692(class_124.field_1062));
        }
        if (tag.method_10545("PlayerName")) {
            tooltip.add(class_2561.method_43469("item.brecher_trainers.gym_badge.tooltip.earned_by",
                            tag.method_10558("PlayerName"))
                    .method_27692(class_124.field_1075));
        }
        if (tag.method_10545("AwardedAt")) {
            // Formats in the system default zone as a medium localized date; a RuntimeException
            // only drops the date line.
            try {
                String date = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                        .withZone(ZoneId.systemDefault())
                        .format(Instant.ofEpochMilli(tag.method_10537("AwardedAt")));
                tooltip.add(class_2561.method_43469(
                                "item.brecher_trainers.gym_badge.tooltip.earned_on", date)
                        .method_27692(class_124.field_1080));
            } catch (RuntimeException ignored) {
            }
        }
        // Show a generation marker once the badge is past its first generation.
        int generation = tag.method_10545("Generation") ? tag.method_10550("Generation") : 1;
        if (generation > 1) {
            tooltip.add(class_2561.method_43469(
                            "item.brecher_trainers.gym_badge.tooltip.generation", generation)
                    .method_27692(class_124.field_1065));
        }
    }
}
