/*
 * Answers the app-token, access-token and partner-user save calls in memory: each token is a
 * random UUID kept in a set for the life of this object, and a save needs a token from that set. A
 * save stops at the first unknown partner number, and the rows saved before it stay stored.
 */
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in of the platform's open API on a free localhost port. An app token for the right app id and secret;
 * an access token for a token it gave and the right user; the business-partner user save (header
 * {@code access_token}, body {@code {"data":[{bizpartner_number, username, phone, ...}]}}) stores a
 * {@code bos_bizpartneruser} for each partner found by number. Replies: {@code {"status":true,"data":...}} or
 * {@code {"status":false,"message":...}}.
 */
public class OpenApiServer extends Http {
    private final Set<String> appTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

    public OpenApiServer(String appId, String appSecret, String user) {
        route("/openapi/apptoken", exchange -> {
            JSONObject in = JSONObject.parseObject(body(exchange));
            if (!appId.equals(in.getString("appId")) || !appSecret.equals(in.getString("appSecret"))) return fail("invalid app");
            return ok("app_token", issue(appTokens));
        });
        route("/openapi/accesstoken", exchange -> {
            JSONObject in = JSONObject.parseObject(body(exchange));
            if (!appTokens.contains(in.getString("apptoken")) || !user.equals(in.getString("user"))) return fail("invalid app token or user");
            return ok("access_token", issue(accessTokens));
        });
        route("/openapi/bizpartneruser/save", exchange -> {
            if (!accessTokens.contains(exchange.getRequestHeaders().getFirst("access_token"))) return fail("invalid access token");
            JSONArray ids = new JSONArray();
            for (Object o : JSONObject.parseObject(body(exchange)).getJSONArray("data")) {
                JSONObject row = (JSONObject) o;
                String number = row.getString("bizpartner_number");
                DynamicObject partner = BusinessDataServiceHelper.loadSingle("bd_bizpartner", "id", new QFilter("number", "=", number).toArray());
                if (partner == null) return fail("business partner not found: " + number);
                DynamicObject partnerUser = BusinessDataServiceHelper.newDynamicObject("bos_bizpartneruser");
                partnerUser.set("bizpartner", partner);
                row.forEach((k, v) -> {
                    if (!"bizpartner_number".equals(k)) partnerUser.set(k, v);
                });
                SaveServiceHelper.save(new DynamicObject[]{partnerUser});
                ids.add(partnerUser.getPkValue());
            }
            return ok("ids", ids);
        });
    }

    private static String issue(Set<String> tokens) {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    private static String ok(String key, Object value) {
        JSONObject data = new JSONObject();
        data.put(key, value);
        JSONObject reply = new JSONObject();
        reply.put("status", true);
        reply.put("data", data);
        return reply.toJSONString();
    }

    private static String fail(String message) {
        JSONObject reply = new JSONObject();
        reply.put("status", false);
        reply.put("message", message);
        return reply.toJSONString();
    }

    /** The public parameters that point the project's code at this server. */
    public Map<String, Object> parameters(String appId, String appSecret, String user) {
        Map<String, Object> p = new HashMap<>();
        p.put("openapi_apptokenurl", url() + "/openapi/apptoken");
        p.put("openapi_accesstokenurl", url() + "/openapi/accesstoken");
        p.put("openapi_bizpartnerusersaveurl", url() + "/openapi/bizpartneruser/save");
        p.put("openapi_appid", appId);
        p.put("openapi_appsecret", appSecret);
        p.put("openapi_user", user);
        return p;
    }
}
