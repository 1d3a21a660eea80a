// Stand-in of the maker's amount-plan context helper: the plan fields of a bill, and the plan
// columns its payment/receipt dimension splits by (a dimension's "dimfields", e.g. "wbs,project").
package kd.mpscmm.msbd.business.helper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.common.context.CommonContext;

public class AmountPlanContextHelper {
    private static final List<String> DIMS = Arrays.asList("supplier", "customer", "wbs", "project");

    public static CommonContext getContext(String entity) {
        boolean pay = MetadataServiceHelper.getDataEntityType(entity).findProperty("paycondition") != null;
        return pay ? new CommonContext(entity, "paycondition", "paydimension", "payentry", "totalallamount")
                : new CommonContext(entity, "reccondition", "recdimension", "payentry", "totalallamount");
    }

    /** The dimension keys of the bill's dimension; empty when it has none. */
    static List<String> dimFields(CommonContext context, DynamicObject bill) {
        DynamicObject dim = bill.containsProperty(context.getDimension()) ? bill.getDynamicObject(context.getDimension()) : null;
        String fields = dim == null ? "" : dim.getString("dimfields");
        return fields.isEmpty() ? List.of() : Arrays.asList(fields.split(","));
    }

    public static boolean hasDimensionConfigured(String entity, DynamicObject bill) {
        return !dimFields(getContext(entity), bill).isEmpty();
    }

    /** Shows the plan columns of the dimension's keys (a column ends with its key), hides the others. */
    public static void syncPlanColVisibility(IFormView view, DynamicObject bill) {
        MainEntityType type = view.getModel().getDataEntityType();
        CommonContext context = getContext(type.getName());
        List<String> dims = dimFields(context, bill);
        DynamicObjectType plan = type.getAllEntities().get(context.getPlanEntry());
        for (DynamicProperty p : plan.getProperties()) {
            for (String dim : DIMS) {
                if (p.getName().endsWith(dim)) {
                    view.setVisible(dims.contains(dim), p.getName());
                }
            }
        }
    }
}
