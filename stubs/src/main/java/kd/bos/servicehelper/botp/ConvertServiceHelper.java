// Stand-in of the host platform's conversion (push) service: one target bill per source bill,
// its head and entry rows (one per selected source row) filled from the source by field name.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.standin.Metadata;
import kd.bos.standin.Store;

public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        Map<Object, List<ListSelectedRow>> bills = new LinkedHashMap<>();
        args.getSelectedRows().forEach(r -> bills.computeIfAbsent(Store.pk(r.getPrimaryKeyValue()), k -> new ArrayList<>()).add(r));
        if (bills.isEmpty() || !Metadata.exists(args.getTargetEntityNumber())) {
            return fail(result, bills.isEmpty() ? "No source rows selected." : "No target entity " + args.getTargetEntityNumber() + ".");
        }
        for (Map.Entry<Object, List<ListSelectedRow>> bill : bills.entrySet()) {
            DynamicObject src = Store.get(args.getSourceEntityNumber(), bill.getKey());
            if (src == null) {
                return fail(result, "Source bill " + bill.getKey() + " of " + args.getSourceEntityNumber() + " not found.");
            }
            DynamicObject target = Metadata.of(args.getTargetEntityNumber()).newData();
            copy(src, target);
            for (DynamicProperty p : target.getDynamicObjectType().getProperties()) {
                if (!"entry".equals(p.getKind())) {
                    continue;
                }
                for (ListSelectedRow selected : bill.getValue()) {
                    DynamicObject srcRow = src.getDynamicObjectCollection(selected.getEntryEntityKey()).stream()
                            .filter(r -> Objects.equals(r.getPkValue(), Store.pk(selected.getEntryPrimaryKeyValue()))).findFirst().orElse(null);
                    if (srcRow != null) {
                        DynamicObject row = target.getDynamicObjectCollection(p.getName()).addNew();
                        copy(srcRow, row);
                        row.set("id", Store.newId());
                    }
                }
            }
            result.loadTargetDataObjects().add(target);
        }
        return result;
    }

    private static ConvertOperationResult fail(ConvertOperationResult result, String message) {
        result.loadTargetDataObjects().clear();
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }

    /** Same-named fields of the same kind (and base data) except ids and entries. */
    private static void copy(DynamicObject from, DynamicObject to) {
        for (DynamicProperty p : to.getDynamicObjectType().getProperties()) {
            DynamicProperty f = from.getDynamicObjectType().getProperty(p.getName());
            if (f != null && !"id".equals(p.getName()) && !"entry".equals(p.getKind()) && p.getKind().equals(f.getKind())
                    && Objects.equals(p.getBaseEntityId(), f.getBaseEntityId()) && !"mref".equals(p.getKind())) {
                to.set(p.getName(), from.getRaw(p.getName()));
            }
        }
    }
}
