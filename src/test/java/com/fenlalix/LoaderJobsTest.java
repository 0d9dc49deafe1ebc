/*
 * Abstract JUnit suite of the mod's jobs, in which each subclass supplies the five loader hooks.
 * Each test changes the player's inventory, health or position and fires end ticks so the mod
 * polls. It then checks the text printed to a captured System.out, or the history that
 * FenlaLixStore reads back from run/fenlalix. joinServer runs before every test with a fresh
 * player on SERVER, and restoreConsole puts the real System.out back after it.
 */
package com.fenlalix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlalix.core.InventoryStack;
import com.fenlalix.runtime.DeathRecord;
import com.fenlalix.runtime.FenlaLixStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.WorldData;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * Each job of the mod, run through one loader's entry class and handlers as that loader calls them.
 * The game is the stand-in of stubs/, which prints overlay messages, clicks and draw calls.
 */
abstract class LoaderJobsTest {
    private static final String SERVER = "jobs.example.org";
    /**
     * Collects all System.out text during a test; output() reads and empties it, so each check
     * sees only what was printed since the previous read.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private PrintStream console;
    protected final Minecraft minecraft = Minecraft.getInstance();
    protected LocalPlayer player;

    /** Starts the mod once, as its loader does. */
    protected abstract void start();

    protected abstract void endTick();

    protected abstract Screen openInventory();

    protected abstract void render(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY);

    protected abstract void putAccessory(int index, ItemStack stack);

    static {
        // Registered when the class loads, since the item registry is static; the helmet and the
        // totem are built with 1, the planks and the stick with 64.
        for (String id : new String[] {"oak_planks", "stick", "diamond_helmet", "totem_of_undying"}) {
            BuiltInRegistries.ITEM.register(Identifier.parse(id), new Item(id.contains("_helmet") || id.startsWith("totem") ? 1 : 64));
        }
    }

    @BeforeEach
    void joinServer() {
        this.start();
        // A random UUID gives each test its own history, since the store keys histories by the
        // player's UUID string.
        this.player = new LocalPlayer(UUID.randomUUID().toString());
        this.minecraft.player = this.player;
        this.minecraft.currentServer = new ServerData(SERVER);
        this.minecraft.gameMode = new MultiPlayerGameMode();
        this.minecraft.gui.setScreen(null);
        // The real console is kept before redirecting; the PrintStream autoflushes, so output()
        // sees each line as soon as it is printed.
        this.console = System.out;
        System.setOut(new PrintStream(this.output, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void restoreConsole() {
        System.setOut(this.console);
    }

    @Test
    void deathRecordsAndSavesTheLastInventory() {
        this.give(5, "oak_planks", 12);
        this.give(39, "diamond_helmet", 1);
        this.player.position = new BlockPos(10, 70, -3);
        this.die();
        assertTrue(this.output().contains("[overlay] Death inventory saved"));
        DeathRecord record = this.history().get(0);
        assertEquals("minecraft:overworld 10 70 -3", record.location().compact());
        // The snapshot lists slot 5 before slot 39, and the location reads as dimension, then x y
        // z.
        List<InventoryStack> lost = record.checklist().deathSnapshot();
        assertEquals(2, lost.size());
        assertEquals(5, lost.get(0).slot());
        assertEquals(12, lost.get(0).count());
        assertEquals("minecraft:diamond_helmet", lost.get(1).key().itemId());
    }

    @Test
    void pickupsCountTowardTheNewestDeathAndCompletionIsAnnouncedOnce() {
        // The first death loses 12 planks. The second loses only the 2 sticks given after
        // respawning, because die() empties slots 0 to 40.
        this.give(5, "oak_planks", 12);
        this.die();
        this.respawn();
        this.give(6, "stick", 2);
        this.die();
        this.respawn();
        this.give(0, "oak_planks", 12);
        this.give(1, "stick", 1);
        this.ticks(10);
        // Gaining 12 planks and 1 stick credits only the newest death, at index 0: its stick count
        // becomes 1, while the older death's planks stay at 0.
        assertEquals(List.of(1), this.history().get(0).recoveredCounts());
        assertEquals(List.of(0), this.history().get(1).recoveredCounts());
        this.output();
        // Slot 1 goes from 1 to 2 sticks, a gain of one that completes the newest death; over the
        // next 30 ticks the message must appear exactly once.
        this.give(1, "stick", 2);
        this.ticks(30);
        String shown = this.output();
        assertEquals(shown.indexOf("[overlay] All lost items recovered"), shown.lastIndexOf("[overlay] All lost items recovered"));
        assertTrue(shown.contains("[overlay] All lost items recovered"));
    }

    @Test
    void inventoryScreenDrawsGhostsAtTheirSlotsWithTooltip() {
        this.give(5, "oak_planks", 12);
        this.die();
        this.respawn();
        this.give(9, "oak_planks", 5);
        this.ticks(10);
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) this.openInventory();
        // Slot 5's ghost sits in the hotbar: 8 px from the panel's left edge plus 18 × 5 gives 98,
        // and the hotbar row is 142 below the top.
        int x = screen.getGuiLeft() + 8 + 18 * 5;
        int y = screen.getGuiTop() + 142;
        this.output();
        // The mouse is 3 px inside that slot, so the tooltip follows it. The ghost shows 12 lost
        // minus 5 regained, which is 7.
        this.render(screen, new GuiGraphicsExtractor(), x + 3, y + 3);
        String drawn = this.output();
        assertTrue(drawn.contains("item " + x + " " + y + " minecraft:oak_planks x7\n"), drawn);
        assertTrue(drawn.contains("decorations " + x + " " + y + " minecraft:oak_planks x7 \"7\""), drawn);
        assertTrue(drawn.contains("tooltip " + (x + 3) + " " + (y + 3) + " \"item.minecraft.oak_planks\" | \"Missing: 7\""), drawn);
    }

    @Test
    void dcButtonAndKeyOpenTheChecklistAndXDismisses() {
        this.give(5, "oak_planks", 12);
        this.die();
        this.respawn();
        this.click(this.openInventory(), "DC");
        assertTrue(this.minecraft.gui.screen.getClass().getSimpleName().endsWith("FenlaLixScreen"));
        this.minecraft.gui.setScreen(null);
        // click only raises the mapping's click count; the checklist opens on the next end tick,
        // when the mod consumes the click.
        KeyMapping.click(GLFW.GLFW_KEY_J);
        this.endTick();
        assertTrue(this.minecraft.gui.screen.getClass().getSimpleName().endsWith("FenlaLixScreen"));
        Screen inventory = this.openInventory();
        // X dismisses the newest death, so the next render draws no planks and the stored record
        // is marked dismissed.
        this.click(inventory, "X");
        assertTrue(this.output().contains("[overlay] Lost items hidden"));
        this.render(inventory, new GuiGraphicsExtractor(), 0, 0);
        assertFalse(this.output().contains("oak_planks"));
        assertTrue(this.history().get(0).dismissed());
    }

    @Test
    void checklistScreenShowsHistoryEntriesAndCounts() {
        KeyMapping.click(GLFW.GLFW_KEY_J);
        this.endTick();
        assertTrue(this.draw(0, 0).contains("\"No deaths recorded\""));

        this.give(0, "stick", 1);
        this.die();
        this.respawn();
        this.give(5, "oak_planks", 12);
        this.give(6, "stick", 2);
        this.give(39, "diamond_helmet", 1);
        // The second death, at (1, 2, 3), loses 12 planks in slot 5, 2 sticks in slot 6 and the
        // helmet in slot 39; afterwards 5 planks and both sticks come back.
        this.player.position = new BlockPos(1, 2, 3);
        this.die();
        this.respawn();
        this.give(0, "oak_planks", 5);
        this.give(1, "stick", 2);
        this.ticks(10);
        KeyMapping.click(GLFW.GLFW_KEY_J);
        this.endTick();
        Screen screen = this.minecraft.gui.screen;
        // With the 480-wide window that Gui gives screens, slot 5 is at x = 240 - 88 + 8 + 90 =
        // 250, and y is 142 below a top of 48.
        int x = screen.width / 2 - 88 + 8 + 18 * 5;
        int y = 48 + 142;
        String drawn = this.draw(x, y);
        assertTrue(drawn.contains("\"1/2  minecraft:overworld 1 2 3\""), drawn);
        // Slot 5 (partly recovered) and slot 6, one slot to the right (fully recovered), get
        // different outline colours; a third colour marks the helmet, none of which came back.
        assertTrue(drawn.contains("outline " + (x - 1) + " " + (y - 1) + " 18 18 #ffffd05a"), drawn);
        assertTrue(drawn.contains("outline " + (x + 17) + " " + (y - 1) + " 18 18 #ff55dd77"), drawn);
        assertTrue(drawn.contains("18 18 #ffff6b6b"), drawn);
        // Hovering slot 5 gives its counts: 12 lost, 5 recovered, 12 - 5 = 7 missing.
        assertTrue(drawn.contains("\"Lost 12, recovered 5, missing 7\""), drawn);
        // Next moves to the older death, page 2 of 2, recorded at the position the player had
        // before one was set.
        this.click(screen, "Next");
        assertTrue(this.draw(0, 0).contains("\"2/2  minecraft:overworld 0 64 0\""));
        this.click(screen, "Previous");
        assertTrue(this.draw(0, 0).contains("\"1/2  "));
    }

    @Test
    void lostArmourFoundInTheInventoryIsQuickMovedToItsSlot() {
        this.give(39, "diamond_helmet", 1);
        this.die();
        this.respawn();
        this.give(2, "diamond_helmet", 1);
        // While a menu other than inventoryMenu is open, the helmet must stay where it is.
        this.player.containerMenu = new AbstractContainerMenu(1) { };
        this.ticks(10);
        assertFalse(this.output().contains("click container"), "no click while a chest is open");
        this.player.containerMenu = this.player.inventoryMenu;
        this.ticks(10);
        // Once the inventory menu is back, the mod sends a QUICK_MOVE click, and the helmet leaves
        // slot 2 for slot 39.
        assertTrue(this.output().contains("click container 0 slot 38 button 0 QUICK_MOVE"));
        assertEquals("minecraft:diamond_helmet", BuiltInRegistries.ITEM.getKey(this.player.getInventory().getItem(39).getItem()).toString());
        assertTrue(this.player.getInventory().getItem(2).isEmpty());
    }

    @Test
    void singleplayerHistoryIsKeptPerWorldAndTheWorldStaysLocked() throws Exception {
        File save = new File("run/saves/Jobs " + UUID.randomUUID());
        save.mkdirs();
        File lockFile = new File(save, "session.lock");
        try (RandomAccessFile serverLock = new RandomAccessFile(lockFile, "rw")) {
            // This JVM holds the session lock, as a running world would, before the mod looks the
            // world up.
            serverLock.getChannel().lock();
            this.minecraft.currentServer = null;
            this.minecraft.singleplayerServer = new IntegratedServer(new WorldData("Jobs"));
            this.give(5, "oak_planks", 12);
            this.die();
            String world = "world-path:" + save.getCanonicalPath();
            // History for a singleplayer world is stored under world-path: plus the canonical path
            // of the save folder.
            assertEquals(1, new FenlaLixStore(new File("run/fenlalix")).loadHistory(this.player.getStringUUID(), world).size());
            // The identity lookup probed the lock this JVM holds; another process must still find it held.
            String java = new File(System.getProperty("java.home"), "bin/java").getPath();
            String classes = new File(LockProbe.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
            Process probe = new ProcessBuilder(java, "-cp", classes, LockProbe.class.getName(), lockFile.getPath()).inheritIO().start();
            assertEquals(1, probe.waitFor(), "another process could take the world's session lock");
        } finally {
            // Reset in finally because joinServer sets currentServer but does not clear
            // singleplayerServer, so later tests would otherwise run in this world.
            this.minecraft.singleplayerServer = null;
        }
    }

    /** Run in a second JVM: exits 0 when it can lock the file, 1 when a lock elsewhere holds it. */
    static final class LockProbe {
        public static void main(String[] args) throws IOException {
            try (FileChannel channel = FileChannel.open(Path.of(args[0]), StandardOpenOption.WRITE)) {
                // tryLock returns null when another process holds an overlapping lock, which gives
                // exit code 1.
                System.exit(channel.tryLock() == null ? 1 : 0);
            }
        }
    }

    @Test
    void accessoryStacksAreRecordedFromSlot1000() {
        // Index 1 of the first accessory inventory is recorded as slot 1001, 1000 past its index.
        this.putAccessory(1, new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("totem_of_undying")), 1));
        this.die();
        InventoryStack lost = this.history().get(0).checklist().deathSnapshot().get(0);
        assertEquals(1001, lost.slot());
        assertEquals("minecraft:totem_of_undying", lost.key().itemId());
    }

    @Test
    void nothingIsRecordedInAnUnknownWorld() {
        // With neither a server nor a singleplayer world set, the mod shows no overlay and saves
        // no history, not even under the key unknown.
        this.minecraft.currentServer = null;
        this.give(5, "oak_planks", 12);
        this.die();
        assertFalse(this.output().contains("[overlay]"));
        assertTrue(new FenlaLixStore(new File("run/fenlalix")).loadHistory(this.player.getStringUUID(), "unknown").isEmpty());
    }

    private void give(int slot, String id, int count) {
        this.player.getInventory().setItem(slot, new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)), count));
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            this.endTick();
        }
    }

    /** Polls the inventory, then dies with it dropped, as the game does without keepInventory. */
    private void die() {
        // Ten ticks come first so the mod has polled the full inventory. Setting health to 0 and
        // emptying slots 0 to 40 then mirrors the drop, and one more tick lets the mod react to
        // the death.
        this.ticks(10);
        this.player.setHealth(0.0f);
        for (int slot = 0; slot <= 40; slot++) {
            this.player.getInventory().setItem(slot, ItemStack.EMPTY);
        }
        this.endTick();
    }

    private void respawn() {
        this.player.setHealth(20.0f);
        this.endTick();
    }

    private String draw(int mouseX, int mouseY) {
        this.output();
        this.render(this.minecraft.gui.screen, new GuiGraphicsExtractor(), mouseX, mouseY);
        return this.output();
    }

    private void click(Screen screen, String label) {
        // Presses the first Button whose label matches exactly; if no button matches, the test
        // fails.
        for (Renderable widget : screen.renderables) {
            if (widget instanceof Button && ((Button) widget).getMessage().getString().equals(label)) {
                ((Button) widget).onPress();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    private List<DeathRecord> history() {
        // A new store on each call reads what was saved, so tests check what reached disk; index 0
        // is the newest death.
        return new FenlaLixStore(new File("run/fenlalix")).loadHistory(this.player.getStringUUID(), "server:" + SERVER);
    }

    /** Everything printed since the last call. */
    private String output() {
        String text = this.output.toString(StandardCharsets.UTF_8);
        this.output.reset();
        return text;
    }
}
