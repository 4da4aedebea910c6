/*
 * Three integer block coordinates, carried by the dig and use packet records.
 */
package me.bralenex.captcha;

public record BlockPos(int x, int y, int z) {
}
