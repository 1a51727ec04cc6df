// Stand-in for Mojang's com.mojang.blaze3d.platform.Window, not the game: a fixed 854x480 window
// at GUI scale 2.
package com.mojang.blaze3d.platform;

public class Window {
    private final double guiScale = 2.0D;

    public double m_85449_() {
        return guiScale;
    }

    public int m_85445_() {
        return (int) (854 / guiScale);
    }

    public int m_85446_() {
        return (int) (480 / guiScale);
    }
}
