package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in of the WeChat official-account API on a free localhost port. The token call gives an access token
 * for the right appid and secret; a template message is answered with errcode 0 when its token is one it gave
 * and its {@code touser} is one of the account's followers (openids), non-zero otherwise. It keeps every
 * template message it was sent, and apart those it accepted.
 */
public class WeChatServer extends Http {
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());
    private final List<JSONObject> accepted = Collections.synchronizedList(new ArrayList<>());

    public WeChatServer(String appId, String secret, Set<String> followers) {
        route("/cgi-bin/token", exchange -> {
            Map<String, String> q = query(exchange);
            JSONObject reply = new JSONObject();
            if ("client_credential".equals(q.get("grant_type")) && appId.equals(q.get("appid")) && secret.equals(q.get("secret"))) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                reply.put("access_token", token);
                reply.put("expires_in", 7200);
            } else {
                reply.put("errcode", 40013);
                reply.put("errmsg", "invalid appid or secret");
            }
            return reply.toJSONString();
        });
        route("/cgi-bin/message/template/send", exchange -> {
            JSONObject message = JSONObject.parseObject(body(exchange));
            received.add(message);
            JSONObject reply = new JSONObject();
            if (!tokens.contains(query(exchange).get("access_token"))) {
                reply.put("errcode", 40001);
                reply.put("errmsg", "invalid credential");
            } else if (!followers.contains(message.getString("touser"))) {
                reply.put("errcode", 40003);
                reply.put("errmsg", "invalid openid");
            } else {
                accepted.add(message);
                reply.put("errcode", 0);
                reply.put("errmsg", "ok");
                reply.put("msgid", received.size());
            }
            return reply.toJSONString();
        });
    }

    /** The template messages sent to this server, in order. */
    public List<JSONObject> received() {
        return received;
    }

    /** The template messages it answered with errcode 0, in order. */
    public List<JSONObject> accepted() {
        return accepted;
    }

    /** The public parameters that point the project's code at this server: tokenurl, appid, appsecret, mburl. */
    public Map<String, Object> parameters(String appId, String secret) {
        Map<String, Object> p = new HashMap<>();
        p.put("tokenurl", url() + "/cgi-bin/token?grant_type=client_credential");
        p.put("appid", appId);
        p.put("appsecret", secret);
        p.put("mburl", url() + "/cgi-bin/message/template/send?access_token=");
        return p;
    }
}
