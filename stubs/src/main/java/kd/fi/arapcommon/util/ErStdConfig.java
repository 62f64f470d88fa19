package kd.fi.arapcommon.util;

import java.util.HashMap;
import java.util.Map;

/** Stand-in: the standard configuration values (key to text) that a driver sets; unset keys give null. */
public class ErStdConfig {
    private static final Map<String, String> VALUES = new HashMap<>();

    public static String get(String key) {
        return VALUES.get(key);
    }

    public static void standinPut(String key, String value) {
        VALUES.put(key, value);
    }
}
