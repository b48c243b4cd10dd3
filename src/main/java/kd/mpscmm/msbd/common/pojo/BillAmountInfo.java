/*
 * Carries one row's inputs and results for the bill amount calculation, plus the mapping from each
 * result key to the entry field that receives it. The calculation reads quantities, prices, the
 * tax rate, the discount and the exchange settings from here. The mapping lets a caller write each
 * result under the right field name. The class only holds values and does no calculation itself.
 */
package kd.mpscmm.msbd.common.pojo;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 单据金额计算的输入，以及计算结果对应的分录字段
 */
public class BillAmountInfo {

    /** 计算结果 → 分录字段标识 */
    private final Map<String, String> properytMapping = new HashMap<>(16);

    private BigDecimal qty;
    private BigDecimal price;
    private BigDecimal priceAndTax;
    private BigDecimal taxRate;
    /**
     * A DiscountTypeEnum code: NULL for none, A for a percent rate, B for a unit discount, C for a
     * fixed amount.
     */
    private String discountType;
    /**
     * A percent for type A; for type B it is a discount per unit.
     */
    private BigDecimal discountRate;
    private BigDecimal discountAmount;
    private BigDecimal amount;
    private BigDecimal taxAmount;
    private BigDecimal amountAndTax;
    /**
     * Rate to the base currency; it is multiplied in directly, or divided by when indirectExRate
     * is set.
     */
    private BigDecimal exChangeRate;
    private boolean indirectExRate;
    /**
     * Decimal places for amounts in the settlement currency; currencyAmtPrecision gives the same
     * for the base currency.
     */
    private int settleAmtPrecision;
    private int currencyAmtPrecision;
    /**
     * Whether prices include tax: true works from priceAndTax, false from price.
     */
    private boolean tax;
    /**
     * When set, the amounts entered on the row drive the calculation and prices are derived from
     * them, instead of the other way round.
     */
    private boolean inputamount;

    /**
     * Ten result keys are mapped to their default entry field names; keys are upper case and field
     * names lower case.
     */
    public BillAmountInfo() {
        properytMapping.put("PRICE", "price");
        properytMapping.put("PRICEANDTAX", "priceandtax");
        properytMapping.put("AMOUNT", "amount");
        properytMapping.put("DISCOUNTAMOUNT", "discountamount");
        properytMapping.put("DISCOUNTRATE", "discountrate");
        properytMapping.put("TAXAMOUNT", "taxamount");
        properytMapping.put("AMOUNTANDTAX", "amountandtax");
        properytMapping.put("CURAMOUNT", "curamount");
        properytMapping.put("CURTAXAMOUNT", "curtaxamount");
        properytMapping.put("CURAMOUNTANDTAX", "curamountandtax");
    }

    /**
     * 计算结果对应的分录字段标识
     */
    public String getProperytMappingName(String key) {
        // Returns null for a key that was never mapped.
        return properytMapping.get(key);
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getPriceAndTax() {
        return priceAndTax;
    }

    public void setPriceAndTax(BigDecimal priceAndTax) {
        this.priceAndTax = priceAndTax;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public BigDecimal getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(BigDecimal discountRate) {
        this.discountRate = discountRate;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getAmountAndTax() {
        return amountAndTax;
    }

    public void setAmountAndTax(BigDecimal amountAndTax) {
        this.amountAndTax = amountAndTax;
    }

    public BigDecimal getExChangeRate() {
        return exChangeRate;
    }

    public void setExChangeRate(BigDecimal exChangeRate) {
        this.exChangeRate = exChangeRate;
    }

    public boolean getIndirectExRate() {
        return indirectExRate;
    }

    public void setIndirectExRate(boolean indirectExRate) {
        this.indirectExRate = indirectExRate;
    }

    public int getSettleAmtPrecision() {
        return settleAmtPrecision;
    }

    public void setSettleAmtPrecision(int settleAmtPrecision) {
        this.settleAmtPrecision = settleAmtPrecision;
    }

    public int getCurrencyAmtPrecision() {
        return currencyAmtPrecision;
    }

    public void setCurrencyAmtPrecision(int currencyAmtPrecision) {
        this.currencyAmtPrecision = currencyAmtPrecision;
    }

    public boolean isTax() {
        return tax;
    }

    public void setTax(boolean tax) {
        this.tax = tax;
    }

    public boolean isInputamount() {
        return inputamount;
    }

    public void setInputamount(boolean inputamount) {
        this.inputamount = inputamount;
    }
}
