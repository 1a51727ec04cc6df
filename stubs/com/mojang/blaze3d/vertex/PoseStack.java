// Stand-in for Mojang's com.mojang.blaze3d.vertex.PoseStack, not the game: a stack of 2D
// translations and scales that GuiGraphics applies to what it records.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<float[]> stack = new ArrayDeque<>();
    // x offset, y offset, x scale, y scale
    private float[] pose = {0.0F, 0.0F, 1.0F, 1.0F};

    public void m_85836_() {
        stack.push(pose.clone());
    }

    public void m_85849_() {
        pose = stack.pop();
    }

    /**
     * The z argument is ignored in this stub, unlike the game's 3D pose.
     */
    public void m_252880_(float x, float y, float z) {
        pose[0] += x * pose[2];
        pose[1] += y * pose[3];
    }

    public void m_85841_(float x, float y, float z) {
        pose[2] *= x;
        pose[3] *= y;
    }

    public int x(float x) {
        return Math.round(pose[0] + x * pose[2]);
    }

    public int y(float y) {
        return Math.round(pose[1] + y * pose[3]);
    }

    public float scaleX() {
        return pose[2];
    }

    public float scaleY() {
        return pose[3];
    }
}
