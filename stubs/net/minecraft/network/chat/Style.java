// Stand-in for Minecraft's net.minecraft.network.chat.Style, not the game: bold, italic,
// underlined, strikethrough and a colour (0 for none).
package net.minecraft.network.chat;

public record Style(boolean bold, boolean italic, boolean underlined, boolean strikethrough, int color) {
    public static final Style f_131099_ = new Style(false, false, false, false, 0);

    /**
     * A null flag fails on unboxing here, while the game's Style keeps null to mean the flag is
     * unset.
     */
    public Style m_131136_(Boolean value) {
        return new Style(value, italic, underlined, strikethrough, color);
    }

    public Style m_131155_(Boolean value) {
        return new Style(bold, value, underlined, strikethrough, color);
    }

    public Style m_131162_(Boolean value) {
        return new Style(bold, italic, value, strikethrough, color);
    }

    public Style m_178522_(Boolean value) {
        return new Style(bold, italic, underlined, value, color);
    }

    public Style m_178520_(int rgb) {
        return new Style(bold, italic, underlined, strikethrough, rgb & 0xFFFFFF);
    }
}
