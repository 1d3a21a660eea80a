// Stand-in of the host platform's query filter, evaluated in memory over data objects:
// =, <>, >, >=, <, <=, in, not in, like (with %), is null; dotted paths follow references
// and entries (a filter on an entry field holds when any row matches). and/or change this
// filter and return it.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Whether the object meets all given filters. */
    public static boolean matchesAll(DynamicObject obj, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Conditions joined left to right, as they were added. */
    public boolean test(DynamicObject obj) {
        boolean result = testOwn(obj);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(obj);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testOwn(DynamicObject obj) {
        List<Object> found = new ArrayList<>();
        collect(obj, property, found);
        if (found.isEmpty()) {
            found.add(null);
        }
        for (Object v : found) {
            if (compare(v)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object obj, String path, List<Object> found) {
        if (obj instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) obj) {
                collect(row, path, found);
            }
            return;
        }
        if (!(obj instanceof DynamicObject)) {
            return;
        }
        DynamicObject o = (DynamicObject) obj;
        if (o.containsProperty(path)) {
            found.add(o.get(path));
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        DynamicProperty p = o.getDynamicObjectType().getProperty(head);
        if (p == null) {
            if (dot < 0 && o.getDynamicObjectType().getProperty(path + "_id") != null) {
                found.add(o.get(path + "_id"));
            } else if (dot < 0 && path.endsWith("_id") && o.containsProperty(path.substring(0, path.length() - 3))) {
                found.add(o.get(path.substring(0, path.length() - 3))); // "ref_id": the ref's pk
            }
            return;
        }
        if (dot < 0) {
            found.add(o.get(head));
        } else {
            collect(o.get(head), path.substring(dot + 1), found);
        }
    }

    static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }

    /** Compares two plain values: numbers by value (also a number against its text), else as text. */
    static int compareValues(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }

    private static boolean isEmpty(Object v) {
        v = plain(v);
        return v == null || "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0 && !(v instanceof BigDecimal));
    }

    private boolean compare(Object v) {
        switch (cp) {
            case QCP.is_null:
                return isEmpty(v);
            case QCP.is_notnull:
                return !isEmpty(v);
            case QCP.in:
            case QCP.not_in:
                boolean in = false;
                for (Object item : items(value)) {
                    if (v != null && item != null && compareValues(v, item) == 0) {
                        in = true;
                        break;
                    }
                }
                return QCP.in.equals(cp) == in;
            case QCP.like:
            case "not like":
                String pattern = String.valueOf(value).replace("\\", "\\\\").replace(".", "\\.").replace("%", ".*").replace("_", ".");
                boolean like = v != null && String.valueOf(plain(v)).matches("(?s)" + pattern);
                return QCP.like.equals(cp) == like;
            default:
                if (v == null && value instanceof Number) {
                    v = 0L;
                }
                if (v == null || value == null) {
                    return "<>".equals(cp) || "!=".equals(cp) ? (v == null) != (value == null) : v == value && "=".equals(cp);
                }
                int c = compareValues(v, value);
                switch (cp) {
                    case "=":
                        return c == 0;
                    case "<>": case "!=":
                        return c != 0;
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        throw new IllegalArgumentException("Unknown compare " + cp);
                }
        }
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return value == null ? List.of() : List.of(value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + property + " " + cp + " " + value + ")");
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return sb.toString();
    }
}
