/*
 * Maps the three applicability scopes to stored codes A, B and C, read back through getValue.
 */
package kd.scmc.conm.enums;

/**
 * 合同适用范围。
 */
public enum ContractSuitScopeEnum {

    /** 当前组织 */
    CURRENTORG("A"),
    /** 所有组织 */
    ALLORG("B"),
    /** 指定组织 */
    CHOSENORG("C");

    private final String value;

    ContractSuitScopeEnum(String value) {
        this.value = value;
    }

    /** 存储的编码 */
    public String getValue() {
        return value;
    }
}
