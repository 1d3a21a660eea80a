/*
 * Checks and completes purchase contract rows that come in through file import or the API.
 * initImportData hands the source rows and the page cache to BillImportHelper, and both later
 * hooks read the creation type back from that cache under "billcretype"; when it is "2" they do
 * nothing. Before each row is imported, beforeImportData resolves the purchasing org and, unless
 * the creation type counts as import, checks the ordering, delivery, settlement and receiving
 * suppliers and the buyer and group isolation rule, cancelling the row on the first failure. After
 * import, afterImportData resets confirmation fields, fills in payment condition, payment
 * dimension and payment plans, and writes the amounts in uppercase text. Field values are
 * normalized by format4ImportAndApi into maps that carry an "importprop" key, and lookups are
 * memoized in tempCache.
 */
package kd.scmc.conm.formplugin.contract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.scmc.conm.business.helper.AppParameterHelper;
import kd.scmc.conm.business.helper.BillImportHelper;
import kd.scmc.conm.business.helper.BillTplHelper;
import kd.scmc.conm.business.helper.CurrencyHelper;
import kd.scmc.conm.business.helper.PurContractBillHelper;
import kd.scmc.conm.utils.CommonUtils;

/**
 * 采购合同导入插件
 */
public class PurContractImportPlugin extends AbstractFormPlugin {
	/**
	 * Shared by every row handled by this plugin instance. Keys are "<org id>_supplierOrgFilter"
	 * for org filters and "<field>_<value><filters>" for looked-up base data, e.g. "supplier_S001"
	 * followed by the filters of the lookup.
	 */
	private Map<String, Object> tempCache = new HashMap<>();

	/**
	 * Runs once for the whole batch; an empty batch returns before BillImportHelper is called, so
	 * the page cache is left as it was.
	 */
	public void initImportData(InitImportDataEventArgs e) {
		List<Map<String, Object>> sourceDataList = e.getSourceDataList();
		if (sourceDataList.isEmpty()) {
			return;
		}
		IPageCache pageCache = this.getPageCache();
		BillImportHelper.billCreTypeFlag(pageCache, sourceDataList);
	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		// A missing value is not "2", so rows still run the checks below when no creation type was
		// recorded.
		String billcretype = this.getPageCache().get("billcretype");
		if (isSkip(billcretype)) {
			// 不做校验。
			return;
		}
		/**
		 * 保证采购组织的正确性，否则无法往下继续执行（下面需要根据采购组织id过滤），直接过滤掉
		 */
		DynamicObject org = this.getBaseDataFromCache(e.getSourceData(), "org", "bos_org", "id,number", null);
		// The org lookup passes no filters, so it matches on the org's own import property only;
		// when nothing matches, the row is let through without being cancelled and without the
		// supplier checks.
		if (org == null) {
			return;
		}
		// 创建类型是导入的，跳过供应商、采购员、业务组数据隔离校验
		if (!BillImportHelper.isImport(billcretype)) {
			// 供应商使用范围、业务职能校验
			this.verifySupplier(e, org);
			// 业务组数据隔离校验，开启了参数“业务组数据隔离”时才进行校验
			this.verifyGroupIsolate(e, org);
		}
	}

	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		String billcretype = this.getPageCache().get("billcretype");
		if (isSkip(billcretype)) {
			// 不做校验。
			return;
		}
		// Defaults the bill's own creation type to "1" when the row left it empty.
		if (CommonUtils.isNull(this.getModel().getValue("billcretype"))) {
			this.getModel().setValue("billcretype", "1");
		}
		if (!BillImportHelper.isImport(billcretype)) {
			// 非导入创建的合同，合作协同置为否
			this.getModel().setValue("iscollaconsult", Boolean.FALSE);
			// 非导入创建的合同，重置确认状态
			this.getModel().setValue("confirmstatus", "E");
			// 非导入创建的合同，单据的确认人、确认日期置为空
			this.getModel().setValue("confirmer", null);
			this.getModel().setValue("confirmdate", null);
		}
		// API rows get the extra bill completion; rows from other creation types do not.
		if (BillImportHelper.isAPI(billcretype)) {
			DynamicObject bill = this.getModel().getDataEntity(true);
			PurContractBillHelper.completeBillInfo(Collections.singletonList(bill));
		}
		if (!BillImportHelper.isImport(billcretype)) {
			DynamicObject bill = this.getModel().getDataEntity(true);
			DynamicObject payCond = bill.getDynamicObject("paycondition");
			// Falls back to the ordering supplier's payment condition only when the row gave none;
			// if the supplier has none either, payCond stays null and the dimension step below is
			// skipped.
			if (payCond == null) {
				DynamicObject supplier = bill.getDynamicObject("supplier");
				if (supplier != null) {
					payCond = supplier.getDynamicObject("paycond");
					bill.set("paycondition", payCond);
				}
			}

			if (payCond != null && bill.getDynamicObject("paydimension") == null) {
				// The receive/pay dimension of the payment condition is copied only when the row
				// left paydimension empty, so a value from the row is kept.
				DynamicObject payCondDim = BusinessDataServiceHelper.loadSingleFromCache(payCond.getPkValue(), "bd_paycondition", "id,recpaydim");
				bill.set("paydimension", payCondDim.get("recpaydim"));
			}

			// Runs after the payment condition and dimension have been filled in, so the amount
			// plan and the pay entries are built from the completed bill.
			AmountPlanHelper.changeAmountConditionForDynamicObject(PurContractBillHelper.getPayPlanCommonText("conm_purcontract"), bill);
			PurContractBillHelper.setPayEntrys(bill);
		}
		//补全合同单大写含税总金额、大写总金额、大写税额
		if (this.getModel() != null) {
			// Applies to every row that was not skipped, whatever its creation type, and uses the
			// settlement currency's number to format the uppercase text.
			DynamicObject bill = this.getModel().getDataEntity(true);
			String currencyNumber = CurrencyHelper.getCurrencyNumber(bill.getDynamicObject("settlecurrency"));
			bill.set("uppertotalallamount", BillTplHelper.amountConvertUppercase(bill.getBigDecimal("totalallamount"), currencyNumber));
			bill.set("uppertotalamount", BillTplHelper.amountConvertUppercase(bill.getBigDecimal("totalamount"), currencyNumber));
			bill.set("uppertotaltaxamount", BillTplHelper.amountConvertUppercase(bill.getBigDecimal("totaltaxamount"), currencyNumber));
		}

	}

	/**
	 * Only the exact string "2" skips; null or any other code goes through the normal path.
	 */
	private static boolean isSkip(String billcretype) {
		return "2".equals(billcretype);
	}

	private static List<Long> getHasPermissionOrg(String entityName, String orgViewType) {
		List<Map<String, String>> hasPermissionOrgs = OrgViewServiceHelper.getAllPermissionOrgs(entityName, orgViewType);
		if (CommonUtils.isNull(hasPermissionOrgs)) {
			return null;
		}
		List<Long> orgs = new ArrayList(hasPermissionOrgs.size());

		for (Map<String, String> tempOrg : hasPermissionOrgs) {
			Long tempOrgId = Long.valueOf(tempOrg.get("id"));
			orgs.add(tempOrgId);
		}

		return orgs;
	}


	/**
	 * 业务组数据隔离校验
	 * 采购组织开启了参数“业务组数据隔离”时，要求填写采购员和采购组
	 * @param e
	 */
	private void verifyGroupIsolate(BeforeImportDataEventArgs e, DynamicObject org) {

		// Either map is null when the field is absent or is not a map, JSON object or list, which
		// is what the checks below treat as "not filled in".
		Map<?, ?> operatorGroupMap = this.format4ImportAndApi(e.getSourceData().get("operatorgroup"));
		Map<?, ?> operatorMap = this.format4ImportAndApi(e.getSourceData().get("operator"));
		if (org != null) {
			// The isolation parameter is read per org; only a Boolean true turns on the checks, so
			// null or a value of another type leaves them off.
			Object operatorGroupIsolate = AppParameterHelper.getAppParameterByFormId("conm_purcontract", (Long) org.getPkValue(), "foperatorgroupisolate");
			if (operatorGroupIsolate instanceof Boolean && (Boolean) operatorGroupIsolate) {
				//存在采购员为空的情况，提示采购员未填写错误
				if (operatorMap == null) {
					e.setCancel(true);
					e.addCancelMessage(0, 0, ResManager.loadKDString("当前采购组织已启用业务组数据隔离，请填写采购员。", "PurContractImportPlugin_4", "scmc-conm-formplugin", new Object[0]));
					// 校验失败, 后续不再执行
					e.setFireAfterImportData(false);
					return;
				}
				//存在采购组为空的情况，提示采购组未填写错误
				if (operatorGroupMap == null) {
					e.setCancel(true);
					e.addCancelMessage(0, 0, ResManager.loadKDString("当前采购组织已启用业务组数据隔离，请填写采购组。", "PurContractImportPlugin_5", "scmc-conm-formplugin", new Object[0]));
					// 校验失败, 后续不再执行
					e.setFireAfterImportData(false);
					return;
				}
			}
		}
	}


	private void verifySupplier(BeforeImportDataEventArgs e, DynamicObject org) {
		// The org's supplier usage filter is built once per org id and reused for every later row
		// of that org handled by this instance.
		QFilter supplierOrgFilter = (QFilter) this.tempCache.get(org.getPkValue() + "_supplierOrgFilter");
		if (supplierOrgFilter == null) {
			supplierOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", (Long) org.getPkValue());
			this.tempCache.put(org.getPkValue() + "_supplierOrgFilter", supplierOrgFilter);
		}

		Map<?, ?> supplierMap = this.format4ImportAndApi(e.getSourceData().get("supplier"));
		if (supplierMap != null) {


			// Looks up the ordering supplier by its import property within the org's usage scope.
			// Example: {"number":"S001"} gives the filter number = "S001" plus the org filter,
			// cached under a key that starts with "supplier_S001".
			DynamicObject supplier = this.getBaseDataFromCache(e.getSourceData(), "supplier", "bd_supplier", "id,enablevmi,bizfunction,invoicesupplierid,deliversupplierid,receivingsupplierid", new QFilter[]{new QFilter((String) supplierMap.get("importprop"), "=", supplierMap.get(supplierMap.get("importprop"))), supplierOrgFilter});
			if (supplier == null) {
				// 供应商
				e.setCancel(true);
				e.setCancelMessage(String.format(ResManager.loadKDString("订货供应商“%1$s”不在该采购组织的使用范围内。", "PurContractImportPlugin_1", "scmc-conm-formplugin", new Object[0]), supplierMap.get(supplierMap.get("importprop"))));
				// 校验失败, 后续不再执行
				e.setFireAfterImportData(false);
				return;
			}
			String supplierBizFunction = supplier.getString("bizfunction");
			// bizfunction is matched by substring: "1,4" passes, while "2,3" or an empty value
			// cancels the row.
			if (StringUtils.isEmpty(supplierBizFunction) || !supplierBizFunction.contains("1")) {
				e.setCancel(true);
				e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("订货供应商“%s”没有采购职能，不允许导入。", "PurContractImportPlugin_12", "scmc-conm-formplugin", new Object[0]), supplierMap.get(supplierMap.get("importprop"))));
				// 校验失败, 后续不再执行
				e.setFireAfterImportData(false);
				return;
			}

			// 供货供应商编号
			Map<?, ?> providerSupplierMap = this.format4ImportAndApi(e.getSourceData().get("providersupplier"));
			if (providerSupplierMap != null) {
				// 直接按导入属性查询供货供应商（不判断是否在隔离范围内）
				DynamicObject providerSupplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", new QFilter[]{new QFilter((String) providerSupplierMap.get("importprop"), "=", providerSupplierMap.get(providerSupplierMap.get("importprop")))});
				if (providerSupplier != null) {

					Map<?, ?> linkmanMap = format4ImportAndApi(e.getSourceData().get("providerlinkman"));
					if (linkmanMap != null) {
						// 供货供应商联系人
						Map<Object, DynamicObject> providerLinkMans = BusinessDataServiceHelper.loadFromCache("bd_supplierlinkman", "supplierid,id,contactperson,phone", new QFilter[]{new QFilter("supplierid", "=", providerSupplier.getPkValue()), new QFilter("phone", "=", linkmanMap.get(linkmanMap.get("importprop")))});
						// No match and more than one match both cancel the row; only a single
						// match goes on.
						if (providerLinkMans == null || providerLinkMans.size() == 0) {
							// 供货联系人
							e.setCancel(true);
							e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("供货供应商“%1$s”的供货联系人电话“%2$s”不存在。", "PurContractImportPlugin_2", "scmc-conm-formplugin", new Object[0]), providerSupplierMap.get(providerSupplierMap.get("importprop")), linkmanMap.get(linkmanMap.get("importprop"))));
							// 校验失败, 后续不再执行
							e.setFireAfterImportData(false);
							return;
						} else if (providerLinkMans.size() != 1) {
							e.setCancel(true);
							e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("供货供应商“%1$s”的送货联系人电话“%2$s”已存在。", "PurContractImportPlugin_3", "scmc-conm-formplugin", new Object[0]), providerSupplierMap.get(providerSupplierMap.get("importprop")), linkmanMap.get(linkmanMap.get("importprop"))));
							// 校验失败, 后续不再执行
							e.setFireAfterImportData(false);
							return;
						} else {
							Map<String, Object> newLinkman = new HashMap();
							// Replaces the row's contact with a map holding just the id of the
							// single match, so the contact is resolved by id from here on.
							newLinkman.put("id", providerLinkMans.values().stream().findFirst().get().getPkValue());
							e.getSourceData().put("providerlinkman", newLinkman);
						}
					}
				}
			}

			// 供货供应商编号
			Map<?, ?> providerSuppliersMap = this.format4ImportAndApi(e.getSourceData().get("providersupplier"));
			if (providerSuppliersMap != null) {
				// The delivery supplier must be in the org's usage scope and have function "4" in
				// its bizfunction string.
				DynamicObject providerSupplier = this.getBaseDataFromCache(e.getSourceData(), "providersupplier", "bd_supplier", "id,bizfunction", new QFilter[]{new QFilter((String) providerSuppliersMap.get("importprop"), "=", providerSuppliersMap.get(providerSuppliersMap.get("importprop"))), supplierOrgFilter});
				if (providerSupplier == null) {
					//供货供应商
					e.setCancel(true);
					e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("供货供应商编码“%1$s”未分配给采购组织“%2$s”。", "PurContractImportPlugin_6", "scmc-conm-formplugin", new Object[0]), providerSuppliersMap.get(providerSuppliersMap.get("importprop")), org.get("number")));
					// 校验失败, 后续不再执行
					e.setFireAfterImportData(false);
					return;
				}
				String bizFunction = providerSupplier.getString("bizfunction");
				if (StringUtils.isEmpty(bizFunction) || !bizFunction.contains("4")) {
					//供货供应商
					e.setCancel(true);
					e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("供货供应商“%s”没有供货职能，不允许导入。", "PurContractImportPlugin_7", "scmc-conm-formplugin", new Object[0]), providerSuppliersMap.get(providerSuppliersMap.get("importprop"))));
					// 校验失败, 后续不再执行
					e.setFireAfterImportData(false);
					return;
				}
			} else {
				// When the row names no delivery supplier, the ordering supplier's default one is
				// written into the row as an id map; if that default is null the field stays
				// unset.
				DynamicObject providerSupplier = supplier.getDynamicObject("deliversupplierid");
				Map<String, Object> newProviderSupplier = new HashMap();
				if (providerSupplier != null) {
					newProviderSupplier.put("id", providerSupplier.getPkValue());
					e.getSourceData().put("providersupplier", newProviderSupplier);
				}
			}


			// 结算供应商编号
			Map<?, ?> invoiceSupplierMap = this.format4ImportAndApi(e.getSourceData().get("invoicesupplier"));
			// The settlement supplier goes through the same scope check and needs function "2";
			// when absent, it defaults to the ordering supplier's invoicesupplierid.
			if (invoiceSupplierMap != null) {
				DynamicObject invoiceSupplier = this.getBaseDataFromCache(e.getSourceData(), "invoicesupplier", "bd_supplier", "id,bizfunction", new QFilter[]{new QFilter((String) invoiceSupplierMap.get("importprop"), "=", invoiceSupplierMap.get(invoiceSupplierMap.get("importprop"))), supplierOrgFilter});
				if (invoiceSupplier == null) {
					//结算供应商
					e.setCancel(true);
					e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("结算供应商编码“%1$s”未分配给采购组织“%2$s”。", "PurContractImportPlugin_8", "scmc-conm-formplugin", new Object[0]), invoiceSupplierMap.get(invoiceSupplierMap.get("importprop")), org.get("number")));
					// 校验失败, 后续不再执行
					e.setFireAfterImportData(false);
					return;
				}
				String bizFunction = invoiceSupplier.getString("bizfunction");
				if (StringUtils.isEmpty(bizFunction) || !bizFunction.contains("2")) {
					//结算供应商
					e.setCancel(true);
					e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("结算供应商“%s”没有结算职能，不允许导入。", "PurContractImportPlugin_9", "scmc-conm-formplugin", new Object[0]), invoiceSupplierMap.get(invoiceSupplierMap.get("importprop"))));
					// 校验失败, 后续不再执行
					e.setFireAfterImportData(false);
					return;
				}
			} else {
				DynamicObject invoiceSupplier = supplier.getDynamicObject("invoicesupplierid");
				Map<String, Object> newInvoiceSupplier = new HashMap();
				if (invoiceSupplier != null) {
					newInvoiceSupplier.put("id", invoiceSupplier.getPkValue());
					e.getSourceData().put("invoicesupplier", newInvoiceSupplier);
				}
			}


			// 收款供应商
			Map<?, ?> receiveSupplierMap = this.format4ImportAndApi(e.getSourceData().get("receivesupplier"));
			// The receiving supplier goes through the same scope check and needs function "3";
			// when absent, it defaults to the ordering supplier's receivingsupplierid.
			if (receiveSupplierMap != null) {
				DynamicObject receiveSupplier = this.getBaseDataFromCache(e.getSourceData(), "receivesupplier", "bd_supplier", "id,bizfunction", new QFilter[]{new QFilter((String) receiveSupplierMap.get("importprop"), "=", receiveSupplierMap.get(receiveSupplierMap.get("importprop"))), supplierOrgFilter});
				if (receiveSupplier == null) {
					//收款供应商
					e.setCancel(true);
					e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("收款供应商编码“%1$s”未分配给采购组织“%2$s”。", "PurContractImportPlugin_10", "scmc-conm-formplugin", new Object[0]), receiveSupplierMap.get(receiveSupplierMap.get("importprop")), org.get("number")));
					// 校验失败, 后续不再执行
					e.setFireAfterImportData(false);
					return;
				}
				String bizFunction = receiveSupplier.getString("bizfunction");
				if (StringUtils.isEmpty(bizFunction) || !bizFunction.contains("3")) {
					//收款供应商
					e.setCancel(true);
					e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("收款供应商“%s”没有收款职能，不允许导入。", "PurContractImportPlugin_11", "scmc-conm-formplugin", new Object[0]), receiveSupplierMap.get(receiveSupplierMap.get("importprop"))));
					// 校验失败, 后续不再执行
					e.setFireAfterImportData(false);
					return;
				}
			} else {
				DynamicObject receiveSupplier = supplier.getDynamicObject("receivingsupplierid");
				Map<String, Object> newReceiveSupplier = new HashMap();
				if (receiveSupplier != null) {
					newReceiveSupplier.put("id", receiveSupplier.getPkValue());
					e.getSourceData().put("receivesupplier", newReceiveSupplier);
				}
			}
		}

	}

	/**
	 * Turns a field value into a map. A plain map is changed in place by adding "importprop",
	 * which names the key to match on. JSON arrays and ArrayLists are wrapped under "sourceData"
	 * without an importprop. Any other type, null included, gives null.
	 */
	public Map<Object, Object> format4ImportAndApi(Object sourceData) {
		if (sourceData instanceof JSONObject) {
			// A JSONObject is reparsed into a plain Map, which then gets its importprop as below.
			return this.format4ImportAndApi(SerializationUtils.fromJsonString(sourceData.toString(), Map.class));
		} else if (sourceData instanceof Map) {
			Map<String, String> propMap = (Map) sourceData;
			// The order is id, then number, then name: {"number":"S001","name":"Acme"} gets
			// importprop "number". A map with none of the three gets no importprop at all.
			if (propMap.get("id") != null) {
				propMap.put("importprop", "id");
			} else if (propMap.get("number") != null) {
				propMap.put("importprop", "number");
			} else if (propMap.get("name") != null) {
				propMap.put("importprop", "name");
			}

			return (Map) sourceData;
		} else {
			List list;
			Map<Object, Object> propMap;
			if (sourceData instanceof JSONArray) {
				list = new ArrayList(((JSONArray) sourceData).size());
				propMap = new HashMap(((JSONArray) sourceData).size());
				JSONArray ids = (JSONArray) sourceData;

				for (int i = 0; i < ids.size(); ++i) {
					// Items are copied one by one into a new list, so the wrapped list is
					// independent of the JSONArray.
					Object item = ids.toArray()[i];
					list.add(item);
				}

				propMap.put("sourceData", list);
				return propMap;
			} else if (sourceData instanceof ArrayList) {
				propMap = new HashMap(((ArrayList) sourceData).size());
				propMap.put("sourceData", sourceData);
				return propMap;
			} else {
				return null;
			}
		}
	}

	/**
	 * Returns null when the source data, the field or a match is missing. The cache key holds the
	 * field name, the value and the filters, not the select list.
	 */
	private DynamicObject getBaseDataFromCache(Map<String, Object> sourceData, String propName, String propEntityName, String select, QFilter[] qFilters) {
		if (sourceData == null) {
			return null;
		} else {
			// The field value is normalized first, so a JSON object, a map or a list in the row
			// all reach the same code path.
			Map<?, ?> propMap = this.format4ImportAndApi(sourceData.get(propName));
			String importProp = null;
			if (propMap != null) {
				importProp = (String) propMap.get("importprop");
				// Arrays.toString puts the filters into the key, so the same value looked up with
				// and without the org filter is cached as two entries; with no filters the key
				// ends in "null".
				String cacheKey = propName + "_" + propMap.get(importProp) + Arrays.toString(qFilters);
				DynamicObject value = (DynamicObject) this.tempCache.get(cacheKey);
				// A lookup that found nothing is stored as null, which reads the same as a missing
				// entry, so such values are queried again on later rows.
				if (value == null) {
					if (select == null) {
						select = "id";
					}

					// With no filters given, the lookup is a single equality on the import
					// property, for example number = "S001".
					if (qFilters == null) {
						qFilters = new QFilter[]{new QFilter(importProp, "=", propMap.get(importProp))};
					}

					// The select list is not part of the cache key, so a later call for the same
					// field, value and filters gets the object loaded with the first call's select
					// list.
					value = BusinessDataServiceHelper.loadSingleFromCache(propEntityName, select, qFilters);
					this.tempCache.put(cacheKey, value);
				}

				return value;
			} else {
				return null;
			}
		}
	}
}
