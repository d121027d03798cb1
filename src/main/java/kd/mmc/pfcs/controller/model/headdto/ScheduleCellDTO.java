/*
 * Describes one plan as a bench cell, filled from a plan row. planName takes the row's bill
 * number, seq its position in the cell, status the plan's status code, and noCapacity whether the
 * plan is left out of capacity sums; the inherited headId and shift fields give its column. The
 * test's request bodies send this shape as JSON for the plans to copy, delete or change status.
 */
package kd.mmc.pfcs.controller.model.headdto;

import java.math.BigDecimal;

/**
 * 单元格中的排产计划
 */
public class ScheduleCellDTO extends BaseDTO {

    private long planId;
    private String planName;
    private BigDecimal planQty;
    private long orderId;
    private long resourceId;
    private int seq;
    private String status;
    private boolean noCapacity;

    public long getPlanId() {
        return planId;
    }

    public void setPlanId(long planId) {
        this.planId = planId;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public BigDecimal getPlanQty() {
        return planQty;
    }

    public void setPlanQty(BigDecimal planQty) {
        this.planQty = planQty;
    }

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public long getResourceId() {
        return resourceId;
    }

    public void setResourceId(long resourceId) {
        this.resourceId = resourceId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isNoCapacity() {
        return noCapacity;
    }

    public void setNoCapacity(boolean noCapacity) {
        this.noCapacity = noCapacity;
    }
}
