/*
 * Each plug-in is built through plugin(), from a private config folder that holds only the given
 * settings. The tests take analyzers from it with analyzer(player(...)), feed them movement, chat,
 * dig, use and lifecycle input, and assert on the DetectionResult fields and on suspicionLevel().
 * Several tests sleep between inputs because the expected outcome depends on the gaps, so they
 * take real time. Each Player is a fresh lambda, so a test that wants the same analyzer back must
 * reuse one Player object.
 */
package me.bralenex.captcha;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.proxy.Player;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import me.bralenex.captcha.AntiBotAnalyzer.DetectionResult;
import me.bralenex.captcha.protocol.BlockDigPacket;
import me.bralenex.captcha.protocol.UseItemOnBlockPacket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * Goes through the plug-in as Velocity joins it. A check whose weight a test raises over the
 * threshold kicks on its first flag, so the kick result names the check that fired.
 */
final class AntiBotAnalyzerTest {
    /**
     * JUnit makes a new directory here for each test and deletes it afterwards; plugin() creates a
     * sub-folder per call, so plug-ins in one test never share a config file.
     */
    @TempDir
    Path dataDirectories;

    @Test
    void startWritesDefaultSettingsAndKeepsOneAnalyzerPerPlayer() throws IOException {
        // The folder does not exist yet, so the constructor must create it and copy the bundled
        // defaults into it.
        Path dataDirectory = this.dataDirectories.resolve("fresh");
        ProstoCaptchaPlugin plugin = new ProstoCaptchaPlugin(LoggerFactory.getLogger("prostocaptcha"), dataDirectory);
        try (InputStream bundled = getClass().getResourceAsStream("/config.properties")) {
            // A byte-for-byte match means the default file is copied unchanged.
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(dataDirectory.resolve("config.properties")));
        }

        Player steve = player("Steve");
        AntiBotAnalyzer first = plugin.analyzer(steve);
        // With the bundled defaults the threshold is expected to be 18.
        assertEquals(18.0D, first.suspicionThreshold());
        // computeIfAbsent returns the stored analyzer when the key is already present, so the same
        // Player object gets the same instance.
        assertSame(first, plugin.analyzer(steve));
        assertNotSame(first, plugin.analyzer(player("Alex")));
        // The handler removes the entry, so the next call builds a new analyzer for the same
        // Player.
        plugin.onDisconnect(new DisconnectEvent(steve));
        assertNotSame(first, plugin.analyzer(steve));
    }

    @Test
    void settingsAreClampedFallBackWhenUnreadableAndCanDisableScoring() throws IOException {
        // A threshold of 0 is expected to be clamped up to 1, and "lots" makes Double.parseDouble
        // throw, so that weight takes its fallback.
        AntiBotAnalyzer clamped = plugin("antibot.suspicion-threshold=0", "antibot.weights.protocol-validation=lots").analyzer(player("Steve"));
        assertEquals(1.0D, clamped.suspicionThreshold());
        // 257 characters is one over the length that chatOver256CharactersIsFlagged allows; 1.35
        // is the level expected from that one flag with the fallback weight.
        assertEquals(1.35D, clamped.inspectChat("a".repeat(257), "QUESTS").suspicionLevel());

        // With scoring off, the same over-long message may give neither a kick nor any suspicion.
        AntiBotAnalyzer disabled = plugin("antibot.enabled=false").analyzer(player("Steve"));
        assertFalse(disabled.inspectChat("a".repeat(257), "QUESTS").shouldKick());
        assertEquals(0.0D, disabled.suspicionLevel());
    }

    @Test
    void movementChecksRespectStagesAndTeleportGrace() throws Exception {
        // Turning off relaxed movement during quests leaves QUESTS moves checked, and weight 20
        // lets a single speed flag kick.
        ProstoCaptchaPlugin plugin = plugin("antibot.relaxed-movement-during-quests=false", "antibot.weights.speed-check=20");

        AntiBotAnalyzer relaxed = plugin.analyzer(player("Relaxed"));
        // Two moves 500 blocks apart with a pitch of 200 are expected to add nothing in the
        // MAP_CAPTCHA stage.
        relaxed.inspectMovement(0.0D, 64.0D, 0.0D, 0.0F, 200.0F, "MAP_CAPTCHA");
        relaxed.inspectMovement(500.0D, 64.0D, 0.0D, 0.0F, 200.0F, "MAP_CAPTCHA");
        assertEquals(0.0D, relaxed.suspicionLevel());

        AntiBotAnalyzer looking = plugin.analyzer(player("Looking"));
        // A pitch of exactly 90 passes and 91 is flagged, so the allowed range includes its bound
        // of 90.
        looking.inspectMovement(0.0D, 64.0D, 0.0D, 0.0F, 90.0F, "LOBBY");
        assertEquals(0.0D, looking.suspicionLevel());
        looking.inspectMovement(0.0D, 64.0D, 0.0D, 0.0F, 91.0F, "LOBBY");
        assertTrue(looking.suspicionLevel() > 0.0D);
        // An infinite yaw must be handled within five seconds; assertTimeoutPreemptively runs the
        // call on another thread and fails the test once the limit passes instead of waiting for
        // it.
        assertTimeoutPreemptively(Duration.ofSeconds(5L), () -> looking.inspectMovement(0.0D, 64.0D, 0.0D, Float.POSITIVE_INFINITY, 0.0F, "LOBBY"));

        AntiBotAnalyzer runner = plugin.analyzer(player("Runner"));
        // Right after the server places the player, a 100-block move is expected to pass as the
        // teleport landing.
        runner.syncServerPosition(0.0D, 64.0D, 0.0D);
        // Null yaw and pitch give a move that carries a position only.
        assertFalse(runner.inspectMovement(100.0D, 64.0D, 0.0D, null, null, "QUESTS").shouldKick());
        // After 250 ms the grace is expected to be over, so the next 100-block move kicks with
        // speed-check.
        Thread.sleep(250L);
        assertEquals("speed-check", runner.inspectMovement(200.0D, 64.0D, 0.0D, null, null, "QUESTS").checkId());
    }

    @Test
    void chatOver256CharactersIsFlagged() throws IOException {
        AntiBotAnalyzer chatter = plugin().analyzer(player("Chatter"));
        chatter.inspectChat("a".repeat(256), "QUESTS");
        assertEquals(0.0D, chatter.suspicionLevel());
        chatter.inspectChat("a".repeat(257), "QUESTS");
        assertTrue(chatter.suspicionLevel() > 0.0D);
    }

    @Test
    void digAndUseChecks() throws Exception {
        // All four weights are 20, so whichever of these checks flags first kicks, and its result
        // names it.
        ProstoCaptchaPlugin plugin = plugin("antibot.weights.illegal-packet-detection=20", "antibot.weights.protocol-validation=20",
                "antibot.weights.reach-check=20", "antibot.weights.aim-cursor-check=20");

        // Each case uses a fresh player, so no earlier flag or latched kick affects the detail
        // checked.
        assertEquals("dig.status=7", plugin.analyzer(player("Digger")).inspectGenericPacket(dig(7, 0, 1), "QUESTS").detail());
        assertEquals("use.hand=2", plugin.analyzer(player("User")).inspectGenericPacket(use(2, 0.5F, 1), "QUESTS").detail());

        AntiBotAnalyzer rollback = plugin.analyzer(player("Rollback"));
        rollback.inspectGenericPacket(dig(0, 0, 5), "QUESTS");
        // The pause keeps the second dig from arriving back to back, which clickIntervalRules
        // shows is flagged by its interval. The detail names the packet by its record's simple
        // name, so renaming BlockDigPacket changes it.
        Thread.sleep(20L);
        // Sequence numbers going from 5 down to 3 are expected to be reported as a rollback.
        assertEquals("BlockDigPacket seq rollback 5->3", rollback.inspectGenericPacket(dig(0, 0, 3), "QUESTS").detail());

        AntiBotAnalyzer reacher = plugin.analyzer(player("Reacher"));
        // The player stands at 0.5, 64, 0.5 and the dug block is at x 10, about ten blocks away.
        reacher.syncServerPosition(0.5D, 64.0D, 0.5D);
        assertEquals("reach-check", reacher.inspectGenericPacket(dig(0, 10, 1), "QUESTS").checkId());

        AntiBotAnalyzer aimer = plugin.analyzer(player("Aimer"));
        aimer.syncServerPosition(0.5D, 64.0D, 0.5D);
        DetectionResult result = DetectionResult.none();
        // The loop does not stop at a kick. Because a kick is latched (see
        // firstCheckOverTheThresholdIsLatched), any later call returns that same result, so the
        // last value names the check that fired. The block at 0, 64, 0 is next to the player, so
        // the reach check, also at weight 20, is not expected to fire.
        for (int sequence = 1; sequence <= 7; sequence++) {
            Thread.sleep(20L);
            result = aimer.inspectGenericPacket(use(0, 0.25F, sequence), "QUESTS");
        }
        assertEquals("aim-cursor-check", result.checkId());
    }

    @Test
    void clickIntervalRules() throws Exception {
        ProstoCaptchaPlugin plugin = plugin("antibot.weights.click-interval-analysis=20");

        AntiBotAnalyzer fast = plugin.analyzer(player("Fast"));
        // Two digs with no pause between them are expected to be flagged by their interval, with a
        // detail starting "deltaMs=".
        fast.inspectGenericPacket(dig(0, 0, 1), "QUESTS");
        assertTrue(fast.inspectGenericPacket(dig(0, 0, 2), "QUESTS").detail().startsWith("deltaMs="));

        // 25 clicks 15 and 35 ms apart in turn fit in one second, but are too uneven to look scripted.
        assertTrue(clicks(plugin.analyzer(player("Burst")), 25, 15L, 35L).detail().startsWith("cps="));

        // About three clicks a second: more than 20 intervals under one second each, yet no burst.
        assertFalse(clicks(plugin.analyzer(player("Steady")), 30, 250L, 350L).shouldKick());
    }

    @Test
    void lifecyclePacketsCountTowardsActionsPerTick() throws IOException {
        // With at most one action per tick, the lifecycle call and the chat right after it are
        // expected to count as two actions in one tick.
        AntiBotAnalyzer joining = plugin("antibot.limits.max-actions-per-tick=1", "antibot.weights.multiple-action-detection=20").analyzer(player("Joining"));
        joining.inspectLifecycle("LOGIN");
        assertEquals("actions/tick=2, limit=1", joining.inspectChat("hello", "QUESTS").detail());
    }

    @Test
    void firstCheckOverTheThresholdIsLatched() throws IOException {
        // A threshold of 2 lets a single illegal-packet flag at its fallback weight kick.
        AntiBotAnalyzer bot = plugin("antibot.suspicion-threshold=2").analyzer(player("Bot"));
        DetectionResult kick = bot.inspectGenericPacket(new BlockDigPacket(9, new BlockPos(40, 64, 40), 7, 1), "MAP_CAPTCHA");
        assertTrue(kick.shouldKick());
        assertEquals("illegal-packet-detection", kick.checkId());
        assertEquals("dig.status=9", kick.detail());
        assertEquals(2.15D, bot.suspicionLevel());
        // The same result object comes back for later input, and the level stays at 2.15, so
        // nothing more is scored once a kick is latched.
        assertSame(kick, bot.inspectChat("a".repeat(300), "MAP_CAPTCHA"));
        assertEquals(2.15D, bot.suspicionLevel());
    }

    /**
     * The file exists before the constructor runs, so the bundled defaults are not copied and
     * every key not listed falls back to the value the code passes; with no settings the file is
     * empty.
     */
    private ProstoCaptchaPlugin plugin(String... settings) throws IOException {
        Path dataDirectory = Files.createTempDirectory(this.dataDirectories, "plugin");
        Files.write(dataDirectory.resolve("config.properties"), List.of(settings));
        return new ProstoCaptchaPlugin(LoggerFactory.getLogger("prostocaptcha"), dataDirectory);
    }

    /**
     * Each call returns a new lambda, which keeps Object's identity equals, so two calls with one
     * name are two different keys in the plug-in's map.
     */
    private static Player player(String name) {
        return () -> name;
    }

    private static BlockDigPacket dig(int status, int x, int sequence) {
        // Face 1 and a block at y 64, z 0; only status, x and sequence vary.
        return new BlockDigPacket(status, new BlockPos(x, 64, 0), 1, sequence);
    }

    private static UseItemOnBlockPacket use(int hand, float cursor, int sequence) {
        // The same cursor value goes on all three axes, at block 0, 64, 0.
        return new UseItemOnBlockPacket(hand, new BlockPos(0, 64, 0), 1, cursor, cursor, cursor, sequence);
    }

    /**
     * Digs next to a player the server has just placed, waiting the two gaps in turn, and stops at
     * a kick.
     */
    private static DetectionResult clicks(AntiBotAnalyzer analyzer, int count, long gapMs, long otherGapMs) throws InterruptedException {
        // The dug block at 0, 64, 0 is next to this synced position, so reach is not expected to
        // interfere.
        analyzer.syncServerPosition(0.5D, 64.0D, 0.5D);
        DetectionResult result = DetectionResult.none();
        for (int click = 1; click <= count && !result.shouldKick(); click++) {
            // Odd clicks wait otherGapMs and even ones gapMs. For Burst, 13 waits of 35 ms and 12
            // of 15 ms make 635 ms for 25 clicks, while Steady's 30 clicks take 15 x 350 + 15 x
            // 250 = 9000 ms.
            Thread.sleep(click % 2 == 0 ? gapMs : otherGapMs);
            result = analyzer.inspectGenericPacket(dig(0, 0, click), "QUESTS");
        }
        return result;
    }
}
