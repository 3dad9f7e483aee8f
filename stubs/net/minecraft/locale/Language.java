// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.locale;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonParser;

import net.minecraft.network.chat.Component;

/** English texts from assets/<namespace>/lang/en_us.json on the class path; item and block names fall back to their id in words. */
public class Language {
    private static Language instance;
    private final Map<String, String> texts = new HashMap<>();

    public static Language getInstance() {
        if (instance == null) instance = new Language();
        return instance;
    }

    private Language() {
        for (String ns : new String[]{"minecraft", "minecolonies", "structurize", "blockui", "domum_ornamentum", "valralin"}) {
            try {
                Enumeration<URL> files = Language.class.getClassLoader().getResources("assets/" + ns + "/lang/en_us.json");
                while (files.hasMoreElements()) try (var in = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonParser.parseReader(in).getAsJsonObject().entrySet().forEach(e -> texts.put(e.getKey(), e.getValue().getAsString()));
                }
            } catch (Exception e) { throw new IllegalStateException("Unreadable language file of " + ns, e); }
        }
    }

    public boolean has(String key) { return texts.containsKey(key); }

    public String getOrDefault(String key) {
        String text = texts.get(key);
        if (text != null) return text;
        // Unknown item and block keys become their last segment in title case, so
        // item.minecraft.oak_log reads Oak Log; Minecraft's getOrDefault returns the key itself.
        if (!key.startsWith("item.") && !key.startsWith("block.")) return key;
        StringBuilder words = new StringBuilder();
        for (String word : key.substring(key.lastIndexOf('.') + 1).split("_"))
            if (!word.isEmpty()) words.append(words.isEmpty() ? "" : " ").append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        return words.toString();
    }

    public String format(String key, Object... args) {
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) shown[i] = args[i] instanceof Component c ? c.getString() : args[i];
        try { return String.format(getOrDefault(key), shown); } catch (java.util.IllegalFormatException e) { return getOrDefault(key); }
    }
}
