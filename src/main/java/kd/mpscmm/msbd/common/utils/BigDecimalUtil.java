/*
 * BigDecimal helpers that tolerate null, where a missing number counts as zero.
 */
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;

/**
 * 金额计算工具：null 按 0 处理
 */
public class BigDecimalUtil {

    public static final BigDecimal ZERO = BigDecimal.ZERO;

    public static final BigDecimal ONE = BigDecimal.ONE;

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 取非空值：null 为 0，其他数字转为 BigDecimal
     */
    public static BigDecimal getNotNull(Object value) {
        if (value == null) {
            return ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Other numbers go through their text form, so a Double 0.1 becomes 0.1 rather than its
        // binary expansion; a value that is not a number throws NumberFormatException.
        return new BigDecimal(value.toString());
    }

    /**
     * 百分数转小数，例如 13 得 0.13；null 得 0
     */
    public static BigDecimal div100(BigDecimal value) {
        // Dividing by 100 always terminates, so no scale or rounding mode is needed; 13 gives
        // 0.13.
        return getNotNull(value).divide(HUNDRED);
    }

    /**
     * null 或 0 为空
     */
    public static boolean isBlank(BigDecimal value) {
        // compareTo ignores scale, so 0.00 counts as blank just as 0 does.
        return value == null || value.compareTo(ZERO) == 0;
    }

    public static boolean isNotBlank(BigDecimal value) {
        return !isBlank(value);
    }

    public static boolean isZero(BigDecimal value) {
        return isBlank(value);
    }

    /**
     * 按数值比较，不比较精度：1.0 与 1.00 相等；null 按 0 处理
     */
    public static boolean equals(BigDecimal a, BigDecimal b) {
        // For example, equals(null, 0.00) is true.
        return getNotNull(a).compareTo(getNotNull(b)) == 0;
    }
}
