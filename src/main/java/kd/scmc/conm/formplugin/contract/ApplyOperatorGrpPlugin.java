/*
 * Handles the handler and handling-department fields of the handler info card. On a new bill,
 * unless the page cache marks billcretype "1", both fields default to the current user and that
 * user's main org. Both F7 pickers are refused until an application org is chosen. The department
 * picker is narrowed to orgs found for that org plus the handler's main org. Changing the handler
 * resets the department to the new handler's main org, or clears it.
 */
package kd.scmc.conm.formplugin.contract;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.conm.utils.CommonUtils;

/**
 * 经办信息卡片的插件，用于经办人、经办部门的F7过滤及默认值
 */
public class ApplyOperatorGrpPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(ApplyOperatorGrpPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 经办人
        BasedataEdit operatorEdit = (BasedataEdit) this.getView().getControl("bizuser");
        // A listener is attached only when the form actually has the control.
        if (operatorEdit != null) {
            operatorEdit.addBeforeF7SelectListener(this);
        }
        // 经办部门
        BasedataEdit deptEdit = (BasedataEdit) this.getView().getControl("dept");
        if (deptEdit != null) {
            deptEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // billcretype 为 1 时不再默认当前登录人
        String billcretype = getPageCache().get("billcretype");
        if ("1".equals(billcretype)) {
            return;
        }
        IDataModel model = this.getModel();
        long userId = UserServiceHelper.getCurrentUserId();
        model.setValue("bizuser", userId);
        // The department follows the user's main org and may be set to null if none is returned.
        Long deptId = UserServiceHelper.getUserMainOrgId(userId);
        model.setValue("dept", deptId);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        String name = e.getProperty().getName();
        // 获取组织信息
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // 申请组织为空时不允许选择其他字段
        if (!"org".equals(name) && org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择申请组织。", "ApplyOperatorGrpPlugin_0", "scmc-conm-formplugin", new Object[0]));
            // Cancelling stops the F7 list from opening.
            e.setCancel(true);
            return;
        }
        switch (name) {
            case "dept":
                // The department candidates come from OrgUnitServiceHelper.getAllToOrg for the
                // selected application org.
                List<Long> deptIDs = OrgUnitServiceHelper.getAllToOrg("15", "01", (Long) org.getPkValue(), true);
                DynamicObject user = (DynamicObject) this.getModel().getValue("bizuser");
                if (user != null) {
                    Long userID = (Long) user.getPkValue();
                    Long deptID = UserServiceHelper.getUserMainOrgId(userID);
                    // The handler's main org is added so it stays selectable even when it is
                    // outside that list.
                    deptIDs.add(deptID);
                }
                // The filter is appended to the list's existing filters, so it only narrows the
                // selection.
                QFilter qFilter = new QFilter("id", QCP.in, deptIDs);
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
                break;
            // The handler picker gets no filter beyond the org check above.
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change-set entry is checked. Changes that CommonUtils.isRealChanged
        // rejects are ignored.
        if (!CommonUtils.isRealChanged(e.getChangeSet()[0])) {
            return;
        }
        String propName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (Objects.equals("bizuser", propName)) {
            // 经办人改变
            DynamicObject operator = (DynamicObject) newValue;
            if (operator == null) {
                // 经办人清空
                this.getModel().setValue("dept", (Long)null);
                return;
            }
            Long deptID = null;
            // A handler without a primary key leaves deptID null, which clears the department.
            Long userID = (Long) operator.getPkValue();
            if (userID != null) {
                deptID = UserServiceHelper.getUserMainOrgId(userID);
            }
            this.getModel().setValue("dept", deptID);
        }
    }
}
