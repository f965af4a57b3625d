// Stand-in for Minecraft's Language: en_us translations read from assets/<namespace>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Language {
    private static final Language INSTANCE = new Language();

    private final Map<String, String> entries = new ConcurrentHashMap<>();
    private final Set<String> loadedNamespaces = new HashSet<>();

    public static Language getInstance() { return INSTANCE; }

    /** Keys are looked up namespace by namespace: each dotted segment of a key may name a lang file. */
    private synchronized void loadFor(String key) {
        // Minecraft fills Language up front; this stub loads lazily, trying each dotted key
        // segment once as a namespace and keeping a key's first value.
        for (String segment : key.split("\\.")) {
            if (!loadedNamespaces.add(segment)) continue;
            String path = "assets/" + segment + "/lang/en_us.json";
            try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
                if (in == null) continue;
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                json.entrySet().forEach(e -> entries.putIfAbsent(e.getKey(), e.getValue().getAsString()));
            } catch (Exception e) {
                throw new IllegalStateException("Bad language file " + path, e);
            }
        }
    }

    public boolean has(String key) {
        loadFor(key);
        return entries.containsKey(key);
    }

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public String getOrDefault(String key, String fallback) {
        loadFor(key);
        return entries.getOrDefault(key, fallback);
    }
}
