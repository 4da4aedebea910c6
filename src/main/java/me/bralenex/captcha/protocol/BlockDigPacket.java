package me.bralenex.captcha.protocol;

import me.bralenex.captcha.BlockPos;

/**
 * The analyzer uses the simple class name as the action name, so keep it.
 */
public record BlockDigPacket(int status, BlockPos position, int face, int sequence) {
}
