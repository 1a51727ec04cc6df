// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent, not the game: a
// translatable text is resolved through assets/<namespace>/lang/en_us.json on the class path,
// the namespace being the key's first part; a missing key shows the key, as the game does.
package net.minecraft.network.chat;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MutableComponent implements Component {
    private static final Map<String, Map<String, String>> LANGUAGES = new ConcurrentHashMap<>();

    private final String literal;
    private final String key;
    private final Object[] args;
    private Style style = Style.f_131099_;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public MutableComponent m_130948_(Style style) {
        this.style = style;
        return this;
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    @Override
    public MutableComponent m_6881_() {
        return new MutableComponent(literal, key, args).m_130948_(style);
    }

    @Override
    public String getString() {
        if (key == null) {
            return literal;
        }
        // The game merges every namespace's language files into one table; here a key is looked up
        // only in the file named by its text before the first dot, so a key filed under another
        // namespace shows as itself.
        String namespace = key.contains(".") ? key.substring(0, key.indexOf('.')) : key;
        String pattern = LANGUAGES.computeIfAbsent(namespace, MutableComponent::loadLanguage).getOrDefault(key, key);
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof Component component ? component.getString() : args[i];
        }
        try {
            return String.format(pattern, shown);
        } catch (RuntimeException e) {
            return pattern;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> loadLanguage(String namespace) {
        try (InputStream in = MutableComponent.class.getResourceAsStream("/assets/" + namespace + "/lang/en_us.json")) {
            return in == null ? Map.of() : new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), HashMap.class);
        } catch (Exception e) {
            return Map.of();
        }
    }
}
