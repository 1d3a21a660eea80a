/*
 * Maps the contract change status to its stored one-letter code; only the changing state "B" is
 * declared.
 */
package kd.scmc.conm.enums;

/**
 * 合同变更状态。"A" 是未变更的初始状态，调用方不引用，故未声明。
 */
public enum BizChangeStatusEnum {

    /** 变更中 */
    CHANGING("B");

    private final String value;

    BizChangeStatusEnum(String value) {
        this.value = value;
    }

    /** 存储的编码 */
    public String getValue() {
        return value;
    }
}
