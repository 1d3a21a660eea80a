/*
 * Maps execution-control options to codes A to G; D, E and F combine the single checks A, B and C,
 * and G turns control off.
 */
package kd.scmc.conm.enums;

/**
 * 合同类型的执行控制方式。
 */
public enum ExcuteControlEnum {

    /** 控制金额 */
    AMOUNT("A"),
    /** 控制数量 */
    QTY("B"),
    /** 控制单价 */
    PRICE("C"),
    /** 控制金额和数量 */
    AMOUNT_QTY("D"),
    /** 控制金额和单价 */
    AMOUNT_PRICE("E"),
    /** 控制金额、数量和单价 */
    AMOUNT_QTY_PRICE("F"),
    /** 不控制 */
    NOCONTROL("G");

    private final String value;

    ExcuteControlEnum(String value) {
        this.value = value;
    }

    /** 存储的编码 */
    public String getValue() {
        return value;
    }
}
