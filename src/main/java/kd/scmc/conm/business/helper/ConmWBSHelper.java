/*
 * Keeps a row's WBS and project fields consistent on a form. The F7 filter limits WBS choices to
 * the row's project, choosing a WBS writes its project into the row, and clearWBS empties the WBS.
 * A page-cache flag set around that write lets project-change handlers call
 * isWbsTriggeredProjectChange to tell a WBS-driven change from a manual one.
 */
package kd.scmc.conm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * WBS帮助类：WBS带出项目，手工改项目清空WBS
 */
public class ConmWBSHelper {
    private static final String WBS_CHANGE_PROJECT = "wbs_change_project";

    /**
     * WBS F7：行上已有项目时，只显示该项目的WBS
     */
    public static void beforeF7WBS(ListShowParameter showParameter, int rowIndex, IDataModel model, String projectField) {
        DynamicObject project = (DynamicObject) model.getValue(projectField, rowIndex);
        if (project != null) {
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("project", "=", project.getPkValue()));
        }
    }

    /**
     * 选择WBS后带出其项目；该项目变更标记为由WBS触发
     */
    public static void changeWBSWithProject(Object newValue, int rowIndex, IFormView view, String projectField) {
        if (newValue == null) {
            return;
        }
        DynamicObject project = ((DynamicObject) newValue).getDynamicObject("project");
        // The flag is set before setValue and removed in finally. Handlers run during setValue can
        // see it, and it never lingers if setValue throws.
        view.getPageCache().put(WBS_CHANGE_PROJECT, "true");
        try {
            // A WBS without a project clears the row's project.
            view.getModel().setValue(projectField, project == null ? null : project.getPkValue(), rowIndex);
        } finally {
            view.getPageCache().remove(WBS_CHANGE_PROJECT);
        }
    }

    public static boolean isWbsTriggeredProjectChange(IFormView view) {
        return "true".equals(view.getPageCache().get(WBS_CHANGE_PROJECT));
    }

    public static void clearWBS(int rowIndex, IFormView view, String wbsField) {
        view.getModel().setValue(wbsField, null, rowIndex);
    }
}
