/*
 * Drives a confirm-then-act flow for template fields on a form plugin. The plugin calls preCheck
 * from its change handler with a condition such as isSignAttachmentBinded. preCheck stores the old
 * value's key in the page cache and shows a yes/no dialog whose answer reaches the plugin under
 * callBackId. The plugin then calls deleteTempAttachment or rollbackFieldByCache, and
 * rollbackFieldByCache consumes the cached key.
 */
package kd.scmc.conm.business.helper;

import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 模板字段（类型、模板、版本）变更的二次确认：签章附件已由暂存的合同文本生成时，变更前先确认，
 * 确认则删除暂存文本，取消则按缓存的旧值回滚。
 */
public class TplFieldChangeConfirmHelper {

    /**
     * 条件成立时把旧值主键放入页面缓存 cacheKey，弹出确认（回调 callBackId）并返回 true。
     */
    public static boolean preCheck(IFormView view, IDataModel model, AbstractFormPlugin plugin, String field, Object oldValue,
            String callBackId, String cacheKey, Predicate<IDataModel> condition) {
        // When the condition fails, nothing is cached and false lets the change go ahead.
        if (!condition.test(model)) {
            return false;
        }
        // A DynamicObject is reduced to its primary key and other values are kept as they are.
        // Null is cached as an empty string, which rollback turns back into null.
        Object oldPk = oldValue instanceof DynamicObject ? ((DynamicObject) oldValue).getPkValue() : oldValue;
        view.getPageCache().put(cacheKey, oldPk == null ? "" : oldPk.toString());
        view.showConfirm(ResManager.loadKDString("签章附件已根据当前合同文本生成，修改后将清除暂存的合同文本，是否继续？",
                        "TplFieldChangeConfirmHelper_0", "scmc-conm-formplugin"),
                MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(callBackId, plugin));
        // True means a dialog has been shown and the outcome arrives through the callback.
        return true;
    }

    /** 单据已有签章附件，且有暂存的合同文本 */
    public static boolean isSignAttachmentBinded(IDataModel model) {
        // Both panels must hold at least one record, and each check runs its own attachment query.
        return !attachments(model, "signattachment").isEmpty() && !attachments(model, "tempattachment").isEmpty();
    }

    /** 删除单据暂存的合同文本 */
    public static void deleteTempAttachment(IDataModel model) {
        DynamicObject bill = model.getDataEntity();
        for (DynamicObject att : attachments(model, "tempattachment")) {
            // Each temporary attachment is removed by its fnumber under the bill's entity name and
            // key.
            AttachmentServiceHelper.remove(bill.getDataEntityType().getName(), bill.getPkValue(), att.getString("fnumber"));
        }
    }

    /** 按页面缓存中的旧值回滚字段，不再触发值更新事件 */
    public static void rollbackFieldByCache(IFormView view, IDataModel model, String field, String cacheKey) {
        String old = view.getPageCache().get(cacheKey);
        // The key is removed before the value is restored, so a second rollback with the same key
        // sets the field to null.
        view.getPageCache().remove(cacheKey);
        // setValue is wrapped in beginInit and endInit so the restore does not raise the change
        // event again and reopen the confirmation.
        model.beginInit();
        // Long.valueOf fits only fields keyed by long ids; a non-numeric cached value throws
        // NumberFormatException.
        model.setValue(field, StringUtils.isEmpty(old) ? null : Long.valueOf(old));
        model.endInit();
        // The view is refreshed explicitly for this field after the silent set.
        view.updateView(field);
    }

    /**
     * Same bos_attachment filter as FileHelper.getAttachmentFile, but it reads only id and
     * fnumber, unsorted.
     */
    private static DynamicObjectCollection attachments(IDataModel model, String panel) {
        DynamicObject bill = model.getDataEntity();
        QFilter filter = new QFilter("finterid", "=", String.valueOf(bill.getPkValue()))
                .and(new QFilter("fbilltype", "=", bill.getDataEntityType().getName()))
                .and(new QFilter("fattachmentpanel", "=", panel));
        return QueryServiceHelper.query("bos_attachment", "id,fnumber", filter.toArray());
    }
}
