/*
 * Recalculates the money fields of a bill: per-row price, tax, discount and local-currency
 * amounts, and then header totals summed over the rows. calAmount sends each row either to a
 * quantity-driven path (calAmount4Qty) or to an amount-driven path (calAmount4Amount), depending
 * on the inputamount flag. Both paths return a map keyed by the names from
 * BillAmountInfo.getProperytMappingName. calcFullAmount drives the whole flow: it builds one
 * BillAmountInfo per bill, runs each row through calAmount, writes the results back, and finally
 * calls calcTotalAmount. calcTotalAmount filters its header-to-entry field mapping against the
 * bill and entry types, then adds up every row that is not cancelled.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.mpscmm.msbd.common.enums.ChangeTypeEnum;
import kd.mpscmm.msbd.common.enums.DiscountTypeEnum;
import kd.mpscmm.msbd.common.pojo.BillAmountInfo;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;

/**
 * 单据金额公式
 *
 *
 */
public class BillAmountHelper {

    /** 默认变更类型字段：entrychangetype */
    private static final String DEFAULT_CHANGE_TYPE = "entrychangetype";

    /** 默认单据体字段：billentry */
    private static final String DEFAULT_BILL_ENTRY = "billentry";

    /**
     * 计算单据头总金额
     *
     * @param bill 单据数据包
     * @return 总金额 、 总税额 、 总价税合计 、本位币总金额 、 本位币总价税合计
     */
    public static Map<String, BigDecimal> calcTotalAmount(DynamicObject bill) {
        // Uses the default row change-type field, so rows that ChangeTypeEnum.isCancel marks as
        // cancelled are left out of the totals.
        return calcTotalAmount(bill, DEFAULT_CHANGE_TYPE);
    }

    /**
     * 计算单据头总金额
     *
     * @param bill            单据数据包
     * @param changeTypeField 变更类型字段
     * @return 总金额 、 总税额 、 总价税合计 、本位币总金额 、 本位币总价税合计
     */
    public static Map<String, BigDecimal> calcTotalAmount(DynamicObject bill, String changeTypeField) {
        // 金额字段映射
        Map<String, String> fieldMapping = new HashMap<>(8);
        // Each key is a header field and each value is the entry field summed into it. Fields
        // missing on the bill or the entry are dropped later, so a bill type that lacks the
        // local-currency totals still gets the other three.
        fieldMapping.put("totalamount", "amount");
        fieldMapping.put("totaltaxamount", "taxamount");
        fieldMapping.put("totalallamount", "amountandtax");
        fieldMapping.put("curtotalamount", "curamount");
        fieldMapping.put("curtotalallamount", "curamountandtax");
        // The map is built fresh on every call, so callers never share or mutate it.
        return calcTotalAmount(bill, fieldMapping, changeTypeField);
    }

    /**
     * 计算单据头总金额
     *
     * @param bill         单据数据包
     * @param fieldMapping 金额字段映射
     *                     <ul>
     *                     <li>key 单据头字段标识</li>
     *                     <li>value 单据体字段标识</li>
     *                     </ul>
     * @return 总金额 、 总税额 、 总价税合计 、本位币总金额 、 本位币总价税合计
     */
    public static Map<String, BigDecimal> calcTotalAmount(DynamicObject bill, Map<String, String> fieldMapping) {
        // Keeps a custom field mapping but uses the default change-type field to skip cancelled
        // rows.
        return calcTotalAmount(bill, fieldMapping, DEFAULT_CHANGE_TYPE);
    }

    /**
     * 计算单据头总金额
     *
     * @param bill            单据数据包
     * @param fieldMapping    金额字段映射
     *                        <ul>
     *                        <li>key 单据头字段标识</li>
     *                        <li>value 单据体字段标识</li>
     *                        </ul>
     * @param changeTypeField 变更类型字段
     * @return 总金额 、 总税额 、 总价税合计 、本位币总金额 、 本位币总价税合计
     */
    public static Map<String, BigDecimal> calcTotalAmount(DynamicObject bill, Map<String, String> fieldMapping, String changeTypeField) {
        // The result has one key per header field that survives filtering. If nothing survives, it
        // is returned empty, without any zero entries.
        Map<String, BigDecimal> calcResult = new HashMap<>(8);

        // 验证字段
        DynamicObjectType billType = bill.getDynamicObjectType();
        // The parameter is replaced by a filtered copy, so the caller's map is never changed. Only
        // header fields that exist on this bill's type are kept.
        fieldMapping = mappingFilter(billType, fieldMapping);
        if (fieldMapping.isEmpty()) {
            // 没有配置字段
            return calcResult;
        }

        // Every surviving header key is seeded with ZERO before any row is read. This makes an
        // empty entry give zero totals instead of missing keys, and it lets the later get(headKey)
        // calls never return null.
        for (String headField : fieldMapping.keySet()) {
            calcResult.put(headField, BigDecimal.ZERO);
        }

        // Rows are always read from "billentry", whatever the mapping says.
        DynamicObjectCollection entry = bill.getDynamicObjectCollection(DEFAULT_BILL_ENTRY);
        if (entry == null || entry.isEmpty()) {
            // 单据体没有数据
            return calcResult;
        }

        // The entry type is taken from the first row, and its properties are then used for all
        // rows. This assumes every row in the collection has the same type.
        DynamicObjectType entryType = entry.get(0).getDynamicObjectType();
        // The keys are header field names, a subset of the seeded keys. A header field whose entry
        // field is missing keeps its ZERO total.
        Map<String, DynamicProperty> entryFieldProperties = getEntryFieldProperties(entryType, fieldMapping);
        if (entryFieldProperties.isEmpty()) {
            // No mapped entry field exists on the row type, so the seeded zeros are returned.
            return calcResult;
        }

        // If the entry has no change-type property, changeTypeProp is null and every row is
        // summed.
        DynamicProperty changeTypeProp = entryType.getProperty(changeTypeField);
        for (DynamicObject row : entry) {
            // The change type is cast to String, so the property must hold a string value.
            if (changeTypeProp != null && ChangeTypeEnum.isCancel((String) changeTypeProp.getValueFast(row))) {
                // 行作废
                continue;
            }
            for (Map.Entry<String, DynamicProperty> property : entryFieldProperties.entrySet()) {
                String headKey = property.getKey();
                // Each row value goes through getNotNull before it is added. For example, rows
                // with amount 30.00 and 12.50 give totalamount 42.50.
                calcResult.put(headKey, calcResult.get(headKey).add(BigDecimalUtil.getNotNull(property.getValue().getValueFast(row))));
            }
        }
        return calcResult;
    }

    /**
     * 计算金额
     *
     * @param amountInfo 单据金额相关数据
     * @return 结果
     */
    public static Map<String, Object> calAmount(BillAmountInfo amountInfo) {
        // Delegates with isCalDiscountRate set to FALSE. A fixed discount (FIXEDDIS) is then
        // handled like a unit discount, treating the discount rate field as a per-unit amount.
        return calAmount(amountInfo, Boolean.FALSE);
    }

    /**
     * Recomputes every row from quantity and prices (or, on an inputamount bill, from the row's
     * amounts), writes the results back, then refreshes the header totals.
     */
    public static void calcFullAmount(DynamicObject[] bills) {
        // A null or empty array does nothing. Otherwise each bill's rows and header totals are
        // overwritten in place.
        if (bills != null && bills.length > 0) {
            boolean isPurchase = false;
            // Only the first bill's entity name decides whether the array counts as purchase
            // orders. That choice then applies to every bill in the array.
            if ("pm_purorderbill".equals(bills[0].getDataEntityType().getName())) {
                isPurchase = true;
            }
            for (DynamicObject bill : bills) {
                DynamicObject currency = bill.getDynamicObject("currency");
                // A missing currency or settlement currency falls back to precision 10.
                int currencyAmtPrecision = currency == null ? 10 : currency.getInt("amtprecision");
                DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
                int settleAmtPrecision = settleCurrency == null ? 10 : settleCurrency.getInt("amtprecision");
                BigDecimal exChangeRate = bill.getBigDecimal("exchangerate");
                String exchangeType = bill.getString("exchangetype");
                BillAmountInfo amountInfo = new BillAmountInfo();
                amountInfo.setExChangeRate(exChangeRate);
                // Exchange type "1" means a direct rate. Any other value, including null, sets the
                // indirect flag passed on to CurrencyHelper.convert.
                if ("1".equals(exchangeType)) {
                    amountInfo.setIndirectExRate(false);
                } else {
                    amountInfo.setIndirectExRate(true);
                }

                amountInfo.setSettleAmtPrecision(settleAmtPrecision);
                amountInfo.setCurrencyAmtPrecision(currencyAmtPrecision);
                // istax picks the tax-included formulas. inputamount picks the amount-driven path
                // in calAmount.
                amountInfo.setTax(bill.getBoolean("istax"));
                amountInfo.setInputamount(bill.getBoolean("inputamount"));
                // Bills with no rows are skipped entirely, including the header totals, so their
                // header totals keep their previous values.
                if (bill.getDynamicObjectCollection("billentry") != null && bill.getDynamicObjectCollection("billentry").size() > 0) {
                    DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("billentry");
                    // One BillAmountInfo is reused for all rows of the bill. Every per-row input
                    // is set again here, so no values carry over from the previous row.
                    for (DynamicObject row : billentrys) {
                        BigDecimal qty = row.getBigDecimal("qty");
                        BigDecimal price = row.getBigDecimal("price");
                        BigDecimal priceAndTax = row.getBigDecimal("priceandtax");
                        BigDecimal taxRate = row.getBigDecimal("taxrate");
                        String discountType = row.getString("discounttype");
                        BigDecimal discountRate = row.getBigDecimal("discountrate");
                        BigDecimal discountAmount = row.getBigDecimal("discountamount");
                        amountInfo.setQty(qty);
                        amountInfo.setPrice(price);
                        amountInfo.setPriceAndTax(priceAndTax);
                        amountInfo.setTaxRate(taxRate);
                        amountInfo.setDiscountType(discountType);
                        amountInfo.setDiscountRate(discountRate);
                        amountInfo.setDiscountAmount(discountAmount);
                        amountInfo.setAmount(row.getBigDecimal("amount"));
                        amountInfo.setTaxAmount(row.getBigDecimal("taxamount"));
                        amountInfo.setAmountAndTax(row.getBigDecimal("amountandtax"));
                        amountInfo.setExChangeRate(exChangeRate);
                        amountInfo.setSettleAmtPrecision(settleAmtPrecision);
                        amountInfo.setCurrencyAmtPrecision(currencyAmtPrecision);
                        // Always calculated with isCalDiscountRate FALSE, so in this batch path a
                        // FIXEDDIS row's discount rate is used as a per-unit discount.
                        Map<String, Object> result = calAmount(amountInfo, Boolean.FALSE);

                        // 设置字段
                        row.set(amountInfo.getProperytMappingName("PRICE"), result.get(amountInfo.getProperytMappingName("PRICE")));
                        // Field names come from the same getProperytMappingName keys the
                        // calculators write with, so each row field receives the value stored
                        // under its own name.
                        row.set(amountInfo.getProperytMappingName("PRICEANDTAX"), result.get(amountInfo.getProperytMappingName("PRICEANDTAX")));
                        row.set(amountInfo.getProperytMappingName("AMOUNT"), result.get(amountInfo.getProperytMappingName("AMOUNT")));
                        row.set(amountInfo.getProperytMappingName("DISCOUNTAMOUNT"), result.get(amountInfo.getProperytMappingName("DISCOUNTAMOUNT")));
                        row.set(amountInfo.getProperytMappingName("DISCOUNTRATE"), result.get(amountInfo.getProperytMappingName("DISCOUNTRATE")));
                        row.set(amountInfo.getProperytMappingName("TAXAMOUNT"), result.get(amountInfo.getProperytMappingName("TAXAMOUNT")));
                        row.set(amountInfo.getProperytMappingName("AMOUNTANDTAX"), result.get(amountInfo.getProperytMappingName("AMOUNTANDTAX")));

                        // 本位币
                        row.set(amountInfo.getProperytMappingName("CURAMOUNT"), result.get(amountInfo.getProperytMappingName("CURAMOUNT")));
                        row.set(amountInfo.getProperytMappingName("CURTAXAMOUNT"), result.get(amountInfo.getProperytMappingName("CURTAXAMOUNT")));
                        row.set(amountInfo.getProperytMappingName("CURAMOUNTANDTAX"), result.get(amountInfo.getProperytMappingName("CURAMOUNTANDTAX")));
                        // The map was created by this call and its values are already copied into
                        // the row, so clearing it does not affect the row.
                        result.clear();
                    }


                    // 计算单据头金额
                    Map<String, BigDecimal> totalAmount = calcTotalAmount(bill);
                    bill.set("totalamount", totalAmount.get("totalamount"));
                    bill.set("totaltaxamount", totalAmount.get("totaltaxamount"));
                    bill.set("totalallamount", totalAmount.get("totalallamount"));


                    // On purchase orders the local-currency header totals are left untouched, even
                    // though their rows were updated.
                    if (!isPurchase) {
                        // 本位币
                        bill.set("curtotalamount", totalAmount.get("curtotalamount"));
                        bill.set("curtotalallamount", totalAmount.get("curtotalallamount"));
                    }
                   totalAmount.clear();
                }
            }
        }
    }

    /**
     * 计算金额
     *
     * @param amountInfo 单据金额相关数据
     * @param isCalDiscountRate 是否计算折扣率
     * @return 结果
     */
    public static Map<String, Object> calAmount(BillAmountInfo amountInfo,Boolean isCalDiscountRate) {
        // The empty map made here is always replaced by the result of one of the two paths.
        Map<String, Object> result = new HashMap<>(16);
        boolean inputamount = amountInfo.isInputamount();
        // With inputamount set, row amounts drive prices. Otherwise quantity and prices drive
        // amounts.
        if (inputamount) {
            result = calAmount4Amount(amountInfo, isCalDiscountRate);
        }
        else{
            result = calAmount4Qty(amountInfo, isCalDiscountRate);
        }
        return result;
    }

    /**
     * Quantity-driven path. Amounts start at ZERO, and the inputs read are qty, price or
     * priceAndTax, tax rate, discount settings and currency data. The input amount, tax amount and
     * amount-with-tax are not read, and the input discount amount is used only for FIXEDDIS when
     * isCalDiscountRate is true.
     */
    private static Map<String, Object> calAmount4Qty(BillAmountInfo amountInfo,Boolean isCalDiscountRate) {
        Map<String, Object> result = new HashMap<>(16);

        boolean isTax = amountInfo.isTax();
        BigDecimal qty = amountInfo.getQty();// 输入数量
        BigDecimal price = amountInfo.getPrice();// 输入单价
        BigDecimal priceAndTax = amountInfo.getPriceAndTax();// 输入含税单价
        // taxRate is stored after div100. The worked examples below use 0.13 as the value after
        // this step.
        BigDecimal taxRate = BigDecimalUtil.div100(amountInfo.getTaxRate());// 输入税率
        String discountType = amountInfo.getDiscountType();// 折扣类型
        BigDecimal discountRate = amountInfo.getDiscountRate();// 折扣率
        int settleAmtPrecision = amountInfo.getSettleAmtPrecision();// 结算币精度
        BigDecimal exChangeRate = amountInfo.getExChangeRate();// 汇率

        // 计算后的结果
        BigDecimal amount = BigDecimalUtil.ZERO;// 计算金额
        BigDecimal taxAmount = BigDecimalUtil.ZERO;// 计算税额
        BigDecimal discountAmount = BigDecimalUtil.ZERO;// 计算折扣额
        BigDecimal amountAndTax = BigDecimalUtil.ZERO; // 计算含税金额

        // 本位币
        BigDecimal curAmount = BigDecimalUtil.ZERO;
        BigDecimal curAmountAndTax = BigDecimalUtil.ZERO;
        BigDecimal curTaxAmount = BigDecimal.ZERO;

        // A null flag is treated as FALSE, so the later unboxing in the FIXEDDIS checks cannot
        // throw.
        if(isCalDiscountRate == null){
            isCalDiscountRate = Boolean.FALSE;
        }

        // 定额折扣的情况下，需要判断是否需要计算折扣率
        if(DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && isCalDiscountRate){
            discountRate = BigDecimal.ZERO;
            discountAmount = amountInfo.getDiscountAmount();
        }



        // Without a usable quantity, only the two unit prices are normalised and every amount
        // stays ZERO.
        if (BigDecimalUtil.isNotBlank(qty)) {// 数量存在
            if (isTax && BigDecimalUtil.isNotBlank(priceAndTax)) {// 含税单价存在 && 含税 计算出未折扣的单价、金额、含税金额、税额、折扣额
                // In tax-included mode the net price is derived from the tax-included price at
                // scale 10. Example: 11.3 / 1.13 = 10.0000000000.
                price = priceAndTax.divide(BigDecimalUtil.ONE.add(taxRate), 10, RoundingMode.HALF_UP);

                // 计算折扣、金额、税额、含税金额
                if (StringUtils.isBlank(discountType) || (discountType.equals(DiscountTypeEnum.NULL.getValue()))) {// 如果折扣类型为空
                    // Example with no discount and precision 2: qty 3 × 11.3 = 33.90.
                    amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                } else if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {// 折扣率
                    if (BigDecimalUtil.isBlank(discountRate)) {// 如果折扣率为空，折扣金额为0
                        amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                    }
                    // 如果不为空
                    else {
                        BigDecimal dividedDiscountRate = BigDecimalUtil.div100(discountRate);
                        // Example: qty 10, priceAndTax 5 and a rate of 0.1 after div100 give a
                        // discount of 5.00 and amountAndTax 45.00.
                        discountAmount = qty.multiply(priceAndTax).multiply(dividedDiscountRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                        // At exactly 100% the gross is rounded before the discount is subtracted.
                        // In the other branch the discount is subtracted first and the difference
                        // is then rounded.
                        if (BigDecimalUtil.ONE.compareTo(dividedDiscountRate) == 0) {// 如果折扣率为100%
                            amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, RoundingMode.HALF_UP)// 含税单价*数量-折扣额
                                    .subtract(discountAmount);
                        } else {
                            amountAndTax = qty.multiply(priceAndTax).subtract(discountAmount).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                        }
                    }
                } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                        || (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && !isCalDiscountRate)) {// 单位折扣，或不计算折扣率的定额折扣
                    // 定额
                    if (BigDecimalUtil.isBlank(discountRate)) {
                        amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                    } else {
                        // For a unit discount, discountRate holds a tax-included per-unit discount
                        // amount, not a percentage. Example: qty 4, priceAndTax 10, discountRate
                        // 1.5 give discount 6.00 and amountAndTax 34.00.
                        discountAmount = qty.multiply(discountRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                        // When the unit discount equals the unit price, the rounded gross minus
                        // the discount is returned, which is zero.
                        if (priceAndTax.compareTo(discountRate) == 0) {
                            amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, RoundingMode.HALF_UP).subtract(discountAmount);
                        } else {
                            amountAndTax = qty.multiply(priceAndTax).subtract(discountAmount).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                        }
                    }
                } else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
                    if(isCalDiscountRate){
                        if (BigDecimalUtil.isBlank(discountAmount)) {// 折扣额是否为空，如果为空，折扣率也为空
                            amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                        } else {
                            discountAmount = discountAmount.setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                            // The per-unit tax-included discount is derived from the fixed total.
                            // Example: discount 6 over qty 4 gives 1.5000000000, and amountAndTax
                            // = 40.00 - 6.00 = 34.00.
                            discountRate =(discountAmount.divide(qty,10,RoundingMode.HALF_UP)) ;
                            amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                            // 扣除折扣额
                            amountAndTax = amountAndTax.subtract(discountAmount);
                        }
                    }
                }

                // 计算税额、金额
                taxAmount = amountAndTax.divide(BigDecimalUtil.ONE.add(taxRate), 10, RoundingMode.HALF_UP)
                        .multiply(taxRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                // The net amount is the tax-included amount minus tax, so amount + taxAmount
                // equals amountAndTax exactly. Example: tax on 33.90 at 0.13 is 3.90, which leaves
                // an amount of 30.00.
                amount = amountAndTax.subtract(taxAmount).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
            }
            // 含税单价不存在 || 不含税，计算税额、含税单价；
            else if (!isTax && BigDecimalUtil.isNotBlank(price)) {
                // In tax-excluded mode the tax-included unit price is derived from the net price,
                // for example 10 × 1.13 = 11.3000000000. It is the only source for tax-included
                // discount values below.
                priceAndTax = price.multiply(BigDecimalUtil.ONE.add(taxRate)).setScale(10, RoundingMode.HALF_UP);

                if (StringUtils.isBlank(discountType) || (discountType.equals(DiscountTypeEnum.NULL.getValue()))) {// 如果折扣类型为空
                    amount = qty.multiply(price).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                } else if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {// 折扣率
                    if (BigDecimalUtil.isBlank(discountRate)) {// 如果折扣率为空，折扣金额为0
                        amount = qty.multiply(price).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                    }
                    // 如果不为空
                    else {
                        BigDecimal dividedDiscountRate = BigDecimalUtil.div100(discountRate);
                        // The discount amount is measured on tax-included prices, while the amount
                        // is net. Example: qty 10, price 10, rate 0.1 give discount 11.30 and
                        // amount 90.00.
                        discountAmount = qty.multiply(priceAndTax).multiply(dividedDiscountRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                        amount = qty.multiply(price).multiply(BigDecimalUtil.ONE//数量*单价*（1-折扣率%）
                                .subtract(dividedDiscountRate)).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                    }
                } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                        || (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && !isCalDiscountRate)) {// 单位折扣，或不计算折扣率的定额折扣
                    // 定额
                    if (BigDecimalUtil.isBlank(discountRate)) {
                        amount = qty.multiply(price).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                    } else {
                        // Here discountRate is a net per-unit discount. The reported discount
                        // amount is grossed up by tax, for example qty 4 × 1.5 × 1.13 = 6.78,
                        // while the amount uses qty × (price − 1.5).
                        discountAmount = qty.multiply(discountRate).multiply(BigDecimalUtil.ONE.add(taxRate)).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                        amount = qty.multiply(price.subtract(discountRate)).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                    }
                } else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {

                    if(isCalDiscountRate){
                        if (BigDecimalUtil.isBlank(discountAmount)) {// 折扣额是否为空，如果为空，折扣率也为空
                            amount = qty.multiply(price).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                        } else {
                            discountAmount = discountAmount.setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                            // The fixed total discount becomes a net per-unit rate. Example:
                            // discount 6.78 over qty 4 with tax 0.13 gives 1.695 / 1.13 =
                            // 1.5000000000.
                            discountRate =(discountAmount.divide(qty,10,RoundingMode.HALF_UP)).divide(BigDecimalUtil.ONE.add(taxRate),10,RoundingMode.HALF_UP) ;
                            amount = qty.multiply(price.subtract(discountRate)).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                        }
                    }

                }

                // 计算税额、含税金额
                taxAmount = amount.multiply(taxRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);

                amountAndTax = amount.add(taxAmount);
                amountAndTax = amountAndTax.setScale(settleAmtPrecision, RoundingMode.HALF_UP);
            } else {
                // Quantity is present but the price field needed for the current tax mode is not
                // usable. Both prices are zeroed and all amounts stay ZERO.
                priceAndTax = BigDecimalUtil.ZERO;
                price = BigDecimalUtil.ZERO;
            }
        } else {
            if (isTax && BigDecimalUtil.isNotBlank(priceAndTax)) {
                // Without a quantity, only the unit prices are normalised to scale 10 and made
                // consistent with each other through the tax rate.
                priceAndTax = priceAndTax.setScale(10, RoundingMode.HALF_UP);
                price = priceAndTax.divide(BigDecimalUtil.ONE.add(taxRate), 10, RoundingMode.HALF_UP);
            } else if (!isTax && BigDecimalUtil.isNotBlank(price)) {
                price = price.setScale(10, RoundingMode.HALF_UP);
                priceAndTax = price.multiply(BigDecimalUtil.ONE.add(taxRate)).setScale(10, RoundingMode.HALF_UP);
            } else {
                priceAndTax = BigDecimalUtil.ZERO;
                price = BigDecimalUtil.ZERO;
            }
        }

        // 计算本位币
        if (!BigDecimalUtil.isZero(exChangeRate)) {
            int currencyAmtPrecision = amountInfo.getCurrencyAmtPrecision();
            boolean indirectRate = amountInfo.getIndirectExRate();
            // 本位币税额
            curTaxAmount = CurrencyHelper.convert(taxAmount, exChangeRate, indirectRate, currencyAmtPrecision, RoundingMode.HALF_UP);
            if (isTax) {
                // 本位币含税金额
                curAmountAndTax = CurrencyHelper.convert(amountAndTax, exChangeRate, indirectRate, currencyAmtPrecision, RoundingMode.HALF_UP);
                // In tax-included mode the converted total is the anchor, and the local net amount
                // is taken by subtraction. This keeps curAmount + curTaxAmount equal to
                // curAmountAndTax with no separate rounding gap.
                curAmount = curAmountAndTax.subtract(curTaxAmount);
            } else {
                // 本位币金额
                curAmount = CurrencyHelper.convert(amount, exChangeRate, indirectRate, currencyAmtPrecision, RoundingMode.HALF_UP);
                // In tax-excluded mode the net amount is converted instead, and the tax is added
                // to it.
                curAmountAndTax = curAmount.add(curTaxAmount);
            }
        }
        // All ten values are always written, including zeros for branches that did not run.
        // Callers can therefore copy every mapped field without null checks on missing keys.
        result.put(amountInfo.getProperytMappingName("PRICE"), price);
        result.put(amountInfo.getProperytMappingName("PRICEANDTAX"), priceAndTax);
        result.put(amountInfo.getProperytMappingName("AMOUNT"), amount);
        result.put(amountInfo.getProperytMappingName("DISCOUNTAMOUNT"), discountAmount);
        result.put(amountInfo.getProperytMappingName("DISCOUNTRATE"), discountRate);
        result.put(amountInfo.getProperytMappingName("TAXAMOUNT"), taxAmount);
        result.put(amountInfo.getProperytMappingName("AMOUNTANDTAX"), amountAndTax);

        // 本位币
        result.put(amountInfo.getProperytMappingName("CURAMOUNT"), curAmount);
        result.put(amountInfo.getProperytMappingName("CURTAXAMOUNT"), curTaxAmount);
        result.put(amountInfo.getProperytMappingName("CURAMOUNTANDTAX"), curAmountAndTax);

        return result;
    }

    /**
     * Amount-driven path. It starts from the row's own amount, tax amount, discount amount and
     * amount-with-tax, and works back to unit prices and discounts. Values that no branch
     * recomputes are returned as they came in.
     */
    private static Map<String, Object> calAmount4Amount(BillAmountInfo amountInfo,Boolean isCalDiscountRate) {
        Map<String, Object> result = new HashMap<>(16);
        boolean isTax = amountInfo.isTax();
        BigDecimal qty = amountInfo.getQty();// 输入数量
        BigDecimal price = amountInfo.getPrice();// 输入单价
        BigDecimal priceAndTax = amountInfo.getPriceAndTax();// 输入含税单价
        BigDecimal taxRate = BigDecimalUtil.div100(amountInfo.getTaxRate());// 输入税率
        String discountType = amountInfo.getDiscountType();// 折扣类型
        BigDecimal discountRate = amountInfo.getDiscountRate();// 折扣率
        int settleAmtPrecision = amountInfo.getSettleAmtPrecision();// 结算币精度
        BigDecimal exChangeRate = amountInfo.getExChangeRate();// 汇率



        // 计算后的结果
        BigDecimal amount = amountInfo.getAmount();// 输入金额
        BigDecimal taxAmount = amountInfo.getTaxAmount();// 输入税额
        // Unlike the quantity path, the discount amount starts from the input. With no discount
        // type it is returned unchanged.
        BigDecimal discountAmount = amountInfo.getDiscountAmount();// 输入折扣

        if(isCalDiscountRate == null){
            isCalDiscountRate = Boolean.FALSE;
        }

        // 定额折扣的情况下，需要判断是否需要计算折扣率
        if(DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && isCalDiscountRate){
            // In fixed-discount rate mode the stored rate is discarded, and the rate is derived
            // below from the input discount amount.
            discountRate = BigDecimal.ZERO;
        }


        BigDecimal amountAndTax = amountInfo.getAmountAndTax(); // 计算含税金额

        // 本位币
        BigDecimal curAmount = BigDecimalUtil.ZERO;
        BigDecimal curTaxAmount = BigDecimal.ZERO;
        BigDecimal curAmountAndTax = BigDecimalUtil.ZERO;

        // Without a quantity, prices become zero and the input amounts are returned as they are.
        if (BigDecimalUtil.isNotBlank(qty)) {// 数量存在
            // Here the check is for null only, not isNotBlank, so a zero amountAndTax still
            // recomputes tax and amount.
            if (isTax && amountAndTax != null) {// 含税金额存在 && 含税 计算出税额、金额、含税单价、单价、折扣额
                amountAndTax = amountAndTax.setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                // Example with precision 2: amountAndTax 33.90 at tax 0.13 gives a tax of 3.90 and
                // an amount of 30.00.
                taxAmount = amountAndTax.divide(BigDecimal.ONE.add(taxRate), 10, RoundingMode.HALF_UP).multiply(taxRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                amount = amountAndTax.subtract(taxAmount).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                if (StringUtils.isBlank(discountType) || (discountType.equals(DiscountTypeEnum.NULL.getValue()))) {// 如果折扣类型为空
                    // Example: 33.90 / qty 3 = 11.3000000000 tax-included per unit.
                    priceAndTax = amountAndTax.divide(qty, 10, RoundingMode.HALF_UP);
                } else if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {// 折扣率
                    if (BigDecimalUtil.isBlank(discountRate)) {// 如果折扣率为空，折扣金额为0
                        priceAndTax = amountAndTax.divide(qty, 10, RoundingMode.HALF_UP);
                    }
                    // 如果不为空
                    else {
                        BigDecimal dividedDiscountRate = BigDecimalUtil.div100(discountRate);
                        // A 100% discount would divide by zero below, so the tax-included price is
                        // set to zero, which also makes the discount amount zero.
                        if (BigDecimalUtil.equals(dividedDiscountRate, BigDecimal.ONE)) {
                            priceAndTax = BigDecimal.ZERO;
                        }
                        else if (!BigDecimalUtil.equals(dividedDiscountRate, BigDecimal.ONE)) {
                            // The undiscounted unit price is recovered. Example: 45 / 10 / (1 −
                            // 0.1) = 5.0000000000, and the discount is then 5 × 10 × 0.1 = 5.00.
                            priceAndTax = amountAndTax.divide(qty, 10, RoundingMode.HALF_UP).divide(BigDecimal.ONE.subtract(dividedDiscountRate), 10, RoundingMode.HALF_UP);
                        }
                        discountAmount = priceAndTax.multiply(qty).multiply(dividedDiscountRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                    }
                } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                        || (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && !isCalDiscountRate)) {// 单位折扣，或不计算折扣率的定额折扣
                    // 定额
                    if (BigDecimalUtil.isBlank(discountRate)) {
                        priceAndTax = amountAndTax.divide(qty, 10, RoundingMode.HALF_UP);
                    } else {
                        // For a unit discount the tax-included per-unit discount is added back.
                        // Example: 34 / 4 + 1.5 = 10.0000000000 with a discount of 6.00.
                        priceAndTax = amountAndTax.divide(qty, 10, RoundingMode.HALF_UP).add(discountRate);
                        discountAmount = discountRate.multiply(qty).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                    }
                } else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
                    if(isCalDiscountRate){
                        if (BigDecimalUtil.isBlank(discountAmount)) {// 折扣额是否为空，如果为空，折扣率也为空
                            priceAndTax = amountAndTax.divide(qty, 10, RoundingMode.HALF_UP);
                        } else {
                            // The fixed total discount becomes a tax-included per-unit rate.
                            // Example: 6 / 4 = 1.5, and priceAndTax = (34 + 6) / 4 =
                            // 10.0000000000.
                            discountRate = discountAmount.divide(qty,10,RoundingMode.HALF_UP);
                            // 更新含税单价
                            priceAndTax =amountAndTax.add(discountAmount).divide(qty,10,RoundingMode.HALF_UP) ;

                        }
                    }
                }


                // The net price always follows from the tax-included price. With an unknown
                // discount type that is the incoming priceAndTax, which is left unchanged.
                price = priceAndTax.divide(BigDecimal.ONE.add(taxRate), 10, RoundingMode.HALF_UP);

            }
            // 不含税 && 金额存在，计算税额、含税金额、单价、含税单价
            else if (!isTax && amount != null) {
                amount = amount.setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                // Tax is computed on the rounded net amount. Example: 30.00 × 0.13 = 3.90, which
                // makes amountAndTax 33.90.
                taxAmount = amount.multiply(taxRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                amountAndTax = amount.add(taxAmount).setScale(settleAmtPrecision, RoundingMode.HALF_UP);

                if (StringUtils.isBlank(discountType) || (discountType.equals(DiscountTypeEnum.NULL.getValue()))) {// 如果折扣类型为空
                    price = amount.divide(qty, 10, RoundingMode.HALF_UP);
                } else if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {// 折扣率
                    if (BigDecimalUtil.isBlank(discountRate)) {// 如果折扣率为空，折扣金额为0
                        price = amount.divide(qty, 10, RoundingMode.HALF_UP);
                    }
                    // 如果不为空
                    else {
                        BigDecimal dividedDiscountRate = BigDecimalUtil.div100(discountRate);
                        if (BigDecimalUtil.equals(dividedDiscountRate, BigDecimal.ONE)) {
                            price = BigDecimal.ZERO;
                        }
                        else if (!BigDecimalUtil.equals(dividedDiscountRate, BigDecimal.ONE)) {
                            // Example: amount 90 over qty 10 at rate 0.1 gives price 9 / 0.9 =
                            // 10.0000000000.
                            price = amount.divide(qty, 10, RoundingMode.HALF_UP).divide(BigDecimal.ONE.subtract(dividedDiscountRate), 10, RoundingMode.HALF_UP);
                        }
                        // As in the quantity path, the discount is measured on the tax-included
                        // price. Example: 10 × 1.13 × 10 × 0.1 = 11.30.
                        discountAmount = price.multiply(BigDecimal.ONE.add(taxRate)).multiply(qty).multiply(dividedDiscountRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                    }
                } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                        || (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && !isCalDiscountRate)) {// 单位折扣，或不计算折扣率的定额折扣
                    // 定额
                    if (BigDecimalUtil.isBlank(discountRate)) {
                        price = amount.divide(qty, 10, RoundingMode.HALF_UP);
                    } else {
                        price = amount.divide(qty, 10, RoundingMode.HALF_UP).add(discountRate);
                        // Here discountRate is a net per-unit discount. The reported discount
                        // amount is grossed up by tax, for example 1.5 × 4 × 1.13 = 6.78.
                        discountAmount = (discountRate.multiply(qty)).multiply(BigDecimal.ONE.add(taxRate)).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                    }
                } else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
                    if(isCalDiscountRate){
                        if (BigDecimalUtil.isBlank(discountAmount)) {// 折扣额是否为空，如果为空，折扣率也为空
                            price = amount.divide(qty, 10, RoundingMode.HALF_UP);
                        } else {
                            // The fixed total becomes a net per-unit rate, as in the quantity
                            // path. Example: 6.78 / 4 / 1.13 = 1.5000000000.
                            discountRate = discountAmount.divide(qty,10,RoundingMode.HALF_UP).divide(BigDecimal.ONE.add(taxRate), 10, RoundingMode.HALF_UP);
                            price = (amount.divide(qty,10,RoundingMode.HALF_UP)).add(discountRate);
                        }
                    }
                }


                // The tax-included unit price always follows from the net price at scale 10.
                priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate)).setScale(10, RoundingMode.HALF_UP);
            }

        } else {
            price = BigDecimal.ZERO;
            priceAndTax = BigDecimal.ZERO;
        }

        // 计算本位币
        if (!BigDecimalUtil.isZero(exChangeRate)) {
            int currencyAmtPrecision = amountInfo.getCurrencyAmtPrecision();
            boolean indirectRate = amountInfo.getIndirectExRate();
            // 本位币税额
            curTaxAmount = CurrencyHelper.convert(taxAmount, exChangeRate, indirectRate, currencyAmtPrecision, RoundingMode.HALF_UP);
            if (isTax) {
                // 本位币含税金额
                curAmountAndTax = CurrencyHelper.convert(amountAndTax, exChangeRate, indirectRate, currencyAmtPrecision, RoundingMode.HALF_UP);
                curAmount = curAmountAndTax.subtract(curTaxAmount);
            } else {
                // 本位币金额
                curAmount = CurrencyHelper.convert(amount, exChangeRate, indirectRate, currencyAmtPrecision, RoundingMode.HALF_UP);
                curAmountAndTax = curAmount.add(curTaxAmount);
            }
        }
        // The same ten keys as the quantity path are written, so calcFullAmount can copy the
        // result the same way whichever path ran.
        result.put(amountInfo.getProperytMappingName("PRICE"), price);
        result.put(amountInfo.getProperytMappingName("PRICEANDTAX"), priceAndTax);
        result.put(amountInfo.getProperytMappingName("AMOUNT"), amount);
        result.put(amountInfo.getProperytMappingName("DISCOUNTAMOUNT"), discountAmount);
        result.put(amountInfo.getProperytMappingName("DISCOUNTRATE"), discountRate);
        result.put(amountInfo.getProperytMappingName("TAXAMOUNT"), taxAmount);
        result.put(amountInfo.getProperytMappingName("AMOUNTANDTAX"), amountAndTax);

        result.put(amountInfo.getProperytMappingName("CURAMOUNT"), curAmount);
        result.put(amountInfo.getProperytMappingName("CURTAXAMOUNT"), curTaxAmount);
        result.put(amountInfo.getProperytMappingName("CURAMOUNTANDTAX"), curAmountAndTax);
        return result;
    }

    /**
     * 通过单据类型过滤配置的字段
     *
     * @param billType     单据类型
     * @param fieldMapping 字段映射
     * @return 存在的字段
     */
    private static Map<String, String> mappingFilter(DynamicObjectType billType, Map<String, String> fieldMapping) {
        // Keeps, in a new map, only the entries whose header field exists on the bill type. The
        // caller's mapping is never modified.
        Map<String, String> filteredMapping = new HashMap<>(8);
        for (Map.Entry<String, String> entry : fieldMapping.entrySet()) {
            String key = entry.getKey();
            // Only the header key is checked here. The entry field is checked separately against
            // the row type in getEntryFieldProperties.
            if (billType.getProperty(key) != null) {
                filteredMapping.put(key, entry.getValue());
            }
        }
        return filteredMapping;
    }

    /**
     * 获取存在的分录字段属性
     *
     * @param entryType       单据体数据包类型
     * @param filteredMapping 已经过滤的映射关系
     * @return 存在的分录字段属性
     */
    private static Map<String, DynamicProperty> getEntryFieldProperties(DynamicObjectType entryType, Map<String, String> filteredMapping) {
        // Resolves each entry field name to its property on the row type, keyed by the header
        // field it feeds. Entry fields missing on the row type are dropped, so their header totals
        // stay at the seeded zero.
        Map<String, DynamicProperty> entryFieldProperties = new HashMap<>(8);
        DynamicProperty property;
        for (Map.Entry<String, String> entry : filteredMapping.entrySet()) {
            // Properties are looked up once here and then reused with getValueFast for every row,
            // so there is no lookup by name per row.
            property = entryType.getProperty(entry.getValue());
            if (property != null) {
                entryFieldProperties.put(entry.getKey(), property);
            }
        }
        return entryFieldProperties;
    }

}
