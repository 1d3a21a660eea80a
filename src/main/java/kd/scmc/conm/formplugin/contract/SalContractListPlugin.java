/*
 * Runs a series of upgrades when the sales contract list opens, then changes how the list's data
 * provider handles select-all. preOpenForm passes the contract bill keys and groups of field keys
 * to ChangeModelFieldMappingUpgradeHelper. The second and third calls, and the bill-type upgrade,
 * also pass a MsbdDbParamConst key. beforeCreateListDataProvider installs an anonymous
 * ListDataProvider that reads the view's show parameter at query time. In lookup mode, select-all
 * returns more than primary keys.
 */
package kd.scmc.conm.formplugin.contract;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelFieldMappingUpgradeHelper;
import kd.mpscmm.msbd.common.consts.MsbdDbParamConst;

/**
 * @Description 销售合同列表插件
 */
public class SalContractListPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 升级销售/采购合同的大写金额字段映射
        List<String> srcBills = Arrays.asList(new String[]{"conm_salcontract", "conm_purcontract"});
        // The three amount-in-words fields are upgraded for both the sales and the purchase
        // contract. This first call passes no parameter key, unlike the two calls after it.
        List<String> sourceFields = Arrays.asList(new String[]{"uppertotaltaxamount", "uppertotalamount", "uppertotalallamount"});
        ChangeModelFieldMappingUpgradeHelper.upgradeChangeModelFieldMappingParam(srcBills, sourceFields);
        // 销售合同收款维度、条件及项目相关字段数据升级
        List<String> srcSalTable = Collections.singletonList("conm_salcontract");
        List<String> payFields = Arrays.asList(new String[]{"recdimension", "reccondition", "project", "wbs", "recwbs", "recproject"});
        // Each call gets a single-bill list for conm_salcontract with its own field group and its
        // own parameter key.
        ChangeModelFieldMappingUpgradeHelper.upgradeChangeModelFieldMappingParam(srcSalTable, payFields,
                MsbdDbParamConst.UPGRADE_CONM_RECDIMENSION_CONDI);
        // 升级【销售合同】单的相关字段映射数据，如果未升级过，在加载表单时执行升级
        List<String> srcSalBills = Collections.singletonList("conm_salcontract");
        List<String> projectFields = Arrays.asList(new String[]{"bizwbssrcenitiy", "shipmentinvoice", "billingplantype", "iscontrolqty","deliverratedown","deliverrateup","deliverqtydown","deliverbaseqtydown","deliverqtyup","deliverbaseqtyup","arjoinamount","joindeliverqty","joindeliverbaseqty"});
        ChangeModelFieldMappingUpgradeHelper.upgradeChangeModelFieldMappingParam(srcSalBills, projectFields,
                MsbdDbParamConst.UPGRADE_SALCONM_PROJECT);

        // 销售合同的合同类型升级
        Map<Long, Long> billTypeMap = new HashMap<>(4);
        // 旧合同类型 =》 新合同类型
        billTypeMap.put(2444365700416947200l, 2444374911922227200l);
        // The map holds exactly one old-to-new contract type id pair. It is applied to
        // conm_salcontract only, under a parameter key separate from the field-mapping upgrades.
        ChangeModelFieldMappingUpgradeHelper.upgradeChangeModelBillType("conm_salcontract",billTypeMap, MsbdDbParamConst.UPGRADE_SALCONM_PROJECT_BILLTYPE);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The provider is replaced before super runs, so the base handler sees this provider
        // already set on args.
        args.setListDataProvider(new ListDataProvider() {
            /*
             * 列表以查找（选择）方式打开时，全选不只取主键
             */
            protected boolean isOnlyPK4SelectedAllRows() {
                // The cast assumes the list was opened with a ListShowParameter. When it is not a
                // lookup, the method returns true and only primary keys are taken. When it is a
                // lookup, it returns false.
                ListShowParameter listShowParameter = (ListShowParameter) SalContractListPlugin.this.getView().getFormShowParameter();
                return !listShowParameter.isLookUp();
            }
        });
        super.beforeCreateListDataProvider(args);
    }
}
