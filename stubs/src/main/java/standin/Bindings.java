package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in host: which plug-in runs on which form, read from {@code plugins.properties} on the class path
 * (the platform's form metadata). Keys: {@code <formId>.op} (every operation), {@code <formId>.op.<opKey>},
 * {@code <formId>.validator}, {@code .form}, {@code .list}, {@code .report}, {@code convert.<src>.<tgt>},
 * {@code writeback.<src>.<tgt>} and their {@code .map} lines. A key given twice lists the values of both lines.
 */
public final class Bindings {
    private static Properties props;

    private Bindings() {
    }

    private static synchronized Properties props() {
        if (props == null) {
            props = new Properties() {
                @Override
                public synchronized Object put(Object key, Object value) {
                    Object old = get(key);
                    return super.put(key, old == null ? value : old + "," + value);
                }
            };
            try (InputStream in = Bindings.class.getClassLoader().getResourceAsStream("plugins.properties")) {
                if (in != null) props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return props;
    }

    public static String get(String key) {
        return props().getProperty(key);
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
