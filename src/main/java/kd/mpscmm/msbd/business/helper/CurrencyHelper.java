/*
 * Converts an original-currency amount to the base currency at a given precision.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.mpscmm.msbd.common.utils.BigDecimalUtil;

/**
 * 币别换算
 */
public class CurrencyHelper {

    /**
     * 原币金额换算为本位币金额：直接汇率相乘，间接汇率相除，再按精度舍入
     *
     * @param amount 原币金额
     * @param exchangeRate 汇率
     * @param isIndirect 是否间接汇率
     * @param precision 本位币精度
     * @param roundingMode 舍入方式
     * @return 本位币金额
     */
    public static BigDecimal convert(BigDecimal amount, BigDecimal exchangeRate, boolean isIndirect, int precision,
            RoundingMode roundingMode) {
        // A null amount converts as 0, which gives 0 at the requested scale.
        BigDecimal value = BigDecimalUtil.getNotNull(amount);
        if (isIndirect) {
            // Indirect rate: the amount is divided at the target scale, e.g. 100 at rate 4 is
            // 25.00; exchangeRate must be non-null and non-zero here.
            return value.divide(exchangeRate, precision, roundingMode);
        }
        // Direct rate: the full product is rounded once, e.g. 113 × 7 = 791.00 at precision 2.
        return value.multiply(exchangeRate).setScale(precision, roundingMode);
    }
}
