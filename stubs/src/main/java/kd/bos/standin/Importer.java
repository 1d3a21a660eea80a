// Part of the host stand-in: the import service. Per form: initImportData with all rows; per
// row: beforeImportData (a cancel skips the row, its messages are collected), a new bill built
// from the row (refs given by id, number or name, as {"id": 1}/{"number": "S1"} or plain),
// afterCreateNewData, afterImportData (unless turned off), then save. The plug-ins and the page
// cache are shared by all rows, as on one import page.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class Importer {
    private final List<String> messages = new ArrayList<>();
    private final List<Object> saved = new ArrayList<>();

    private Importer() {
    }

    /** Imports the rows into the form; read the cancel messages and the saved pks. */
    public static Importer run(String formId, List<Map<String, Object>> rows) {
        Importer result = new Importer();
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        FormView view = new FormView(Metadata.of(formId), parameter);
        Host.start(view, parameter);
        List<AbstractFormPlugin> plugins = view.getPlugins();
        InitImportDataEventArgs init = new InitImportDataEventArgs(rows);
        plugins.forEach(p -> p.initImportData(init));
        for (Map<String, Object> row : rows) {
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(row);
            plugins.forEach(p -> p.beforeImportData(before));
            result.messages.addAll(before.getCancelMessages());
            if (before.isCancel()) {
                continue;
            }
            DynamicObject bill = view.getMeta().newData();
            fill(bill, row);
            view.getFormModel().setDataEntity(bill);
            EventObject e = new EventObject(view);
            plugins.forEach(p -> p.afterCreateNewData(e));
            if (before.isFireAfterImportData()) {
                ImportDataEventArgs after = new ImportDataEventArgs(row);
                plugins.forEach(p -> p.afterImportData(after));
            }
            result.saved.add(Store.save(view.getModel().getDataEntity(true)));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject obj, Map<String, Object> values) {
        for (Map.Entry<String, Object> v : values.entrySet()) {
            DynamicProperty p = obj.getDynamicObjectType().getProperty(v.getKey());
            if (p == null) {
                continue;
            }
            if ("entry".equals(p.getKind()) || "mref".equals(p.getKind())) {
                for (Object item : (List<Object>) v.getValue()) {
                    DynamicObject row = obj.getDynamicObjectCollection(p.getName()).addNew();
                    row.set("id", Store.newId());
                    if ("mref".equals(p.getKind())) {
                        row.set("fbasedataid", ref(p.getBaseEntityId(), item));
                    } else {
                        fill(row, (Map<String, Object>) item);
                    }
                }
            } else {
                obj.set(p.getName(), "ref".equals(p.getKind()) ? ref(p.getBaseEntityId(), v.getValue()) : v.getValue());
            }
        }
    }

    private static Object ref(String entity, Object value) {
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (map.get("id") != null) {
                return map.get("id");
            }
            String key = map.get("number") != null ? "number" : "name";
            return map.get(key) == null ? null : pk(entity, key, map.get(key));
        }
        return value instanceof String ? pk(entity, "number", value) : value;
    }

    private static Object pk(String entity, String key, Object value) {
        DynamicObject found = BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter[]{new QFilter(key, "=", value)});
        return found == null ? null : found.getPkValue();
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<Object> getSaved() {
        return saved;
    }
}
