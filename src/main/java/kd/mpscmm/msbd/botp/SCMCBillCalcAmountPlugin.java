/*
 * Recalculates the amount fields of bills produced by a push-down conversion. For purchase
 * application bills, each entry's prices, amount, tax and tax-inclusive amount are worked out from
 * quantity, tax rate and one of the two unit prices, and the entry totals are summed into the bill
 * header. Other target bill types are handed whole to BillAmountHelper.calcFullAmount.
 * afterConvert picks the branch, batchSetPurApplyDefValue walks the bills and their entries, and
 * getAmount computes one entry's figures.
 */
package kd.mpscmm.msbd.botp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.business.helper.BillAmountHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 用于计算下推后的金额字段
 */
public class SCMCBillCalcAmountPlugin extends AbstractConvertPlugIn {

    private static final Log log = LogFactory.getLog(SCMCBillCalcAmountPlugin.class);

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        final ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only target entities whose key matches the target main type are recalculated.
        final ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType().toString());

        log.info("SCMCBillCalcAmountPlugin calcFullAmount start()");

        final BillEntityType tgtMainType = this.getTgtMainType();
        // Bills are routed by the target type's entity name, so only purchase application bills
        // get the per-entry calculation below.
        if ("pm_purapplybill".equals(tgtMainType.getName())) {
            // 该逻辑仅针对采购申请单生效
            final List<DynamicObject> dataEntities = Arrays.stream(entitys).map(entity -> entity.getDataEntity()).collect(Collectors.toList());
            this.batchSetPurApplyDefValue(dataEntities);
        } else {
            final DynamicObject[] dataEntities = Arrays.stream(entitys).map(entity -> entity.getDataEntity()).toArray(DynamicObject[]::new);
            BillAmountHelper.calcFullAmount(dataEntities);
        }

        log.info("SCMCBillCalcAmountPlugin calcFullAmount end()");
    }

    /**
     * Bills are changed in place; the returned list is the same list that was passed in.
     */
    private List<DynamicObject> batchSetPurApplyDefValue(List<DynamicObject> bills) {
        if (CommonUtils.isNull(bills)) {
            return bills;
        }

        for (DynamicObject bill : bills) {
            DynamicObject currency = bill.getDynamicObject("currency");
            // With no currency, amounts round to 10 decimal places; unit prices always round to
            // 10.
            int amountPrecision = (currency == null) ? 10 : currency.getInt("amtprecision");
            int pricePrecision = 10;

            // 是否含税
            boolean isTax = bill.getBoolean("istax");
            // The running total starts again for each bill.
            BigDecimal totalAmountAndTax = BigDecimal.ZERO;

            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entrys) {
                BigDecimal qty = entry.getBigDecimal("qty");
                BigDecimal price = entry.getBigDecimal("price");
                BigDecimal priceAndTax = entry.getBigDecimal("priceandtax");
                BigDecimal taxRate = entry.getBigDecimal("taxrate");

                // Entries with a null quantity keep their stored values and add nothing to the
                // bill total.
                if (qty != null) {
                    // 含税价计算
                    Map<String, Object> amountMap = this.getAmount(qty, isTax, price, priceAndTax, taxRate, amountPrecision, pricePrecision);
                    BigDecimal amount = (BigDecimal) amountMap.get("amount");
                    BigDecimal taxAmount = (BigDecimal) amountMap.get("taxamount");
                    BigDecimal amountAndTax = (BigDecimal) amountMap.get("amountandtax");

                    // 赋值
                    entry.set("price", amountMap.get("price"));
                    entry.set("priceandtax", amountMap.get("priceandtax"));
                    entry.set("amount", amount);
                    entry.set("taxamount", taxAmount);
                    entry.set("amountandtax", amountAndTax);

                    // 合计含税总额
                    totalAmountAndTax = totalAmountAndTax.add(amountAndTax);
                }
            }
            // The header total is replaced even when no entry contributed, which leaves it at
            // zero.
            bill.set("totalallamount", totalAmountAndTax);
        }
        return bills;
    }

    /**
     * settlePrecision is the scale for amounts and pricePrecision the scale for unit prices. The
     * map's keys are the entry field names the caller writes back.
     */
    private Map<String, Object> getAmount(BigDecimal qty, boolean isTax, BigDecimal price, BigDecimal priceAndTax, BigDecimal taxRate, Integer settlePrecision, Integer pricePrecision) {
        Map<String, Object> map = new HashMap<>();
        BigDecimal amount = BigDecimalUtil.ZERO;
        BigDecimal taxAmount = BigDecimalUtil.ZERO;
        BigDecimal amountAndTax = BigDecimalUtil.ZERO;
        BigDecimal hundred = new BigDecimal("100");

        // The tax rate is stored as a percentage, so 13 becomes 0.13; a null rate counts as zero.
        taxRate = (taxRate == null) ? BigDecimalUtil.ZERO : taxRate.divide(hundred);
        // A null or zero quantity leaves every amount at zero and returns both prices unchanged.
        if (qty != null && (qty.compareTo(BigDecimalUtil.ZERO) != 0)) {
            // Tax-inclusive bills with a non-zero tax-inclusive price work back from that price.
            // Otherwise they fall through to the tax-exclusive price. Example: qty 2, price with
            // tax 11.3, rate 13%, scale 2 gives price 10, total 22.60, tax 20.00×0.13 = 2.60 and
            // amount 20.00.
            if (isTax && priceAndTax != null && (priceAndTax.compareTo(BigDecimalUtil.ZERO) != 0)) {
                price = priceAndTax.divide(BigDecimalUtil.ONE.add(taxRate), pricePrecision, RoundingMode.HALF_UP);
                amountAndTax = qty.multiply(priceAndTax).setScale(settlePrecision, RoundingMode.HALF_UP);
                taxAmount = amountAndTax.divide(BigDecimalUtil.ONE.add(taxRate), settlePrecision, RoundingMode.HALF_UP).multiply(taxRate).setScale(settlePrecision, RoundingMode.HALF_UP);
                // Amount is taken as total minus tax, so the three figures always add up exactly
                // after rounding.
                amount = amountAndTax.subtract(taxAmount).setScale(settlePrecision, RoundingMode.HALF_UP);
            } else if (price != null && (price.compareTo(BigDecimalUtil.ZERO) != 0)) {
                // Example: price 10, rate 0.13 and qty 2 give price with tax 11.3, amount 20.00,
                // tax 2.60 and total 22.60. If both prices are null or zero, the amounts stay
                // zero.
                priceAndTax = price.multiply(BigDecimalUtil.ONE.add(taxRate)).setScale(pricePrecision, RoundingMode.HALF_UP);
                amount = qty.multiply(price).setScale(settlePrecision, RoundingMode.HALF_UP);
                taxAmount = amount.multiply(taxRate).setScale(settlePrecision, RoundingMode.HALF_UP);
                amountAndTax = amount.add(taxAmount).setScale(settlePrecision, RoundingMode.HALF_UP);
            }
        }
        map.put("price", price);
        map.put("priceandtax", priceAndTax);
        map.put("amount", amount);
        map.put("taxamount", taxAmount);
        map.put("amountandtax", amountAndTax);
        return map;
    }
}
