/*
 * Maps approval states to stored codes A, B and E; getValue returns the code, not the constant's
 * name.
 */
package kd.scmc.conm.enums;

/**
 * 合同审批状态。未启用同确认状态，用 "E"。
 */
public enum BizReviewStatusEnum {

    /** 未审批 */
    UNREVIEW("A"),
    /** 审批通过 */
    PASS("B"),
    /** 未启用 */
    INACTIVE("E");

    private final String value;

    BizReviewStatusEnum(String value) {
        this.value = value;
    }

    /** 存储的编码 */
    public String getValue() {
        return value;
    }
}
