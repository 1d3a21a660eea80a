/*
 * Static helpers for contract plugins: emptiness checks overloaded by static type, a change test
 * for field-change events, and URL encoding. isRealChanged relies on isNull(Object), which sends
 * strings to the String overload, so the text "null" counts as empty there too.
 */
package kd.scmc.conm.utils;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;

/**
 * 合同插件共用的小工具。
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    /**
     * 值为空：null、空白字符串、空集合都算空。
     */
    public static boolean isNull(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            // Overloads are chosen by static type, so a String passed as Object needs this cast to
            // get the blank and "null" checks.
            return isNull((String) value);
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        // Any other value, such as a BigDecimal zero or a DynamicObject, counts as set.
        return false;
    }

    /**
     * 字符串为空：null、空白，或 String.valueOf(null) 得到的 "null"（SalContractPlugin 就这样传入控制环节）。
     */
    public static boolean isNull(String value) {
        return value == null || value.trim().isEmpty() || "null".equals(value);
    }

    /**
     * 基础资料为空。
     */
    public static boolean isNull(DynamicObject value) {
        return value == null;
    }

    /**
     * 列表为空：null 或没有元素。
     */
    public static boolean isNull(List<?> value) {
        return value == null || value.isEmpty();
    }

    /**
     * 值是否真正改变。新旧都为空、基础资料主键相同、金额数值相等（compareTo）都算没变。
     */
    public static boolean isRealChanged(ChangeData changeData) {
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        // Example: old null and new "  " are both empty, so no change is reported.
        if (isNull(newValue) && isNull(oldValue)) {
            return false;
        }
        if (newValue instanceof DynamicObject && oldValue instanceof DynamicObject) {
            Object newPk = ((DynamicObject) newValue).getPkValue();
            Object oldPk = ((DynamicObject) oldValue).getPkValue();
            // Without both keys, the test falls back to whether the two objects are the same
            // instance.
            if (newPk == null || oldPk == null) {
                return newValue != oldValue;
            }
            return !newPk.equals(oldPk);
        }
        if (newValue instanceof BigDecimal && oldValue instanceof BigDecimal) {
            // compareTo ignores scale, so 1.0 and 1.00 count as unchanged, which equals would not
            // do.
            return ((BigDecimal) newValue).compareTo((BigDecimal) oldValue) != 0;
        }
        return !Objects.equals(newValue, oldValue);
    }

    /**
     * 按给定字符集做 URL 编码，null 原样返回。
     */
    public static String urlEncode(String value, String charset) {
        if (value == null) {
            return null;
        }
        // Charset.forName throws for an unknown charset name.
        return URLEncoder.encode(value, Charset.forName(charset));
    }
}
