/*
 * Bill statuses; AUDIT gives code "C", the status used by the test and example bills.
 */
package kd.fi.arapcommon.enums;

/**
 * 单据状态。
 */
public enum BillStatusEnum {

    /** 已审核 */
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
