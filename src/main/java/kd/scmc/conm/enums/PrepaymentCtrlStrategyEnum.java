/*
 * Maps the full-prepayment control strategy to its stored code "A", the only strategy declared.
 */
package kd.scmc.conm.enums;

/**
 * 预收款控制策略。
 */
public enum PrepaymentCtrlStrategyEnum {

    /** 全额预收控制 */
    FULL_PREPAYMENT_LIMIT("A");

    private final String value;

    PrepaymentCtrlStrategyEnum(String value) {
        this.value = value;
    }

    /** 存储的编码 */
    public String getValue() {
        return value;
    }
}
