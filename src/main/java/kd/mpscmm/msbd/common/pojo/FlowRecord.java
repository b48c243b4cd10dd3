/*
 * A serializable holder for one flow record: which bill and entry it belongs to, the field
 * concerned, the BigDecimal flow amount, the settlement organization and a scene string. Every
 * setter returns the same instance, so a record can be built in one chained expression.
 */
package kd.mpscmm.msbd.common.pojo;

import java.io.Serializable;
import java.math.BigDecimal;

public class FlowRecord implements Serializable {

    /**
     * Fixed at 1. Serialized records stay readable across class changes only while this value and
     * the field layout are kept compatible.
     */
    private static final long serialVersionUID = 1L;

    private String entrySign;
    private long billId;
    private String billNumber;
    private long entryId;
    private int billSeq;
    private String field;
    /**
     * Stays null until setFlow is called, while the numeric fields start at 0. A reader must
     * therefore handle a missing amount separately from a zero amount.
     */
    private BigDecimal flow;
    private long settleOrgId;
    private String scene;

    public String getEntrySign() {
        return entrySign;
    }

    public long getBillId() {
        return billId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public long getEntryId() {
        return entryId;
    }

    public int getBillSeq() {
        return billSeq;
    }

    public String getField() {
        return field;
    }

    public BigDecimal getFlow() {
        return flow;
    }

    public long getSettleOrgId() {
        return settleOrgId;
    }

    public String getScene() {
        return scene;
    }

    /**
     * Returning this allows chaining, e.g. new
     * FlowRecord().setBillId(100L).setBillSeq(1).setFlow(BigDecimal.ONE) yields one record with
     * all three values set.
     */
    public FlowRecord setEntrySign(String entrySign) {
        this.entrySign = entrySign;
        return this;
    }

    public FlowRecord setBillId(long billId) {
        this.billId = billId;
        return this;
    }

    public FlowRecord setBillNumber(String billNumber) {
        this.billNumber = billNumber;
        return this;
    }

    public FlowRecord setEntryId(long entryId) {
        this.entryId = entryId;
        return this;
    }

    public FlowRecord setBillSeq(int billSeq) {
        this.billSeq = billSeq;
        return this;
    }

    public FlowRecord setField(String field) {
        this.field = field;
        return this;
    }

    public FlowRecord setFlow(BigDecimal flow) {
        this.flow = flow;
        return this;
    }

    public FlowRecord setSettleOrgId(long settleOrgId) {
        this.settleOrgId = settleOrgId;
        return this;
    }

    public FlowRecord setScene(String scene) {
        this.scene = scene;
        return this;
    }
}
