// Stand-in of the host platform's SQL access: applies statements of the form
// "update t_<entity> set f<field> = ?, ... where fid = ?" to the in-memory store.
package kd.bos.db;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class DB {
    private static final Pattern UPDATE = Pattern.compile("(?i)\\s*update\\s+t_(\\w+)\\s+set\\s+(.+?)\\s+where\\s+fid\\s*=\\s*\\?\\s*");

    /**
     * The route is ignored and only the in-memory store changes, while the platform's DB runs the
     * batch on the route's database.
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        Matcher m = UPDATE.matcher(sql);
        if (!m.matches()) {
            throw new IllegalArgumentException("Unsupported SQL: " + sql);
        }
        String[] sets = m.group(2).split(",");
        int[] counts = new int[params.size()];
        for (int i = 0; i < params.size(); i++) {
            Object[] values = params.get(i);
            DynamicObject row = Store.get(m.group(1), values[sets.length]);
            if (row == null) {
                continue;
            }
            for (int s = 0; s < sets.length; s++) {
                String field = sets[s].split("=")[0].trim().substring(1);
                row.set(field, values[s]);
            }
            Store.save(row);
            counts[i] = 1;
        }
        return counts;
    }
}
