/*
 * Opens the form named in a WebOffice browser parameter from the current view. The parameter's own
 * params map is passed unchanged as the new form's custom parameters.
 */
package kd.scmc.conm.business.helper;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;

/**
 * 打开 WebOffice 编辑表单
 */
public class WebOfficeShowHelper {

    /** 打开参数中的表单，参数作为自定义参数传入 */
    public static void showEditForm(IFormView view, WebOfficeBrowserParam param) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(param.getFormId());
        parameter.setCustomParams(param.getParams());
        view.showForm(parameter);
    }
}
