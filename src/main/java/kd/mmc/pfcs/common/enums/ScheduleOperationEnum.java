/*
 * Names the operations a bench request can carry; getValue is the lowercase key that the page
 * compares with a request's opKey when it applies the request.
 */
package kd.mmc.pfcs.common.enums;

/**
 * 排产工作台的操作
 */
public enum ScheduleOperationEnum {
    ADD("add"),
    UPDATE("update"),
    DELETE("delete"),
    LOCK("lock"),
    UNLOCK("unlock"),
    DROP("drop"),
    CANCELDROP("canceldrop");

    private final String value;

    ScheduleOperationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
