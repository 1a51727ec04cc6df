// Stand-in for Minecraft's net.minecraft.client.gui.Font, not the game: every character is 6
// pixels wide and a line is 9 high.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;

public class Font {
    private static final int CHAR_WIDTH = 6;

    public final int f_92710_ = 9;

    public int m_92895_(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    public int m_92852_(FormattedText text) {
        return m_92895_(text.getString());
    }

    /**
     * The result drops the text's style, which the game's Font keeps.
     */
    public FormattedText m_92854_(FormattedText text, int maxWidth) {
        String value = text.getString();
        return Component.m_237113_(value.substring(0, Math.min(value.length(), Math.max(0, maxWidth) / CHAR_WIDTH)));
    }
}
