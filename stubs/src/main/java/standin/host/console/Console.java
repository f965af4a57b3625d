// Host part: the text console of a stand-in host: each line is a player's action, a /command, or a host verb (tick, stop ...). Reads stdin, or is fed lines by tests.
package standin.host.console;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.callback.MoveSelectCallbacks;
import com.cobblemon.mod.common.api.callback.PartySelectCallbacks;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import standin.host.game.BattleControl;
import standin.host.game.Frames;
import standin.host.game.Game;
import standin.host.game.PlayerActions;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.IntStream;

/**
 * Turns text lines into actions on a running game and prints what happened. execute trims a line
 * and drops blank and # lines, then dispatch picks by the first word: a line starting with / goes
 * to the server as a command of the joined player, then the fixed verbs are tried, and verbs added
 * with addVerb are tried only when no fixed verb matches. What a player would send as a packet
 * goes through asPacket to the server thread, while verbs that only inspect read the level
 * directly. Most verbs first call player(), which needs a running server and a joined player, and
 * an IllegalArgumentException or IllegalStateException from any verb becomes an [error] line.
 */
public final class Console {
    /**
     * One help line per fixed verb of dispatch; help prints these first, then the lines given to
     * addVerb, in the order they were added.
     */
    public static final List<String> HELP = List.of(
        "/<command>                 run a command as the joined player",
        "join <name> | leave        the client joins as <name> (an op unless deopped) / quits",
        "op <name> | deop <name>    make a player an operator / not",
        "give <item> [count] [name] put items into the inventory (item id, e.g. brecher_trainers:gym_linker), named as in an anvil",
        "hold <slot 0-8>|<item>     select a hotbar slot, or the slot holding that item",
        "inventory                  show the inventory",
        "place <block> <x> <y> <z>  place a block",
        "use <x> <y> <z>            use the block with the held item",
        "useentity <id>             use an entity with the held item (ids: entities)",
        "useitem                    use the held item (in battle, on the first of the player's Pokémon it can be used on; an ether, on its first move missing PP)",
        "tooltip                    show the held item's tooltip",
        "sneak on|off               hold / release shift for the next uses",
        "gamemode survival|creative set the player's game mode",
        "break <x> <y> <z>          break a block",
        "power|unpower <x> <y> <z>  put / take away a block of redstone next to it",
        "block <x> <y> <z>          show a block and its block entity (and a comparator's reading of it, if it has one)",
        "entities                   list the entities of the player's level",
        "kill <id>                  kill an entity (ids: entities), as /kill does",
        "attack <id>                the player hits a living entity (ids: entities); shows whether it was hurt",
        "dimension <id>             take the player to another dimension (e.g. minecraft:the_nether), at the same position",
        "tick [n]                   run n game ticks (1)",
        "screen | press <n> | type <n> <text>   show / use the open screen",
        "click <slot> [button] [shift]  click a slot of the open menu (button 0 left, 1 right; shift moves the stack)",
        "pokemon [<species> [level]|clear]  list the player's party / add a Pokémon (e.g. pokemon charmander 12) / empty it",
        "battle win|lose|flee|tie   end the player's battle",
        "battle turn                play a turn: each side is asked for its choices (the trainer's AI; the player's first move with PP, unless they used an item), which then apply",
        "battle hp player|trainer <hp>  set the HP of that side's active Pokémon (0 faints it), as Showdown reports damage",
        "draw                       draw one client frame: what each renderer asked for (render types, textures), the particles since the last frame",
        "save                       save the world now, as /save-all does (the server keeps running)",
        "restart                    stop and start the server (the world is kept)",
        "stop                       stop the server and quit",
        "help");

    private final Game game;
    /**
     * Host verbs by name, in insertion order. dispatch looks here only in its default branch, so a
     * host verb named like a fixed verb (tick, say) is never reached.
     */
    private final Map<String, Consumer<String[]>> hostVerbs = new LinkedHashMap<>();
    private final List<String> hostHelp = new ArrayList<>();
    /**
     * Set only by the stop verb; run's loop ends on it and isStopped reports it.
     */
    private boolean stopped;

    public Console(Game game) { this.game = game; }

    public boolean isStopped() { return stopped; }

    /** A verb a particular host adds (e.g. what a loader's add-on shows); action gets the split line. */
    public void addVerb(String name, String help, Consumer<String[]> action) {
        // put replaces an earlier action of the same name, but the help list keeps both lines, so
        // help would show that verb twice.
        hostVerbs.put(name, action);
        hostHelp.add(help);
    }

    /** Reads lines until stop or the end of input; the server is stopped at the end either way. */
    public void run(BufferedReader in) throws IOException {
        game.print("Type help for the verbs.");
        String line;
        while (!stopped && (line = in.readLine()) != null) execute(line);
        // Input ran out without a stop line, so stop is run here through execute, which stops the
        // server and sets stopped just as a typed stop does.
        if (!stopped) execute("stop");
    }

    /** Runs one line; a mistake prints "[error] ..." and changes nothing. */
    public void execute(String line) {
        String trimmed = line.trim();
        // Blank and # lines return here, before the game.pump call below, so they don't trigger
        // it.
        if (trimmed.isEmpty() || trimmed.startsWith("#")) return;
        // NumberFormatException extends IllegalArgumentException, so a bad number such as tick x
        // is caught as an error too; any other exception leaves execute without running game.pump.
        try {
            dispatch(trimmed);
        } catch (IllegalArgumentException | IllegalStateException e) {
            game.print("[error] " + e.getMessage());
        }
        // Runs after every line that reached dispatch, whether it failed or not.
        game.pump();
    }

    private void dispatch(String line) {
        // The whole line, slash included, is run as a command of the joined player, so player()
        // must succeed: a server runs and someone has joined.
        if (line.startsWith("/")) {
            game.server().runCommand(player(), line);
            return;
        }
        // Split on runs of whitespace; verbs that take free text (give's name, type's text) cut
        // the line again with a limit so the text keeps its inner spaces.
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "help" -> {
                HELP.forEach(game::print);
                hostHelp.forEach(game::print);
            }
            case "join" -> {
                need(a, 2);
                ServerPlayer p = game.join(a[1]);
                // game.player() is read again after join: when it is null the join is reported as
                // a disconnect, and p is not used.
                game.print("[host] " + a[1] + (game.player() == null ? " was disconnected" : " joined at " + p.blockPosition().toShortString()));
            }
            case "leave" -> game.leave();
            case "op", "deop" -> {
                // Without a name, the joined player's own name is used, which needs player() to
                // succeed.
                String name = a.length > 1 ? a[1] : player().getGameProfile().getName();
                game.setOp(name, a[0].equals("op"));
                game.print("[host] " + name + (a[0].equals("op") ? " is an operator" : " is no longer an operator"));
            }
            case "give" -> {
                need(a, 2);
                Item item = item(a[1]);
                int count = a.length > 2 ? Integer.parseInt(a[2]) : 1;
                ItemStack stack = new ItemStack(item, count);
                // The name is everything after the third word, so it needs a count before it: give
                // minecraft:stick 3 Old Stick names the stack Old Stick, inner space kept.
                if (a.length > 3) stack.set(DataComponents.CUSTOM_NAME, Component.literal(line.split("\\s+", 4)[3]));
                player().getInventory().add(stack);
                game.print("[host] gave " + count + " " + a[1]);
            }
            case "hold" -> {
                need(a, 2);
                Inventory inventory = player().getInventory();
                // Only a single digit is a hotbar slot; anything else goes to item() and slotOf.
                // For example, hold 10 is read as the item id 10, which parses but is not
                // registered, so it fails as Unknown item 10.
                inventory.selected = a[1].matches("\\d") ? Integer.parseInt(a[1]) : slotOf(inventory, item(a[1]));
                game.print("[host] holding " + describe(inventory.getSelected()));
            }
            case "inventory" -> {
                Inventory inventory = player().getInventory();
                for (int i = 0; i < inventory.items.size(); i++) {
                    // The index is the slot in inventory.items, so 0 to 8 are the hotbar; the
                    // selected slot is starred and empty slots are skipped.
                    if (!inventory.items.get(i).isEmpty()) game.print("[host] " + (i == inventory.selected ? "*" : " ") + i + ": " + describe(inventory.items.get(i)));
                }
            }
            case "place" -> {
                need(a, 5);
                Block block = block(a[1]);
                // The block id is checked here, before asPacket; the position is parsed inside the
                // action.
                game.print("[host] place: " + asPacket(() -> PlayerActions.place(player(), block, pos(a, 2))));
            }
            case "use" -> {
                need(a, 4);
                game.print("[host] use: " + asPacket(() -> PlayerActions.useBlock(player(), pos(a, 1))));
            }
            case "useentity" -> {
                need(a, 2);
                // The id is one printed by entities; the entity is looked up directly, outside
                // asPacket, and a missing one fails before any action is sent.
                Entity entity = player().level().getEntity(Integer.parseInt(a[1]));
                if (entity == null) throw new IllegalArgumentException("No entity " + a[1]);
                game.print("[host] useentity: " + asPacket(() -> PlayerActions.useEntity(player(), entity)));
            }
            case "sneak" -> {
                // sneak alone turns it on; any second word other than on, not only off, turns it
                // off.
                player().setShiftKeyDown(a.length < 2 || a[1].equals("on"));
                game.print("[host] sneaking: " + player().isShiftKeyDown());
            }
            case "gamemode" -> {
                need(a, 2);
                // Matched against GameType names, which are lowercase (survival, creative,
                // adventure, spectator), so gamemode Creative is unknown.
                GameType mode = Arrays.stream(GameType.values()).filter(t -> t.getName().equals(a[1])).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown game mode " + a[1]));
                player().setGameMode(mode);
                game.print("[host] game mode: " + player().getGameMode().getName());
            }
            case "useitem" -> {
                // The client is told of the use before the server handles it through asPacket.
                game.client().useItem(player().getMainHandItem());
                InteractionResult result = asPacket(() -> PlayerActions.useItem(player()));
                game.print("[host] useitem: " + result);
                // An item used in battle asks which Pokémon: the player picks the first one offered that can be picked
                List<BattlePokemon> options = PartySelectCallbacks.options(player());
                // Whatever the use returned, the party callback and then the move callback are
                // checked; each is answered only when firstPickable finds a non-null option, and a
                // pick is printed only when handleCallback returns true.
                int pick = firstPickable(options);
                if (pick >= 0 && asPacket(() -> PartySelectCallbacks.handleCallback(player(), pick))) {
                    game.print("[host] picked " + options.get(pick).getEffectedPokemon().getSpecies().getName() + ", holding " + describe(player().getMainHandItem()));
                }
                // An Ether then asks which move: the first that can be picked
                List<Move> moves = MoveSelectCallbacks.options(player());
                // An option list with no pickable entry, empty or all null, gives -1, and no move
                // callback is sent.
                int move = firstPickable(moves);
                if (move >= 0 && asPacket(() -> MoveSelectCallbacks.handleCallback(player(), move))) {
                    game.print("[host] picked " + moves.get(move).getName() + ", holding " + describe(player().getMainHandItem()));
                }
            }
            // The tooltip is built from a copy of the held stack, not the live stack.
            case "tooltip" -> game.client().tooltip(player().getMainHandItem().copy()).forEach(l -> game.print("[tooltip] " + l.getString()));
            case "break" -> {
                need(a, 4);
                // breakBlock's boolean is the outcome: true prints broken, false prints refused.
                game.print("[host] break: " + (asPacket(() -> PlayerActions.breakBlock(player(), pos(a, 1))) ? "broken" : "refused"));
            }
            case "power" -> {
                need(a, 4);
                // power returns where it put the redstone block, or null when it found no free
                // side, which prints as no free side.
                BlockPos at = PlayerActions.power(level(), pos(a, 1));
                game.print("[host] " + (at == null ? "no free side to power from" : "redstone block at " + at.toShortString()));
            }
            case "unpower" -> {
                need(a, 4);
                // unpower returns the redstone blocks it removed; only their count is printed.
                game.print("[host] removed " + PlayerActions.unpower(level(), pos(a, 1)).size() + " redstone block(s)");
            }
            case "block" -> {
                need(a, 4);
                BlockPos pos = pos(a, 1);
                BlockState state = level().getBlockState(pos);
                BlockEntity blockEntity = level().getBlockEntity(pos);
                // Read straight from the level, outside asPacket; the comparator part appears only
                // when the state has an analog output signal.
                game.print("[host] " + pos.toShortString() + ": " + state + (blockEntity == null ? "" : " with " + blockEntity.getClass().getSimpleName())
                    + (state.hasAnalogOutputSignal() ? ", comparator reads " + state.getAnalogOutputSignal(level(), pos) : ""));
            }
            case "entities" -> {
                // Only the player's current level is listed; the printed id is the one useentity,
                // kill and attack take.
                for (Entity entity : level().getAllEntities()) {
                    game.print("[host] " + entity.getId() + " " + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + " \"" + entity.getName().getString()
                        + "\" at " + entity.blockPosition().toShortString());
                }
            }
            case "kill" -> {
                need(a, 2);
                LivingEntity living = living(a[1]);
                asPacket(() -> {
                    // what /kill does: the entity dies of the generic kill damage
                    living.die(new DamageSource(Holder.direct(new DamageType("genericKill", 0.0F))));
                    return null;
                });
                game.print("[host] " + living.getName().getString() + " died");
            }
            case "attack" -> {
                need(a, 2);
                LivingEntity living = living(a[1]);
                // Health is compared before and after the attack: any drop counts as hurt, e.g.
                // 20.0 then 17.0 prints was hurt, health 17.0; no drop prints was not hurt.
                float health = living.getHealth();
                asPacket(() -> {
                    player().attack(living);
                    return null;
                });
                game.print("[host] " + living.getName().getString() + (living.getHealth() < health ? " was hurt, health " + living.getHealth() : " was not hurt"));
            }
            case "dimension" -> {
                need(a, 2);
                ResourceLocation id = ResourceLocation.tryParse(a[1]);
                ServerLevel to = id == null ? null : game.server().getLevel(ResourceKey.create(Registries.DIMENSION, id));
                // A malformed id (tryParse gives null) and a dimension the server has no level for
                // fail alike, and the message lists the server's level keys.
                if (to == null) throw new IllegalArgumentException("Unknown dimension " + a[1] + " (" + game.server().levelKeys().stream().map(k -> k.location().toString()).toList() + ")");
                ServerPlayer player = player();
                asPacket(() -> {
                    // The player keeps the same x, y, z and rotation in the new level; nothing
                    // here searches for another spot.
                    player.teleportTo(to, player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
                    return null;
                });
                // Read after the teleport, so it shows the new level and position.
                game.print("[host] " + player.getGameProfile().getName() + " is in " + player.level().dimension().location() + " at " + player.blockPosition().toShortString());
            }
            // tick alone runs one tick; a count that is not a number is reported as an error.
            case "tick" -> game.tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "screen" -> {
                ScreenView screen = screen();
                screen.lines().forEach(l -> game.print("[screen] " + l));
            }
            case "press" -> {
                need(a, 2);
                screen().press(Integer.parseInt(a[1]));
            }
            case "type" -> {
                need(a, 3);
                // The text is everything after the number, e.g. type 2 hello world passes 2 and
                // hello world to the open screen.
                screen().type(Integer.parseInt(a[1]), line.split("\\s+", 3)[2]);
            }
            case "click" -> {
                need(a, 2);
                // The second word is a button only if it is a single digit, and shift counts only
                // as the last word: click 3 shift gives button 0 and QUICK_MOVE, and click 3 1
                // gives button 1 and PICKUP.
                int slot = Integer.parseInt(a[1]), button = a.length > 2 && a[2].matches("\\d") ? Integer.parseInt(a[2]) : 0;
                ClickType type = a[a.length - 1].equals("shift") ? ClickType.QUICK_MOVE : ClickType.PICKUP;
                AbstractContainerMenu menu = player().containerMenu;
                // The player's own inventory menu counts as no open menu, so only an opened
                // container takes clicks, and slot must index its slots.
                if (menu == player().inventoryMenu || slot < 0 || slot >= menu.slots.size()) throw new IllegalArgumentException("No open menu with slot " + slot);
                // The client is told of the click first; then the server menu handles it, and
                // broadcastChanges sends the changed slots out.
                game.client().clickSlot(slot, button, type);
                asPacket(() -> {
                    menu.clicked(slot, button, type, player());
                    menu.broadcastChanges();
                    return null;
                });
                game.print("[host] click: slot " + slot + " holds " + describe(menu.getSlot(slot).getItem()) + ", carrying " + describe(menu.getCarried()));
            }
            case "pokemon" -> {
                PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player());
                if (a.length > 1 && a[1].equals("clear")) {
                    // clear removes each Pokémon that party.toList() gives.
                    party.toList().forEach(party::remove);
                } else if (a.length > 1) {
                    // pokemon charmander 12 parses charmander level=12. The created species' id
                    // path must equal the lowercased word, so Charmander passes but a namespaced
                    // word fails, since the path has no namespace.
                    Pokemon pokemon = PokemonProperties.Companion.parse(a[1] + (a.length > 2 ? " level=" + a[2] : "")).create();
                    if (!pokemon.getSpecies().getResourceIdentifier().getPath().equals(a[1].toLowerCase())) throw new IllegalArgumentException("Unknown species " + a[1]);
                    if (!party.add(pokemon)) throw new IllegalStateException("The party is full");
                }
                // After adding, only the newest Pokémon (the last of toList) prints; pokemon alone
                // lists the whole party, and pokemon clear lists it empty, so prints nothing. Each
                // line shows species, level and move names.
                for (Pokemon pokemon : a.length > 2 || a.length == 2 && !a[1].equals("clear") ? List.of(party.toList().getLast()) : party.toList()) game.print("[host] party: " + pokemon.getSpecies().getName() + " Lv" + pokemon.getLevel() + " " + pokemon.getMoveSet().getMoves().stream().map(m -> m.getTemplate().getName()).toList());
            }
            case "battle" -> {
                need(a, 2);
                // Every sub-verb needs the battle BattleControl finds for the player; with none,
                // it fails before any sub-verb runs.
                PokemonBattle battle = BattleControl.battleOf(player());
                if (battle == null) throw new IllegalStateException("The player is in no battle");
                switch (a[1]) {
                    case "win" -> BattleControl.win(battle, player(), true);
                    // lose is win with false: the player's side does not win.
                    case "lose" -> BattleControl.win(battle, player(), false);
                    case "flee" -> BattleControl.flee(battle, player());
                    case "tie" -> BattleControl.tie(battle);
                    case "turn" -> BattleControl.turn(battle).forEach(game::print);
                    case "hp" -> {
                        need(a, 4);
                        if (!a[2].equals("player") && !a[2].equals("trainer")) throw new IllegalArgumentException("battle hp player|trainer <hp>");
                        // true selects the player's side, false the trainer's.
                        BattleControl.health(battle, player(), a[2].equals("player"), Integer.parseInt(a[3])).forEach(game::print);
                    }
                    default -> throw new IllegalArgumentException("battle win|lose|flee|tie|turn|hp");
                }
                // Read after the sub-verb, so it shows whether that sub-verb ended the battle;
                // battle turn, for one, may leave it still running.
                game.print("[host] battle " + (battle.getEnded() ? "ended" : "still running") + " (" + a[1] + ")");
            }
            case "draw" -> {
                // Minecraft.getInstance() is null without a client, so draw fails there before
                // Frames is asked anything.
                if (Minecraft.getInstance() == null) throw new IllegalStateException("No game client (a dedicated server draws nothing)");
                List<String> frame = Frames.draw(Minecraft.getInstance());
                frame.forEach(game::print);
                // Counts the frame's lines by their [draw] and [particle] prefixes.
                game.print("[host] drew " + frame.stream().filter(l -> l.startsWith("[draw]")).count() + " renderer call(s), " + frame.stream().filter(l -> l.startsWith("[particle]")).count() + " particle(s)");
            }
            case "save" -> {
                // The arguments are suppressLog false, flush true, force true.
                game.server().saveEverything(false, true, true);
                game.print("[host] saved the world");
            }
            case "restart" -> {
                game.stopServer();
                // stopped stays false, so run keeps reading lines after a restart.
                game.startServer();
                game.print("[host] server restarted");
            }
            case "stop" -> {
                game.stopServer();
                // stopped is set after stopServer, so run's loop ends before another line is read.
                stopped = true;
                game.print("[host] stopped");
            }
            default -> {
                Consumer<String[]> verb = hostVerbs.get(a[0]);
                // A host verb gets the whole split line, with its own name at index 0, and checks
                // its own arguments.
                if (verb == null) throw new IllegalArgumentException("Unknown verb " + a[0] + " (help lists them)");
                verb.accept(a);
            }
        }
    }

    private ServerPlayer player() {
        // The server is checked first, then the joined player, so a verb fails naming the first
        // thing missing.
        if (game.server() == null) throw new IllegalStateException("No server is running");
        ServerPlayer player = game.player();
        if (player == null) throw new IllegalStateException("No player has joined (join <name>)");
        return player;
    }

    /**
     * The joined player's level, so it also needs a server and a player.
     */
    private ServerLevel level() { return player().serverLevel(); }

    private LivingEntity living(String id) {
        // A non-numeric id is a NumberFormatException; an id of no entity, or of one that is not
        // living, fails as No living entity.
        if (!(level().getEntity(Integer.parseInt(id)) instanceof LivingEntity living)) throw new IllegalArgumentException("No living entity " + id);
        return living;
    }

    /** The index of the first option offered that can be picked (null marks one that can't), or -1. */
    private static int firstPickable(List<?> options) {
        // For example, [null, A, B] gives 1, and an empty list or one of only nulls gives -1.
        return IntStream.range(0, options.size()).filter(i -> options.get(i) != null).findFirst().orElse(-1);
    }

    /** A player's action reaches the server as a packet, handled as a task of the server thread (what it hands to server.execute waits for the next tick). */
    private <T> T asPacket(Supplier<T> action) {
        // A one-element list carries the value out of the lambda, which cannot assign a local; a
        // null result, as kill returns, is stored like any other. get(0) right after execute needs
        // the task to have run by then; otherwise the list is empty and get(0) throws
        // IndexOutOfBoundsException, which the catch in execute does not cover.
        List<T> result = new ArrayList<>(1);
        game.server().execute(() -> result.add(action.get()));
        return result.get(0);
    }

    private static ScreenView screen() {
        ScreenView screen = Screens.current();
        if (screen == null) throw new IllegalStateException("No screen is open");
        return screen;
    }

    public static void need(String[] args, int count) {
        // count includes the verb itself: use x y z needs 4.
        if (args.length < count) throw new IllegalArgumentException("Missing arguments: " + String.join(" ", Arrays.asList(args)) + " (help lists them)");
    }

    /** A position from three arguments starting at from. */
    public static BlockPos pos(String[] a, int from) {
        try {
            // Callers check the length with need first: place needs 5 words, then pos(a, 2) reads
            // a[2] to a[4] as x, y, z. A short array here would throw
            // ArrayIndexOutOfBoundsException, which is not turned into an error line.
            return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a position: " + a[from] + " " + a[from + 1] + " " + a[from + 2]);
        }
    }

    private static Item item(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        // tryParse gives null for a malformed id and adds the minecraft namespace to a bare one
        // (stick is minecraft:stick). containsKey is checked because get on this defaulted
        // registry gives its default item for an unknown key rather than null.
        if (key == null || !BuiltInRegistries.ITEM.containsKey(key)) throw new IllegalArgumentException("Unknown item " + id);
        return BuiltInRegistries.ITEM.get(key);
    }

    private static Block block(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        // The same checks as item(), against the block registry.
        if (key == null || !BuiltInRegistries.BLOCK.containsKey(key)) throw new IllegalArgumentException("Unknown block " + id);
        return BuiltInRegistries.BLOCK.get(key);
    }

    private static int slotOf(Inventory inventory, Item item) {
        // Only hotbar slots 0 to SELECTION_SIZE - 1 are searched, and the first match wins.
        for (int i = 0; i < Inventory.SELECTION_SIZE; i++) if (inventory.items.get(i).is(item)) return i;
        throw new IllegalArgumentException("No " + BuiltInRegistries.ITEM.getKey(item) + " in the hotbar");
    }

    private static String describe(ItemStack stack) {
        if (stack.isEmpty()) return "nothing";
        // For example, 3 sticks named Old Stick print as 3 minecraft:stick "Old Stick"; an unnamed
        // stack leaves out the quoted part.
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        return stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + (name == null ? "" : " \"" + name.getString() + "\"");
    }
}
