// Stand-in for the Velocity proxy, which is not on Maven Central and is not rebuilt here. It does
// the host's part and no more: it builds the plug-in as Velocity would, connects one player and
// delivers that player's packets, read from a traffic file, to the plug-in's analyzer.
package com.velocitypowered.proxy;

import com.google.inject.Guice;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import me.bralenex.captcha.AntiBotAnalyzer;
import me.bralenex.captcha.AntiBotAnalyzer.DetectionResult;
import me.bralenex.captcha.BlockPos;
import me.bralenex.captcha.ProstoCaptchaPlugin;
import me.bralenex.captcha.protocol.BlockDigPacket;
import me.bralenex.captcha.protocol.UseItemOnBlockPacket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandInProxy {
    private StandInProxy() {
    }

    /**
     * Arguments: the plug-in's data folder, the traffic file and the player's name.
     */
    public static void main(String[] args) throws Exception {
        Path dataDirectory = Path.of(args[0]);
        Logger logger = LoggerFactory.getLogger("prostocaptcha");
        // Velocity's own plug-in injector also binds ProxyServer, PluginContainer and other
        // services; this one binds only the Logger and the @DataDirectory Path, so a constructor
        // that asks for anything else fails to inject here.
        ProstoCaptchaPlugin plugin = Guice.createInjector(binder -> {
            binder.bind(Logger.class).toInstance(logger);
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
        }).getInstance(ProstoCaptchaPlugin.class);
        Player player = () -> args[2];

        List<String> lines = Files.readAllLines(Path.of(args[1]));
        for (int number = 1; number <= lines.size(); number++) {
            String line = lines.get(number - 1).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            AntiBotAnalyzer analyzer = plugin.analyzer(player);
            DetectionResult result;
            try {
                result = deliver(analyzer, line);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("line " + number + " cannot be read: " + line, e);
            }
            if (result == null) {
                continue;
            }
            System.out.printf(Locale.ROOT, "%s -> suspicion %.2f/%.2f%n", line, analyzer.suspicionLevel(), analyzer.suspicionThreshold());
            if (result.shouldKick()) {
                System.out.printf(Locale.ROOT, "kicked: %s %.2f/%.2f %s%n", result.checkId(), result.suspicionLevel(), result.threshold(), result.detail());
                break;
            }
        }
        // Velocity fires events through its EventManager, which returns a future and orders
        // handlers by their declared order. Here fire invokes the matching public @Subscribe
        // methods directly on this thread, once, after the traffic ends.
        fire(plugin, new DisconnectEvent(player));
    }

    /**
     * Returns null for a wait, which is no packet.
     */
    private static DetectionResult deliver(AntiBotAnalyzer analyzer, String line) {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "wait" -> {
                try {
                    Thread.sleep(Long.parseLong(words[1]));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }
            case "teleport" -> {
                analyzer.syncServerPosition(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
                return DetectionResult.none();
            }
            case "lifecycle" -> {
                return analyzer.inspectLifecycle(words[1]);
            }
            case "move" -> {
                Float yaw = words.length > 5 ? Float.valueOf(words[5]) : null;
                Float pitch = words.length > 5 ? Float.valueOf(words[6]) : null;
                return analyzer.inspectMovement(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), yaw, pitch, words[1]);
            }
            case "chat" -> {
                return analyzer.inspectChat(line.split("\\s+", 3)[2], words[1]);
            }
            case "dig" -> {
                return analyzer.inspectGenericPacket(new BlockDigPacket(Integer.parseInt(words[2]), position(words, 4),
                        Integer.parseInt(words[3]), Integer.parseInt(words[7])), words[1]);
            }
            case "use" -> {
                return analyzer.inspectGenericPacket(new UseItemOnBlockPacket(Integer.parseInt(words[2]), position(words, 4),
                        Integer.parseInt(words[3]), Float.parseFloat(words[7]), Float.parseFloat(words[8]), Float.parseFloat(words[9]),
                        Integer.parseInt(words[10])), words[1]);
            }
            default -> throw new IllegalArgumentException("unknown packet " + words[0]);
        }
    }

    private static BlockPos position(String[] words, int first) {
        return new BlockPos(Integer.parseInt(words[first]), Integer.parseInt(words[first + 1]), Integer.parseInt(words[first + 2]));
    }

    /**
     * Hands the event to every @Subscribe method of the listener that takes it, as Velocity's
     * event manager does.
     */
    private static void fire(Object listener, Object event) throws ReflectiveOperationException {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0].isInstance(event)) {
                method.invoke(listener, event);
            }
        }
    }
}
