// Stand-in for Minecraft's EntitySelector: a parsed player name, UUID or @p/@a/@r/@s/@e selector, resolved against the server when a command runs.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * A name of at most 16 characters or a UUID, or '@' and a selector kind with optional
 * [type=..., name=..., limit=..., sort=nearest|furthest|random|arbitrary] options.
 */
public class EntitySelector {
    public static final SimpleCommandExceptionType ERROR_INVALID_NAME_OR_UUID = simple("Invalid name or UUID");
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_SELECTOR_TYPE =
            new DynamicCommandExceptionType(kind -> new LiteralMessage("Unknown selector type '" + kind + "'"));
    public static final SimpleCommandExceptionType ERROR_MISSING_SELECTOR_TYPE = simple("Missing selector type");
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_OPTION =
            new DynamicCommandExceptionType(option -> new LiteralMessage("Unknown option '" + option + "'"));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_END_OF_OPTIONS = simple("Expected end of options");
    public static final SimpleCommandExceptionType ERROR_LIMIT_TOO_SMALL = simple("Limit must be at least 1");
    public static final DynamicCommandExceptionType ERROR_SORT_UNKNOWN =
            new DynamicCommandExceptionType(sort -> new LiteralMessage("Invalid or unknown sort type '" + sort + "'"));
    public static final SimpleCommandExceptionType ERROR_INVALID_ID = simple("Invalid ID");
    public static final SimpleCommandExceptionType ERROR_SELECTORS_NOT_ALLOWED = simple("Selector not allowed");

    private enum Order { ARBITRARY, NEAREST, FURTHEST, RANDOM }

    private int maxResults = Integer.MAX_VALUE;
    private boolean includesEntities = true;
    private boolean currentEntity;
    private boolean usesSelector;
    private String playerName;
    private UUID entityUUID;
    private Order order = Order.ARBITRARY;
    private Predicate<Entity> predicate = entity -> true;

    private static SimpleCommandExceptionType simple(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        EntitySelector selector = new EntitySelector();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            selector.parseSelector(reader);
        } else {
            selector.parseNameOrUUID(reader);
        }
        return selector;
    }

    private void parseNameOrUUID(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readString();
        try {
            entityUUID = UUID.fromString(text);
        } catch (IllegalArgumentException notUuid) {
            if (text.isEmpty() || text.length() > 16) {
                reader.setCursor(start);
                throw ERROR_INVALID_NAME_OR_UUID.createWithContext(reader);
            }
            includesEntities = false;
            playerName = text;
        }
        maxResults = 1;
    }

    private void parseSelector(StringReader reader) throws CommandSyntaxException {
        usesSelector = true;
        if (!reader.canRead()) throw ERROR_MISSING_SELECTOR_TYPE.createWithContext(reader);
        int start = reader.getCursor();
        char kind = reader.read();
        switch (kind) {
            case 'p' -> { maxResults = 1; includesEntities = false; order = Order.NEAREST; }
            case 'a' -> includesEntities = false;
            case 'r' -> { maxResults = 1; includesEntities = false; order = Order.RANDOM; }
            case 's' -> { maxResults = 1; currentEntity = true; }
            // Minecraft's @e also leaves out dead entities; here it starts with no filter.
            case 'e' -> { }
            default -> {
                reader.setCursor(start);
                throw ERROR_UNKNOWN_SELECTOR_TYPE.createWithContext(reader, "@" + kind);
            }
        }
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            parseOptions(reader);
        }
    }

    private void parseOptions(StringReader reader) throws CommandSyntaxException {
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            int start = reader.getCursor();
            String option = reader.readString();
            reader.skipWhitespace();
            reader.expect('=');
            reader.skipWhitespace();
            // Only type, name, limit and sort are read; Minecraft's selectors also take options
            // such as distance, tag, team and gamemode, which here fail as unknown options.
            switch (option) {
                case "type" -> {
                    boolean inverse = readInverse(reader);
                    // Minecraft also takes an entity type tag written with '#', which this id
                    // reader does not accept.
                    ResourceLocation type = readId(reader);
                    addPredicate(entity -> type.equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())) != inverse);
                }
                case "name" -> {
                    boolean inverse = readInverse(reader);
                    String name = reader.readString();
                    addPredicate(entity -> entity.getName().getString().equals(name) != inverse);
                }
                // Minecraft refuses limit, and likewise sort, on @s or when given twice; here both
                // are accepted and a repeated one overrides the earlier.
                case "limit" -> {
                    int limitStart = reader.getCursor();
                    int limit = reader.readInt();
                    if (limit < 1) {
                        reader.setCursor(limitStart);
                        throw ERROR_LIMIT_TOO_SMALL.createWithContext(reader);
                    }
                    maxResults = limit;
                }
                case "sort" -> {
                    int sortStart = reader.getCursor();
                    String sort = reader.readUnquotedString();
                    try {
                        // Upper-casing makes the sort name case-insensitive here, whereas
                        // Minecraft accepts only the lower-case names.
                        order = Order.valueOf(sort.toUpperCase(java.util.Locale.ROOT));
                    } catch (IllegalArgumentException unknown) {
                        reader.setCursor(sortStart);
                        throw ERROR_SORT_UNKNOWN.createWithContext(reader, sort);
                    }
                }
                default -> {
                    reader.setCursor(start);
                    throw ERROR_UNKNOWN_OPTION.createWithContext(reader, option);
                }
            }
            reader.skipWhitespace();
            if (reader.canRead() && reader.peek() == ',') {
                reader.skip();
                reader.skipWhitespace();
            } else if (!reader.canRead() || reader.peek() != ']') {
                throw ERROR_EXPECTED_END_OF_OPTIONS.createWithContext(reader);
            }
        }
        reader.expect(']');
    }

    private static boolean readInverse(StringReader reader) {
        if (reader.canRead() && reader.peek() == '!') {
            reader.skip();
            return true;
        }
        return false;
    }

    private static ResourceLocation readId(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isAllowedInId(reader.peek())) reader.skip();
        ResourceLocation id = ResourceLocation.tryParse(reader.getString().substring(start, reader.getCursor()));
        if (id == null) {
            reader.setCursor(start);
            throw ERROR_INVALID_ID.createWithContext(reader);
        }
        return id;
    }

    private static boolean isAllowedInId(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }

    private void addPredicate(Predicate<Entity> more) { predicate = predicate.and(more); }

    public int getMaxResults() { return maxResults; }

    public boolean includesEntities() { return includesEntities; }

    public boolean isSelfSelector() { return currentEntity; }

    public boolean usesSelector() { return usesSelector; }

    private void checkPermissions(CommandSourceStack source) throws CommandSyntaxException {
        if (usesSelector && !source.hasPermission(2)) throw ERROR_SELECTORS_NOT_ALLOWED.create();
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> found = findEntities(source);
        if (found.isEmpty()) throw EntityArgument.NO_ENTITIES_FOUND.create();
        if (found.size() > 1) throw EntityArgument.ERROR_NOT_SINGLE_ENTITY.create();
        return found.getFirst();
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = findPlayers(source);
        if (found.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return found.getFirst();
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        if (!includesEntities) return findPlayers(source);
        if (entityUUID != null) {
            for (ServerLevel level : source.getServer().getAllLevels()) {
                Entity entity = level.getEntity(entityUUID);
                if (entity != null) return List.of(entity);
            }
            return List.of();
        }
        if (currentEntity) return matching(source.getEntity());
        List<Entity> found = new ArrayList<>();
        for (ServerLevel level : source.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (predicate.test(entity)) found.add(entity);
            }
        }
        return sortAndLimit(source.getPosition(), found);
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        if (playerName != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(playerName);
            return player == null ? List.of() : List.of(player);
        }
        if (entityUUID != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayer(entityUUID);
            return player == null ? List.of() : List.of(player);
        }
        if (currentEntity) {
            return source.getEntity() instanceof ServerPlayer player && predicate.test(player) ? List.of(player) : List.of();
        }
        List<ServerPlayer> found = new ArrayList<>();
        for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
            if (predicate.test(player)) found.add(player);
        }
        return sortAndLimit(source.getPosition(), found);
    }

    private List<Entity> matching(Entity entity) {
        return entity != null && predicate.test(entity) ? List.of(entity) : List.of();
    }

    private <T extends Entity> List<T> sortAndLimit(Vec3 from, List<T> found) {
        switch (order) {
            case NEAREST -> found.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(from)));
            case FURTHEST -> found.sort(Comparator.comparingDouble((T entity) -> entity.distanceToSqr(from)).reversed());
            case RANDOM -> Collections.shuffle(found, new Random());
            case ARBITRARY -> { }
        }
        return found.size() > maxResults ? found.subList(0, maxResults) : found;
    }
}
