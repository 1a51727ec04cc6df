// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer, not the game: a camera
// direction and a chat that prints to standard output.
package net.minecraft.client.player;

import net.minecraft.network.chat.Component;

public class LocalPlayer {
    private float yaw;
    private float pitch;

    public float m_146908_() {
        return yaw;
    }

    public float m_146909_() {
        return pitch;
    }

    /**
     * Sets the angles outright; the game's Entity.turn adds scaled deltas instead.
     */
    public void turn(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public void m_5661_(Component message, boolean actionBar) {
        System.out.println("[CHAT] " + message.getString());
    }
}
