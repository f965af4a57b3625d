// Host part: reads META-INF/neoforge.mods.toml as FML does (the subset of TOML mod metadata uses: tables, arrays of tables, strings, booleans, numbers, string arrays).
package standin.host.neoforge;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ModsToml {
    static final String PATH = "META-INF/neoforge.mods.toml";

    /** Where the file was found: its classpath root is the mod file. */
    final URL location;
    final Map<String, Object> root;

    private ModsToml(URL location, Map<String, Object> root) {
        this.location = location;
        this.root = root;
    }

    /** Every neoforge.mods.toml on the loader's classpath. */
    static List<ModsToml> findAll(ClassLoader loader) throws IOException {
        List<ModsToml> all = new ArrayList<>();
        for (URL url : java.util.Collections.list(loader.getResources(PATH))) {
            try (InputStream in = url.openStream()) {
                all.add(new ModsToml(url, parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), url.toString())));
            }
        }
        return all;
    }

    /** The mixin configs named by every neoforge.mods.toml on the classpath ([[mixins]] config = ...). */
    static List<String> mixinConfigs(ClassLoader classpath) throws IOException {
        List<String> configs = new ArrayList<>();
        for (ModsToml toml : findAll(classpath)) {
            for (Map<String, Object> mixin : toml.tables("mixins")) {
                String config = string(mixin, "config", null);
                if (config == null) throw new IllegalStateException(toml.location + ": a [[mixins]] entry has no config");
                configs.add(config);
            }
        }
        return configs;
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> tables(String... path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map<?, ?> map)) return List.of();
            node = map.get(key);
        }
        return node instanceof List<?> list ? (List<Map<String, Object>>) list : List.of();
    }

    static String string(Map<String, Object> table, String key, String fallback) {
        Object value = table.get(key);
        return value instanceof String s ? s : fallback;
    }

    /** The classpath root (folder or jar) that holds the file. */
    java.nio.file.Path modRoot() {
        String url = location.toString();
        String prefix = url.substring(0, url.length() - PATH.length());
        try {
            if (prefix.startsWith("jar:")) {
                String jar = prefix.substring(4, prefix.length() - 2); // strip "jar:" and "!/"
                return java.nio.file.Path.of(new java.net.URI(jar));
            }
            return java.nio.file.Path.of(new java.net.URI(prefix));
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException("Bad mod location " + url, e);
        }
    }

    // --- the parser

    @SuppressWarnings("unchecked")
    static Map<String, Object> parse(String text, String source) {
        Map<String, Object> root = new LinkedHashMap<>();
        Map<String, Object> current = root;
        String[] lines = text.split("\r?\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = stripComment(lines[i]).trim();
            if (line.isEmpty()) continue;
            try {
                if (line.startsWith("[[")) {
                    String name = line.substring(2, line.indexOf("]]")).trim();
                    Map<String, Object> parent = walk(root, name, true);
                    String last = lastKey(name);
                    List<Map<String, Object>> array = (List<Map<String, Object>>) parent.computeIfAbsent(last, k -> new ArrayList<Map<String, Object>>());
                    current = new LinkedHashMap<>();
                    array.add(current);
                } else if (line.startsWith("[")) {
                    String name = line.substring(1, line.indexOf(']')).trim();
                    Map<String, Object> parent = walk(root, name, true);
                    current = (Map<String, Object>) parent.computeIfAbsent(lastKey(name), k -> new LinkedHashMap<String, Object>());
                } else {
                    int eq = line.indexOf('=');
                    if (eq < 0) throw new IllegalArgumentException("expected key = value");
                    // A dotted key such as a.b = 1 is stored under the single key "a.b", whereas
                    // TOML makes it key b inside table a.
                    String key = unquote(line.substring(0, eq).trim());
                    String value = line.substring(eq + 1).trim();
                    if (value.startsWith("'''") || value.startsWith("\"\"\"")) {
                        String fence = value.substring(0, 3);
                        StringBuilder sb = new StringBuilder(value.substring(3));
                        while (sb.indexOf(fence) < 0) {
                            if (++i >= lines.length) throw new IllegalArgumentException("unterminated multi-line string");
                            sb.append('\n').append(lines[i]);
                        }
                        // The raw text between the fences is kept with no escape handling, and the
                        // newline right after the opening fence is kept; TOML drops that newline
                        // and processes escapes in """ strings. Anything after the closing fence
                        // on its line is ignored here.
                        current.put(key, sb.substring(0, sb.indexOf(fence)));
                    } else {
                        current.put(key, value(value));
                    }
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(source + " line " + (i + 1) + ": " + e.getMessage(), e);
            }
        }
        return root;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> walk(Map<String, Object> root, String dotted, boolean create) {
        String[] parts = dotted.split("\\.");
        Map<String, Object> node = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = node.computeIfAbsent(unquote(parts[i].trim()), k -> new LinkedHashMap<String, Object>());
            if (next instanceof List<?> list) next = list.get(list.size() - 1);
            node = (Map<String, Object>) next;
        }
        return node;
    }

    private static String lastKey(String dotted) {
        String[] parts = dotted.split("\\.");
        return unquote(parts[parts.length - 1].trim());
    }

    private static Object value(String v) {
        if (v.startsWith("\"") || v.startsWith("'")) return unquote(v);
        if (v.equals("true") || v.equals("false")) return Boolean.valueOf(v);
        if (v.startsWith("[")) {
            List<Object> list = new ArrayList<>();
            String inner = v.substring(1, v.lastIndexOf(']')).trim();
            // Every comma splits the array, so a string holding a comma or a nested array does not
            // parse as TOML would read it.
            if (!inner.isEmpty()) for (String part : inner.split(",")) if (!part.isBlank()) list.add(value(part.trim()));
            return list;
        }
        try {
            // Only integers that fit a long are accepted here; TOML floats, dates, times and
            // inline tables fail here with "unsupported value".
            return Long.valueOf(v);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("unsupported value " + v);
        }
    }

    private static String unquote(String s) {
        if (s.length() >= 2 && (s.startsWith("\"") && s.endsWith("\"") || s.startsWith("'") && s.endsWith("'"))) {
            return s.substring(1, s.length() - 1).replace("\\\"", "\"").replace("\\n", "\n").replace("\\\\", "\\");
        }
        return s;
    }

    private static String stripComment(String line) {
        boolean inString = false;
        char quote = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (inString) {
                if (c == quote && line.charAt(i - 1) != '\\') inString = false;
            } else if (c == '"' || c == '\'') {
                inString = true;
                quote = c;
            } else if (c == '#') {
                return line.substring(0, i);
            }
        }
        return line;
    }
}
