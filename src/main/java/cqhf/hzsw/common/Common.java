/*
 * Shared helpers for several jobs. Three open-platform calls chain an app token into an access
 * token, then post a business-partner user with it. Others look up a combo field's display text
 * from entity metadata, build field-name arrays from a DataSet, and turn an amount string into
 * uppercase Chinese money words. The open-platform calls read their URLs and credentials from the
 * cached public parameters on every call and share no other state. getAppToken must run before
 * getAccessToken, whose result bizpartnerUserSave needs for its access_token header.
 */
package cqhf.hzsw.common;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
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
        // The body is sent as JSON with no extra headers. The openapi_apptokenurl parameter must
        // be set, since toString is called on it.
        String response = HttpUtils.post(params.get("openapi_apptokenurl").toString(), null, body.toJSONString());
        // The token is read from data.app_token of the reply. A reply without a data object makes
        // getJSONObject return null, and the getString call then throws.
        return JSONObject.parseObject(response).getJSONObject("data").getString("app_token");
    }

    /**
     * 开放平台：用应用令牌获取访问令牌（access token）
     */
    public static String getAccessToken(String appToken) {
        Map<String, Object> params = SystemParamServiceHelper.loadPublicParametersFromCache();
        JSONObject body = new JSONObject();
        body.put("user", params.get("openapi_user"));
        // The app token from getAppToken goes in the apptoken field, together with the
        // openapi_user account.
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
        // The access token travels as a header named access_token, not in the body. The json is
        // posted unchanged and the raw reply is returned for the caller to parse.
        headers.put("access_token", accessToken);
        return HttpUtils.post(params.get("openapi_bizpartnerusersaveurl").toString(), headers, json);
    }

    /**
     * 获取下拉列表值的显示名称
     * @param entityId 实体标识
     * @param fieldKey 下拉字段标识
     * @param value 下拉值
     * @return 显示名称，没有该值时为空串
     */
    public static String getListName(String entityId, String fieldKey, String value) {
        // Anything that is not a ComboProp, including a null lookup result, skips the loop and
        // ends in the empty string.
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entityId).findProperty(fieldKey);
        if (property instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                // The first item whose stored value equals value gives its name in the current
                // locale. No match leaves the empty string.
                if (item.getValue().equals(value)) {
                    return item.getName().getLocaleValue();
                }
            }
        }
        return "";
    }

    /**
     * 数据集的字段名（按顺序）
     */
    public static String[] getDataSetFieldArray(DataSet dataSet) {
        // Names come out in row-meta order, so index i of the result matches field i of the
        // DataSet.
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
        // Arrays.copyOf makes a new, longer array and arraycopy fills its tail, so the input array
        // is left as it was. For example, {"a","b"} plus "c" gives {"a","b","c"}, and no extra
        // names gives a plain copy.
        String[] all = Arrays.copyOf(fields, fields.length + addFields.length);
        System.arraycopy(addFields, 0, all, fields.length, addFields.length);
        return all;
    }

    /**
     * 金额转中文大写
     */
    public static class ConvertUpMoney {
        private static final String[] DIGITS = {"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
        /**
         * UNITS is indexed by pos % 4, the place inside a group of four digits. GROUPS is indexed
         * by pos / 4, the group counted from the right.
         */
        private static final String[] UNITS = {"", "拾", "佰", "仟"};
        private static final String[] GROUPS = {"", "万", "亿", "万"};

        /** 例：1234.56 为 壹仟贰佰叁拾肆元伍角陆分，1005 为 壹仟零伍元整 */
        public static String toChinese(String amount) {
            // The amount is rounded to fen with HALF_UP first, so 0.125 becomes 0.13. Text that is
            // not a number makes the BigDecimal constructor throw NumberFormatException.
            BigDecimal value = new BigDecimal(amount.trim()).setScale(2, RoundingMode.HALF_UP);
            StringBuilder out = new StringBuilder();
            // The sign is written once, and the rest of the method works on the absolute value.
            if (value.signum() < 0) {
                out.append("负");
                value = value.negate();
            }
            String integer = value.toBigInteger().toString();
            // Shifting two places and taking the remainder by 100 gives the fen digits: 1234.56
            // becomes 123456, remainder 56.
            int cents = value.movePointRight(2).remainder(BigDecimal.valueOf(100)).intValue();
            // zero marks that one or more zeros were skipped after something was written, so
            // exactly one 零 goes in before the next nonzero digit. It stays false for the lone 0
            // of amounts under one yuan.
            boolean zero = false;
            for (int i = 0; i < integer.length(); i++) {
                int digit = integer.charAt(i) - '0';
                int pos = integer.length() - 1 - i;
                if (digit == 0) {
                    zero = out.length() > 0;
                } else {
                    if (zero) out.append(DIGITS[0]);
                    zero = false;
                    out.append(DIGITS[digit]).append(UNITS[pos % 4]);
                }
                // At each group end (pos 4, 8 and so on), the group name is added only if the four
                // digits ending here are not all zero. For example, 100000 gives 壹拾万元整. In
                // 100000000 the digits at pos 7 to 4 are 0000, so no 万 follows the 亿.
                if (pos % 4 == 0 && pos > 0 && Integer.parseInt(integer.substring(Math.max(0, i - 3), i + 1)) != 0) {
                    out.append(GROUPS[pos / 4]);
                }
            }
            // Amounts under one yuan get no 元, so 0.5 gives 伍角 and 0 gives 零元整.
            boolean hasYuan = value.compareTo(BigDecimal.ONE) >= 0;
            if (hasYuan) out.append("元");
            if (cents == 0) return out.append(hasYuan ? "整" : "零元整").toString();
            if (cents / 10 > 0) out.append(DIGITS[cents / 10]).append("角");
            else if (hasYuan) out.append(DIGITS[0]);
            if (cents % 10 > 0) out.append(DIGITS[cents % 10]).append("分");
            return out.toString();
        }
    }
}
