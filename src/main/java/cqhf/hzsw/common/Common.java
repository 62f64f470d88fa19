package cqhf.hzsw.common;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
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

    /**
     * 数据集的字段名（按顺序）
     */
    public static String[] getDataSetFieldArray(DataSet dataSet) {
        Field[] fields = dataSet.getRowMeta().getFields();
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /**
     * 字段名后追加字段（可不追加）
     */
    public static String[] addFileds(String[] fields, String... addFields) {
        String[] all = Arrays.copyOf(fields, fields.length + addFields.length);
        System.arraycopy(addFields, 0, all, fields.length, addFields.length);
        return all;
    }

    /**
     * 金额转中文大写
     */
    public static class ConvertUpMoney {
        private static final String[] DIGITS = {"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
        private static final String[] UNITS = {"", "拾", "佰", "仟"};
        private static final String[] GROUPS = {"", "万", "亿", "万亿"};

        public static String toChinese(String amount) {
            BigDecimal value = new BigDecimal(amount.trim()).setScale(2, RoundingMode.HALF_UP);
            StringBuilder text = new StringBuilder(value.signum() < 0 ? "负" : "");
            long cents = value.abs().movePointRight(2).longValueExact();
            long yuan = cents / 100;
            int jiao = (int) (cents / 10 % 10);
            int fen = (int) (cents % 10);
            String integer = integerPart(yuan);
            if (yuan > 0) {
                text.append(integer).append("元");
            } else if (cents == 0) {
                return "零元整";
            }
            if (jiao > 0) {
                text.append(DIGITS[jiao]).append("角");
            } else if (yuan > 0 && fen > 0) {
                text.append("零");
            }
            if (fen > 0) {
                text.append(DIGITS[fen]).append("分");
            } else {
                text.append("整");
            }
            return text.toString();
        }

        /** 整数部分：每四位一组（万、亿），组内与组间的连续零只写一个“零”，末尾的零不写 */
        private static String integerPart(long number) {
            StringBuilder text = new StringBuilder();
            String digits = Long.toString(number);
            int groupCount = (digits.length() + 3) / 4;
            boolean zero = false;
            for (int g = groupCount - 1; g >= 0; g--) {
                long group = number / (long) Math.pow(10000, g) % 10000;
                if (group == 0) {
                    zero = text.length() > 0;
                    continue;
                }
                for (int p = 3; p >= 0; p--) {
                    int d = (int) (group / (long) Math.pow(10, p) % 10);
                    if (d == 0) {
                        zero = zero || text.length() > 0;
                    } else {
                        text.append(zero ? "零" : "").append(DIGITS[d]).append(UNITS[p]);
                        zero = false;
                    }
                }
                text.append(GROUPS[g]);
                zero = false;
            }
            return text.toString();
        }
    }
}
