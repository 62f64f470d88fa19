package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/** Stand-in: JSON serialization, handed on to fastjson. */
public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }
}
