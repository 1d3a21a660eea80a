/*
 * Purchase-contract list plugin that prepares the list on open and checks two list operations. On
 * open, a "license" custom parameter equal to the string "true" sets "isIgnoreLicense", and the
 * helper is asked to upgrade change-model field-mapping parameters. The "payaccordsetting"
 * operation runs in two passes: the first checks the selected rows, asks for confirmation and
 * cancels itself. confirmCallBack then re-invokes the operation with the option variable set to
 * "true", so the check is skipped. For "countattachmentop", a business service is called before
 * the operation and a notice is shown after it.
 */
package kd.scmc.conm.formplugin.contract;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelFieldMappingUpgradeHelper;
import kd.mpscmm.msbd.common.consts.MsbdDbParamConst;

/**
 * 
 * <p>采购合同列表插件
 * 
 *
 */
public class PurContractListPlugin extends AbstractListPlugin {
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		Object license = e.getFormShowParameter().getCustomParam("license");
		if (license != null && "true".equals(license)) {
			e.getFormShowParameter().setCustomParam("isIgnoreLicense", Boolean.TRUE);
		}

		// 升级变更模型的字段映射参数
		List<String> srcBills = Arrays.asList("conm_salcontract", "conm_purcontract");
		// These three amount fields are mapped for both the sales and the purchase contract bills.
		List<String> sourceFields = Arrays.asList("uppertotaltaxamount", "uppertotalamount", "uppertotalallamount");
		ChangeModelFieldMappingUpgradeHelper.upgradeChangeModelFieldMappingParam(srcBills, sourceFields);
		List<String> srcPurTable = Collections.singletonList("conm_purcontract");
		List<String> payFields = Arrays.asList("paycondition", "paydimension", "wbs", "project", "paywbs", "payproject",
				"payamt");
		// The payment fields are upgraded for the purchase contract only, with an extra database
		// parameter key passed to the helper.
		ChangeModelFieldMappingUpgradeHelper.upgradeChangeModelFieldMappingParam(srcPurTable, payFields,
				MsbdDbParamConst.UPGRADE_CONM_PAYDIMENSION_CONDI);
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// The custom provider returns true for a normal list view and false when the list is
		// opened as a lookup.
		args.setListDataProvider(new ListDataProvider() {
			@Override
			protected boolean isOnlyPK4SelectedAllRows() {
				ListShowParameter listShowParameter = (ListShowParameter) PurContractListPlugin.this.getView()
						.getFormShowParameter();
				return !listShowParameter.isLookUp();
			}

		});
		// The provider is set before calling super, so the base handling receives the custom
		// provider.
		super.beforeCreateListDataProvider(args);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		OperateOption option = operate.getOption();
		if ("countattachmentop".equalsIgnoreCase(operateKey)) {
			try {
				// Four null arguments are passed. Any failure, including an Error, is rethrown as
				// a KDBizException carrying the original message.
				DispatchServiceHelper.invokeBizService("scmc", "conm", "PurConAttachCountUpgradePlugin",
						"beforeExecuteSqlWithResult", new Object[] { null, null, null, null });
			} catch (Throwable e) {
				throw new KDBizException(e.getMessage());
			}
		} else {
			// 校验数据
			if ("payaccordsetting".equals(operateKey)
					&& !"true".equals(option.getVariableValue("payaccordsetting", ""))) {
				// Validation runs only on the first pass. If no rows are selected, the operation
				// proceeds with no check or confirmation.
				String billFormId = ((ListView) getView()).getEntityTypeId();
				ListSelectedRowCollection listSelectedData = args.getListSelectedData();
				Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
				Set<Long> billIds = new HashSet<>(10);
				if (primaryKeyValues != null && primaryKeyValues.length > 0) {
					HashSet<Boolean> isOverPayResult = new HashSet<>(3);
					// Only the over-payment flag and the id are read for the selected primary
					// keys.
					DataSet dataSet = QueryServiceHelper.queryDataSet(this.getPluginName(), billFormId,
							"isallowoverpay,id", new QFilter[] { new QFilter("id", "in", primaryKeyValues) }, null);
					try {
						for (Row row : dataSet) {
							isOverPayResult.add(row.getBoolean("isallowoverpay"));
							billIds.add(row.getLong("id"));
						}
					} finally {
						if (dataSet != null) {
							dataSet.close();
						}
					}
					// Rows deleted since the list was loaded are not returned. For example, 3
					// selected keys with 2 ids found gives an error, and the operation is
					// cancelled.
					if (billIds.size() != primaryKeyValues.length) {
						this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",
								"PurContractListPlugin_4", "scmc-conm-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
					// The set has size 1 only if every row has the same flag. A mix such as {true,
					// false} has size 2 and is rejected.
					if (isOverPayResult.size() != 1) {
						this.getView().showTipNotification(ResManager.loadKDString("所选单据“允许超额付款”值不一致，请重新选择。",
								"PurContractListPlugin_1", "scmc-conm-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
					Boolean isOverPay = isOverPayResult.iterator().next();
					// The confirmation message describes flipping the shared flag, from yes to no
					// or from no to yes.
					String msg = isOverPay
							? ResManager.loadKDString(
									"所选单据“允许超额付款”将由“是”更改为“否”，严格控制付款金额不允许超过单据价税合计，是否继续？",
									"PurContractListPlugin_2", "scmc-conm-formplugin", new Object[0])
							: ResManager.loadKDString(
									"所选单据“允许超额付款”将由“否”更改为“是”，允许付款金额超过单据价税合计，是否继续？",
									"PurContractListPlugin_3", "scmc-conm-formplugin", new Object[0]);
					ConfirmCallBackListener listener = new ConfirmCallBackListener("payaccordsetting", this);
					getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, listener);
					// This pass is always cancelled; the real update runs only from
					// confirmCallBack.
					args.setCancel(true);
					return;
				}
			}
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// The notice only says that counting has started; the result must be refreshed later.
		if ("countattachmentop".equalsIgnoreCase(operateKey)) {
			this.getView().showSuccessNotification(ResManager.loadKDString("附件开始统计，请稍后刷新查看。",
					"PurContractListPlugin_0", "scmc-conm-formplugin", new Object[0]));
		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		String key = event.getCallBackId();
		switch (key) {
		case "payaccordsetting": {
			// Any answer other than Yes does nothing, so the operation stays cancelled.
			if (event.getResult().equals(MessageBoxResult.Yes)) {
				OperateOption option = OperateOption.create();
				// Setting "true" makes beforeDoOperation skip validation, so the re-invoked
				// operation runs instead of asking again.
				option.setVariableValue("payaccordsetting", "true");
				this.getView().invokeOperation("payaccordsetting", option);
			}
			break;
		}
		default:
			break;
		}
	}

}
