/*
 * cid is the shift's id and sindex its index from the page's shift entry; sindex is 0 when that
 * shift is not on the page.
 */
package kd.mmc.pfcs.controller.model.headdto;

/**
 * 班次
 */
public class ShiftDTO {

    private long cid;
    private int sindex;

    public long getCid() {
        return cid;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    public int getSindex() {
        return sindex;
    }

    public void setSindex(int sindex) {
        this.sindex = sindex;
    }
}
