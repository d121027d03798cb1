/*
 * Carries one schedule request for the bench page. opKey picks the operation by a
 * ScheduleOperationEnum value and planId names the plan. The line, resource, class, date, seq and
 * qty fields give the plan's place and amount, and are copied onto a plan row when the page adds
 * or updates it. An orderId of 0 means no production order, which skips the order's quantity
 * limit.
 */
package kd.mmc.pfcs.common.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 请求交给工作台页面处理的排产计划
 */
public class ScheduleTableInteractModel {

    /**
     * Matched against ScheduleOperationEnum.getValue(); a key that matches none changes nothing
     * when the request is applied.
     */
    private String opKey;
    private long planId;
    private long orderId;
    private long lineId;
    private long resourceId;
    private long classId;
    private Date date;
    private int scheduleSeq;
    /**
     * Must be non-null before validation, which reads its sign.
     */
    private BigDecimal scheduleQty;

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public long getPlanId() {
        return planId;
    }

    public void setPlanId(long planId) {
        this.planId = planId;
    }

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public long getLineId() {
        return lineId;
    }

    public void setLineId(long lineId) {
        this.lineId = lineId;
    }

    public long getResourceId() {
        return resourceId;
    }

    public void setResourceId(long resourceId) {
        this.resourceId = resourceId;
    }

    public long getClassId() {
        return classId;
    }

    public void setClassId(long classId) {
        this.classId = classId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getScheduleSeq() {
        return scheduleSeq;
    }

    public void setScheduleSeq(int scheduleSeq) {
        this.scheduleSeq = scheduleSeq;
    }

    public BigDecimal getScheduleQty() {
        return scheduleQty;
    }

    public void setScheduleQty(BigDecimal scheduleQty) {
        this.scheduleQty = scheduleQty;
    }
}
