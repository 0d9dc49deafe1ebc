/*
 * Tracks deaths and item recovery for one player in one world, driven by tick on every client
 * tick. When the player or world changes, tick loads that pair's history from the store. On the
 * transition to dead, it saves the last living inventory snapshot as a new newest DeathRecord.
 * While alive, it polls the inventory about every 10 ticks. It credits any count increases to the
 * latest record as recovered items. It also rebuilds the cached ghost and checklist-entry lists
 * that the UI reads through ghosts and entries.
 */
package com.fenlalix.runtime;

import com.fenlalix.core.ChecklistEntry;
import com.fenlalix.core.GhostStack;
import com.fenlalix.core.InventoryStack;
import com.fenlalix.core.ItemKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FenlaLixClient {
    /**
     * Live ticks between inventory polls; a respawn or the first poll of a session bypasses the
     * wait.
     */
    private static final int UPDATE_INTERVAL_TICKS = 10;
    private final FenlaLixStore store;
    private final ChecklistConfig config;
    /**
     * Inventory as of the most recent poll; it becomes the lost-item list when a death is
     * recorded.
     */
    private List<InventoryStack> lastLivingSnapshot = Collections.emptyList();
    private List<InventoryStack> cachedInventory = Collections.emptyList();
    private List<GhostStack> cachedGhosts = Collections.emptyList();
    private List<ChecklistEntry> cachedEntries = Collections.emptyList();
    /**
     * Newest first: index 0 is always the latest death, which is the only record that recovery and
     * ghosts use.
     */
    private List<DeathRecord> history = Collections.emptyList();
    private String loadedPlayerId;
    private String loadedWorldId;
    private int activeIndex;
    private boolean wasDead;
    private boolean loaded;
    private boolean overlayOpen = true;
    private boolean completeNotified;
    /**
     * Normalized inventory from the previous poll, used as the "before" side of positiveDelta.
     */
    private List<InventoryStack> previousRecoverySnapshot = Collections.emptyList();
    /**
     * When false, the next poll only stores a baseline and credits nothing.
     */
    private boolean recoveryBaselineReady;
    private int updateTicker;
    private boolean inventoryPolledThisTick;
    private boolean hasPolledInventory;

    public FenlaLixClient(FenlaLixStore store, ChecklistConfig config) {
        if (store == null) {
            throw new IllegalArgumentException("store must not be null");
        }
        this.store = store;
        // A null config falls back to defaults; a null store is rejected outright.
        this.config = config == null ? new ChecklistConfig() : config;
    }

    public void tick(ClientInventoryAccess access) {
        // Cleared at the start of every tick, so it is true only on ticks where pollInventory ran.
        this.inventoryPolledThisTick = false;
        if (access == null || access.playerId() == null) {
            this.resetSession();
            return;
        }

        String playerId = access.playerId();
        String worldId = normalizeWorldId(access.worldId());
        if (worldId == null) {
            this.resetSession();
            return;
        }
        // Any change of player or world, or the first valid tick after a reset, reloads history
        // and clears per-session state.
        if (!this.loaded || !playerId.equals(this.loadedPlayerId) || !worldId.equals(this.loadedWorldId)) {
            this.loadSession(playerId, worldId);
        }

        boolean dead = access.playerIsDead();
        if (dead) {
            // Records only on the alive-to-dead transition, and only if a poll has captured a
            // non-empty inventory. Later dead ticks do nothing, and a death before any poll, or
            // with an empty inventory, records nothing.
            if (!this.wasDead && !this.lastLivingSnapshot.isEmpty()) {
                DeathRecord record = new DeathRecord(System.currentTimeMillis(), access.currentLocation(), this.lastLivingSnapshot);
                List<DeathRecord> updated = new ArrayList<DeathRecord>();
                updated.add(record);
                // The new record is prepended, then the list is cut to the limit. With limit 5 and
                // 5 stored records, the oldest is dropped.
                updated.addAll(this.history);
                if (updated.size() > this.config.historyLimit()) {
                    updated = new ArrayList<DeathRecord>(updated.subList(0, this.config.historyLimit()));
                }
                this.history = updated;
                this.activeIndex = 0;
                this.overlayOpen = true;
                this.completeNotified = false;
                // An empty, ready baseline means every item present at the next changed poll
                // counts as newly gained.
                this.previousRecoverySnapshot = Collections.emptyList();
                this.recoveryBaselineReady = true;
                this.refreshCaches(System.currentTimeMillis());
                this.save(access);
                access.sendStatus("fenlalix.saved");
            }
            this.wasDead = true;
            return;
        }

        boolean justRespawned = this.wasDead;
        this.wasDead = false;
        // After a reset the counter reaches 10 on the tenth live tick, so a poll happens every 10
        // ticks.
        if (!justRespawned && this.hasPolledInventory && ++this.updateTicker < UPDATE_INTERVAL_TICKS) {
            return;
        }
        this.updateTicker = 0;
        this.pollInventory(access);
    }

    public void toggleOverlay(ClientInventoryAccess access) {
        this.overlayOpen = !this.overlayOpen;
        // Only the ghost cache depends on overlayOpen, so entries are not rebuilt here.
        this.refreshGhostCache(System.currentTimeMillis());
        if (access != null) {
            access.sendStatus(this.overlayOpen ? "fenlalix.visible" : "fenlalix.hidden");
        }
    }

    public void dismissLatestGhosts(ClientInventoryAccess access) {
        DeathRecord latest = this.latestRecord();
        // Saves only when dismiss reports a change; the status message is sent either way.
        if (latest != null && latest.dismiss()) {
            this.refreshGhostCache(System.currentTimeMillis());
            this.save(access);
        }
        if (access != null) {
            access.sendStatus("fenlalix.hidden");
        }
    }

    public List<GhostStack> ghosts(ClientInventoryAccess access) {
        DeathRecord latest = this.latestRecord();
        // Expiry is rechecked on every read because the cache is only rebuilt when a poll sees a
        // change.
        if (latest == null || this.isGhostExpired(latest, System.currentTimeMillis())) {
            return Collections.emptyList();
        }
        return this.cachedGhosts;
    }

    /**
     * Returns the list built at the last cache refresh for the active record.
     */
    public List<ChecklistEntry> entries(ClientInventoryAccess access) {
        return this.cachedEntries;
    }

    public boolean inventoryPolledThisTick() {
        return this.inventoryPolledThisTick;
    }

    public boolean hasChecklist() {
        return this.activeRecord() != null;
    }

    public List<DeathRecord> history() {
        return Collections.unmodifiableList(this.history);
    }

    public int activeIndex() {
        return this.activeIndex;
    }

    public DeathRecord activeRecord() {
        // Any out-of-range index yields null rather than an exception.
        if (this.history.isEmpty() || this.activeIndex < 0 || this.activeIndex >= this.history.size()) {
            return null;
        }
        return this.history.get(this.activeIndex);
    }

    public void selectRecord(int index) {
        // Out-of-range indices are ignored and leave the selection unchanged.
        if (index < 0 || index >= this.history.size()) {
            return;
        }
        this.activeIndex = index;
        this.completeNotified = false;
        this.refreshEntriesCache();
    }

    public void nextRecord() {
        if (this.history.isEmpty()) {
            return;
        }
        // Wraps around: with 3 records, index 2 goes to 0.
        this.activeIndex = (this.activeIndex + 1) % this.history.size();
        this.completeNotified = false;
        this.refreshEntriesCache();
    }

    public void previousRecord() {
        if (this.history.isEmpty()) {
            return;
        }
        // Wraps around: index 0 goes to the last record.
        this.activeIndex = this.activeIndex == 0 ? this.history.size() - 1 : this.activeIndex - 1;
        this.completeNotified = false;
        this.refreshEntriesCache();
    }

    public boolean overlayOpen() {
        return this.overlayOpen;
    }

    public ChecklistConfig config() {
        return this.config;
    }

    private void loadSession(String playerId, String worldId) {
        List<DeathRecord> loadedHistory = this.store.loadHistory(playerId, worldId);
        // A stored history longer than the current limit is trimmed to its newest records.
        int loadedSize = Math.min(loadedHistory.size(), this.config.historyLimit());
        this.history = new ArrayList<DeathRecord>(loadedHistory.subList(0, loadedSize));
        this.loadedPlayerId = playerId;
        this.loadedWorldId = worldId;
        this.activeIndex = 0;
        this.loaded = true;
        this.wasDead = false;
        this.overlayOpen = true;
        this.completeNotified = false;
        // The first poll of a session sets the baseline, so items already held are not counted as
        // recovered.
        this.recoveryBaselineReady = false;
        this.previousRecoverySnapshot = Collections.emptyList();
        this.lastLivingSnapshot = Collections.emptyList();
        this.cachedInventory = Collections.emptyList();
        this.hasPolledInventory = false;
        this.updateTicker = 0;
        this.refreshCaches(System.currentTimeMillis());
    }

    private void resetSession() {
        // Clearing loaded makes the next valid tick call loadSession.
        this.loaded = false;
        this.loadedPlayerId = null;
        this.loadedWorldId = null;
        this.history = Collections.emptyList();
        this.lastLivingSnapshot = Collections.emptyList();
        this.cachedInventory = Collections.emptyList();
        this.cachedGhosts = Collections.emptyList();
        this.cachedEntries = Collections.emptyList();
        this.previousRecoverySnapshot = Collections.emptyList();
        this.recoveryBaselineReady = false;
        this.wasDead = false;
        this.updateTicker = 0;
        this.hasPolledInventory = false;
    }

    private void pollInventory(ClientInventoryAccess access) {
        this.inventoryPolledThisTick = true;
        this.hasPolledInventory = true;
        List<InventoryStack> reported = access.currentInventory();
        // The raw reported list is compared with the cache. An unchanged inventory credits nothing
        // and skips the cache rebuild, but it can still set a missing baseline.
        if (sameInventory(this.cachedInventory, reported)) {
            if (!this.recoveryBaselineReady) {
                this.previousRecoverySnapshot = this.cachedInventory;
                this.recoveryBaselineReady = true;
            }
            this.lastLivingSnapshot = this.cachedInventory;
            return;
        }
        // The raw copy feeds ghosts and the next death record. The normalized copy is used only
        // for recovery deltas.
        List<InventoryStack> current = copyOf(reported);
        List<InventoryStack> normalizedCurrent = normalize(current);
        this.cachedInventory = current;
        if (!this.recoveryBaselineReady) {
            this.previousRecoverySnapshot = normalizedCurrent;
            this.recoveryBaselineReady = true;
        } else {
            DeathRecord latest = this.latestRecord();
            // Only the latest record receives recovery, and only while it is not dismissed,
            // complete or expired.
            if (isRecoveryActive(latest, System.currentTimeMillis())) {
                boolean changed = latest.applyRecovered(positiveDelta(this.previousRecoverySnapshot, normalizedCurrent), this.config.matchMode());
                if (changed) {
                    this.save(access);
                }
            }
            // The baseline advances even when recovery is inactive, so gains made meanwhile are
            // never credited later.
            this.previousRecoverySnapshot = normalizedCurrent;
        }
        this.lastLivingSnapshot = current;
        this.refreshCaches(System.currentTimeMillis());

        DeathRecord latest = this.latestRecord();
        // Notifies once; the flag is reset by a new death, a session load or a change of selected
        // record.
        if (latest != null && !this.completeNotified && latest.isComplete()) {
            this.completeNotified = true;
            access.sendStatus("fenlalix.complete");
        }
    }

    private void refreshCaches(long now) {
        this.refreshGhostCache(now);
        this.refreshEntriesCache();
    }

    private void refreshGhostCache(long now) {
        DeathRecord latest = this.latestRecord();
        // Ghosts are empty when disabled, hidden, absent, dismissed, complete or expired.
        if (!this.config.showGhosts() || !this.overlayOpen || latest == null || latest.dismissed() || latest.isComplete()
                || this.isGhostExpired(latest, now)) {
            this.cachedGhosts = Collections.emptyList();
            return;
        }
        this.cachedGhosts = Collections.unmodifiableList(latest.ghosts(this.cachedInventory, this.config.matchMode()));
    }

    private void refreshEntriesCache() {
        DeathRecord active = this.activeRecord();
        this.cachedEntries = active == null ? Collections.<ChecklistEntry>emptyList() : Collections.unmodifiableList(active.entries(this.config.matchMode()));
    }

    private DeathRecord latestRecord() {
        return this.history.isEmpty() ? null : this.history.get(0);
    }

    private boolean isGhostExpired(DeathRecord record, long now) {
        long lifetime = this.config.ghostLifetimeMillis();
        // With the default 20 minutes, a record created at time t expires at t+1,200,000 ms. A
        // lifetime of 0 expires every record.
        return lifetime == 0L || now - record.createdAtMillis() >= lifetime;
    }

    private boolean isRecoveryActive(DeathRecord record, long now) {
        return record != null && !record.dismissed() && !record.isComplete() && !this.isGhostExpired(record, now);
    }

    private void save(ClientInventoryAccess access) {
        // Does nothing until a session is loaded. An IOException becomes a status message, and
        // other exceptions propagate.
        if (access == null || this.loadedPlayerId == null || this.loadedWorldId == null) {
            return;
        }
        try {
            this.store.saveHistory(this.loadedPlayerId, this.loadedWorldId, this.history);
        } catch (IOException ignored) {
            access.sendStatus("fenlalix.save_failed");
        }
    }

    private List<InventoryStack> normalize(List<InventoryStack> stacks) {
        if (this.config.matchMode() == ChecklistConfig.MatchMode.STRICT || this.config.matchMode() == ChecklistConfig.MatchMode.AUTO) {
            return stacks;
        }
        List<InventoryStack> normalized = new ArrayList<InventoryStack>();
        for (InventoryStack stack : stacks) {
            normalized.add(new InventoryStack(stack.slot(), new ItemKey(stack.key().itemId(), ""), stack.count()));
        }
        return Collections.unmodifiableList(normalized);
    }

    private static List<InventoryStack> copyOf(List<InventoryStack> stacks) {
        if (stacks == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(new ArrayList<InventoryStack>(stacks));
    }

    /**
     * Order-sensitive, slot-by-slot comparison, so the same items reported in a different order
     * count as a change. A null second list is treated as empty.
     */
    private static boolean sameInventory(List<InventoryStack> first, List<InventoryStack> second) {
        int secondSize = second == null ? 0 : second.size();
        if (first.size() != secondSize) {
            return false;
        }
        for (int i = 0; i < first.size(); i++) {
            InventoryStack left = first.get(i);
            InventoryStack right = second.get(i);
            if (right == null || left.slot() != right.slot() || left.count() != right.count() || !left.key().equals(right.key())) {
                return false;
            }
        }
        return true;
    }

    private static String normalizeWorldId(String worldId) {
        if (worldId == null) {
            return null;
        }
        String normalized = worldId.trim();
        // A blank id, or "unknown" in any letter case, means no world and makes tick reset the
        // session.
        return normalized.isEmpty() || "unknown".equalsIgnoreCase(normalized) ? null : normalized;
    }

    /**
     * Sums counts per key and keeps only increases. For example, before 3 of A and after 5 of A
     * plus 2 of B gives A:2 and B:2. Slots are numbered from 0 in HashMap iteration order, not by
     * real inventory slot.
     */
    private static List<InventoryStack> positiveDelta(List<InventoryStack> before, List<InventoryStack> after) {
        Map<ItemKey, Integer> beforeCounts = countByKey(before);
        Map<ItemKey, Integer> afterCounts = countByKey(after);
        List<InventoryStack> deltas = new ArrayList<InventoryStack>();
        int slot = 0;

        for (Map.Entry<ItemKey, Integer> entry : afterCounts.entrySet()) {
            int delta = entry.getValue().intValue() - valueOrZero(beforeCounts, entry.getKey());
            if (delta > 0) {
                deltas.add(new InventoryStack(slot++, entry.getKey(), delta));
            }
        }

        return deltas;
    }

    private static Map<ItemKey, Integer> countByKey(List<InventoryStack> stacks) {
        Map<ItemKey, Integer> counts = new HashMap<ItemKey, Integer>();
        for (InventoryStack stack : stacks) {
            // Counts for the same key in different slots are added together.
            counts.put(stack.key(), valueOrZero(counts, stack.key()) + stack.count());
        }
        return counts;
    }

    private static int valueOrZero(Map<ItemKey, Integer> values, ItemKey key) {
        Integer value = values.get(key);
        return value == null ? 0 : value.intValue();
    }
}
