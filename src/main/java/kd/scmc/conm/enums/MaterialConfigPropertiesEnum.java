/*
 * Maps the configured-item material property to its stored code "B", the only one declared.
 */
package kd.scmc.conm.enums;

/**
 * 物料配置属性。"A" 留给普通件，调用方不引用，故未声明。
 */
public enum MaterialConfigPropertiesEnum {

    /** 配置件 */
    CONFIG("B");

    private final String value;

    MaterialConfigPropertiesEnum(String value) {
        this.value = value;
    }

    /** 存储的编码 */
    public String getValue() {
        return value;
    }
}
