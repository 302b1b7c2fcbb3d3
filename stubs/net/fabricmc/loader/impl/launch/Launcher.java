// Stand-in for Fabric Loader's launcher and the game client (game/library not available here): loads the mods, runs their entrypoints, joins a world, then plays typed input lines to the mod and prints what it shows.
package net.fabricmc.loader.impl.launch;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.azureaaron.hmapi.events.HypixelPacketEvents;
import net.azureaaron.hmapi.network.packet.v1.s2c.LocationUpdateS2CPacket;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.impl.client.message.ClientMessageHooks;
import net.fabricmc.fabric.impl.client.screen.ScreenHooks;
import net.fabricmc.fabric.impl.resource.ResourceReloaders;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

public final class Launcher {
    private static final String HELP = "verbs: /<command> [args] | chat <text> | actionbar <text> | location [@server] <serverType> [mode] [map] | time <ticks>"
            + " | sidebar <title>|<line>|... | tablist <line>|... | container <rows> <title>"
            + " | slot <index> <item>[*count][#SKYBLOCK_ID[@uuid]] [name|lore|...] | click <slot> [button]"
            + " | press <widget text> | clipboard [text] | entity armor_stand[+<helmet item>]|fishing_bobber [x y z] [name] | entity remove <id> | attack <entity id> | position <x> <y> <z> | block <x> <y> <z> <block> | use [x y z] | tick [n] | render [slot] | screen"
            + " | party <leader|mod|member|none> | close | key <name> | quit"
            + "   (& colour codes in text)";
    private static final String SIDEBAR = "launcher_sidebar";
    private static final Pattern TAB_PLAYER = Pattern.compile("^\\s*\\[[^\\]]+] ([A-Za-z0-9_]{3,16})\\b");

    private final PrintStream out;
    private final Minecraft minecraft;
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final FabricClientCommandSource source;
    /** Chat HUD messages already printed (the chat keeps its newest messages first). */
    private final Set<GuiMessage> printedChat = Collections.newSetFromMap(new IdentityHashMap<>());
    private int printedSent;
    private int printedClicks;
    private final List<UUID> tabEntries = new ArrayList<>();
    private int containerId;
    private boolean running;

    public Launcher(PrintStream out) {
        this.out = out;
        this.minecraft = Minecraft.getInstance();
        this.source = new ClientSource(minecraft);
    }

    public static void main(String[] args) throws Exception {
        FabricLoaderImpl.INSTANCE.setLaunchArguments(args);
        Launcher launcher = new Launcher(System.out);
        launcher.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (launcher.running && (line = in.readLine()) != null) launcher.handle(line);
        if (launcher.running) launcher.stop();
        System.exit(0);
    }

    /** Loads the mods, runs their entrypoints as Fabric does, starts the client and joins a world. */
    public void start() {
        FabricLoader loader = FabricLoader.getInstance();
        out.println("[launcher] run folder " + loader.getGameDir());
        // Fabric applies the mods' mixins as their classes load; of those, the static accessors are applied here.
        try {
            out.println("[launcher] static mixin accessors applied: " + StaticAccessors.apply(Launcher.class.getClassLoader()));
        } catch (java.io.IOException e) {
            out.println("[launcher] mixin configs unreadable: " + e);
        }
        // Fabric Loader runs preLaunch entrypoints before these; none run here.
        for (ModInitializer entrypoint : loader.getEntrypoints("main", ModInitializer.class)) entrypoint.onInitialize();
        for (ClientModInitializer entrypoint : loader.getEntrypoints("client", ClientModInitializer.class)) {
            out.println("[launcher] client entrypoint " + entrypoint.getClass().getName());
            entrypoint.onInitializeClient();
        }
        addKeyMappingsToOptions();
        // The game then lists the packs (with Fabric's source of the mods' built-in packs) and selects those the options name,
        // to which Fabric adds the default-enabled built-in packs on their first load.
        ResourceLoader.addDefaultEnabledPacks(minecraft.options.resourcePacks);
        minecraft.getResourcePackRepository().reload();
        minecraft.options.loadSelectedResourcePacks(minecraft.getResourcePackRepository());
        // The game loads its resources once the mods are initialised, which runs their reload listeners.
        ResourceReloaders.reload(PackType.CLIENT_RESOURCES, minecraft.getResourceManager());
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(minecraft);
        joinWorld();
        running = true;
        flush();
        out.println("[launcher] " + HELP);
    }

    /** The game lists the mod's key mappings with its own in the options. */
    private void addKeyMappingsToOptions() {
        List<KeyMapping> all = new ArrayList<>(List.of(minecraft.options.keyMappings));
        for (KeyMapping mapping : KeyMappingHelper.registered()) {
            if (!all.contains(mapping)) all.add(mapping);
        }
        minecraft.options.keyMappings = all.toArray(KeyMapping[]::new);
    }

    /** As when the game connects: the level and player appear, client commands are registered, then the connection is ready. */
    private void joinWorld() {
        ClientPacketListener connection = new ClientPacketListener();
        ClientLevel level = new ClientLevel();
        LocalPlayer player = new LocalPlayer(minecraft, level, connection);
        minecraft.joinWorld(level, player, connection, null);
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.invoker().afterLevelChange(minecraft, level);
        level.addEntity(player);
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, CommandBuildContext.empty());
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, new PacketSender() { }, minecraft);
        out.println("[launcher] joined a world as " + minecraft.getUser().getName());
    }

    /** Leaves the world and stops the client, as quitting the game does. */
    public void stop() {
        ClientPacketListener connection = minecraft.getConnection();
        if (connection != null) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, minecraft);
            minecraft.leaveWorld();
        }
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(minecraft);
        minecraft.stop();
        running = false;
        flush();
        out.println("[launcher] stopped");
    }

    /** Plays one input line, then prints what the mod put in chat or sent. */
    public void handle(String rawLine) {
        String line = rawLine.strip();
        if (line.isEmpty()) return;
        minecraft.runQueuedTasks();
        try {
            if (line.startsWith("/")) {
                command(line.substring(1));
            } else {
                int space = line.indexOf(' ');
                String verb = (space < 0 ? line : line.substring(0, space)).toLowerCase(Locale.ROOT);
                String rest = space < 0 ? "" : line.substring(space + 1).strip();
                switch (verb) {
                    // A message keeps its leading spaces (the server indents loot and list lines).
                    case "chat" -> receive(space < 0 ? "" : line.substring(space + 1), false);
                    case "actionbar" -> receive(space < 0 ? "" : line.substring(space + 1), true);
                    case "location" -> location(rest);
                    case "sidebar" -> sidebar(rest);
                    case "tablist" -> tablist(rest);
                    case "container" -> container(rest);
                    case "slot" -> slot(rest);
                    case "click" -> click(rest);
                    case "press" -> press(rest);
                    case "entity" -> entity(rest);
                    case "attack" -> attack(rest);
                    case "position" -> position(rest);
                    case "block" -> block(rest);
                    case "time" -> {
                        // The server's time packet: the world's day time in ticks.
                        long ticks = Long.parseLong(rest);
                        minecraft.getConnection().handleSetTime(new net.minecraft.network.protocol.game.ClientboundSetTimePacket(ticks, ticks, true));
                        out.println("[launcher] time " + ticks);
                    }
                    case "clipboard" -> clipboard(rest);
                    case "use" -> use(rest);
                    case "party" -> party(rest);
                    case "tick" -> tick(rest.isEmpty() ? 1 : Integer.parseInt(rest));
                    case "render" -> render(rest);
                    case "screen" -> out.println("[screen] " + describe(minecraft.gui.screen()));
                    case "close" -> close();
                    case "key" -> key(rest);
                    case "quit", "exit" -> stop();
                    default -> out.println("[launcher] unknown verb '" + verb + "'; " + HELP);
                }
            }
        } catch (RuntimeException e) {
            if (e instanceof IllegalArgumentException && badInput(e)) {
                out.println("[launcher] " + line + ": " + e.getMessage());
                flush();
                return;
            }
            out.println("[launcher] " + line + " failed: " + e);
            e.printStackTrace(out);
        }
        flush();
    }

    /** A number that does not parse, or an argument this launcher rejected (not the mod's own error). */
    private static boolean badInput(RuntimeException e) {
        return e instanceof NumberFormatException || e.getStackTrace().length > 0
                && e.getStackTrace()[0].getClassName().startsWith(Launcher.class.getName());
    }

    /** A client command through the mod's dispatcher; anything else goes to the server as the game would send it. */
    private void command(String command) {
        ParseResults<FabricClientCommandSource> parse = dispatcher.parse(command, source);
        if (parse.getContext().getNodes().isEmpty()) {
            // The connection runs the send events; what it sends shows up as [sent].
            out.println("[launcher] no client command matches /" + command + "; sending it to the server");
            if (minecraft.getConnection() != null) minecraft.getConnection().sendCommand(command);
            return;
        }
        try {
            int result = dispatcher.execute(parse);
            out.println("[command] /" + command + " -> " + result);
        } catch (CommandSyntaxException e) {
            source.sendError(Component.literal(e.getMessage()));
        }
    }

    /** An incoming game message (overlay = action bar) through the receive events, then onto the HUD. */
    private void receive(String text, boolean overlay) {
        Component message = ClientMessageHooks.receiveGame(formatted(text), overlay);
        if (message == null) {
            out.println("[launcher] the mod hid the message");
        } else if (overlay) {
            minecraft.gui.hud.setOverlayMessage(message, false);
            out.println("[actionbar] " + message.getString());
        } else {
            minecraft.gui.hud.getChat().addMessage(message);
        }
    }

    /** The server's location packet, as the Hypixel mod API delivers it after each server switch. */
    private void location(String text) {
        // An optional "@<server>" first names the server (e.g. @mini12A); else it is "local".
        String server = "local";
        if (text.startsWith("@")) {
            int space = text.indexOf(' ');
            server = space < 0 ? text.substring(1) : text.substring(1, space);
            text = space < 0 ? "" : text.substring(space + 1).strip();
        }
        String[] parts = text.isEmpty() ? new String[0] : text.split(" ", 3);
        Optional<String> serverType = parts.length > 0 ? Optional.of(parts[0]) : Optional.empty();
        Optional<String> mode = parts.length > 1 ? Optional.of(parts[1]) : Optional.empty();
        Optional<String> map = parts.length > 2 ? Optional.of(parts[2]) : Optional.empty();
        HypixelPacketEvents.LOCATION_UPDATE.invoker().onPacketReceived(
                new LocationUpdateS2CPacket(server, serverType, Optional.empty(), mode, map));
        out.println("[launcher] location " + serverType.orElse("?") + " " + mode.orElse("") + " " + map.orElse(""));
    }

    /** The sidebar as the server sets it: a title, then one team-prefixed score line per entry, top to bottom. */
    private void sidebar(String text) {
        Scoreboard scoreboard = minecraft.level.getScoreboard();
        Objective old = scoreboard.getObjective(SIDEBAR);
        if (old != null) scoreboard.removeObjective(old);
        for (int i = 0; scoreboard.getPlayerTeam(SIDEBAR + i) != null; i++) scoreboard.removePlayerTeam(scoreboard.getPlayerTeam(SIDEBAR + i));
        if (text.isEmpty()) {
            out.println("[launcher] sidebar cleared");
            return;
        }
        String[] parts = text.split("\\|", -1);
        Objective objective = scoreboard.addObjective(SIDEBAR, formatted(parts[0]), null);
        scoreboard.setDisplayObjective(DisplaySlot.SIDEBAR, objective);
        // Readers of the sidebar take its holders in reverse order, so the bottom line goes in first.
        for (int i = parts.length - 1; i >= 1; i--) {
            // Like the server's, the holder names are colour codes alone, so only the team's prefix shows.
            String holder = "\u00a7" + Integer.toHexString(i % 16) + "\u00a7" + Integer.toHexString(i / 16) + "\u00a7r";
            PlayerTeam team = scoreboard.addPlayerTeam(SIDEBAR + i);
            team.setPlayerPrefix(formatted(parts[i]));
            scoreboard.addPlayerToTeam(holder, team);
            scoreboard.setScore(holder, objective, parts.length - i, null);
        }
        out.println("[launcher] sidebar set (" + (parts.length - 1) + " lines)");
    }

    /** The player list as the server sends it: one entry per line, in order. */
    private void tablist(String text) {
        ClientPacketListener connection = minecraft.getConnection();
        for (UUID id : tabEntries) connection.removePlayer(id);
        tabEntries.clear();
        if (!text.isEmpty()) {
            String[] lines = text.split("\\|", -1);
            for (int i = 0; i < lines.length; i++) {
                // A line naming a player after its level or rank ("[302] Steve ...", "[MVP+] Steve") is that player's own entry,
                // under the player's name and (offline) id; the other lines are the server's numbered text entries.
                Matcher player = TAB_PLAYER.matcher(formatted(lines[i]).getString());
                String name = player.find() ? player.group(1) : String.format(Locale.ROOT, "!tab-%02d", i);
                UUID id = UUID.nameUUIDFromBytes(((player.hasMatch() ? "OfflinePlayer:" : "") + name).getBytes(StandardCharsets.UTF_8));
                PlayerInfo info = new PlayerInfo(new GameProfile(id, name), false);
                info.setTabListDisplayName(formatted(lines[i]));
                connection.addPlayer(info);
                tabEntries.add(id);
            }
        }
        // The game's handling of the player-info packets runs the mod's TabListChangeMixin, which marks the list changed.
        dev.altevo.skyme.util.TabListText.markChanged();
        out.println("[launcher] tab list set (" + tabEntries.size() + " lines)");
    }

    /** The server opens a chest of 1 to 6 rows. */
    private void container(String text) {
        String[] parts = text.split(" ", 2);
        MenuType<?> type = switch (Integer.parseInt(parts[0])) {
            case 1 -> MenuType.GENERIC_9x1;
            case 2 -> MenuType.GENERIC_9x2;
            case 3 -> MenuType.GENERIC_9x3;
            case 4 -> MenuType.GENERIC_9x4;
            case 5 -> MenuType.GENERIC_9x5;
            case 6 -> MenuType.GENERIC_9x6;
            default -> throw new IllegalArgumentException("a chest has 1 to 6 rows");
        };
        containerId = containerId % 100 + 1;
        minecraft.getConnection().handleOpenScreen(new ClientboundOpenScreenPacket(containerId, type, formatted(parts.length > 1 ? parts[1] : "")));
        out.println("[screen] " + describe(minecraft.gui.screen()));
    }

    /** The server puts an item in a slot of the open container, or with none open in the player's inventory (0-8: hotbar). */
    private void slot(String text) {
        String[] parts = text.split(" ", 3);
        int slot = Integer.parseInt(parts[0]);
        ItemStack stack = parts.length > 1 ? itemStack(parts[1], parts.length > 2 ? parts[2] : "") : ItemStack.EMPTY;
        LocalPlayer player = minecraft.player;
        String name = stack.isEmpty() ? "empty" : stack.getHoverName().getString();
        if (player.containerMenu == player.inventoryMenu) {
            if (slot < 0 || slot >= player.getInventory().getContainerSize()) throw new IllegalArgumentException("no inventory slot " + slot);
            player.getInventory().setItem(slot, stack);
            out.println("[launcher] inventory slot " + slot + ": " + name);
            return;
        }
        int id = player.containerMenu.containerId;
        minecraft.getConnection().handleContainerSetSlot(new ClientboundContainerSetSlotPacket(id, 0, slot, stack));
        out.println("[launcher] slot " + slot + " of container " + id + ": " + name);
    }

    /** The player clicks a slot of the open container screen: press and release at its centre, through the screen's mouse events. */
    private void click(String text) {
        if (!(minecraft.gui.screen() instanceof AbstractContainerScreen<?> screen)) {
            out.println("[launcher] no container screen open");
            return;
        }
        String[] parts = text.split(" ");
        Slot slot = slot(screen, parts[0]);
        int button = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        MouseButtonEvent event = new MouseButtonEvent(screen.slotScreenX(slot), screen.slotScreenY(slot), new MouseButtonInfo(button, 0));
        // As in the game, a frame is drawn with the cursor on the slot before the press, so the screen knows the hovered slot.
        GuiGraphicsExtractor frame = new GuiGraphicsExtractor(minecraft, screen.slotScreenX(slot), screen.slotScreenY(slot));
        ScreenHooks.beforeExtract(screen, frame, screen.slotScreenX(slot), screen.slotScreenY(slot), 0f);
        screen.extractRenderStateWithTooltipAndSubtitles(frame, screen.slotScreenX(slot), screen.slotScreenY(slot), 0f);
        ScreenHooks.afterExtract(screen, frame, screen.slotScreenX(slot), screen.slotScreenY(slot), 0f);
        if (ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, event)) {
            ScreenMouseEvents.beforeMouseClick(screen).invoker().beforeMouseClick(screen, event);
            screen.mouseClicked(event, false);
        } else {
            out.println("[launcher] the mod took the click");
        }
        if (ScreenMouseEvents.allowMouseRelease(screen).invoker().allowMouseRelease(screen, event)) screen.mouseReleased(event);
    }

    /** The player clicks the open screen's widget that shows this text, at its centre, through the screen's mouse events. */
    private void press(String label) {
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            out.println("[launcher] no screen open");
            return;
        }
        List<String> shown = new ArrayList<>();
        for (AbstractWidget widget : List.copyOf(screen.widgetList())) {
            String text = widget.getMessage().getString();
            shown.add(text);
            if (!text.equals(label)) continue;
            MouseButtonEvent event = new MouseButtonEvent(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0,
                    new MouseButtonInfo(0, 0));
            if (ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, event)) {
                ScreenMouseEvents.beforeMouseClick(screen).invoker().beforeMouseClick(screen, event);
                screen.mouseClicked(event, false);
            }
            if (ScreenMouseEvents.allowMouseRelease(screen).invoker().allowMouseRelease(screen, event)) screen.mouseReleased(event);
            out.println("[launcher] pressed '" + label + "'; screen now " + describe(minecraft.gui.screen()));
            return;
        }
        out.println("[launcher] no widget '" + label + "' on " + describe(screen) + "; shown: " + String.join(", ", shown));
    }

    /** The server spawns an entity (at the player unless a position is given); a bobber is the player's own cast hook. */
    private void entity(String text) {
        String[] parts = text.split(" ", 5);
        LocalPlayer player = minecraft.player;
        if (parts[0].equals("remove") && parts.length > 1) {
            int id = Integer.parseInt(parts[1]);
            if (player.fishing != null && player.fishing.getId() == id) player.fishing = null;
            minecraft.level.removeEntity(id, Entity.RemovalReason.DISCARDED);
            out.println("[launcher] entity " + id + " removed");
            return;
        }
        boolean at = parts.length >= 4 && parts[1].matches("-?[\\d.]+") && parts[2].matches("-?[\\d.]+") && parts[3].matches("-?[\\d.]+");
        double x = at ? Double.parseDouble(parts[1]) : player.getX();
        double y = at ? Double.parseDouble(parts[2]) : player.getY();
        double z = at ? Double.parseDouble(parts[3]) : player.getZ();
        String name = at ? (parts.length > 4 ? parts[4] : "") : text.contains(" ") ? text.substring(text.indexOf(' ') + 1) : "";
        // "armor_stand+<item>" puts the item (written as for 'slot') on the stand's head.
        String[] typeAndHelmet = parts[0].split("\\+", 2);
        Entity entity = switch (typeAndHelmet[0]) {
            case "armor_stand" -> {
                ArmorStand stand = new ArmorStand(minecraft.level, x, y, z);
                if (typeAndHelmet.length > 1) stand.setItemSlot(EquipmentSlot.HEAD, itemStack(typeAndHelmet[1], ""));
                yield stand;
            }
            case "fishing_bobber" -> {
                FishingHook hook = new FishingHook(new EntityType<>("fishing_bobber", 0.25F, 0.25F), minecraft.level);
                hook.setOwner(player);
                player.fishing = hook;
                yield hook;
            }
            default -> throw new IllegalArgumentException("entity types: armor_stand, fishing_bobber");
        };
        entity.snapTo(x, y, z, 0.0F, 0.0F);
        if (!name.isEmpty()) {
            entity.setCustomName(formatted(name));
            entity.setCustomNameVisible(true);
        }
        minecraft.level.addEntity(entity);
        out.println("[launcher] entity " + entity.getId() + " " + parts[0] + " at " + x + " " + y + " " + z);
    }

    /** The player left-clicks an entity with the held item: Fabric's attack event fires, as the game's client does before it sends the attack. */
    private void attack(String text) {
        Entity entity = minecraft.level.getEntity(Integer.parseInt(text.strip()));
        if (entity == null) throw new IllegalArgumentException("no entity " + text);
        InteractionResult result = AttackEntityCallback.EVENT.invoker().interact(minecraft.player, minecraft.level, InteractionHand.MAIN_HAND,
                entity, new EntityHitResult(entity));
        out.println("[launcher] attacked entity " + entity.getId() + ": " + result);
    }

    /** The server moves the player (a teleport), e.g. into the area a job watches. */
    private void position(String text) {
        String[] parts = text.split(" ");
        if (parts.length != 3) throw new IllegalArgumentException("position <x> <y> <z>");
        LocalPlayer player = minecraft.player;
        double x = Double.parseDouble(parts[0]);
        double y = Double.parseDouble(parts[1]);
        double z = Double.parseDouble(parts[2]);
        // As the game's teleport: the previous position is the new one too; then, as its next move settles it, the player
        // stands on the ground when a block's collision top is right under the feet.
        player.snapTo(x, y, z, player.getYRot(), player.getXRot());
        BlockPos below = BlockPos.containing(x, y - 1.0E-4, z);
        VoxelShape floor = minecraft.level.getBlockState(below).getCollisionShape(minecraft.level, below);
        player.setOnGround(!floor.isEmpty() && Math.abs(below.getY() + floor.max(Direction.Axis.Y) - y) < 1.0E-4);
        out.println("[launcher] player at " + x + " " + y + " " + z + (player.onGround() ? " (on the ground)" : ""));
    }

    /** The server changes a block of the world (its block-update packet), e.g. one a helper looks for; air removes it. */
    private void block(String text) {
        String[] parts = text.split(" ");
        if (parts.length != 4) throw new IllegalArgumentException("block <x> <y> <z> <block id>");
        BlockPos pos = new BlockPos(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        Block block = BuiltInRegistries.BLOCK.getOptional(Identifier.parse(parts[3]))
                .orElseThrow(() -> new IllegalArgumentException("unknown block " + parts[3]));
        minecraft.level.setServerVerifiedBlockState(pos, block.defaultBlockState(), 19);
        out.println("[launcher] block " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + ": " + BuiltInRegistries.BLOCK.getKey(block));
    }

    /** The system clipboard: sets it to the text, or prints it when none is given. */
    private void clipboard(String text) {
        if (text.isEmpty()) out.println("[clipboard] " + minecraft.keyboardHandler.getClipboard());
        else minecraft.keyboardHandler.setClipboard(text);
    }

    /** The server's answer to a party info request: the player leads, moderates or is a member of a party, or is in none. */
    private void party(String role) {
        boolean inParty = !role.isEmpty() && !role.equalsIgnoreCase("none");
        java.util.Map<UUID, net.azureaaron.hmapi.data.party.PartyRole> members = inParty
                ? java.util.Map.of(minecraft.getUser().getProfileId(), net.azureaaron.hmapi.data.party.PartyRole.valueOf(role.toUpperCase(Locale.ROOT)))
                : java.util.Map.of();
        HypixelPacketEvents.PARTY_INFO.invoker().onPacketReceived(new net.azureaaron.hmapi.network.packet.v2.s2c.PartyInfoS2CPacket(inParty, members));
        out.println("[launcher] party info: " + (inParty ? role.toLowerCase(Locale.ROOT) : "no party"));
    }

    /** The player right-clicks the air, or the block named, with the held item (the selected hotbar slot, inventory slot 0 unless changed). */
    private void use(String text) {
        ItemStack held = minecraft.player.getItemInHand(InteractionHand.MAIN_HAND);
        if (!text.isEmpty()) {
            // "use <x> <y> <z>": the player right-clicks that block with the held item; Fabric's use-block event fires first, as in the game.
            String[] parts = text.split(" ");
            if (parts.length != 3) throw new IllegalArgumentException("use [<x> <y> <z>]");
            BlockPos pos = new BlockPos(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            InteractionResult result = UseBlockCallback.EVENT.invoker().interact(minecraft.player, minecraft.level, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
            out.println("[launcher] used " + (held.isEmpty() ? "an empty hand" : held.getHoverName().getString()) + " on block "
                    + BuiltInRegistries.BLOCK.getKey(minecraft.level.getBlockState(pos).getBlock()) + ": " + result);
            return;
        }
        InteractionResult result = UseItemCallback.EVENT.invoker().interact(minecraft.player, minecraft.level, InteractionHand.MAIN_HAND);
        out.println("[launcher] used " + (held.isEmpty() ? "an empty hand" : held.getHoverName().getString()) + ": " + result);
    }

    private static Slot slot(AbstractContainerScreen<?> screen, String index) {
        try {
            return screen.getMenu().getSlot(Integer.parseInt(index));
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("no slot " + index + " in " + describe(screen));
        }
    }

    /** {@code item[*count][#SKYBLOCK_ID[@uuid]]}, then an optional name and lore lines split by {@code |}. */
    private static ItemStack itemStack(String spec, String text) {
        String skyblockId = null;
        String uuid = null;
        int count = 1;
        int at = spec.indexOf('@');
        if (at >= 0) {
            uuid = spec.substring(at + 1);
            spec = spec.substring(0, at);
        }
        int hash = spec.indexOf('#');
        if (hash >= 0) {
            skyblockId = spec.substring(hash + 1);
            spec = spec.substring(0, hash);
        }
        int star = spec.indexOf('*');
        if (star >= 0) {
            count = Integer.parseInt(spec.substring(star + 1));
            spec = spec.substring(0, star);
        }
        if (spec.equals("air") || spec.equals("empty")) return ItemStack.EMPTY;
        String itemId = spec;
        Item item = BuiltInRegistries.ITEM.get(Identifier.parse(itemId))
                .orElseThrow(() -> new IllegalArgumentException("unknown item " + itemId)).value();
        ItemStack stack = new ItemStack(item, count);
        if (!text.isEmpty()) {
            String[] lines = text.split("\\|", -1);
            stack.set(DataComponents.CUSTOM_NAME, formatted(lines[0]));
            List<Component> lore = new ArrayList<>();
            for (int i = 1; i < lines.length; i++) lore.add(formatted(lines[i]));
            if (!lore.isEmpty()) stack.set(DataComponents.LORE, new ItemLore(lore));
        }
        if (skyblockId != null) {
            CompoundTag tag = new CompoundTag();
            tag.putString("id", skyblockId);
            if (uuid != null) tag.putString("uuid", uuid);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        return stack;
    }

    /** {@code &} codes become styles: a colour resets earlier formats, {@code &r} resets all. */
    static Component formatted(String text) {
        if (text.indexOf('&') < 0) return Component.literal(text);
        MutableComponent root = Component.empty();
        List<ChatFormatting> style = new ArrayList<>();
        StringBuilder segment = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            ChatFormatting code = c == '&' && i + 1 < text.length() ? ChatFormatting.getByCode(Character.toLowerCase(text.charAt(i + 1))) : null;
            if (code == null) {
                segment.append(c);
                continue;
            }
            append(root, segment, style);
            if (code == ChatFormatting.RESET || code.isColor()) style.clear();
            if (code != ChatFormatting.RESET) style.add(code);
            i++;
        }
        append(root, segment, style);
        return root;
    }

    private static void append(MutableComponent root, StringBuilder segment, List<ChatFormatting> style) {
        if (segment.isEmpty()) return;
        root.append(Component.literal(segment.toString()).withStyle(style.toArray(ChatFormatting[]::new)));
        segment.setLength(0);
    }

    /** Client ticks as the game runs them: START, the client's own tick (HUD, open screen, its after-tick event), END. */
    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(minecraft);
            minecraft.runQueuedTasks();
            minecraft.gui.tick();
            minecraft.tickInput();
            minecraft.getSoundManager().tick(false);
            minecraft.gui.toastManager().update();
            if (minecraft.getConnection() != null) minecraft.getConnection().tick();
            Screen screen = minecraft.gui.screen();
            if (screen != null) ScreenHooks.afterTick(screen);
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        }
        out.println("[launcher] ticked " + count);
    }

    /** Draws the open screen (the mouse over a container slot if one is named, so its tooltip shows), or the HUD when none is open. */
    private void render(String slotText) {
        Screen screen = minecraft.gui.screen();
        int mouseX = -1;
        int mouseY = -1;
        if (!slotText.isEmpty()) {
            if (!(screen instanceof AbstractContainerScreen<?> containerScreen)) throw new IllegalArgumentException("no container screen open");
            Slot slot = slot(containerScreen, slotText);
            mouseX = containerScreen.slotScreenX(slot);
            mouseY = containerScreen.slotScreenY(slot);
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft, mouseX, mouseY);
        float delta = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        if (screen != null) {
            ScreenHooks.beforeExtract(screen, graphics, mouseX, mouseY, delta);
            screen.extractRenderStateWithTooltipAndSubtitles(graphics, mouseX, mouseY, delta);
            ScreenHooks.afterExtract(screen, graphics, mouseX, mouseY, delta);
        } else {
            minecraft.gui.hud.extractRenderState(graphics, minecraft.getDeltaTracker());
            HudElementRegistry.extractAll(graphics, minecraft.getDeltaTracker());
        }
        graphics.extractDeferredElements();
        out.println("[render] " + (screen == null ? "HUD" : describe(screen)) + ":");
        for (String text : graphics.drawnText()) out.println("[render]   " + text);
        if (screen == null) renderWorld();
    }

    /** The world's frame, as the game extracts it after the block outline: what the mod submits to the world is printed. */
    private void renderWorld() {
        LevelRenderer levelRenderer = new LevelRenderer();
        LevelRenderState levelState = new LevelRenderState();
        LevelExtractionEvents.AFTER_BLOCK_OUTLINE_EXTRACTION.invoker().afterBlockOutlineExtraction(new LevelExtractionContext() {
            @Override public LevelRenderState levelState() { return levelState; }
            @Override public LevelRenderer levelRenderer() { return levelRenderer; }
            @Override public DeltaTracker deltaTracker() { return minecraft.getDeltaTracker(); }
        }, null);
        for (var gizmo : levelRenderer.mainThreadGizmos()) out.println("[render]   world " + gizmo.gizmo());
    }

    private void close() {
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            out.println("[screen] none open");
            return;
        }
        screen.onClose();
        out.println("[screen] now " + describe(minecraft.gui.screen()));
    }

    /** Presses a mapping: to the open screen as a key event, else as the game does (down, one click, a tick, up). */
    private void key(String name) {
        KeyMapping mapping = findMapping(name);
        if (mapping == null) {
            out.println("[launcher] no key mapping '" + name + "'; known: " + String.join(", ", KeyMapping.all().keySet()));
            return;
        }
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            KeyEvent event = new KeyEvent(mapping.key.getValue(), 0, 0);
            if (ScreenKeyboardEvents.allowKeyPress(screen).invoker().allowKeyPress(screen, event)) {
                ScreenKeyboardEvents.beforeKeyPress(screen).invoker().beforeKeyPress(screen, event);
                screen.keyPressed(event);
                ScreenKeyboardEvents.afterKeyPress(screen).invoker().afterKeyPress(screen, event);
            }
            out.println("[launcher] pressed " + mapping.getName() + " in " + describe(screen));
            return;
        }
        mapping.setDown(true);
        mapping.click();
        tick(1);
        mapping.setDown(false);
        out.println("[launcher] pressed " + mapping.getName());
    }

    /** By full name, or by the part after the last dot if only one mapping ends that way. */
    private static KeyMapping findMapping(String name) {
        KeyMapping exact = KeyMapping.all().get(name);
        if (exact != null) return exact;
        KeyMapping found = null;
        for (KeyMapping mapping : KeyMapping.all().values()) {
            if (mapping.getName().endsWith("." + name)) {
                if (found != null) return null;
                found = mapping;
            }
        }
        return found;
    }

    private static String describe(Screen screen) {
        return screen == null ? "none" : screen.getClass().getName();
    }

    /** Prints chat HUD messages and server sends that appeared since the last call, oldest first. */
    private void flush() {
        List<GuiMessage> messages = minecraft.gui.hud.getChat().allMessages;
        for (GuiMessage message : messages.reversed()) {
            if (printedChat.add(message)) out.println("[chat] " + message.content().getString());
        }
        Set<GuiMessage> kept = Collections.newSetFromMap(new IdentityHashMap<>());
        kept.addAll(messages);
        printedChat.retainAll(kept);
        ClientPacketListener connection = minecraft.getConnection();
        if (connection != null) {
            List<String> sent = connection.sent;
            for (int i = Math.min(printedSent, sent.size()); i < sent.size(); i++) out.println("[sent] " + sent.get(i));
            printedSent = sent.size();
        }
        List<String> sounds = minecraft.getSoundManager().skyme$getSoundEngine().played;
        for (String sound : sounds) out.println("[sound] " + sound);
        sounds.clear();
        if (minecraft.gameMode != null) {
            List<String> clicks = minecraft.gameMode.sentClicks;
            for (int i = Math.min(printedClicks, clicks.size()); i < clicks.size(); i++) out.println("[click] " + clicks.get(i));
            printedClicks = clicks.size();
        }
    }

    /** The client command source: feedback and errors go to the chat HUD. */
    private record ClientSource(Minecraft client) implements FabricClientCommandSource {
        @Override
        public void sendFeedback(Component message) {
            client.gui.hud.getChat().addMessage(message);
        }

        @Override
        public void sendError(Component message) {
            client.gui.hud.getChat().addMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
        }

        @Override
        public LocalPlayer getPlayer() {
            return client.player;
        }
    }
}
