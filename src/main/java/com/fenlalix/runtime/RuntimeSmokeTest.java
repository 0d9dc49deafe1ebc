/*
 * Runs the client, the store and WorldIdentity end to end from a plain main method, and throws
 * AssertionError at the first broken rule. One MutableAccess per scenario stands in for the game;
 * the test flips its dead flag, world and stacks between ticks. It counts currentInventory calls
 * to check how often the client polls. Death, revival, dismissal, reload, world switch and expiry
 * run in that order on one client and store, so each step depends on state left by the step
 * before. assertWorldIsolation then checks save-file separation, singleplayer identity, server
 * address normalization, unknown worlds and tolerance of corrupt history rows.
 */
package com.fenlalix.runtime;

import com.fenlalix.core.GhostStack;
import com.fenlalix.core.InventoryStack;
import com.fenlalix.core.ItemKey;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class RuntimeSmokeTest {
	public static void main(String[] args) throws Exception {
		FenlaLixStore store = new FenlaLixStore(new File("build/runtime-smoke"));
		// Clears the players that later steps count deaths and recoveries for, so files from an
		// earlier run under build/runtime-smoke cannot add extra history.
		store.clear("player", "world-a");
		store.clear("player", "world-b");
		store.clear("occupied", "world-a");
		ItemKey planks = new ItemKey("minecraft:oak_planks", "");
		MutableAccess access = new MutableAccess("player", "world-a", Arrays.asList(new InventoryStack(5, planks, 7)));
		FenlaLixClient client = new FenlaLixClient(store, new ChecklistConfig());

		client.tick(access);
		// The first tick may poll. After that, the eight ticks and render reads below must add no
		// polls, since eight ticks stay inside the ten-tick polling interval.
		int pollsAfterInitialTick = access.inventoryPolls;
		for (int i = 0; i < 8; i++) {
			client.tick(access);
			client.ghosts(access);
			client.entries(access);
		}
		if (access.inventoryPolls != pollsAfterInitialTick) {
			throw new AssertionError("Render/cache reads must not poll the inventory");
		}

		MutableAccess performanceAccess = new MutableAccess(
			"performance",
			"world-a",
			Arrays.asList(new InventoryStack(0, planks, 1)));
		FenlaLixClient performanceClient = new FenlaLixClient(store, new ChecklistConfig());
		performanceClient.tick(performanceAccess);
		// There are 101 ticks in all, counting the one above. At one poll initially and one per 10
		// ticks, 1 + 100 / 10 = 11 polls are expected. The 1,200 ghost and entry reads must add
		// none.
		for (int tick = 0; tick < 100; tick++) {
			performanceClient.tick(performanceAccess);
			for (int frame = 0; frame < 12; frame++) {
				performanceClient.ghosts(performanceAccess);
				performanceClient.entries(performanceAccess);
			}
		}
		if (performanceAccess.inventoryPolls != 11) {
			throw new AssertionError(
				"Inventory must be polled once initially and then once per 10 ticks; got " + performanceAccess.inventoryPolls);
		}

		access.dead = true;
		// The death snapshot is taken from the stacks still set on the access: 7 planks in slot 5.
		client.tick(access);
		if (!client.hasChecklist()) {
			throw new AssertionError("Expected death checklist after death");
		}

		access.dead = false;
		// After revival 4 planks sit in slot 9, so 7 - 4 = 3 planks should remain missing, even
		// though the slot changed.
		access.stacks = Arrays.asList(new InventoryStack(9, planks, 4));
		client.tick(access);
		if (client.ghosts(access).get(0).remainingCount() != 3) {
			throw new AssertionError("Expected three missing planks");
		}

		List<GhostStack> unchangedGhostCache = client.ghosts(access);
		for (int i = 0; i < 10; i++) {
			client.tick(access);
		}
		// Reference comparison on purpose: ten ticks with unchanged stacks must return the very
		// same list instance, not an equal copy.
		if (client.ghosts(access) != unchangedGhostCache) {
			throw new AssertionError("Unchanged inventory must reuse the ghost cache");
		}
		int pollsBeforeRenderLoop = access.inventoryPolls;
		for (int i = 0; i < 1_000; i++) {
			client.ghosts(access);
		}
		if (access.inventoryPolls != pollsBeforeRenderLoop) {
			throw new AssertionError("Ghost rendering polled the inventory");
		}

		client.dismissLatestGhosts(access);
		if (!client.ghosts(access).isEmpty()) {
			throw new AssertionError("Dismissed ghosts must be hidden");
		}
		int recoveredBeforeDismissedPickup = totalRecovered(client.history().get(0));
		// Raises the planks from 4 to 7. Ten ticks guarantee at least one poll, so a dismissed
		// death that still tracked pickups would show a higher recovered total.
		access.stacks = Arrays.asList(new InventoryStack(9, planks, 7));
		for (int i = 0; i < 10; i++) {
			client.tick(access);
		}
		if (totalRecovered(client.history().get(0)) != recoveredBeforeDismissedPickup) {
			throw new AssertionError("Dismissed deaths must stop tracking later pickups");
		}

		// A fresh client with the same store can only hide the ghosts if the dismissal was written
		// to disk.
		FenlaLixClient reloaded = new FenlaLixClient(store, new ChecklistConfig());
		reloaded.tick(access);
		if (!reloaded.ghosts(access).isEmpty()) {
			throw new AssertionError("Dismissed state must persist");
		}

		access.world = "world-b";
		reloaded.tick(access);
		if (reloaded.hasChecklist()) {
			throw new AssertionError("Deaths must not leak between worlds");
		}

		ItemKey sticks = new ItemKey("minecraft:stick", "");
		ItemKey seeds = new ItemKey("minecraft:wheat_seeds", "");
		// Slots 5, 6 and 7 hold sticks, seeds and planks at death. After revival the sticks move
		// into slot 6, the old seed slot, and the seeds are gone.
		MutableAccess occupiedAccess = new MutableAccess("occupied", "world-a", Arrays.asList(
			new InventoryStack(5, sticks, 2),
			new InventoryStack(6, seeds, 2),
			new InventoryStack(7, planks, 3)));
		FenlaLixClient occupiedClient = new FenlaLixClient(store, new ChecklistConfig());
		occupiedClient.tick(occupiedAccess);
		occupiedAccess.dead = true;
		occupiedClient.tick(occupiedAccess);
		occupiedAccess.dead = false;
		occupiedAccess.stacks = Arrays.asList(
			new InventoryStack(6, sticks, 2),
			new InventoryStack(7, planks, 3));
		occupiedClient.tick(occupiedAccess);
		boolean missingSeedsVisible = false;
		for (GhostStack ghost : occupiedClient.ghosts(occupiedAccess)) {
			if (ghost.key().itemId().equals("minecraft:wheat_seeds") && ghost.remainingCount() == 2 && ghost.visible()) {
				missingSeedsVisible = true;
			}
		}
		if (!missingSeedsVisible) {
			throw new AssertionError("Expected missing seeds to stay visible when their old slot is occupied");
		}

		ChecklistConfig expiredConfig = new ChecklistConfig();
		// A 1 ms lifetime makes the death the occupied client recorded earlier count as expired
		// when this new client loads it from the store.
		expiredConfig.setGhostLifetimeMillis(1);
		FenlaLixClient expiredClient = new FenlaLixClient(store, expiredConfig);
		occupiedAccess.dead = false;
		expiredClient.tick(occupiedAccess);
		if (!expiredClient.ghosts(occupiedAccess).isEmpty()) {
			throw new AssertionError("Expired ghosts must stay hidden while history remains available");
		}
		if (!expiredClient.hasChecklist()) {
			throw new AssertionError("Ghost expiry must not delete history");
		}
		int recoveredBeforeExpiredPickup = totalRecovered(expiredClient.history().get(0));
		// Picking the 2 seeds up again into slot 8 would raise the recovered total if the expired
		// death were still tracked.
		occupiedAccess.stacks = Arrays.asList(
			new InventoryStack(6, sticks, 2),
			new InventoryStack(7, planks, 3),
			new InventoryStack(8, seeds, 2));
		for (int i = 0; i < 10; i++) {
			expiredClient.tick(occupiedAccess);
		}
		if (totalRecovered(expiredClient.history().get(0)) != recoveredBeforeExpiredPickup) {
			throw new AssertionError("Expired deaths must stop tracking later pickups");
		}

		MutableAccess emptyAccess = new MutableAccess("empty", "world-a", Arrays.asList());
		FenlaLixClient emptyClient = new FenlaLixClient(store, new ChecklistConfig());
		emptyClient.tick(emptyAccess);
		int emptyInitialPolls = emptyAccess.inventoryPolls;
		for (int i = 0; i < 8; i++) {
			emptyClient.tick(emptyAccess);
		}
		if (emptyAccess.inventoryPolls != emptyInitialPolls) {
			throw new AssertionError("An empty inventory must still use the polling interval");
		}
		// Checked after all the saves above, so any leftover .tmp file anywhere under the store
		// directory fails the run.
		if (containsTemporaryFile(new File("build/runtime-smoke"))) {
			throw new AssertionError("Atomic saves must not leave temporary files behind");
		}
		assertWorldIsolation(store, planks, sticks);
	}

	private static void assertWorldIsolation(FenlaLixStore store, ItemKey planks, ItemKey sticks) throws Exception {
		// Two strings share a hash if they add equal-hash suffixes to the same prefix, because the
		// prefix hash is just multiplied by 31 squared. "Aa" gives 65*31+97 = 2112 and "BB" gives
		// 66*31+66 = 2112. The 80-character prefix length does not affect this.
		String commonPrefix = repeat('x', 80);
		String collidingWorldA = commonPrefix + "Aa";
		String collidingWorldB = commonPrefix + "BB";
		if (collidingWorldA.hashCode() != collidingWorldB.hashCode()) {
			throw new AssertionError("Test fixture must have colliding legacy hashes");
		}
		store.saveHistory("collision-player", collidingWorldA, Arrays.asList(new DeathRecord(
			1,
			null,
			Arrays.asList(new InventoryStack(0, planks, 1)))));
		store.saveHistory("collision-player", collidingWorldB, Arrays.asList(new DeathRecord(
			2,
			null,
			Arrays.asList(new InventoryStack(0, sticks, 1)))));
		String loadedA = store.loadHistory("collision-player", collidingWorldA)
			.get(0)
			.checklist()
			.deathSnapshot()
			.get(0)
			.key()
			.itemId();
		String loadedB = store.loadHistory("collision-player", collidingWorldB)
			.get(0)
			.checklist()
			.deathSnapshot()
			.get(0)
			.key()
			.itemId();
		// The two saves hold planks and sticks. If both loads return the same item, one file
		// overwrote the other.
		if (loadedA.equals(loadedB)) {
			throw new AssertionError("Colliding world ids must use separate save files");
		}

		File gameDirectory = new File("build/runtime-world-identity");
		File firstWorld = new File(gameDirectory, "saves/World");
		File secondWorld = new File(gameDirectory, "saves/World (1)");
		firstWorld.mkdirs();
		secondWorld.mkdirs();
		String firstIdentity;
		// The lock is held only while singleplayer runs, so findActiveSave sees exactly one locked
		// save. With both locked it would return null. Since this JVM holds the lock, tryLock in
		// isLocked throws OverlappingFileLockException, which counts as locked.
		try (
			RandomAccessFile file = new RandomAccessFile(new File(firstWorld, "session.lock"), "rw");
			FileChannel channel = file.getChannel();
			FileLock ignored = channel.lock()) {
			// A new Object each call misses SINGLEPLAYER_CACHE, so the identity is worked out from
			// the locked directory instead of a cached value.
			firstIdentity = WorldIdentity.singleplayer(new Object(), gameDirectory, "Same Name");
		}
		String secondIdentity;
		try (
			RandomAccessFile file = new RandomAccessFile(new File(secondWorld, "session.lock"), "rw");
			FileChannel channel = file.getChannel();
			FileLock ignored = channel.lock()) {
			secondIdentity = WorldIdentity.singleplayer(new Object(), gameDirectory, "Same Name");
		}
		// The null check comes first, because singleplayer returns null when no single active save
		// is found.
		if (firstIdentity == null || firstIdentity.equals(secondIdentity)) {
			throw new AssertionError("Equally named singleplayer saves must have different identities");
		}
		// The input is trimmed and lower-cased to "example.org:25565". Then the six-character
		// ":25565" suffix is cut off, and the result gets the "server:" prefix.
		if (!"server:example.org".equals(WorldIdentity.server(" EXAMPLE.ORG:25565 "))) {
			throw new AssertionError("Server addresses should be normalized");
		}

		MutableAccess unknownWorld = new MutableAccess(
			"unknown-player",
			null,
			Arrays.asList(new InventoryStack(0, planks, 1)));
		FenlaLixClient unknownClient = new FenlaLixClient(store, new ChecklistConfig());
		unknownClient.tick(unknownWorld);
		// A null world id must stop the tick before any inventory poll and before any history is
		// loaded.
		if (unknownWorld.inventoryPolls != 0 || unknownClient.hasChecklist()) {
			throw new AssertionError("An unknown world must not use shared persistent state");
		}

		File corruptDirectory = new File("build/runtime-corrupt-history");
		FenlaLixStore corruptStore = new FenlaLixStore(corruptDirectory);
		corruptStore.saveHistory("corrupt-player", "corrupt-world", Arrays.asList(new DeathRecord(
			3L,
			null,
			Arrays.asList(new InventoryStack(0, planks, 2)))));
		// The corrupt store holds only this one saved history, so the first .tsv found is the file
		// to damage.
		File historyFile = findHistoryFile(corruptDirectory);
		List<String> lines = new ArrayList<>(
			Files.readAllLines(historyFile.toPath(), StandardCharsets.UTF_8));
		// Insert a malformed stack row before the last line of the saved history
		lines.add(lines.size() - 1, "stack\tnot-a-slot\tminecraft:bad\t\tnot-a-count");
		Files.write(historyFile.toPath(), lines, StandardCharsets.UTF_8);
		// The saved record must still load, with the bad row skipped, instead of the whole history
		// being dropped.
		if (corruptStore.loadHistory("corrupt-player", "corrupt-world").size() != 1) {
			throw new AssertionError("One malformed stack row must not discard valid history");
		}
	}

	/**
	 * Searches depth-first and returns the first .tsv file found. Returns null when there is none
	 * or the directory cannot be listed.
	 */
	private static File findHistoryFile(File directory) {
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					File found = findHistoryFile(file);
					if (found != null) {
						return found;
					}
				} else if (file.getName().endsWith(".tsv")) {
					return file;
				}
			}
		}
		return null;
	}

	private static String repeat(char character, int count) {
		StringBuilder result = new StringBuilder(count);
		for (int i = 0; i < count; i++) {
			result.append(character);
		}
		return result.toString();
	}

	/**
	 * Adds up the recovered counts of every snapshot entry by unboxing each Integer. An empty list
	 * gives 0.
	 */
	private static int totalRecovered(DeathRecord record) {
		int total = 0;
		for (Integer recovered : record.recoveredCounts()) {
			total += recovered;
		}
		return total;
	}

	/**
	 * Walks subdirectories recursively. An unreadable or missing directory counts as having no
	 * temporary files.
	 */
	private static boolean containsTemporaryFile(File directory) {
		File[] files = directory.listFiles();
		if (files == null) {
			return false;
		}
		for (File file : files) {
			if (file.isDirectory() ? containsTemporaryFile(file) : file.getName().endsWith(".tmp")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The main method writes the mutable fields directly between ticks to simulate death, revival,
	 * moved stacks and world changes. The client only reads them through the interface.
	 */
	private static final class MutableAccess implements ClientInventoryAccess {
		private final String player;
		private String world;
		private List<InventoryStack> stacks;
		private boolean dead;
		private int inventoryPolls;

		private MutableAccess(String player, String world, List<InventoryStack> stacks) {
			this.player = player;
			this.world = world;
			this.stacks = stacks;
		}

		@Override
		public List<InventoryStack> currentInventory() {
			// Each call counts as one poll. The polling assertions depend on this counter and
			// nothing else.
			inventoryPolls++;
			return stacks;
		}

		@Override
		public boolean playerIsDead() {
			return dead;
		}

		@Override
		public String playerId() {
			return player;
		}

		@Override
		public String worldId() {
			return world;
		}

		@Override
		public void sendStatus(String translationKey) {
		}

		@Override
		public DeathLocation currentLocation() {
			// A fixed location, so every recorded death gets the same coordinates.
			return new DeathLocation("minecraft:overworld", 10, 64, -20);
		}
	}
}
