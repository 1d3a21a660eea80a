/*
 * Maps confirmation states to the one-letter codes A, B or E kept in the contract field, returned
 * by getValue.
 */
package kd.scmc.conm.enums;

/**
 * 合同确认状态（合作协同）。"E" 未启用与导入插件重置确认状态时写入的值一致。
 */
public enum BizConfirmStatusEnum {

    /** 磋商中 */
    CONSULT("A"),
    /** 已确认 */
    CONFIRM("B"),
    /** 未启用 */
    INACTIVE("E");

    private final String value;

    BizConfirmStatusEnum(String value) {
        this.value = value;
    }

    /** 存储的编码 */
    public String getValue() {
        return value;
    }
}
