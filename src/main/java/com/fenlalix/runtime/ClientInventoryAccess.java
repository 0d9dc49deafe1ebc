package com.fenlalix.runtime;

import com.fenlalix.core.InventoryStack;

import java.util.List;

public interface ClientInventoryAccess {
    List<InventoryStack> currentInventory();

    boolean playerIsDead();

    String playerId();

    /**
     * A null world id makes FenlaLixClient.tick reset the session, so nothing is recorded
     * unless this is overridden.
     */
    default String worldId() {
        return null;
    }

    void sendStatus(String translationKey);

    DeathLocation currentLocation();
}
