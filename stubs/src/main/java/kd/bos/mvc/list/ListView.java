// Stand-in of the host platform's list view: a form view over a bill's list, with the rows the
// user selects; its operations run over the selected rows.
package kd.bos.mvc.list;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Metadata;

public class ListView extends FormView {
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListDataProvider listDataProvider;

    public ListView(ListShowParameter parameter) {
        super(Metadata.of(parameter.getBillFormId()), parameter);
    }

    public String getEntityTypeId() {
        return getMeta().getName();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The user selects the rows with these pks. */
    public void selectRows(Object... pks) {
        selectedRows = new ListSelectedRowCollection(pks);
    }

    /** The user selects all rows: the list's data provider gives them. */
    public void selectAll() {
        selectedRows = listDataProvider.getSelectedAllRows();
    }

    public ListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }

    /** As the host does, a business exception aborts the operation and is shown as an error. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        try {
            return super.invokeOperation(operateKey, option);
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            return result;
        }
    }

    @Override
    protected FormOperate newOperate(String operateKey, OperateOption option) {
        FormOperate operate = super.newOperate(operateKey, option);
        operate.setListSelectedData(selectedRows);
        return operate;
    }
}
