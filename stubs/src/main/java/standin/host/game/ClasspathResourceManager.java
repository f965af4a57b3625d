// Host part: the resource manager of the stand-in game: one pack per classpath entry (folder or jar) that has data/ (server) or assets/ (client).
package standin.host.game;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Unlike the game's own resource manager, which keeps an ordered stack of packs where the last
 * pack wins, this one treats each classpath folder or jar holding the root folder as a pack named
 * by its URL, and the first entry found wins: getResource uses ClassLoader.getResource, and
 * listResources keeps the first match through putIfAbsent. A root that is neither a folder nor a
 * jar yields no files.
 */
public final class ClasspathResourceManager implements ResourceManager {
    private final PackType type;
    private final ClassLoader loader;

    public ClasspathResourceManager(PackType type, ClassLoader loader) {
        this.type = type;
        this.loader = loader;
    }

    public PackType type() { return type; }

    @Override
    public Optional<Resource> getResource(ResourceLocation id) {
        URL url = loader.getResource(type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(packId(url), url::openStream));
    }

    /** Walks every pack on the classpath: each file under <root>/<namespace>/<folder>/ whose id passes the filter. */
    @Override
    public Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        String root = type.getDirectory();
        try {
            Enumeration<URL> roots = loader.getResources(root);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                for (Map.Entry<String, URL> file : filesUnder(url, root).entrySet()) {
                    // file.getKey() is "<namespace>/<path>"
                    String relative = file.getKey();
                    int slash = relative.indexOf('/');
                    if (slash <= 0) continue;
                    String namespace = relative.substring(0, slash);
                    String path = relative.substring(slash + 1);
                    if (!path.startsWith(folder + "/")) continue;
                    ResourceLocation id = ResourceLocation.tryBuild(namespace, path);
                    if (id == null || !filter.test(id)) continue;
                    URL target = file.getValue();
                    found.putIfAbsent(id, new Resource(packId(url), target::openStream));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not list " + root + "/*/" + folder, e);
        }
        return found;
    }

    /** The files below a pack root, keyed by their path relative to it. */
    private static Map<String, URL> filesUnder(URL rootUrl, String root) throws IOException {
        Map<String, URL> files = new LinkedHashMap<>();
        if ("file".equals(rootUrl.getProtocol())) {
            Path dir;
            try {
                dir = Paths.get(rootUrl.toURI());
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> walk = Files.walk(dir)) {
                for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
                    files.put(dir.relativize(file).toString().replace('\\', '/'), file.toUri().toURL());
                }
            }
        } else if ("jar".equals(rootUrl.getProtocol())) {
            JarURLConnection connection = (JarURLConnection) rootUrl.openConnection();
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                String prefix = root + "/";
                for (JarEntry entry : java.util.Collections.list(jar.entries())) {
                    if (entry.isDirectory() || !entry.getName().startsWith(prefix)) continue;
                    files.put(entry.getName().substring(prefix.length()),
                        new URL("jar:" + connection.getJarFileURL() + "!/" + entry.getName()));
                }
            }
        }
        return files;
    }

    private static String packId(URL url) {
        String s = url.toString();
        int bang = s.indexOf("!/");
        return bang >= 0 ? s.substring(0, bang) : s;
    }
}
