/*
 * Plays the mod loader and the game client for one scripted run. main registers the items, starts
 * the Fabric path or the Forge path, then reads actions from standard input and applies each one
 * through act. The Fabric path runs the client entrypoint and collects the mixin's TAIL @Inject
 * handlers. The Forge path matches the mods.toml mod id against the @Mod class and posts mod-bus
 * events. Every action changes the shared Minecraft instance (player, screen, container menu,
 * server). Slot numbers from 1000 address accessory slots, which go to Trinkets on Fabric and to
 * Curios on Forge.
 */
package com.fenlalix.example;

import com.fenlalix.fabric.mixin.InventoryScreenMixin;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.emi.trinkets.api.TrinketsApi;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.WorldData;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import top.theillusivec4.curios.api.CuriosApi;

/**
 * Example host: plays the loader's and the game's part for one run of the mod. args[0] is fabric
 * or forge; the player's actions come from standard input, one a line (see the README).
 */
public final class ExampleHost {
    /** Item id and default max stack size of the items the game registers here. */
    private static final String[] ITEMS = {"dirt/64", "cobblestone/64", "oak_planks/64", "stick/64", "torch/64",
        "wheat_seeds/64", "bread/64", "arrow/64", "diamond/64", "iron_ingot/64", "ender_pearl/16", "bow/1", "shield/1",
        "elytra/1", "totem_of_undying/1", "iron_sword/1", "diamond_sword/1", "diamond_pickaxe/1", "iron_helmet/1",
        "iron_chestplate/1", "iron_leggings/1", "iron_boots/1", "diamond_helmet/1", "diamond_chestplate/1",
        "diamond_leggings/1", "diamond_boots/1"};
    /**
     * A name-based UUID built from fixed bytes, so every run and every join gives the player the
     * same id.
     */
    private static final String PLAYER_ID = UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)).toString();
    /**
     * Chooses the loader path everywhere else: the tick event, the screen class, render posting
     * and the accessory API.
     */
    private final boolean fabric;
    private final Minecraft minecraft = Minecraft.getInstance();
    /**
     * Filled only by startFabric, keyed by each TAIL handler's first target method name;
     * WovenInventoryScreen looks up "init" and "extractRenderState" here.
     */
    private final Map<String, Method> injects = new HashMap<>();
    /**
     * Set only by startForge, and read by post, which is called only on the Forge path.
     */
    private Class<?> modClass;
    /**
     * Kept open while a world is joined, because closing it drops the file lock on that world's
     * session.lock.
     */
    private RandomAccessFile worldLock;

    private ExampleHost(String loader) {
        // main passes "" when no argument is given, so a missing loader gets this same exception.
        if (!loader.equals("fabric") && !loader.equals("forge")) {
            throw new IllegalArgumentException("the loader is fabric or forge, not " + loader);
        }
        this.fabric = loader.equals("fabric");
    }

    public static void main(String[] args) throws Exception {
        ExampleHost host = new ExampleHost(args.length == 0 ? "" : args[0]);
        // Each entry is split on "/" into an id and a max stack size; for example "ender_pearl/16"
        // registers ender_pearl with 16.
        for (String item : ITEMS) {
            String[] parts = item.split("/");
            BuiltInRegistries.ITEM.register(Identifier.parse(parts[0]), new Item(Integer.parseInt(parts[1])));
        }
        if (host.fabric) {
            host.startFabric();
        } else {
            host.startForge();
        }
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            // Blank lines and lines that start with # after trimming are skipped without being
            // echoed.
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            // A RuntimeException from one action is printed after "! " and the loop goes on, so a
            // line like "give 0 dirt" with no count does not end the run.
            try {
                // Splits on runs of spaces: "give 0 dirt  5" gives ["give", "0", "dirt", "5"].
                host.act(line.trim().split(" +"));
            } catch (RuntimeException exception) {
                System.out.println("! " + exception);
            }
        }
    }

    /** Creates the client entrypoint that fabric.mod.json names, and reads the @Inject methods of its mixin. */
    private void startFabric() throws Exception {
        JsonObject mod = readJson("fabric.mod.json");
        // Only the first client entrypoint is used, and below only the first mixin config and its
        // first client mixin.
        String entrypoint = mod.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
        ((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();
        JsonObject mixins = readJson(mod.getAsJsonArray("mixins").get(0).getAsString());
        String mixin = mixins.get("package").getAsString() + "." + mixins.getAsJsonArray("client").get(0).getAsString();
        // WovenInventoryScreen must be a subclass of the named mixin, since only that class calls
        // the collected handlers.
        if (!Class.forName(mixin).isAssignableFrom(WovenInventoryScreen.class)) {
            throw new IllegalStateException("this host weaves only InventoryScreenMixin, not " + mixin);
        }
        for (Method method : Class.forName(mixin).getDeclaredMethods()) {
            Inject inject = method.getAnnotation(Inject.class);
            // Only handlers whose first @At is TAIL are kept; a later handler with the same first
            // target replaces an earlier one in the map.
            if (inject != null && inject.at()[0].value().equals("TAIL")) {
                // Lets non-public handler methods be invoked reflectively.
                method.setAccessible(true);
                this.injects.put(inject.method()[0], method);
            }
        }
    }

    /** Creates the @Mod class whose id mods.toml names, then posts the mod bus's start events. */
    private void startForge() throws Exception {
        String toml;
        try (InputStream in = resource("META-INF/mods.toml")) {
            toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Captures the quoted value of the first modId = "..." assignment in the file.
        Matcher modId = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(toml);
        this.modClass = Class.forName("com.fenlalix.forge.FenlaLixForgeClient");
        // The @Mod class is fixed by name; this only checks that its @Mod value equals the first
        // modId found.
        if (!modId.find() || !modId.group(1).equals(this.modClass.getAnnotation(Mod.class).value())) {
            throw new IllegalStateException("no @Mod class for the mod id in mods.toml");
        }
        // The mod instance is created before the two mod-bus events, which are posted in this
        // order: key mappings, then client setup.
        this.modClass.getDeclaredConstructor().newInstance();
        this.post(Mod.EventBusSubscriber.Bus.MOD, new RegisterKeyMappingsEvent());
        this.post(Mod.EventBusSubscriber.Bus.MOD, new FMLClientSetupEvent());
    }

    private void act(String[] action) {
        LocalPlayer player = this.minecraft.player;
        // Only join and tick may run before a player exists, because the other actions read
        // minecraft.player.
        if (player == null && !action[0].equals("join") && !action[0].equals("tick")) {
            System.out.println("no player yet: join a server or a world first");
            return;
        }
        switch (action[0]) {
            // rest joins everything after the kind, so a world name with spaces stays whole.
            case "join" -> this.join(action[1], rest(action, 2));
            case "give" -> {
                // The arguments are action[1] slot, action[2] item id and action[3] count; any
                // words from action[4] on form the component data text.
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(action[2]));
                if (item == null) {
                    System.out.println("unknown item " + action[2]);
                    return;
                }
                this.put(Integer.parseInt(action[1]), new ItemStack(item, Integer.parseInt(action[3]), new DataComponentMap(rest(action, 4))));
            }
            case "take" -> this.put(Integer.parseInt(action[1]), ItemStack.EMPTY);
            case "tick" -> {
                // Defaults to one tick: "tick 20" fires twenty end-of-tick events, and a zero or
                // negative count fires none.
                for (int i = action.length > 1 ? Integer.parseInt(action[1]) : 1; i > 0; i--) {
                    if (this.fabric) {
                        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this.minecraft);
                    } else {
                        this.post(Mod.EventBusSubscriber.Bus.FORGE, new TickEvent.ClientTickEvent.Post());
                    }
                }
            }
            case "die" -> {
                player.setHealth(0.0f);
                for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                    player.getInventory().setItem(slot, ItemStack.EMPTY);
                }
                // The loop body is empty because the condition does the work: each put empties one
                // accessory slot, and put returns false past the last one.
                for (int slot = 1000; this.put(slot, ItemStack.EMPTY); slot++) {
                    // Empties the accessory slots too.
                }
                // Closes any screen and returns to the inventory menu, as if the player had left
                // any container on death.
                this.minecraft.gui.setScreen(null);
                player.containerMenu = player.inventoryMenu;
            }
            // Only health is restored; the inventory stays as die left it.
            case "respawn" -> player.setHealth(20.0f);
            case "key" -> KeyMapping.click(GLFW.GLFW_KEY_J);
            // Replaces the open menu with an anonymous one of id 1 so the player counts as being
            // in another container, without opening a screen.
            case "chest" -> player.containerMenu = new AbstractContainerMenu(1) { };
            case "inventory" -> {
                player.containerMenu = player.inventoryMenu;
                // Fabric gets the woven subclass so the mixin handlers run; Forge gets the plain
                // screen and learns of it through the Init.Post event below.
                Screen screen = this.fabric ? new WovenInventoryScreen(player) : new InventoryScreen(player);
                this.minecraft.gui.setScreen(screen);
                if (!this.fabric) {
                    this.post(Mod.EventBusSubscriber.Bus.FORGE, new ScreenEvent.Init.Post(screen));
                }
            }
            // Mouse coordinates are used only when both are given; "render 10" renders at 0, 0.
            case "render" -> this.render(action.length > 2 ? Integer.parseInt(action[1]) : 0, action.length > 2 ? Integer.parseInt(action[2]) : 0);
            // The label is every word after "click" joined by single spaces, and it must equal the
            // button text exactly.
            case "click" -> this.click(rest(action, 1));
            default -> System.out.println("unknown action " + action[0]);
        }
    }

    /** A new player joins, on a server or in a singleplayer world whose session.lock is held. */
    private void join(String kind, String name) {
        try {
            // Releases the previous world's lock before switching, so rejoining the same world
            // does not wait on its own lock.
            if (this.worldLock != null) {
                this.worldLock.close();
                this.worldLock = null;
            }
            // Both are cleared first so that only the kind joined now is set.
            this.minecraft.currentServer = null;
            this.minecraft.singleplayerServer = null;
            if (kind.equals("server")) {
                this.minecraft.currentServer = new ServerData(name);
            } else if (kind.equals("world")) {
                File save = new File("run/saves/" + name);
                save.mkdirs();
                this.worldLock = new RandomAccessFile(new File(save, "session.lock"), "rw");
                // lock() blocks until it gets an exclusive lock, which lasts until worldLock is
                // closed.
                this.worldLock.getChannel().lock();
                this.minecraft.singleplayerServer = new IntegratedServer(new WorldData(name));
            } else {
                throw new IllegalArgumentException("join server ADDRESS or join world NAME");
            }
        } catch (IOException exception) {
            // Wrapped as a RuntimeException so that main prints it and keeps reading.
            throw new IllegalStateException(exception);
        }
        this.minecraft.gui.setScreen(null);
        // Each join creates a fresh player with the fixed id, so the earlier player's inventory
        // goes with the old object.
        this.minecraft.player = new LocalPlayer(PLAYER_ID);
        this.minecraft.gameMode = new MultiPlayerGameMode();
        System.out.println("joined " + kind + " " + name);
    }

    /** Puts a stack in an inventory slot, or in accessory slot (slot - 1000); false past the last one. */
    private boolean put(int slot, ItemStack stack) {
        LocalPlayer player = this.minecraft.player;
        if (slot < 1000) {
            player.getInventory().setItem(slot, stack);
            return true;
        }
        // Walks the accessory inventories in iteration order, subtracting each size; for example,
        // with sizes 1 and 2, slot 1002 becomes index 2, then index 1, which lands in the second
        // inventory.
        int index = slot - 1000;
        if (this.fabric) {
            for (Map<String, TrinketsApi.TrinketInventory> group : TrinketsApi.getTrinketComponent(player).get().getInventory().values()) {
                for (TrinketsApi.TrinketInventory inventory : group.values()) {
                    if (index < inventory.size()) {
                        inventory.setStack(index, stack);
                        return true;
                    }
                    index -= inventory.size();
                }
            }
            return false;
        }
        // Curios handlers are walked the same way, subtracting each handler's slot count.
        for (CuriosApi.CurioStacksHandler handler : CuriosApi.getCuriosInventory(player).get().getCurios().values()) {
            if (index < handler.getStacks().getSlots()) {
                handler.getStacks().setStackInSlot(index, stack);
                return true;
            }
            index -= handler.getStacks().getSlots();
        }
        return false;
    }

    private void render(int mouseX, int mouseY) {
        Screen screen = this.minecraft.gui.screen;
        if (screen == null) {
            System.out.println("no screen is open");
            return;
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, mouseX, mouseY, 0.0f);
        // On Forge, Render.Post is posted after the screen draws, with the same graphics; on
        // Fabric the woven screen calls its TAIL handler itself.
        if (!this.fabric) {
            this.post(Mod.EventBusSubscriber.Bus.FORGE, new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY));
        }
    }

    private void click(String label) {
        Screen screen = this.minecraft.gui.screen;
        // With no screen open, the loop sees an empty list and reports that there is no such
        // button.
        for (Renderable widget : screen == null ? new ArrayList<Renderable>() : screen.renderables) {
            if (widget instanceof Button && ((Button) widget).getMessage().getString().equals(label)) {
                ((Button) widget).onPress();
                return;
            }
        }
        System.out.println("no button " + label + " on the screen");
    }

    /** Calls each @SubscribeEvent method of the bus's subscribers that takes this event. */
    private void post(Mod.EventBusSubscriber.Bus bus, Object event) {
        try {
            // Only nested classes of the @Mod class annotated for the given bus are searched.
            for (Class<?> subscriber : this.modClass.getDeclaredClasses()) {
                Mod.EventBusSubscriber annotation = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
                if (annotation == null || annotation.bus() != bus) {
                    continue;
                }
                for (Method method : subscriber.getMethods()) {
                    // A public @SubscribeEvent method receives the event when its first parameter
                    // type accepts it, and it is invoked statically with a null receiver.
                    if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterTypes()[0].isInstance(event)) {
                        method.invoke(null, event);
                    }
                }
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static String rest(String[] action, int from) {
        // Math.min keeps copyOfRange in range when from is past the end, giving "": rest(["join",
        // "server"], 2) is "".
        return String.join(" ", Arrays.copyOfRange(action, Math.min(from, action.length), action.length));
    }

    private static InputStream resource(String name) {
        return ExampleHost.class.getClassLoader().getResourceAsStream(name);
    }

    private static JsonObject readJson(String name) throws IOException {
        try (InputStream in = resource(name)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The inventory screen with the mixin's @Inject methods called at the tail of init and extractRenderState. */
    private final class WovenInventoryScreen extends InventoryScreenMixin {
        private WovenInventoryScreen(LocalPlayer player) {
            // Builds the screen on the player's own inventory menu and inventory, titled with the
            // crafting translation key.
            super(player.inventoryMenu, player.getInventory(), Component.translatable("container.crafting"));
        }

        @Override
        protected void init() {
            super.init();
            // Called after super.init so that the handler runs at the tail, after the screen's
            // widgets exist.
            this.inject("init");
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);
            this.inject("extractRenderState", graphics, mouseX, mouseY, partialTick);
        }

        private void inject(String target, Object... args) {
            // The handler takes the target's arguments followed by a CallbackInfo, so one slot is
            // added at the end.
            Object[] withCallback = Arrays.copyOf(args, args.length + 1);
            // The CallbackInfo is named after the target method and is not cancellable.
            withCallback[args.length] = new CallbackInfo(target, false);
            try {
                // The handler is invoked on this screen, which is an instance of the mixin class
                // that declares it.
                ExampleHost.this.injects.get(target).invoke(this, withCallback);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }
}
