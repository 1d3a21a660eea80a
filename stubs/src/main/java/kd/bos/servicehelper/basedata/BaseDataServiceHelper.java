// Stand-in of the host platform's base-data service. Base data belongs to its createorg and
// is assigned to the orgs in its useorgs.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BaseDataServiceHelper {
    /** Base data of the entity that the org may use. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId).or(new QFilter("useorgs.fbasedataid", "=", orgId));
    }

    /** The unit and the units the material converts it to or from (bd_measureunitconv rows). */
    public static List<Long> getAssistMUListResult(Long materialId, Long srcmuId, String convertType) {
        List<Long> ids = new ArrayList<>(List.of(srcmuId));
        for (DynamicObject conv : Store.rows("bd_measureunitconv")) {
            long from = conv.getLong("measureunit");
            long to = conv.getLong("desmuid");
            if (conv.getLong("material") == materialId && (from == srcmuId || to == srcmuId)) {
                Long other = from == srcmuId ? to : from;
                if (!ids.contains(other)) {
                    ids.add(other);
                }
            }
        }
        return ids;
    }
}
