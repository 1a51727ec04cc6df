// Stand-in for Minecraft's net.minecraft.client.resources.language.LanguageManager, not the game:
// the selected language is always English.
package net.minecraft.client.resources.language;

public class LanguageManager {
    public String m_264236_() {
        return "en_us";
    }
}
