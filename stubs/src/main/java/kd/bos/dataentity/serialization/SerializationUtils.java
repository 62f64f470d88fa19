package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/** Stand-in: serialization helpers; JSON through fastjson. */
public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }
}
