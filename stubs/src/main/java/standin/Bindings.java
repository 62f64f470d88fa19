package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiConsumer;

/**
 * Stand-in host: which plug-in runs on which form, read from {@code plugins.properties} on the class path
 * (the platform's form metadata). Keys: {@code <formId>.op} (every operation), {@code <formId>.op.<opKey>},
 * {@code <formId>.validator}, {@code .form}, {@code .list}, {@code .report}, {@code convert.<src>.<tgt>},
 * {@code writeback.<src>.<tgt>} and their {@code .map} lines. A key given twice lists the values of both lines.
 */
public final class Bindings {
    private static Map<String, String> props;

    private Bindings() {
    }

    private static synchronized Map<String, String> props() {
        if (props == null) {
            Map<String, String> read = new HashMap<>();
            read(Bindings.class.getClassLoader().getResourceAsStream("plugins.properties"), (k, v) -> read.merge(k, v, (a, b) -> a + "," + b));
            props = read;
        }
        return props;
    }

    /** Reads the lines of a properties file (the form metadata; none when null), in file order. */
    static void read(InputStream in, BiConsumer<String, String> line) {
        if (in == null) return;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            new Properties() {
                @Override
                public synchronized Object put(Object key, Object value) {
                    line.accept((String) key, (String) value);
                    return null;
                }
            }.load(reader);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String get(String key) {
        return props().get(key);
    }

    /** The names listed (comma separated) under the key. */
    public static List<String> list(String key) {
        List<String> out = new ArrayList<>();
        String v = get(key);
        if (v != null) {
            for (String s : v.split(",")) {
                if (!s.trim().isEmpty()) out.add(s.trim());
            }
        }
        return out;
    }

    /** New instances of the classes bound under the key. */
    public static <T> List<T> create(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (String name : list(key)) {
            try {
                out.add(type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + name + " bound under " + key, e);
            }
        }
        return out;
    }
}
