// Stand-in of the contract-common module's MetaDataHelper: column headings of entry fields.
package kd.mpscmm.mscon.common.utils;

import java.util.List;

import kd.bos.entity.BillEntityType;

public class MetaDataHelper {
    /** A heading per field: the field it starts from (the stand-in metadata has no field captions). */
    public static String[] getEntryTableHead(BillEntityType type, List<String> fields) {
        String[] head = new String[fields.size()];
        for (int i = 0; i < head.length; i++) {
            head[i] = fields.get(i).split("\\.")[0];
        }
        return head;
    }
}
