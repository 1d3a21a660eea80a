/*
 * Maps the terminated state to its stored code "B"; getValue returns that letter, never the
 * constant name.
 */
package kd.scmc.conm.enums;

/**
 * 合同终止状态。"A" 是未终止的初始状态，调用方不引用，故未声明。
 */
public enum BizTerminateStatusEnum {

    /** 已终止 */
    TERMINATE("B");

    private final String value;

    BizTerminateStatusEnum(String value) {
        this.value = value;
    }

    /** 存储的编码 */
    public String getValue() {
        return value;
    }
}
