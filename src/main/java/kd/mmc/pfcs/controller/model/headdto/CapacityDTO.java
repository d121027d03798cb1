/*
 * occupyQty is the summed quantity of the plans that count against capacity in one date and shift
 * column; it is zero when there are none.
 */
package kd.mmc.pfcs.controller.model.headdto;

import java.math.BigDecimal;

/**
 * 班次的产能占用
 */
public class CapacityDTO extends BaseDTO {

    private BigDecimal occupyQty;

    public BigDecimal getOccupyQty() {
        return occupyQty;
    }

    public void setOccupyQty(BigDecimal occupyQty) {
        this.occupyQty = occupyQty;
    }
}
