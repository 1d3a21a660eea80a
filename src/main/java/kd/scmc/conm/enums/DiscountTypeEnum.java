/*
 * Maps row discount types to stored codes; no discount is the literal text "NULL", not a Java
 * null, so compare with equals.
 */
package kd.scmc.conm.enums;

/**
 * 分录折扣方式。无折扣存为 "NULL"（MatContractTplPlugin 也直接写这个字面值）。
 */
public enum DiscountTypeEnum {

    /** 无折扣 */
    NULL("NULL"),
    /** 折扣率(%) */
    DISRATE("A"),
    /** 单位折扣额 */
    UNITDIS("B"),
    /** 折扣额（整行固定） */
    FIXEDDIS("C");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    /** 存储的编码 */
    public String getValue() {
        return value;
    }
}
