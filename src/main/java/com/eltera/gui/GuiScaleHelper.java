/*
 * Static GUI sizing helpers: the window's current GUI scale as an int, a fixed text scale of 1, a
 * fixed layout multiplier of 2, and rounding to the nearest 0.5.
 */
package com.eltera.gui;

import net.minecraft.client.Minecraft;

public final class GuiScaleHelper {
    private GuiScaleHelper() {
    }

    public static int guiScale() {
        return (int) Minecraft.m_91087_().m_91268_().m_85449_();
    }

    public static float textScale() {
        return 1.0F;
    }

    public static int uiMul() {
        return 2;
    }

    public static float snapToHalf(float value) {
        return Math.round(value * 2.0F) / 2.0F;
    }
}
