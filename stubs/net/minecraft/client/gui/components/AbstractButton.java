// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractButton, not the game: a
// left click on an active button presses it.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void m_5691_();

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && this.m_5953_(mouseX, mouseY)) {
            // No click sound plays here, unlike the game's button.
            this.m_5691_();
            return true;
        }
        return false;
    }

    protected void m_168802_(NarrationElementOutput narrationElementOutput) {
    }
}
