// Stand-in for Minecraft's net.minecraft.util.Mth, not the game: the one helper the mod calls.
package net.minecraft.util;

public class Mth {
    public static int m_14045_(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }
}
