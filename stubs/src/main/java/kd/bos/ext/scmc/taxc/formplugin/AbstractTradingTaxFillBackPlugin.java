// Stand-in of the tax extension's fill-back form plug-in base; fillBack is the host's part.
package kd.bos.ext.scmc.taxc.formplugin;

import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.bos.standin.Store;

public abstract class AbstractTradingTaxFillBackPlugin extends AbstractBillPlugIn {
    protected abstract TaxcRecordFillBack synchTaxAmount(DynamicObject bill, String entryKey, List<DynamicObject> taxRecords);

    public void executeFillBackExt(DynamicObject billNew) {
    }

    /** Runs synchTaxAmount on a copy of the bill, writes the result to the form, then executeFillBackExt. */
    public void fillBack(String entryKey, List<DynamicObject> taxRecords) {
        IDataModel model = getModel();
        TaxcRecordFillBack fillBack = synchTaxAmount(Store.copy(model.getDataEntity(true), false), entryKey, taxRecords);
        model.beginInit();
        fillBack.getHeadValues().forEach(model::setValue);
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> values = fillBack.getEntryValues().get(rows.get(i).getPkValue());
            int row = i;
            if (values != null) {
                values.forEach((k, v) -> model.setValue(k, v, row));
            }
        }
        model.endInit();
        getView().updateView();
        executeFillBackExt(model.getDataEntity(true));
    }
}
