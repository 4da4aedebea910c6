/*
 * Velocity builds this class through Guice, and the constructor loads the settings at once, so a
 * config that cannot be written or read stops the plug-in from being built. analyzer() makes an
 * AntiBotAnalyzer the first time a player is asked for and returns that one afterwards. The
 * disconnect handler drops it, so a returning player starts with a new one.
 */
package me.bralenex.captcha;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * The class Velocity loads. It keeps one analyzer per connected player.
 */
@Plugin(id = "prostocaptcha", name = "ProstoCaptcha", version = "1.0.0")
public final class ProstoCaptchaPlugin {
    private final Logger logger;
    private final CaptchaConfig config;
    /**
     * Entries are found through the Player's equals and hashCode, so a caller must pass the same
     * Player object to get the same analyzer back.
     */
    private final Map<Player, AntiBotAnalyzer> analyzers = new ConcurrentHashMap<>();

    @Inject
    public ProstoCaptchaPlugin(Logger logger, @DataDirectory Path dataDirectory) throws IOException {
        this.logger = logger;
        this.config = new CaptchaConfig(dataDirectory);
    }

    public Logger logger() {
        return this.logger;
    }

    public CaptchaConfig config() {
        return this.config;
    }

    public AntiBotAnalyzer analyzer(Player player) {
        return this.analyzers.computeIfAbsent(player, connected -> new AntiBotAnalyzer(this, connected));
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        this.analyzers.remove(event.getPlayer());
    }
}
