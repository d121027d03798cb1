/*
 * headId holds the column's date as yyyy-MM-dd text, and is set together with the inherited shift
 * id and index.
 */
package kd.mmc.pfcs.controller.model.headdto;

/**
 * 表头单元：日期下的班次
 */
public class BaseDTO extends ShiftDTO {

    private String headId;

    public String getHeadId() {
        return headId;
    }

    public void setHeadId(String headId) {
        this.headId = headId;
    }
}
