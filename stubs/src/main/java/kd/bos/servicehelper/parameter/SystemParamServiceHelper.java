package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

/** Stand-in: the public system parameters are those a driver sets (they hold the outside services' URLs). */
public class SystemParamServiceHelper {
    private static final Map<String, Object> PUBLIC_PARAMETERS = new HashMap<>();

    public static Map<String, Object> loadPublicParametersFromCache() {
        return new HashMap<>(PUBLIC_PARAMETERS);
    }

    /** Sets (replaces) the public parameters. */
    public static void standinSetPublicParameters(Map<String, Object> parameters) {
        PUBLIC_PARAMETERS.clear();
        PUBLIC_PARAMETERS.putAll(parameters);
    }

    /** The public parameters of a named group: the map set under that name (null when none). */
    @SuppressWarnings("unchecked")
    public Map<String, Object> loadPublicParametersFromCache(String name) {
        Object group = PUBLIC_PARAMETERS.get(name);
        return group instanceof Map ? new HashMap<>((Map<String, Object>) group) : null;
    }
}
