// Stand-in for Minecraft's net.minecraft.network.chat.Component, not the game: literal and
// translatable text with a style.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    Style m_7383_();

    MutableComponent m_6881_();

    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent m_237119_() {
        return m_237113_("");
    }
}
