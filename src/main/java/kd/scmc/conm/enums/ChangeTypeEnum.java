/*
 * Maps the cancel change type of a change-bill row to its stored code "C", read through getValue.
 */
package kd.scmc.conm.enums;

/**
 * 变更单分录行的变更类型。
 */
public enum ChangeTypeEnum {

    /** 取消（分录变更类型为 "C" 的行不计入） */
    CANCEL("C");

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    /** 存储的编码 */
    public String getValue() {
        return value;
    }
}
