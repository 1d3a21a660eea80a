/*
 * Maps filing states to stored codes, "A" not filed and "E" not enabled, read through getValue.
 */
package kd.scmc.conm.enums;

/**
 * 合同归档状态。未启用同确认状态，用 "E"。
 */
public enum FilingStatusEnum {

    /** 未归档 */
    UNFILED("A"),
    /** 未启用 */
    INACTIVE("E");

    private final String value;

    FilingStatusEnum(String value) {
        this.value = value;
    }

    /** 存储的编码 */
    public String getValue() {
        return value;
    }
}
