/*
 * Scores one player's traffic for bot-like behaviour by adding weighted points to a running
 * suspicion level. Callers feed it lifecycle events, movement updates, chat messages and decoded
 * packets through the inspect methods. Each inspect method records timing and then runs a fixed
 * chain of private checks that report through flag. flag adds the check's configured weight, and
 * once the total reaches the threshold it stores a kick result that every later inspect call
 * returns unchanged. syncServerPosition resets the movement baseline and starts the teleport grace
 * period that the movement and action checks measure from.
 */
package me.bralenex.captcha;

import com.velocitypowered.api.proxy.Player;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import me.bralenex.captcha.protocol.BlockDigPacket;
import me.bralenex.captcha.protocol.UseItemOnBlockPacket;

import org.slf4j.Logger;

/**
 * Holds mutable per-player counters and sample windows without any locking, and each instance is
 * bound to the single player passed to its constructor.
 */
public final class AntiBotAnalyzer {
    /**
     * Cap on the packet-interval, click-interval, speed, acceleration and yaw-delta windows;
     * pushLimited drops the oldest sample once a window exceeds it.
     */
    private static final int INTERVAL_WINDOW = 32;
    private static final int ACTION_WINDOW = 16;

    private final ProstoCaptchaPlugin plugin;
    private final Player player;
    private final Logger logger;

    private final boolean enabled;
    private final boolean verboseLog;
    private final boolean relaxedMovementDuringVerification;
    private final boolean relaxedMovementDuringQuests;
    /**
     * Total score at or above which flag switches to a kick result; the default is 18. With the
     * default reach weight of 2.20, eight reach flags give 17.6 and pass, but nine give 19.8 and
     * kick.
     */
    private final double suspicionThreshold;

    private final int maxPacketsPerSecond;
    private final int maxActionsPerTick;
    private final double maxSpeedBlocksPerSecond;
    private final double maxReachBlocks;
    private final int maxClicksPerSecond;
    private final int minHumanClickIntervalMs;
    private final int sequenceWindowSize;
    private final double maxAcceleration;
    private final double minJitterSigma;

    /**
     * Points added per flag of each check, read through weight from the antibot.weights section.
     */
    private final double weightMultipleAction;
    private final double weightTickConsistency;
    private final double weightIllegalPacket;
    private final double weightProtocolValidation;
    private final double weightInventoryManipulation;
    private final double weightActionFeasibility;
    private final double weightViewAngle;
    private final double weightAimCursor;
    private final double weightPingLatency;
    private final double weightClickInterval;
    private final double weightReach;
    private final double weightSequencePattern;
    private final double weightAccelerationJitter;
    private final double weightSpeed;

    /**
     * Gaps between consecutive events of any kind (moves, chat, lifecycle, packets), as pushed by
     * registerPacketTiming; tick consistency and latency checks read it.
     */
    private final Deque<Long> packetIntervalsMs = new ArrayDeque<>();
    /**
     * Gaps between consecutive dig or use-item-on-block packets only.
     */
    private final Deque<Long> clickIntervalsMs = new ArrayDeque<>();
    /**
     * Names of recent actions, bounded by sequenceWindowSize rather than INTERVAL_WINDOW.
     */
    private final Deque<String> actionPattern = new ArrayDeque<>();
    private final Deque<Double> speedSamples = new ArrayDeque<>();
    private final Deque<Double> accelSamples = new ArrayDeque<>();
    private final Deque<Double> yawDeltaSamples = new ArrayDeque<>();

    /**
     * Last sequence number seen per packet type name, so a number lower than the previous one can
     * be detected.
     */
    private final Map<String, Integer> lastSequenceByPacket = new HashMap<>();

    /**
     * Start of the current one-second window; this is a fixed window that resets when a full
     * second has passed, not a sliding one.
     */
    private long secondWindowStartMs = System.currentTimeMillis();
    private int packetsInSecond;
    /**
     * Start of the current 50 ms window used as one tick for actionsInTick.
     */
    private long tickWindowStartMs = System.currentTimeMillis();
    private int actionsInTick;
    /**
     * A value of -1 means no event yet; the checks test for a positive value so the first event
     * produces no interval.
     */
    private long lastPacketAtMs = -1L;
    private long lastClickAtMs = -1L;
    private long lastDigAtMs = -1L;
    private long lastUseAtMs = -1L;
    /**
     * Starts at construction time, so the 75 ms action grace and the 200 ms kinematic grace also
     * apply right after the analyzer is created.
     */
    private long lastTeleportAtMs = System.currentTimeMillis();
    /**
     * Times of the last flagged sequence rollback and tick-consistency violation; starting at 0
     * lets the first violation through at once.
     */
    private long lastSequenceViolationAtMs = 0L;
    private long lastTickConsistencyViolationAtMs = 0L;

    /**
     * Stays false until the first movement or server sync; the reach check and action feasibility
     * depend on it.
     */
    private boolean hasPosition;
    private double lastX;
    private double lastY;
    private double lastZ;
    private long lastMoveAtMs = -1L;
    private double lastHorizontalSpeed;
    private double lastAcceleration;

    private boolean hasRotation;
    private float lastYaw;
    private float lastPitch;

    /**
     * Cursor fields start as NaN, and NaN never equals anything, so the first use packet always
     * resets the repeat count to zero.
     */
    private int repeatedCursorSamples;
    private float lastCursorX = Float.NaN;
    private float lastCursorY = Float.NaN;
    private float lastCursorZ = Float.NaN;
    /**
     * lastHand of -1 means no use packet seen yet, so the first one cannot count as a hand switch.
     */
    private int rapidHandSwitches;
    private int lastHand = -1;

    /**
     * A negative value means not yet seeded; the first available interval seeds it.
     */
    private double latencyEwmaMs = -1.0;
    private int stableLatencyTicks;

    /**
     * Only grows, because flag adds a positive weight and no code subtracts from it.
     */
    private double suspicionLevel;
    /**
     * Stays none until the threshold is reached; after that, all inspect methods and flag return
     * early.
     */
    private DetectionResult triggeredResult = DetectionResult.none();

    /**
     * Reads every setting once from the plugin configuration. Each numeric value is passed to the
     * config reader with a default and a range, so later config changes do not affect an existing
     * analyzer.
     */
    public AntiBotAnalyzer(ProstoCaptchaPlugin plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
        this.logger = plugin.logger();
        CaptchaConfig cfg = plugin.config();

        this.enabled = cfg.boolValue("antibot.enabled", true);
        this.verboseLog = cfg.boolValue("antibot.verbose-log", false);
        this.relaxedMovementDuringVerification = cfg.boolValue("antibot.relaxed-movement-during-verification", true);
        this.relaxedMovementDuringQuests = cfg.boolValue("antibot.relaxed-movement-during-quests", true);
        this.suspicionThreshold = cfg.doubleValue("antibot.suspicion-threshold", 18.0D, 1.0D, 1000.0D);

        this.maxPacketsPerSecond = cfg.intValue("antibot.limits.max-packets-per-second", 280, 20, 5000);
        this.maxActionsPerTick = cfg.intValue("antibot.limits.max-actions-per-tick", 8, 1, 200);
        this.maxSpeedBlocksPerSecond = cfg.doubleValue("antibot.limits.max-speed-blocks-per-second", 14.0D, 1.0D, 100.0D);
        this.maxReachBlocks = cfg.doubleValue("antibot.limits.max-reach-blocks", 6.2D, 2.5D, 20.0D);
        this.maxClicksPerSecond = cfg.intValue("antibot.limits.max-clicks-per-second", 20, 1, 100);
        this.minHumanClickIntervalMs = cfg.intValue("antibot.limits.min-human-click-interval-ms", 12, 1, 1000);
        this.sequenceWindowSize = cfg.intValue("antibot.limits.sequence-window-size", 14, 6, 80);
        this.maxAcceleration = cfg.doubleValue("antibot.limits.max-acceleration", 65.0D, 1.0D, 600.0D);
        this.minJitterSigma = cfg.doubleValue("antibot.limits.min-jitter-sigma", 0.0045D, 0.0001D, 5.0D);

        this.weightMultipleAction = weight("multiple-action-detection", 1.25D);
        this.weightTickConsistency = weight("server-tick-consistency", 0.85D);
        this.weightIllegalPacket = weight("illegal-packet-detection", 2.15D);
        this.weightProtocolValidation = weight("protocol-validation", 1.35D);
        this.weightInventoryManipulation = weight("inventory-manipulation-check", 1.20D);
        this.weightActionFeasibility = weight("action-feasibility", 1.55D);
        this.weightViewAngle = weight("view-angle-consistency", 0.95D);
        this.weightAimCursor = weight("aim-cursor-check", 1.10D);
        this.weightPingLatency = weight("ping-latency-simulation", 0.90D);
        this.weightClickInterval = weight("click-interval-analysis", 1.40D);
        this.weightReach = weight("reach-check", 2.20D);
        this.weightSequencePattern = weight("sequence-pattern-check", 1.00D);
        this.weightAccelerationJitter = weight("acceleration-jitter-check", 1.30D);
        this.weightSpeed = weight("speed-check", 1.80D);
    }

    /**
     * Moves the baseline to a server-chosen position and clears the speed and acceleration
     * windows, so the jump is not measured as player speed. It also resets lastTeleportAtMs, which
     * opens the grace periods. Yaw samples are kept.
     */
    public void syncServerPosition(double x, double y, double z) {
        this.hasPosition = true;
        this.lastX = x;
        this.lastY = y;
        this.lastZ = z;
        this.lastMoveAtMs = System.currentTimeMillis();
        this.lastTeleportAtMs = this.lastMoveAtMs;
        this.lastHorizontalSpeed = 0.0D;
        this.lastAcceleration = 0.0D;
        this.speedSamples.clear();
        this.accelSamples.clear();
    }

    /**
     * Lifecycle events feed only the timing windows and the tick-consistency check.
     */
    public DetectionResult inspectLifecycle(String lifecycleName) {
        if (!this.enabled || this.triggeredResult.shouldKick()) {
            return this.triggeredResult;
        }
        long now = System.currentTimeMillis();
        registerPacketTiming("LIFECYCLE_" + lifecycleName, now);
        checkServerTickConsistency(now);
        return this.triggeredResult;
    }

    /**
     * The order matters here. The speed, acceleration and view checks read lastX, lastMoveAtMs and
     * lastYaw before they are overwritten at the end, so moving the baseline update earlier would
     * make every delta zero.
     */
    public DetectionResult inspectMovement(double x, double y, double z, Float yaw, Float pitch, String stage) {
        if (!this.enabled || this.triggeredResult.shouldKick()) {
            return this.triggeredResult;
        }

        // In relaxed stages the baseline is updated without registering timing, so these moves add
        // nothing to the rate, interval or sequence windows. The yaw samples are also cleared.
        if (shouldBypassMovementChecks(stage)) {
            this.hasPosition = true;
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
            this.lastMoveAtMs = System.currentTimeMillis();
            if (yaw != null && pitch != null) {
                this.hasRotation = true;
                this.lastYaw = yaw;
                this.lastPitch = pitch;
            }
            this.lastHorizontalSpeed = 0.0D;
            this.lastAcceleration = 0.0D;
            this.speedSamples.clear();
            this.accelSamples.clear();
            this.yawDeltaSamples.clear();
            return this.triggeredResult;
        }

        long now = System.currentTimeMillis();
        registerPacketTiming("MOVE", now);
        checkMultipleActionDetection(now);
        checkServerTickConsistency(now);
        checkPingLatencySimulation(now);

        // Speed and acceleration run only in the QUESTS stage, and they are reached there only
        // when relaxed-movement-during-quests is false; with it true, the bypass above has already
        // returned.
        if (shouldRunKinematicChecks(stage)) {
            checkSpeedCheck(x, y, z, now);
            checkAccelerationAndJitterCheck(x, y, z, now);
        } else {
            // Clearing the windows here means that when kinematic checks resume, the first
            // acceleration is measured from a speed of zero.
            this.lastHorizontalSpeed = 0.0D;
            this.lastAcceleration = 0.0D;
            this.speedSamples.clear();
            this.accelSamples.clear();
        }

        checkSequencePatternCheck("MOVE");

        // Rotation is updated only when both yaw and pitch are present; a position-only move keeps
        // the previous rotation.
        if (yaw != null && pitch != null) {
            checkViewAngleConsistency(yaw, pitch);
            this.hasRotation = true;
            this.lastYaw = yaw;
            this.lastPitch = pitch;
        }

        this.hasPosition = true;
        this.lastX = x;
        this.lastY = y;
        this.lastZ = z;
        this.lastMoveAtMs = now;
        return this.triggeredResult;
    }

    private boolean shouldRunKinematicChecks(String stage) {
        return "QUESTS".equals(stage);
    }

    private boolean shouldBypassMovementChecks(String stage) {
        if ("QUESTS".equals(stage)) {
            return this.relaxedMovementDuringQuests;
        }
        if ("VEHICLE_CHECK".equals(stage) || "MAP_CAPTCHA".equals(stage)) {
            return this.relaxedMovementDuringVerification;
        }
        return false;
    }

    /**
     * The message is routed through checkProtocolValidation, whose String branch checks only the
     * length.
     */
    public DetectionResult inspectChat(String message, String stage) {
        if (!this.enabled || this.triggeredResult.shouldKick()) {
            return this.triggeredResult;
        }

        long now = System.currentTimeMillis();
        registerPacketTiming("CHAT", now);
        checkMultipleActionDetection(now);
        checkServerTickConsistency(now);
        checkProtocolValidation(message);
        checkSequencePatternCheck("CHAT");
        checkPingLatencySimulation(now);
        return this.triggeredResult;
    }

    /**
     * Every packet goes through all checks. The dig and use-specific checks return early for other
     * packet types, while the timing and sequence checks count every packet.
     */
    public DetectionResult inspectGenericPacket(Object packet, String stage) {
        if (!this.enabled || this.triggeredResult.shouldKick()) {
            return this.triggeredResult;
        }

        long now = System.currentTimeMillis();
        // The simple class name becomes the action name for the sequence pattern, so eight packets
        // of one class in a row in a mostly empty window are enough to flag.
        String action = packet == null ? "UNKNOWN" : packet.getClass().getSimpleName();
        registerPacketTiming(action, now);
        checkMultipleActionDetection(now);
        checkServerTickConsistency(now);
        checkIllegalPacketDetection(packet);
        checkProtocolValidation(packet);
        checkInventoryManipulationCheck(packet, now);
        checkActionFeasibility(packet, stage, now);
        checkAimCursorCheck(packet);
        checkClickIntervalAnalysis(packet, now);
        checkReachCheck(packet);
        checkSequencePatternCheck(action);
        checkPingLatencySimulation(now);
        return this.triggeredResult;
    }

    public double suspicionLevel() {
        return suspicionLevel;
    }

    public double suspicionThreshold() {
        return suspicionThreshold;
    }

    /**
     * The counters were already incremented by registerPacketTiming. Every event past the limit
     * flags again: with the default of 280, each event from the 281st onward in the same second
     * adds the weight.
     */
    private void checkMultipleActionDetection(long nowMs) {
        if (this.packetsInSecond > this.maxPacketsPerSecond) {
            flag("multiple-action-detection", this.weightMultipleAction, "pps=" + this.packetsInSecond + ", limit=" + this.maxPacketsPerSecond);
        }
        if (this.actionsInTick > this.maxActionsPerTick) {
            flag("multiple-action-detection", this.weightMultipleAction, "actions/tick=" + this.actionsInTick + ", limit=" + this.maxActionsPerTick);
        }
    }

    /**
     * Flags a stream that is both fast and very regular. For example, ten or more intervals all
     * equal to 50 ms give an average of 50 and a sigma of 0, which flags. This is rate-limited to
     * one flag per 1200 ms.
     */
    private void checkServerTickConsistency(long nowMs) {
        if (this.packetIntervalsMs.size() < 10) {
            return;
        }
        double sigma = standardDeviation(this.packetIntervalsMs);
        double avg = average(this.packetIntervalsMs);
        if (avg > 65.0D || sigma > 0.75D) {
            return;
        }
        if (nowMs - this.lastTickConsistencyViolationAtMs > 1200L) {
            this.lastTickConsistencyViolationAtMs = nowMs;
            flag("server-tick-consistency", this.weightTickConsistency, "avg=" + format(avg) + "ms, sigma=" + format(sigma));
        }
    }

    /**
     * Each field that fails its range flags separately, so one malformed packet can add the weight
     * several times.
     */
    private void checkIllegalPacketDetection(Object packet) {
        if (packet instanceof BlockDigPacket dig) {
            if (dig.status() < 0 || dig.status() > 6) {
                flag("illegal-packet-detection", this.weightIllegalPacket, "dig.status=" + dig.status());
            }
            if (dig.face() < -1 || dig.face() > 5) {
                flag("illegal-packet-detection", this.weightIllegalPacket, "dig.face=" + dig.face());
            }
            // Coordinates are compared by absolute value, so both large positive and large
            // negative x or z values flag.
            if (Math.abs(dig.position().x()) > 30_000_000 || Math.abs(dig.position().z()) > 30_000_000) {
                flag("illegal-packet-detection", this.weightIllegalPacket, "dig.posOverflow");
            }
            return;
        }

        if (packet instanceof UseItemOnBlockPacket use) {
            if (use.hand() < 0 || use.hand() > 1) {
                flag("illegal-packet-detection", this.weightIllegalPacket, "use.hand=" + use.hand());
            }
            if (use.face() < 0 || use.face() > 5) {
                flag("illegal-packet-detection", this.weightIllegalPacket, "use.face=" + use.face());
            }
            if (outOfUnit(use.cursorX()) || outOfUnit(use.cursorY()) || outOfUnit(use.cursorZ())) {
                flag("illegal-packet-detection", this.weightIllegalPacket, "cursor=(" + use.cursorX() + "," + use.cursorY() + "," + use.cursorZ() + ")");
            }
        }
    }

    /**
     * Chat over 256 characters flags. For dig and use packets, negative sequence numbers are
     * skipped, and non-negative ones are compared per packet type in validateSequence.
     */
    private void checkProtocolValidation(Object packetOrMessage) {
        if (packetOrMessage instanceof String chatMessage) {
            if (chatMessage.length() > 256) {
                flag("protocol-validation", this.weightProtocolValidation, "chat.length=" + chatMessage.length());
            }
            return;
        }

        if (packetOrMessage instanceof BlockDigPacket dig) {
            if (dig.sequence() >= 0) {
                validateSequence("BlockDigPacket", dig.sequence());
            }
        }

        if (packetOrMessage instanceof UseItemOnBlockPacket use) {
            if (use.sequence() >= 0) {
                validateSequence("UseItemOnBlockPacket", use.sequence());
            }
        }
    }

    /**
     * Counts a hand change that arrives within minHumanClickIntervalMs (default 12 ms) of the
     * previous use; any other use decays the count by one. For hands 0,1,0,1,0 sent within 12 ms
     * of each other, the counts are 0,1,2,3,4, and the fifth packet flags and resets the count.
     */
    private void checkInventoryManipulationCheck(Object packet, long nowMs) {
        if (!(packet instanceof UseItemOnBlockPacket use)) {
            return;
        }

        if (this.lastHand != -1 && this.lastHand != use.hand() && (nowMs - this.lastUseAtMs) <= this.minHumanClickIntervalMs) {
            this.rapidHandSwitches++;
        } else {
            this.rapidHandSwitches = Math.max(0, this.rapidHandSwitches - 1);
        }

        if (this.rapidHandSwitches >= 4) {
            flag("inventory-manipulation-check", this.weightInventoryManipulation, "rapid hand switching=" + this.rapidHandSwitches);
            this.rapidHandSwitches = 0;
        }

        this.lastHand = use.hand();
        this.lastUseAtMs = nowMs;
    }

    /**
     * Dig or use packets flag when sent during the map captcha, before any position is known, or
     * within 75 ms of the last teleport or of construction. Each condition adds the weight
     * separately.
     */
    private void checkActionFeasibility(Object packet, String stage, long nowMs) {
        if (!(packet instanceof BlockDigPacket) && !(packet instanceof UseItemOnBlockPacket)) {
            return;
        }

        if ("MAP_CAPTCHA".equals(stage)) {
            flag("action-feasibility", this.weightActionFeasibility, "action-in-captcha-stage");
        }

        if (!this.hasPosition) {
            flag("action-feasibility", this.weightActionFeasibility, "no-known-position");
        }

        if ((nowMs - this.lastTeleportAtMs) < 75L) {
            flag("action-feasibility", this.weightActionFeasibility, "action-too-fast-after-teleport");
        }
    }

    /**
     * A pitch outside ±90 degrees flags even on the first rotation; the delta checks need a
     * previous rotation.
     */
    private void checkViewAngleConsistency(float yaw, float pitch) {
        if (pitch < -90.0F || pitch > 90.0F) {
            flag("view-angle-consistency", this.weightViewAngle, "pitch=" + pitch);
        }
        if (!this.hasRotation) {
            return;
        }
        // Wrapping makes a turn from 359 to 1 degrees count as 2 rather than 358: the raw delta is
        // -358, which wraps to 2.
        double yawDelta = Math.abs(normalizeYawDelta(yaw - this.lastYaw));
        double pitchDelta = Math.abs(pitch - this.lastPitch);
        pushLimited(this.yawDeltaSamples, yawDelta, INTERVAL_WINDOW);

        // Ten or more yaw deltas all within 0.0001 of the oldest one, with a nonzero latest delta,
        // mean a perfectly constant turn rate. The window is cleared so the same run does not flag
        // again immediately.
        if (this.yawDeltaSamples.size() >= 10 && allAlmostEqual(this.yawDeltaSamples, 0.0001D) && yawDelta > 0.0D) {
            flag("view-angle-consistency", this.weightViewAngle, "constant yaw delta=" + format(yawDelta));
            this.yawDeltaSamples.clear();
        }

        if (pitchDelta > 65.0D) {
            flag("view-angle-consistency", this.weightViewAngle, "pitch jump=" + format(pitchDelta));
        }
    }

    /**
     * Counts consecutive use packets with exactly the same cursor triple. The seventh identical
     * use in a row brings the count to 6 and flags; NaN cursors never match, so they never count.
     */
    private void checkAimCursorCheck(Object packet) {
        if (!(packet instanceof UseItemOnBlockPacket use)) {
            return;
        }
        float cx = use.cursorX();
        float cy = use.cursorY();
        float cz = use.cursorZ();
        if (cx == this.lastCursorX && cy == this.lastCursorY && cz == this.lastCursorZ) {
            this.repeatedCursorSamples++;
        } else {
            this.repeatedCursorSamples = 0;
        }
        this.lastCursorX = cx;
        this.lastCursorY = cy;
        this.lastCursorZ = cz;

        if (this.repeatedCursorSamples >= 6) {
            flag("aim-cursor-check", this.weightAimCursor, "same cursor repeated=" + this.repeatedCursorSamples);
            this.repeatedCursorSamples = 0;
        }
    }

    /**
     * Smooths the newest packet interval with weight 0.15 and counts calls where the smoothed
     * value stays within 0.35 ms of the raw one. For example, if the EWMA is seeded at 5 ms and
     * every interval is 5 ms, the count grows by one per call. The 36th stable call flags, because
     * the EWMA is at most 7 ms.
     */
    private void checkPingLatencySimulation(long nowMs) {
        if (this.packetIntervalsMs.isEmpty()) {
            return;
        }
        long latest = this.packetIntervalsMs.getLast();
        if (this.latencyEwmaMs < 0.0D) {
            this.latencyEwmaMs = latest;
            return;
        }

        this.latencyEwmaMs = (this.latencyEwmaMs * 0.85D) + (latest * 0.15D);
        if (Math.abs(this.latencyEwmaMs - latest) < 0.35D) {
            this.stableLatencyTicks++;
        } else {
            this.stableLatencyTicks = 0;
        }

        if (this.stableLatencyTicks > 35 && this.latencyEwmaMs <= 7.0D) {
            flag("ping-latency-simulation", this.weightPingLatency, "latencyEWMA=" + format(this.latencyEwmaMs) + "ms, stableTicks=" + this.stableLatencyTicks);
            this.stableLatencyTicks = 0;
        }
    }

    /**
     * For dig and use packets, the first click only sets lastClickAtMs. Later clicks flag on a gap
     * below the human minimum, on more than maxClicksPerSecond in the last second, or on eight or
     * more gaps that are fast and uniform. The uniform case flags on every click while it holds,
     * for example when all gaps are 100 ms.
     */
    private void checkClickIntervalAnalysis(Object packet, long nowMs) {
        if (!(packet instanceof BlockDigPacket) && !(packet instanceof UseItemOnBlockPacket)) {
            return;
        }

        if (this.lastClickAtMs > 0L) {
            long delta = nowMs - this.lastClickAtMs;
            pushLimited(this.clickIntervalsMs, delta, INTERVAL_WINDOW);

            if (delta < this.minHumanClickIntervalMs) {
                flag("click-interval-analysis", this.weightClickInterval, "deltaMs=" + delta);
            }
        }
        this.lastClickAtMs = nowMs;

        int cps = clicksLastSecond(nowMs);
        if (cps > this.maxClicksPerSecond) {
            flag("click-interval-analysis", this.weightClickInterval, "cps=" + cps);
        }

        if (this.clickIntervalsMs.size() >= 8) {
            double sigma = standardDeviation(this.clickIntervalsMs);
            double avg = average(this.clickIntervalsMs);
            if (avg <= 160.0D && sigma <= 1.1D) {
                flag("click-interval-analysis", this.weightClickInterval, "avg=" + format(avg) + "ms, sigma=" + format(sigma));
            }
        }
    }

    /**
     * Measures from the last reported player position to the block centre. For a player at (4.5,
     * 64, 10) and a block at (10, 64, 10), the centre is (10.5, 64.5, 10.5), the distance is √36.5
     * ≈ 6.04, and it passes the default 6.2.
     */
    private void checkReachCheck(Object packet) {
        if (!this.hasPosition) {
            return;
        }

        BlockPos pos = null;
        if (packet instanceof BlockDigPacket dig) {
            pos = dig.position();
        } else if (packet instanceof UseItemOnBlockPacket use) {
            pos = use.position();
        }
        if (pos == null) {
            return;
        }

        double centerX = pos.x() + 0.5D;
        double centerY = pos.y() + 0.5D;
        double centerZ = pos.z() + 0.5D;
        double dx = centerX - this.lastX;
        double dy = centerY - this.lastY;
        double dz = centerZ - this.lastZ;
        double distance = Math.sqrt((dx * dx) + (dy * dy) + (dz * dz));

        if (distance > this.maxReachBlocks) {
            flag("reach-check", this.weightReach, "reach=" + format(distance));
        }
    }

    /**
     * Needs at least eight entries, so a configured window below 8 never flags, and the
     * alternating branch also needs a window of at least 10. Eight identical names flag first.
     * Otherwise, a window where each entry equals the one two places back, such as
     * MOVE,CHAT,MOVE,CHAT…, flags. Both cases clear the window.
     */
    private void checkSequencePatternCheck(String actionName) {
        pushLimited(this.actionPattern, actionName, this.sequenceWindowSize);
        if (this.actionPattern.size() < 8) {
            return;
        }

        boolean same = true;
        String first = this.actionPattern.getFirst();
        for (String value : this.actionPattern) {
            if (!first.equals(value)) {
                same = false;
                break;
            }
        }

        if (same) {
            flag("sequence-pattern-check", this.weightSequencePattern, "sameAction=" + first);
            this.actionPattern.clear();
            return;
        }

        if (this.actionPattern.size() >= 10) {
            String[] arr = this.actionPattern.toArray(new String[0]);
            boolean repeating = true;
            for (int i = 2; i < arr.length; i++) {
                if (!arr[i].equals(arr[i - 2])) {
                    repeating = false;
                    break;
                }
            }
            if (repeating) {
                flag("sequence-pattern-check", this.weightSequencePattern, "alternating-pattern");
                this.actionPattern.clear();
            }
        }
    }

    /**
     * Uses horizontal speed only. For example, a previous speed of 4 blocks/s and a move of 0.5
     * blocks in 50 ms give 10 blocks/s, and an acceleration of 6 / 0.05 = 120, which exceeds the
     * default 65. When a guard returns early, lastHorizontalSpeed keeps its old value.
     */
    private void checkAccelerationAndJitterCheck(double x, double y, double z, long nowMs) {
        if (!this.hasPosition || this.lastMoveAtMs <= 0L) {
            return;
        }
        if ((nowMs - this.lastTeleportAtMs) < 200L) {
            return;
        }

        double dt = (nowMs - this.lastMoveAtMs) / 1000.0D;
        if (dt <= 0.0D) {
            return;
        }

        double dx = x - this.lastX;
        double dz = z - this.lastZ;
        double horizontalSpeed = Math.sqrt((dx * dx) + (dz * dz)) / dt;
        double acceleration = Math.abs(horizontalSpeed - this.lastHorizontalSpeed) / dt;
        pushLimited(this.accelSamples, acceleration, INTERVAL_WINDOW);
        pushLimited(this.speedSamples, horizontalSpeed, INTERVAL_WINDOW);

        if (acceleration > this.maxAcceleration) {
            flag("acceleration-jitter-check", this.weightAccelerationJitter, "accel=" + format(acceleration));
        }

        // Twelve or more speed samples averaging over 2 blocks/s with a sigma below minJitterSigma
        // mean unnaturally constant motion; this flags on every move while it holds.
        if (this.speedSamples.size() >= 12) {
            double sigma = standardDeviation(this.speedSamples);
            double avg = average(this.speedSamples);
            if (avg > 2.0D && sigma < this.minJitterSigma) {
                flag("acceleration-jitter-check", this.weightAccelerationJitter, "avgSpeed=" + format(avg) + ", sigma=" + format(sigma));
            }
        }

        this.lastHorizontalSpeed = horizontalSpeed;
        this.lastAcceleration = acceleration;
    }

    /**
     * Uses full 3D distance over the time since the last move. For example, 1 block in 50 ms is 20
     * blocks/s, which is above the default limit of 14.
     */
    private void checkSpeedCheck(double x, double y, double z, long nowMs) {
        if (!this.hasPosition || this.lastMoveAtMs <= 0L) {
            return;
        }
        if ((nowMs - this.lastTeleportAtMs) < 200L) {
            return;
        }

        double dt = (nowMs - this.lastMoveAtMs) / 1000.0D;
        if (dt <= 0.0D) {
            return;
        }

        double dx = x - this.lastX;
        double dy = y - this.lastY;
        double dz = z - this.lastZ;
        double speed = Math.sqrt((dx * dx) + (dy * dy) + (dz * dz)) / dt;

        if (speed > this.maxSpeedBlocksPerSecond) {
            flag("speed-check", this.weightSpeed, "speed=" + format(speed));
        }
    }

    /**
     * Flags only when the number goes strictly down for the same packet type; an equal number
     * passes. The 500 ms rate limit is shared by both packet types. The new value is stored even
     * after a rollback, so later numbers are compared with the lower one.
     */
    private void validateSequence(String packetType, int sequence) {
        Integer previous = this.lastSequenceByPacket.get(packetType);
        if (previous != null && sequence < previous) {
            if (System.currentTimeMillis() - this.lastSequenceViolationAtMs > 500L) {
                this.lastSequenceViolationAtMs = System.currentTimeMillis();
                flag("protocol-validation", this.weightProtocolValidation, packetType + " seq rollback " + previous + "->" + sequence);
            }
        }
        this.lastSequenceByPacket.put(packetType, sequence);
    }

    /**
     * Both counters use fixed windows that restart at the first event after they expire. As a
     * result, a burst split across a window boundary is counted in two separate windows.
     */
    private void registerPacketTiming(String actionName, long nowMs) {
        if ((nowMs - this.secondWindowStartMs) >= 1000L) {
            this.secondWindowStartMs = nowMs;
            this.packetsInSecond = 0;
        }
        this.packetsInSecond++;

        if ((nowMs - this.tickWindowStartMs) >= 50L) {
            this.tickWindowStartMs = nowMs;
            this.actionsInTick = 0;
        }
        this.actionsInTick++;

        if (this.lastPacketAtMs > 0L) {
            pushLimited(this.packetIntervalsMs, nowMs - this.lastPacketAtMs, INTERVAL_WINDOW);
        }
        this.lastPacketAtMs = nowMs;
    }

    /**
     * Walks back from the newest interval, which ends at nowMs, until the intervals add up to more
     * than 1000 ms.
     */
    private int clicksLastSecond(long nowMs) {
        // For example, newest-first intervals of 300, 300, 300 and 300 ms give running sums of
        // 300, 600, 900 and 1200, so the method returns 3. Zero-length intervals are skipped
        // without being counted.
        int clicks = 0;
        long sinceMs = 0L;
        for (Iterator<Long> newestFirst = this.clickIntervalsMs.descendingIterator(); newestFirst.hasNext(); ) {
            long interval = newestFirst.next();
            if (interval <= 0L) {
                continue;
            }
            sinceMs += interval;
            if (sinceMs > 1000L) {
                break;
            }
            clicks++;
        }
        return clicks;
    }

    /**
     * The early return keeps the score and the stored result fixed once a kick is decided, so the
     * warning is logged once. The kick result records the check and detail that crossed the
     * threshold.
     */
    private void flag(String checkId, double score, String detail) {
        if (!this.enabled || this.triggeredResult.shouldKick()) {
            return;
        }
        this.suspicionLevel += score;
        if (this.verboseLog) {
            this.logger.info("[ProstoCaptcha][AntiBot] {} flagged by {} (+{} => {}, detail={})",
                    this.player.getUsername(), checkId, format(score), format(this.suspicionLevel), detail);
        }

        if (this.suspicionLevel >= this.suspicionThreshold) {
            this.triggeredResult = DetectionResult.kick(checkId, this.suspicionLevel, this.suspicionThreshold, detail);
            this.logger.warn("[ProstoCaptcha][AntiBot] {} blocked: suspicion {} >= {} (check={}, detail={})",
                    this.player.getUsername(), format(this.suspicionLevel), format(this.suspicionThreshold), checkId, detail);
        }
    }

    /**
     * All weights use the same key prefix and the same 0.01 to 500 range.
     */
    private double weight(String key, double fallback) {
        return this.plugin.config().doubleValue("antibot.weights." + key, fallback, 0.01D, 500.0D);
    }

    /**
     * NaN fails both range comparisons, so it needs its own test to be rejected.
     */
    private static boolean outOfUnit(float value) {
        return value < 0.0F || value > 1.0F || Float.isNaN(value) || Float.isInfinite(value);
    }

    /**
     * Returns a value in the range (-180, 180]; the modulo first keeps the loops short for large
     * inputs.
     */
    private static double normalizeYawDelta(double delta) {
        double out = delta % 360.0D;
        while (out <= -180.0D) {
            out += 360.0D;
        }
        while (out > 180.0D) {
            out -= 360.0D;
        }
        return out;
    }

    /**
     * Compares each value only with the oldest one. An empty deque returns false, so an empty
     * window can never count as constant.
     */
    private static boolean allAlmostEqual(Deque<Double> values, double epsilon) {
        if (values.isEmpty()) {
            return false;
        }
        double first = values.getFirst();
        for (double value : values) {
            if (Math.abs(value - first) > epsilon) {
                return false;
            }
        }
        return true;
    }

    private static double average(Deque<? extends Number> values) {
        if (values.isEmpty()) {
            return 0.0D;
        }
        double sum = 0.0D;
        for (Number value : values) {
            sum += value.doubleValue();
        }
        return sum / values.size();
    }

    /**
     * Population standard deviation, which divides by n. With fewer than two samples it returns 0,
     * so callers that flag on a low sigma require a minimum sample count first.
     */
    private static double standardDeviation(Deque<? extends Number> values) {
        if (values.size() < 2) {
            return 0.0D;
        }
        double avg = average(values);
        double variance = 0.0D;
        for (Number value : values) {
            double delta = value.doubleValue() - avg;
            variance += (delta * delta);
        }
        variance /= values.size();
        return Math.sqrt(variance);
    }

    /**
     * Appends the newest value at the tail and trims from the head, so getLast is always the
     * newest and getFirst the oldest.
     */
    private static <T> void pushLimited(Deque<T> deque, T value, int limit) {
        deque.addLast(value);
        while (deque.size() > limit) {
            deque.removeFirst();
        }
    }

    /**
     * Locale.ROOT keeps the decimal separator a dot in log output regardless of the system locale.
     */
    private String format(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Immutable outcome of the analysis; a null check id or detail is stored as an empty string.
     */
    public static final class DetectionResult {
        private final boolean shouldKick;
        private final String checkId;
        private final double suspicionLevel;
        private final double threshold;
        private final String detail;

        private DetectionResult(boolean shouldKick, String checkId, double suspicionLevel, double threshold, String detail) {
            this.shouldKick = shouldKick;
            this.checkId = checkId == null ? "" : checkId;
            this.suspicionLevel = suspicionLevel;
            this.threshold = threshold;
            this.detail = detail == null ? "" : detail;
        }

        /**
         * Not a kick, with a zero score and threshold; triggeredResult holds this until flag
         * crosses the threshold.
         */
        public static DetectionResult none() {
            return new DetectionResult(false, "", 0.0D, 0.0D, "");
        }

        public static DetectionResult kick(String checkId, double suspicionLevel, double threshold, String detail) {
            return new DetectionResult(true, checkId, suspicionLevel, threshold, detail);
        }

        public boolean shouldKick() {
            return this.shouldKick;
        }

        public String checkId() {
            return this.checkId;
        }

        public double suspicionLevel() {
            return this.suspicionLevel;
        }

        public double threshold() {
            return this.threshold;
        }

        public String detail() {
            return this.detail;
        }
    }
}
