package kd.imc.bdm.common.util;

import java.util.Map;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Stand-in: the invoice cloud's settings. A setting {@code (type, key)} is the value under the key in the public
 * parameter group named by the type (see {@link SystemParamServiceHelper#loadPublicParametersFromCache(String)});
 * null when not set. They hold the URLs of the invoice cloud's services.
 */
public class ImcConfigUtil {
    public static String getValue(String type, String key) {
        Map<String, Object> group = new SystemParamServiceHelper().loadPublicParametersFromCache(type);
        return group == null || group.get(key) == null ? null : String.valueOf(group.get(key));
    }
}
