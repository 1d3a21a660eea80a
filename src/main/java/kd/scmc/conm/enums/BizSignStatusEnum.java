/*
 * Maps signing states to stored codes A, B and E; compare fields with getValue, since names differ
 * from codes.
 */
package kd.scmc.conm.enums;

/**
 * 合同签署状态。未启用同确认状态，用 "E"。
 */
public enum BizSignStatusEnum {

    /** 未签署 */
    UNSIGN("A"),
    /** 已签署 */
    SIGN("B"),
    /** 未启用 */
    INACTIVE("E");

    private final String value;

    BizSignStatusEnum(String value) {
        this.value = value;
    }

    /** 存储的编码 */
    public String getValue() {
        return value;
    }
}
