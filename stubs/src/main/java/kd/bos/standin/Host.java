// Part of the host stand-in: the runtime a caller drives in place of the host platform.
// open() builds a form's view and model from its metadata, creates its registered plug-ins
// and calls them in the host's order: preOpenForm, registerListener, initialize, then afterCreateNewData
// (new), afterLoadData (by pk) or afterCopyData (copy), beforeBindData, afterBindData.
package kd.bos.standin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

public final class Host {
    private static final Map<String, FormView> VIEWS = new HashMap<>();
    private static final Map<String, BiConsumer<FormView, OperationResult>> OPERATIONS = new HashMap<>();
    private static final AtomicLong PAGES = new AtomicLong();

    private Host() {
    }

    static void reset() {
        kd.bos.context.RequestContext.reset();
        kd.bos.fileservice.FileServiceFactory.reset();
        kd.bos.extplugin.PluginProxy.reset();
        VIEWS.clear();
        OPERATIONS.clear();
    }

    public static FormView view(String pageId) {
        return VIEWS.get(pageId);
    }

    /** Opens a new bill of the form. */
    public static FormView open(String formId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        return open(parameter);
    }

    /** Opens the stored bill with the given pk. */
    public static FormView open(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        return open(parameter);
    }

    /** Opens a form as shown with the parameter (a BillShowParameter's pk loads that bill). */
    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    /** Opens a new bill copied from the stored bill with the given pk. */
    public static FormView copy(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        return open(parameter, Store.get(formId, pk));
    }

    private static FormView open(FormShowParameter parameter, DynamicObject copyFrom) {
        FormView view = new FormView(Metadata.of(parameter.getFormId()), parameter);
        start(view, parameter);
        EventObject e = new EventObject(view);
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null) {
            DynamicObject data = Store.get(parameter.getFormId(), pk);
            if (data == null) {
                throw new IllegalArgumentException("No " + parameter.getFormId() + " with pk " + pk);
            }
            view.getFormModel().setDataEntity(data);
            view.getPlugins().forEach(p -> p.afterLoadData(e));
        } else if (copyFrom != null) {
            view.getFormModel().setDataEntity(copyOf(copyFrom));
            view.getPlugins().forEach(p -> p.afterCopyData(e));
        } else {
            view.getFormModel().setDataEntity(view.getMeta().newData());
            view.getPlugins().forEach(p -> p.afterCreateNewData(e));
        }
        bind(view);
        return view;
    }

    /** Registers the view, creates its plug-ins, preOpenForm, registerListener and initialize. */
    public static void start(FormView view, FormShowParameter parameter) {
        start(view, parameter, view.getMeta().plugins());
    }

    public static void start(FormView view, FormShowParameter parameter, List<String> plugins) {
        parameter.setPageId("page" + PAGES.incrementAndGet());
        VIEWS.put(parameter.getPageId(), view);
        for (String name : plugins) {
            view.getPlugins().add(newPlugin(name));
        }
        view.getPlugins().forEach(p -> p.setView(view));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        view.getPlugins().forEach(p -> p.preOpenForm(pre));
        EventObject e = new EventObject(view);
        view.getPlugins().forEach(p -> p.registerListener(e));
        view.getPlugins().forEach(AbstractFormPlugin::initialize);
    }

    /** beforeBindData, afterBindData, then each entry grid's data-bound event. */
    public static void bind(FormView view) {
        EventObject e = new EventObject(view);
        view.getPlugins().forEach(p -> p.beforeBindData(e));
        view.getPlugins().forEach(p -> p.afterBindData(e));
        for (String entry : view.getMeta().getType().getAllEntities().keySet()) {
            Control grid = view.getControl(entry);
            if (grid instanceof EntryGrid) {
                ((EntryGrid) grid).bindData();
            }
        }
    }

    public static AbstractFormPlugin newPlugin(String className) {
        try {
            return (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create plug-in " + className, e);
        }
    }

    private static DynamicObject copyOf(DynamicObject src) {
        DynamicObject copy = Store.copy(src, false);
        copy.set("id", 0L);
        clearIds(copy);
        return copy;
    }

    private static void clearIds(DynamicObject obj) {
        for (var p : obj.getDynamicObjectType().getProperties()) {
            if ("entry".equals(p.getKind())) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    row.set("id", Store.newId());
                    clearIds(row);
                }
            }
        }
    }

    /** Gives an operation an effect (or a failure) beyond the stand-in's defaults. */
    public static void onOperation(String operateKey, BiConsumer<FormView, OperationResult> effect) {
        OPERATIONS.put(operateKey, effect);
    }

    /**
     * Runs an operation that no plug-in cancelled: "save" writes the bill to the store,
     * "refresh" reloads it, "delete" deletes it; others succeed without effect unless one is
     * registered with onOperation.
     */
    public static void runOperation(FormView view, AbstractOperate operate, OperationResult result) {
        BiConsumer<FormView, OperationResult> effect = OPERATIONS.get(operate.getOperateKey());
        if (effect != null) {
            effect.accept(view, result);
            return;
        }
        DynamicObject data = view.getModel().getDataEntity();
        switch (operate.getOperateKey()) {
            case "save":
                result.getSuccessPkIds().add(Store.save(data));
                view.getModel().setDataChanged(false);
                break;
            case "refresh":
                if (Store.contains(data.getDataEntityType().getName(), data.getPkValue())) {
                    view.getFormModel().setDataEntity(Store.get(data.getDataEntityType().getName(), data.getPkValue()));
                }
                break;
            case "delete":
                Store.delete(data.getDataEntityType().getName(), data.getPkValue());
                break;
            default:
                // the stored bill it ran on is a success pk, as in the host
                if (Store.contains(data.getDataEntityType().getName(), data.getPkValue())) {
                    result.getSuccessPkIds().add(data.getPkValue());
                }
                break;
        }
    }
}
