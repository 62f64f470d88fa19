package cqhf.hzsw.common;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** The project's shared helpers. */
public class Common {

    /** Amounts in Chinese capital money characters. */
    public static class ConvertUpMoney {
        private static final String[] DIGITS = {"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
        private static final String[] UNITS = {"", "拾", "佰", "仟"};
        private static final String[] GROUPS = {"", "万", "亿", "万"};

        /** For example 1234.56 gives 壹仟贰佰叁拾肆元伍角陆分, 1005 gives 壹仟零伍元整. */
        public static String toChinese(String amount) {
            BigDecimal value = new BigDecimal(amount.trim()).setScale(2, RoundingMode.HALF_UP);
            StringBuilder out = new StringBuilder();
            if (value.signum() < 0) {
                out.append("负");
                value = value.negate();
            }
            String integer = value.toBigInteger().toString();
            int cents = value.movePointRight(2).remainder(BigDecimal.valueOf(100)).intValue();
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
                if (pos % 4 == 0 && pos > 0 && Integer.parseInt(integer.substring(Math.max(0, i - 3), i + 1)) != 0) {
                    out.append(GROUPS[pos / 4]);
                }
            }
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
