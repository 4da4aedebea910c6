// Stand-in for Velocity's API, which is not on Maven Central: only the members this plug-in calls.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

public final class DisconnectEvent {
    private final Player player;

    /**
     * Takes only the player; Velocity's constructor also takes a login status.
     */
    public DisconnectEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return this.player;
    }
}
