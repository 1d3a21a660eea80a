/*
 * Fills default values into purchase contract bills made by a ct conversion just before they are
 * saved, handing the whole batch to BillBotpHelper.purContractDefValue.
 */
package kd.scmc.conm.formplugin.botp.ct;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;
import kd.scmc.conm.business.helper.BillBotpHelper;

/**
 * 采购合同的ct保存插件。
 */
public class CtPurConmConvertPlugin implements ICtSavePlugIn {

    @Override
    public void beforeSave(BeforeSaveEventArgs e) {
        ICtSavePlugIn.super.beforeSave(e);
        List<DynamicObject> bills = e.getDynamicObjects();
        // The helper gets every bill in this save batch in one call.
        BillBotpHelper.purContractDefValue(bills);
    }
}
