package kd.imc.bdm.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in: the invoice cloud's download helper. A file at an http URL is fetched with a real HTTP GET; an
 * order number becomes the download request's data, {@code [{"orderNo": ...}]}.
 */
public class DownLoadCenterHelper {
    public static InputStream getInputStream(String url) throws IOException {
        return new URL(url).openStream();
    }

    public static JSONArray getOrderNoJson(String orderNo) {
        JSONObject order = new JSONObject();
        order.put("orderNo", orderNo);
        JSONArray data = new JSONArray();
        data.add(order);
        return data;
    }
}
