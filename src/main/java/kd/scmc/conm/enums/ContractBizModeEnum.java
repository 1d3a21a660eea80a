/*
 * Maps the unified-negotiation, separate-signing mode to stored code "B", which getValue returns.
 */
package kd.scmc.conm.enums;

/**
 * 合同业务模式。"A" 留给普通的单组织模式，调用方不引用，故未声明。
 */
public enum ContractBizModeEnum {

    /** 统谈分签 */
    UNIFIEDNEGO_SUBSIGN("B");

    private final String value;

    ContractBizModeEnum(String value) {
        this.value = value;
    }

    /** 存储的编码 */
    public String getValue() {
        return value;
    }
}
