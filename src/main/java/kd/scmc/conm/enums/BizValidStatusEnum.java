/*
 * Maps the not-yet-effective state to its stored code "A", the only constant declared here.
 */
package kd.scmc.conm.enums;

/**
 * 合同生效状态。
 */
public enum BizValidStatusEnum {

    /** 未生效 */
    UNVALID("A");

    private final String value;

    BizValidStatusEnum(String value) {
        this.value = value;
    }

    /** 存储的编码 */
    public String getValue() {
        return value;
    }
}
