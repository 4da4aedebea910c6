package me.bralenex.captcha.protocol;

import me.bralenex.captcha.BlockPos;

/**
 * The analyzer uses the simple class name as the action name, so keep it.
 */
public record UseItemOnBlockPacket(int hand, BlockPos position, int face, float cursorX, float cursorY, float cursorZ, int sequence) {
}
