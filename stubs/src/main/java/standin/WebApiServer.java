package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;

/**
 * Stand-in host: serves the web API plug-ins bound as {@code <name>.webapi} over HTTP on a free localhost port.
 * A POST to {@code /webapi/<name>} with a JSON body calls the plug-in's {@code doCustomService} with the body as
 * its params; the {@code ApiResult} comes back as JSON {@code {success, message, data}} (data objects as their
 * field maps).
 */
public class WebApiServer extends Http {
    public WebApiServer() {
        route("/webapi/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/webapi/".length());
            List<IBillWebApiPlugin> plugins = Bindings.create(name + ".webapi", IBillWebApiPlugin.class);
            if (plugins.isEmpty()) throw new IllegalArgumentException("no web API bound as " + name);
            ApiResult result = plugins.get(0).doCustomService(JSONObject.parseObject(body(exchange)));
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("success", result.getSuccess());
            reply.put("message", result.getMessage());
            reply.put("data", plain(result.getData()));
            return JSON.toJSONString(reply);
        });
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) return plain(((DynamicObject) v).standinValues());
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> out.put(String.valueOf(k), plain(x)));
            return out;
        }
        if (v instanceof Collection) {
            List<Object> out = new ArrayList<>();
            for (Object x : (Collection<?>) v) out.add(plain(x));
            return out;
        }
        return v;
    }
}
