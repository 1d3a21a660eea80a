/*
 * Maps bill status to its stored code; only the audited state "C" is declared.
 */
package kd.scmc.conm.enums;

/**
 * 单据状态（A 暂存，B 已提交，C 已审核）。
 */
public enum StatusEnum {

    /** 已审核 */
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    /** 存储的编码 */
    public String getValue() {
        return value;
    }
}
