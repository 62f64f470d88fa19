package cqhf.hzsw.common;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.HttpUtils;

/**
 * 公共方法
 */
public class Common {

    /**
     * 开放平台：获取应用令牌（app token），地址与凭据取自公共参数
     */
    public static String getAppToken() {
        Map<String, Object> params = SystemParamServiceHelper.loadPublicParametersFromCache();
        JSONObject body = new JSONObject();
        body.put("appId", params.get("openapi_appid"));
        body.put("appSecret", params.get("openapi_appsecret"));
        String response = HttpUtils.post(params.get("openapi_apptokenurl").toString(), null, body.toJSONString());
        return JSONObject.parseObject(response).getJSONObject("data").getString("app_token");
    }

    /**
     * 开放平台：用应用令牌获取访问令牌（access token）
     */
    public static String getAccessToken(String appToken) {
        Map<String, Object> params = SystemParamServiceHelper.loadPublicParametersFromCache();
        JSONObject body = new JSONObject();
        body.put("user", params.get("openapi_user"));
        body.put("apptoken", appToken);
        String response = HttpUtils.post(params.get("openapi_accesstokenurl").toString(), null, body.toJSONString());
        return JSONObject.parseObject(response).getJSONObject("data").getString("access_token");
    }

    /**
     * 开放平台：商务伙伴用户保存，返回接口结果
     */
    public static String bizpartnerUserSave(String accessToken, String json) {
        Map<String, Object> params = SystemParamServiceHelper.loadPublicParametersFromCache();
        Map<String, String> headers = new HashMap<>();
        headers.put("access_token", accessToken);
        return HttpUtils.post(params.get("openapi_bizpartnerusersaveurl").toString(), headers, json);
    }
}
