// Stand-in for the game's Component (Minecraft), not the real class: literal text, or a
// translation key resolved from assets/*/lang/en_us.json on the class path with its arguments
// filled in (the key itself where no file has it).
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public final class Component {
    private static Map<String, String> language;
    private final String text;
    private final Object[] args;
    private final boolean translatable;

    private Component(String text, Object[] args, boolean translatable) {
        this.text = text;
        this.args = args;
        this.translatable = translatable;
    }

    public static Component literal(String text) {
        return new Component(text, new Object[0], false);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, args, true);
    }

    public String getString() {
        if (!this.translatable) {
            return this.text;
        }
        String format = language().get(this.text);
        if (format == null) {
            return this.text;
        }
        Object[] values = new Object[this.args.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = this.args[i] instanceof Component ? ((Component) this.args[i]).getString() : String.valueOf(this.args[i]);
        }
        // String.format throws on a format it cannot fill, such as a missing argument; the game's
        // translatable text instead shows the format as it stands.
        return String.format(format, values);
    }

    private static synchronized Map<String, String> language() {
        if (language == null) {
            language = new HashMap<>();
            try {
                Enumeration<URL> roots = Component.class.getClassLoader().getResources("assets");
                while (roots.hasMoreElements()) {
                    URL root = roots.nextElement();
                    // Assets inside a jar are skipped, so their keys print raw; the game also
                    // reads lang files from jars.
                    if (!root.getProtocol().equals("file")) {
                        continue;
                    }
                    try (Stream<Path> namespaces = Files.list(Paths.get(root.toURI()))) {
                        namespaces.map(namespace -> namespace.resolve("lang/en_us.json")).filter(Files::isRegularFile).forEach(Component::load);
                    }
                }
            } catch (IOException | URISyntaxException exception) {
                throw new IllegalStateException(exception);
            }
        }
        return language;
    }

    private static void load(Path file) {
        try (Reader reader = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
            language.putAll(new Gson().<Map<String, String>>fromJson(reader, new TypeToken<Map<String, String>>() { }.getType()));
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
