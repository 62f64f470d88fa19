/*
 * WeChat official-account helpers built on the cached public parameters. getToken fetches an
 * access token, sendMessage posts a template-message JSON with that token, and getUserOpenId looks
 * up the user's openid in bas_immapping to address such a message. getToken and getUserOpenId
 * return an empty string where no value is found.
 */
package cqhf.hzsw.common;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.HttpUtils;
import kd.bos.util.StringUtils;

/**
 * 微信公众号公共方法（地址、appId、密钥取自公共参数）
 */
public class WeChatCommon {

    /**
     * 获取公众号token，获取失败返回空串
     */
    public static String getToken() {
        Map<String, Object> publicParamWhole = SystemParamServiceHelper.loadPublicParametersFromCache();
        // The app id and secret are appended after "&", so tokenurl must already carry a query
        // string.
        String url = publicParamWhole.get("tokenurl").toString() + "&appid=" + publicParamWhole.get("appid")
                + "&secret=" + publicParamWhole.get("appsecret");
        String responseStr = HttpUtils.request(url);
        if (StringUtils.isEmpty(responseStr)) {
            return "";
        }
        String accessToken = JSONObject.parseObject(responseStr).getString("access_token");
        return accessToken == null ? "" : accessToken;
    }

    /**
     * 发送公众号模板消息，返回接口结果
     */
    public static String sendMessage(String json, String token) {
        Map<String, Object> publicParamWhole = SystemParamServiceHelper.loadPublicParametersFromCache();
        // The token is appended directly after mburl with no separator, so mburl must end where
        // the token value belongs.
        return HttpUtils.post(publicParamWhole.get("mburl").toString() + token, null, json);
    }

    /**
     * 获取用户公众号openid，没有返回空串
     */
    public static String getUserOpenId(long userId) {
        QFilter filter = new QFilter("imtype", "=", "1");
        filter = filter.and(new QFilter("userid", "=", userId));
        DynamicObjectCollection openids = QueryServiceHelper.query("bas_immapping", "openid", new QFilter[]{filter});
        // If several mapping rows match, only the first one's openid is returned.
        if (openids.size() > 0) {
            return openids.get(0).getString("openid");
        }
        return "";
    }
}
