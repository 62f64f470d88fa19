package kd.imc.bdm.common.util;

import com.alibaba.fastjson.JSONObject;

import kd.bos.util.HttpUtils;
import kd.imc.bdm.common.message.model.MsgResponse;

/**
 * Stand-in: the invoice cloud's request helper. A request is a real HTTP POST of
 * {@code {"requestId", "businessType", "data"}} to the invoice cloud's URL (setting {@code invoice_cloud.url});
 * the answer {@code {"errorCode", "errorMsg", "respData"}} comes back as a {@link MsgResponse}.
 */
public class RequestUtils {
    public static MsgResponse doRequest(String requestId, String businessType, Object data) {
        JSONObject request = new JSONObject();
        request.put("requestId", requestId);
        request.put("businessType", businessType);
        request.put("data", data);
        JSONObject answer = JSONObject.parseObject(HttpUtils.post(ImcConfigUtil.getValue("invoice_cloud", "url"), null, request.toJSONString()));
        return new MsgResponse(answer.getString("errorCode"), answer.getString("respData"));
    }
}
