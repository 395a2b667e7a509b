/*
 * Does money arithmetic through BigDecimal and formats amounts, prices, addresses and coloured
 * text for display. The double operations convert each operand with BigDecimal.valueOf, which uses
 * the double's shortest decimal string, and convert the exact result back to double.
 */
package com.dalmetix.wallet.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额计算（BigDecimal，避免 double 误差）与显示格式
 */
public class NumberUtils {

    public static double add(double v1, double v2) {
        // With valueOf, 0.1 + 0.2 gives exactly 0.3, whereas plain double addition gives
        // 0.30000000000000004.
        return BigDecimal.valueOf(v1).add(BigDecimal.valueOf(v2)).doubleValue();
    }

    public static double subtract(double v1, double v2) {
        return BigDecimal.valueOf(v1).subtract(BigDecimal.valueOf(v2)).doubleValue();
    }

    public static double multiply(double v1, double v2) {
        return BigDecimal.valueOf(v1).multiply(BigDecimal.valueOf(v2)).doubleValue();
    }

    public static double multiply(double v1, double v2, int scale) {
        // Rounds half up after multiplying. For example, 1.005 × 1 at scale 2 gives 1.01.
        return BigDecimal.valueOf(v1).multiply(BigDecimal.valueOf(v2)).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    public static double divide(double v1, double v2, int scale) {
        // Division needs an explicit scale, or non-terminating results like 1/3 would throw. A
        // zero v2 throws ArithmeticException.
        return BigDecimal.valueOf(v1).divide(BigDecimal.valueOf(v2), scale, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * 整数相除，四舍五入到整数（如毫秒换算成秒）
     */
    public static long divide(long v1, long v2, int scale) {
        // Rounds twice: first to scale, then to a whole number. For example, 1500 / 1000 at scale
        // 0 gives 1.5, which rounds half up to 2.
        return BigDecimal.valueOf(v1).divide(BigDecimal.valueOf(v2), scale, RoundingMode.HALF_UP)
                .setScale(0, RoundingMode.HALF_UP).longValue();
    }

    /**
     * 金额：最多 8 位小数，去掉末尾的 0，无指数、无千分位（可再解析回数字）
     */
    public static String formatAmount(double value) {
        // new BigDecimal(double) takes the exact binary value: 0.1 becomes 0.1000000000000000055…,
        // then 0.10000000 at scale 8, then "0.1" after stripping zeros. toPlainString keeps 100 as
        // "100" rather than the "1E+2" that stripTrailingZeros produces.
        return new BigDecimal(value).setScale(8, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * 法币金额：两位小数
     */
    public static String formatMoney(double value) {
        // Always keeps two decimals, so 3 becomes "3.00".
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 不大于 1 的单价：最多 6 位小数
     */
    public static String formatSmallPrice(double value) {
        // For example, 0.0000125 gives "0.000013" after rounding half up at six places.
        return BigDecimal.valueOf(value).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * 给数字串开头的整数部分加千分位，如 "12345.6 ACT" -> "12,345.6 ACT"
     */
    public static String formatDisplay(String text) {
        int end = 0;
        // Counts only the leading digits. A text that starts with a sign or a dot gives end 0 and
        // comes back unchanged.
        while (end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }
        StringBuilder sb = new StringBuilder(text.substring(0, end));
        // Inserts from the right, three digits at a time. For "12345.6 ACT", end is 5, so a comma
        // goes in at 2; the next i is -1, which ends the loop.
        for (int i = end - 3; i > 0; i -= 3) {
            sb.insert(i, ',');
        }
        return sb.append(text.substring(end)).toString();
    }

    /**
     * 地址缩写：前 8 位...后 8 位
     */
    public static String shortAddress(String address) {
        // Null, and addresses of 16 characters or fewer, come back as given, because shortening
        // them would not save anything.
        if (address == null || address.length() <= 16) {
            return address;
        }
        return address.substring(0, 8) + "..." + address.substring(address.length() - 8);
    }

    /**
     * 给 [start, end) 的文字着色
     */
    public static SpannableString colorText(CharSequence text, int start, int end, int color) {
        SpannableString span = new SpannableString(text);
        // Exclusive at both ends, so text typed at either edge of the range is not coloured.
        span.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
}
