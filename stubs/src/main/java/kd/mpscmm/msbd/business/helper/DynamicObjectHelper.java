// Stand-in of the master-data module's DynamicObjectHelper: field values of a bill by key path,
// as display text when asked (base data by name, else number; decimals plain; dates yyyy-MM-dd).
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectHelper {
    /** The value at a key path of the head ("supplier.name"); null when the path is unknown. */
    public static Object getValue4Head(DynamicObject bill, String fieldKey, Boolean format) {
        Object v = bill;
        for (String key : fieldKey.split("\\.")) {
            if (!(v instanceof DynamicObject) || !((DynamicObject) v).containsProperty(key)) {
                return null;
            }
            v = ((DynamicObject) v).get(key);
        }
        return Boolean.TRUE.equals(format) ? text(v) : v;
    }

    /** One array per row of the entry, the fields' values in order (String[] when formatted); null without the entry. */
    public static List<Object[]> getValue4Entry(DynamicObject bill, String entryKey, List<String> fields, Boolean format) {
        if (!bill.containsProperty(entryKey)) {
            return null;
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            Object[] values = Boolean.TRUE.equals(format) ? new String[fields.size()] : new Object[fields.size()];
            for (int i = 0; i < fields.size(); i++) {
                values[i] = getValue4Head(row, fields.get(i), format);
            }
            rows.add(values);
        }
        return rows;
    }

    private static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObjectCollection) {
            StringJoiner names = new StringJoiner(",");
            for (DynamicObject item : (DynamicObjectCollection) v) {
                names.add(text(item.containsProperty("fbasedataid") ? item.get("fbasedataid") : item));
            }
            return names.toString();
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            String name = d.containsProperty("name") ? d.getString("name") : null;
            return name != null && !name.isEmpty() ? name : d.containsProperty("number") ? d.getString("number") : String.valueOf(d.getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) v) : v.toString();
    }
}
