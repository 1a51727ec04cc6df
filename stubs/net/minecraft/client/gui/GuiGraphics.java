// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics, not the game: it keeps no pixels
// but records, in screen coordinates, each string drawn, each texture region blitted and each tooltip,
// leaving out what falls outside the current scissor.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    public record Drawn(String kind, String text, int x, int y, int width, int height, int color) {
        @Override
        public String toString() {
            return kind + " \"" + text + "\" at " + x + "," + y + (kind.equals("string") ? String.format(" #%08X", color) : " " + width + "x" + height);
        }
    }

    public final List<Drawn> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public PoseStack m_280168_() {
        return pose;
    }

    /**
     * Records nothing here, so fills never appear in drawn; the game fills the rectangle.
     */
    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
    }

    /**
     * The colour is ignored here, so later draws carry no tint; the game tints them with it.
     */
    public void m_280246_(float r, float g, float b, float a) {
    }

    /**
     * The scissor is pushed as given here; the game intersects a nested scissor with the one
     * around it.
     */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        scissors.push(new int[]{pose.x(x1), pose.y(y1), pose.x(x2), pose.y(y2)});
    }

    public void m_280618_() {
        scissors.pop();
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        m_280411_(texture, x, y, width, height, u, v, width, height, textureWidth, textureHeight);
    }

    // The texture's text names the region taken from it, which is stretched over width x height.
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        String region = String.format(" %.0f,%.0f %dx%d of %dx%d", u, v, regionWidth, regionHeight, textureWidth, textureHeight);
        record("texture", texture + region, x, y, Math.round(width * pose.scaleX()), Math.round(height * pose.scaleY()), 0);
    }

    public int m_280056_(Font font, String text, int x, int y, int argb, boolean shadow) {
        record("string", text, x, y, Math.round(font.m_92895_(text) * pose.scaleX()), Math.round(font.f_92710_ * pose.scaleY()), argb);
        return x + font.m_92895_(text);
    }

    public int m_280614_(Font font, Component text, int x, int y, int argb, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, argb, shadow);
    }

    public void m_280557_(Font font, Component text, int x, int y) {
        record("tooltip", text.getString(), x, y, font.m_92852_(text), font.f_92710_, 0);
    }

    private void record(String kind, String text, int x, int y, int width, int height, int color) {
        int screenX = pose.x(x);
        int screenY = pose.y(y);
        int[] clip = scissors.peek();
        if (clip != null && (screenX >= clip[2] || screenY >= clip[3] || screenX + width <= clip[0] || screenY + height <= clip[1])) {
            return;
        }
        drawn.add(new Drawn(kind, text, screenX, screenY, width, height, color));
    }
}
