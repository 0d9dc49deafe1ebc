/*
 * Holds the tracker's user settings as mutable fields with defaults. Its setters clamp or replace
 * bad input instead of rejecting it, so the getters always return a usable value.
 */
package com.fenlalix.runtime;

public final class ChecklistConfig {
    /**
     * 20 minutes, which is 1,200,000 ms.
     */
    private static final long DEFAULT_GHOST_LIFETIME_MILLIS = 20L * 60L * 1000L;
    private boolean showGhosts = true;
    private boolean showButton = true;
    private int ghostAlpha = 92;
    private int historyLimit = 5;
    private MatchMode matchMode = MatchMode.AUTO;
    private long ghostLifetimeMillis = DEFAULT_GHOST_LIFETIME_MILLIS;

    public boolean showGhosts() {
        return this.showGhosts;
    }

    public void setShowGhosts(boolean showGhosts) {
        this.showGhosts = showGhosts;
    }

    public boolean showButton() {
        return this.showButton;
    }

    public void setShowButton(boolean showButton) {
        this.showButton = showButton;
    }

    public int ghostAlpha() {
        return this.ghostAlpha;
    }

    /**
     * Clamped to 20..180; for example, 10 becomes 20 and 255 becomes 180.
     */
    public void setGhostAlpha(int ghostAlpha) {
        if (ghostAlpha < 20) {
            this.ghostAlpha = 20;
        } else if (ghostAlpha > 180) {
            this.ghostAlpha = 180;
        } else {
            this.ghostAlpha = ghostAlpha;
        }
    }

    public int historyLimit() {
        return this.historyLimit;
    }

    public void setHistoryLimit(int historyLimit) {
        // At least one record is always kept, so 0 or negative values become 1.
        this.historyLimit = historyLimit < 1 ? 1 : historyLimit;
    }

    public long ghostLifetimeMillis() {
        return this.ghostLifetimeMillis;
    }

    public void setGhostLifetimeMillis(long ghostLifetimeMillis) {
        // Negative values become 0, and FenlaLixClient.isGhostExpired treats 0 as already expired.
        this.ghostLifetimeMillis = ghostLifetimeMillis < 0 ? 0 : ghostLifetimeMillis;
    }

    public MatchMode matchMode() {
        return this.matchMode;
    }

    public void setMatchMode(MatchMode matchMode) {
        // A null argument resets the mode to AUTO.
        this.matchMode = matchMode == null ? MatchMode.AUTO : matchMode;
    }

    /**
     * FenlaLixClient.normalize rebuilds recovery keys from the item id alone only for ITEM_ONLY;
     * it passes AUTO and STRICT stacks through unchanged.
     */
    public enum MatchMode {
        AUTO,
        STRICT,
        ITEM_ONLY
    }
}
