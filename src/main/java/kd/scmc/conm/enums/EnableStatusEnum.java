/*
 * Maps the enabled state of master data to its stored code, the digit text "1".
 */
package kd.scmc.conm.enums;

/**
 * 基础资料使用状态。
 */
public enum EnableStatusEnum {

    /** 可用 */
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    /** 存储的编码 */
    public String getValue() {
        return value;
    }
}
