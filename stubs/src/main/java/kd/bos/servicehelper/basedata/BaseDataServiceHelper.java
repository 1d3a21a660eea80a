// Stand-in of the host platform's base-data service. Base data belongs to its createorg and
// is assigned to the orgs in its useorgs.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** Base data of the entity that the org may use. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId).or(new QFilter("useorgs.fbasedataid", "=", orgId));
    }
}
