/*
 * Adds to a schedule request the plan's material, units, organization, status, bill number and
 * no-capacity flag. The page copies the material, units and organization onto a new plan only when
 * the plan's order is not found among the page's orders, as for a hand-made plan with order 0.
 * Lists of these are what the delete, lock and unlock validators filter.
 */
package kd.mmc.pfcs.common.model;

/**
 * 带物料、单位、组织与状态的排产计划，用于批量操作与手工计划的复制
 */
public class ScheduleTableInteractModelEXT extends ScheduleTableInteractModel {

    private long materialId;
    private long unitId;
    private long baseUnitId;
    private long orgId;
    private String status;
    private String billNo;
    private Boolean noCapacity;

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public long getBaseUnitId() {
        return baseUnitId;
    }

    public void setBaseUnitId(long baseUnitId) {
        this.baseUnitId = baseUnitId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setNoCapacity(Boolean noCapacity) {
        this.noCapacity = noCapacity;
    }
}
