// Stand-in of the host platform's query service over the in-memory store: flat rows keyed by
// the selected names ("a.b" or "a.b as c"); selecting an entry's fields gives a row per entry
// row that meets the filters.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        String[] fields = selectFields.split(",");
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<String[]> columns = new ArrayList<>();
        for (String f : fields) {
            if (f.isBlank()) {
                continue;
            }
            String[] parts = f.trim().split("\\s+(?i)as\\s+");
            String alias = parts.length > 1 ? parts[1].trim() : parts[0].trim();
            columns.add(new String[]{parts[0].trim(), alias});
            rowType.addProperty(new DynamicProperty(alias, "any", null, null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject obj : BusinessDataServiceHelper.find(entity, filters)) {
            String entry = entryOf(obj, columns);
            if (entry == null) {
                result.add(row(rowType, obj, null, null, columns));
                continue;
            }
            for (DynamicObject entryRow : obj.getDynamicObjectCollection(entry)) {
                DynamicObject only = Store.copy(obj, true);
                only.getDynamicObjectCollection(entry).removeIf(r -> !r.getPkValue().equals(entryRow.getPkValue()));
                if (QFilter.matchesAll(only, filters)) {
                    result.add(row(rowType, obj, entry, entryRow, columns));
                }
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            java.util.Comparator<DynamicObject> order = null;
            for (String o : orderBy.trim().split("\\s*,\\s*")) {
                String[] by = o.split("\\s+");
                java.util.Comparator<DynamicObject> c = java.util.Comparator.comparing(
                        r -> r.containsProperty(by[0]) ? (Comparable) r.get(by[0]) : null, java.util.Comparator.nullsFirst(java.util.Comparator.naturalOrder()));
                c = by.length > 1 && "desc".equalsIgnoreCase(by[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            result.sort(order);
        }
        return result;
    }

    private static String entryOf(DynamicObject obj, List<String[]> columns) {
        for (String[] c : columns) {
            int dot = c[0].indexOf('.');
            DynamicProperty p = obj.getDynamicObjectType().getProperty(dot < 0 ? c[0] : c[0].substring(0, dot));
            if (p != null && "entry".equals(p.getKind())) {
                return p.getName();
            }
        }
        return null;
    }

    private static DynamicObject row(DynamicObjectType rowType, DynamicObject obj, String entry, DynamicObject entryRow, List<String[]> columns) {
        DynamicObject row = new DynamicObject(rowType);
        for (String[] c : columns) {
            Object v;
            if (entry != null && (c[0].equals(entry) || c[0].startsWith(entry + "."))) {
                v = c[0].equals(entry) ? entryRow.getPkValue() : entryRow.get(c[0].substring(entry.length() + 1));
            } else {
                v = obj.get(c[0]);
            }
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof ILocaleString) {
                v = v.toString();
            }
            row.set(c[1], v);
        }
        return row;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !BusinessDataServiceHelper.find(entity, filters).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return new DataSet(query(entity, selectFields, filters, orderBy));
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, orderBy);
        while (top >= 0 && rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return new DataSet(rows);
    }
}
