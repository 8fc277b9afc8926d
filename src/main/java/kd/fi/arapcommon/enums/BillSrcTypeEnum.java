/*
 * Bill source types; getValue gives the stored code, "EAS" for FROMEAS.
 */
package kd.fi.arapcommon.enums;

/**
 * 单据来源类型。
 */
public enum BillSrcTypeEnum {

    /** EAS集成方案同步 */
    FROMEAS("EAS");

    private final String value;

    BillSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
