/*
 * Checks and completes sales contract rows imported from a template or an external API, using the
 * three import events of the parent template plugin. initImportData stores a creation-type flag in
 * the page cache. beforeImportData and afterImportData read that flag back and run their checks
 * and defaults only when BillImportHelper.isImport does not accept it. beforeImportData resolves
 * the organization and the customers against base data, cancels the row with a message when a
 * check fails, and writes default customer ids into the source row. afterImportData fills in entry
 * fields, receipt terms, amount and payment plans and upper-case totals on the built bill. Base
 * data lookups are kept in tempCache.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.IPageCache;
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
import kd.scmc.conm.business.helper.SalContractBillHelper;
import kd.scmc.conm.enums.MaterialConfigPropertiesEnum;
import kd.scmc.conm.formplugin.tpl.BillTplImportPlugin;
import kd.scmc.conm.utils.CommonUtils;

public class SalContractImportPlugin extends BillTplImportPlugin {

    /**
     * Holds two kinds of entries under string keys: the customer-organization filter under
     * "<orgId>_customerOrgFilter", and looked-up base data under the keys built in
     * getBaseDataFromCache. Nothing here removes entries, so they last as long as the plugin
     * instance.
     */
    private Map<String,Object> tempCache=new HashMap<>();

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        // With no source rows the page cache is left untouched, so a flag stored by an earlier
        // call stays in place.
        if (sourceDataList.isEmpty()) {
            return;
        }
        IPageCache pageCache=getPageCache();
        billCreTypeFlag(pageCache,sourceDataList);
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // 获取销售组织
        DynamicObject org = getBaseDataFromCache(e.getSourceData(), "org", "bos_org", "id,number", null);
        // This is the flag stored by billCreTypeFlag. It is null when no source row carried "1" or
        // "2", and the result then depends on how BillImportHelper.isImport treats null.
        String billcretype=getPageCache().get("billcretype");
        // 不是导入模板导入的数据，做校验
        if (!BillImportHelper.isImport(billcretype)) {
            // 校验销售组织是否在订货客户的分配组织中
            verifyCustomer(e, org);

            // 校验业务组数据隔离
            verifyGroupIsolate(e, org);
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // The parent's handling runs first, so the completion below works on the model it has
        // already filled.
        super.afterImportData(e);

        String billcretype=getPageCache().get("billcretype");

        if (!BillImportHelper.isImport(billcretype)) {
            IDataModel model = this.getModel();
            DynamicObjectCollection billentrys = (DynamicObjectCollection)model.getValue("billentry");

            // Only entries whose material has master data loaded are touched; entries without a
            // material are left as imported.
            for (DynamicObject billentry : billentrys) {
                DynamicObject material = billentry.getDynamicObject("material");
                if (material != null && material.getDynamicObject("masterid") != null) {
                    // The material's product line is copied only into an empty field, so a product
                    // line given in the import is kept.
                    if (billentry.getDynamicObject("productline") == null) {
                        DynamicObject productLine = material.getDynamicObject("masterid").getDynamicObject("productline");
                        billentry.set("productline", productLine);
                    }
                    // 非配置件物料清空配置号
                    if (!MaterialConfigPropertiesEnum.CONFIG.getValue().equals(material.getDynamicObject("masterid").getString("configproperties"))) {
                        // The configuration number is cleared whenever the master data's
                        // configuration property differs from the CONFIG value, including when it
                        // is null.
                        billentry.set("configuredcode", null);
                    }
                }
            }
        }


        DynamicObject bill = getModel().getDataEntity(true);
        // 外部API导入
        if (BillImportHelper.isAPI(billcretype)) {
            // API rows are completed by the helper before the receipt-condition defaults below, so
            // those defaults only fill what the helper left empty.
            SalContractBillHelper.completeBillInfo(Collections.singletonList(bill));
        }

        // 不是导入模板导入的数据，数据补充
        if (!BillImportHelper.isImport(billcretype)) {
            // 处理收款条件
            DynamicObject recCond = bill.getDynamicObject("reccondition");
            // 根据客户带出收款条件
            if (recCond == null) {
                // With no receipt condition given, the customer's own receiving condition is
                // copied. If the customer has none, the field stays null and the dimension step is
                // skipped.
                DynamicObject customer = bill.getDynamicObject("customer");
                if (customer != null) {
                    recCond = customer.getDynamicObject("receivingcondid");
                    bill.set("reccondition", recCond);
                }
            }
            // 提取收款条件的重要属性
            if (recCond != null && bill.getDynamicObject("recdimension") == null) {
                // Only recpaydim is read from the receipt condition. It is copied into an empty
                // dimension field and never overwrites one that was imported.
                DynamicObject recCondDim = BusinessDataServiceHelper.loadSingleFromCache(recCond.getPkValue(), "bd_reccondition", "id,recpaydim");
                bill.set("recdimension", recCondDim.get("recpaydim"));
            }
            // 设置金额条件
            AmountPlanHelper.changeAmountConditionForDynamicObject(SalContractBillHelper.getPayPlanCommonText("conm_salcontract"), bill);
            // 设置付款条件
            SalContractBillHelper.setPayEntrys(bill);
        }
        // 把金额转成大写
        if (this.getModel() != null) {
            // All three totals are written in upper case using the settlement currency's number.
            // They are rewritten on every import, whatever the creation type.
            String currencyNumber = CurrencyHelper.getCurrencyNumber(bill.getDynamicObject("settlecurrency"));
            bill.set("uppertotalallamount", BillTplHelper.amountConvertUppercase(bill.getBigDecimal("totalallamount"), currencyNumber));
            bill.set("uppertotalamount", BillTplHelper.amountConvertUppercase(bill.getBigDecimal("totalamount"), currencyNumber));
            bill.set("uppertotaltaxamount", BillTplHelper.amountConvertUppercase(bill.getBigDecimal("totaltaxamount"), currencyNumber));
        }
    }

    /**
     * Scans every row, and each row whose value is "1" or "2" overwrites the flag, so the last
     * matching row wins. Rows with values "1", "2", "3" leave "2" in the cache. Any other value
     * leaves the cache as it was.
     */
    private static void billCreTypeFlag(IPageCache pageCache, List<Map<String, Object>> sourceDataList) {
        for (Map<String, Object> sourceData : sourceDataList) {
            if ("1".equals(sourceData.get("billcretype"))) {
                pageCache.put("billcretype", "1");
                continue;
            }

            if ("2".equals(sourceData.get("billcretype"))) {
                pageCache.put("billcretype", "2");
            }
        }
    }

    /**
     * 获取用户拥有权限组织
     *
     * @param entityName 实体名称
     * @param orgViewType 视图标识
     * @return 组织
     */
    private static List<Long> getHasPermissionOrg(String entityName, String orgViewType) {
        List<Map<String, String>> hasPermissionOrgs = OrgViewServiceHelper.getAllPermissionOrgs(entityName, orgViewType);
        if (CommonUtils.isNull(hasPermissionOrgs)) {
            return null;
        }
        List<Long> orgs = new ArrayList<>(hasPermissionOrgs.size());
        for (Map<String, String> tempOrg : hasPermissionOrgs) {
            Long tempOrgId = Long.valueOf(tempOrg.get("id"));
            orgs.add(tempOrgId);
        }
        return orgs;
    }

    /**
     * 校验业务组数据隔离
     *
     * @param e 事件参数
     */
    private void verifyGroupIsolate(final BeforeImportDataEventArgs e, DynamicObject org) {

        /** 销售业务组 */
        final Map<?, ?> operatorGroupMap = format4ImportAndApi(e.getSourceData().get("operatorgroup"));
        /**  销售员 */
        final Map<?, ?> operatorMap = format4ImportAndApi(e.getSourceData().get("operator"));
        // With no organization the isolation check is skipped and the row goes on.
        if (org != null) {
            final Object operatorGroupIsolate = AppParameterHelper.getAppParameterByFormId("conm_purcontract", (Long)org.getPkValue(), "foperatorgroupisolate");
            // Only a Boolean true turns the check on; null or any other type leaves the row as it
            // is.
            if (operatorGroupIsolate instanceof Boolean && (Boolean)operatorGroupIsolate) {
                // The salesperson is checked before the group, so a row missing both gets only the
                // salesperson message.
                if (operatorMap == null) {
                    e.setCancel(true);
                    e.addCancelMessage(0, 0, ResManager.loadKDString("当前销售组织已启用业务组数据隔离，请填写销售员。",  "SalContractImportPlugin_4", "scmc-conm-formplugin"));
                    // Besides cancelling with a message, the after-import event flag is turned off
                    // for this row.
                    e.setFireAfterImportData(false);
                    return;
                }
                if (operatorGroupMap == null) {
                    e.setCancel(true);
                    e.addCancelMessage(0, 0, ResManager.loadKDString("当前销售组织已启用业务组数据隔离,请填写销售组。",  "SalContractImportPlugin_5", "scmc-conm-formplugin"));
                    e.setFireAfterImportData(false);
                    return;
                }
            }
        }
    }

    /**
     * 校验客户信息是否正确
     *
     * @param e 事件参数
     */
    private void verifyCustomer(final BeforeImportDataEventArgs e, DynamicObject org) {
        // Without an organization there is no customer filter to build, so no customer check runs.
        if (org == null) {
            return;
        }


        // The organization's customer filter is built once per organization id and then reused
        // from tempCache for later rows of the same organization.
        QFilter customerOrgFilter=(QFilter)tempCache.get(org.getPkValue()+"_customerOrgFilter");
        if(customerOrgFilter==null){
            customerOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_customer", (Long)org.getPkValue());
            tempCache.put(org.getPkValue()+"_customerOrgFilter",customerOrgFilter);
        }

        /** 订货客户 */
        final Map<?, ?> customerMap = format4ImportAndApi(e.getSourceData().get("customer"));
        // Without an ordering customer this whole block is skipped, including the default
        // receiving, settlement and paying customers taken from it.
        if (customerMap != null) {

            // The customer must match on its import property and also pass the organization
            // filter. A customer that exists but is not assigned to the organization therefore
            // comes back null and gets the "not assigned" message.
            final DynamicObject customer = this.getBaseDataFromCache(e.getSourceData(), "customer",
                    "bd_customer",
                    "id,bizfunction,delivercustomerid,paymentcustomerid,invoicecustomerid",
                    new QFilter[]{
                            new QFilter((String)customerMap.get("importprop"), "=", customerMap
                                    .get(customerMap.get("importprop"))),customerOrgFilter});

            if (customer == null) {
                e.setCancel(true);
                e.setCancelMessage(String.format(ResManager.loadKDString("订货客户编码“%1$s”未分配给销售组织。","SalContractImportPlugin_1", "scmc-conm-formplugin")
                        , customerMap.get(customerMap.get("importprop"))));
                e.setFireAfterImportData(false);
                return;
            } else {
                // 不是销售职能客户，不能导入
                String customerBizFunction = customer.getString("bizfunction");
                // The function string must contain "1". A value such as "2,4" has no "1", so the
                // row is cancelled.
                if (StringUtils.isEmpty(customerBizFunction) || !customerBizFunction.contains("1")) {
                    e.setCancel(true);
                    e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("订货客户“%s”没有销售职能，不允许导入。", "SalContractImportPlugin_12", "scmc-conm-formplugin")
                            , customerMap.get(customerMap.get("importprop"))));
                    e.setFireAfterImportData(false);
                    return;
                }
            }

            /** 收货客户 */
            final Map<?, ?> recCustomerMap = format4ImportAndApi(e.getSourceData().get("reccustomer"));
            if (recCustomerMap != null) {
                // The receiving customer for the contact check is matched on its import property
                // without the organization filter. The organization check for the receiving customer follows
                // separately.
                DynamicObject recCustomer = BusinessDataServiceHelper.loadSingleFromCache(
                        "bd_customer",
                        new QFilter[]{new QFilter((String)recCustomerMap.get("importprop"), "=", recCustomerMap.get(recCustomerMap.get("importprop")))});
                if (recCustomer != null) {
                    // 客户联系人
                    Map<?, ?> linkmanMap = format4ImportAndApi(e.getSourceData().get("reclinkman"));
                    if (linkmanMap != null) {

                        // Contacts are matched on the customer id and on a phone equal to whatever
                        // value sits under the contact's import property, whether that is an id,
                        // number or name.
                        Map<Object, DynamicObject> recLinkMans = BusinessDataServiceHelper.loadFromCache(
                                "bd_customerlinkman",
                                "customerid,id,contactperson,phone",
                                new QFilter[]{
                                        new QFilter("customerid", "=", recCustomer.getPkValue()),
                                        new QFilter("phone", "=", linkmanMap.get(linkmanMap.get("importprop")))
                                });

                        // No matching contact cancels the row as "does not exist".
                        if (recLinkMans == null || recLinkMans.size() == 0) {
                            e.setCancel(true);
                            e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("客户“%1$s”的联系人电话“%2$s”不存在。","SalContractImportPlugin_2", "scmc-conm-formplugin")
                                    , recCustomerMap.get(recCustomerMap.get("importprop")), linkmanMap.get(linkmanMap.get("importprop"))));
                            e.setFireAfterImportData(false);
                            return;
                        } else if (recLinkMans.size() != 1) {
                            e.setCancel(true);
                            e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("客户“%1$s”的联系人电话“%2$s”已存在。","SalContractImportPlugin_3", "scmc-conm-formplugin")
                                    , recCustomerMap.get(recCustomerMap.get("importprop")), linkmanMap.get(linkmanMap.get("importprop"))));
                            e.setFireAfterImportData(false);
                            return;
                        } else {
                            // Exactly one match: the contact in the source row is replaced by a
                            // map holding only its id, so the rest of the import resolves it by
                            // id.
                            final Map<String, Object> newRecLinkman = new HashMap<String, Object>();
                            newRecLinkman.put("id", recLinkMans.values().stream().findFirst().get().getPkValue());
                            e.getSourceData().put("reclinkman", newRecLinkman);
                        }
                    }
                }
            }

            /** 收货客户 */
            final Map<?, ?> recCustomersMap = format4ImportAndApi(e.getSourceData().get("reccustomer"));
            // The same source entry is formatted again. Formatting a Map sets the same
            // "importprop" key, so repeating it gives the same result.
            if (recCustomersMap != null) {
                // Unlike the contact check above, this lookup applies the organization filter, so
                // the receiving customer must be assigned to the sales organization.
                final DynamicObject recCustomer = getBaseDataFromCache(e.getSourceData(), "reccustomer",
                        "bd_customer",
                        "id,bizfunction",
                        new QFilter[]{
                                new QFilter((String)recCustomersMap.get("importprop"), "=", recCustomersMap
                                        .get(recCustomersMap.get("importprop"))),customerOrgFilter});


                if (recCustomer == null) {
                    e.setCancel(true);
                    e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("收货客户编码“%1$s”未分配给销售组织“%2$s”。", "SalContractImportPlugin_6", "scmc-conm-formplugin")
                            , recCustomersMap.get(recCustomersMap.get("importprop")),
                            org.get("number")));
                    e.setFireAfterImportData(false);
                    return;
                } else {
                    // 是否收货职能客户，不是不能导入
                    String bizFunction = recCustomer.getString("bizfunction");
                    // Receiving customers need "4" in their function string.
                    if (StringUtils.isEmpty(bizFunction) || !bizFunction.contains("4")) {
                        e.setCancel(true);
                        e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("收货客户“%s”没有收货职能，不允许导入。", "SalContractImportPlugin_7", "scmc-conm-formplugin")
                                , recCustomersMap.get(recCustomersMap.get("importprop"))));
                        e.setFireAfterImportData(false);
                        return;
                    }
                }
            } else {
                // 未填写时取订货客户的默认收货客户
                final DynamicObject recCustomer = customer.getDynamicObject("delivercustomerid");
                final Map<String, Object> newRecCustomer = new HashMap<String, Object>();
                if (recCustomer != null) {
                    newRecCustomer.put("id", recCustomer.getPkValue());
                    e.getSourceData().put("reccustomer", newRecCustomer);
                }
            }

            /** 结算客户 */
            final Map<?, ?> settleCustomerMap = format4ImportAndApi(e.getSourceData().get("settlecustomer"));
            // Settlement customers go through the same organization-filtered lookup and function
            // check, with "2" as the required function.
            if (settleCustomerMap != null) {
                final DynamicObject settleCustomer = getBaseDataFromCache(e.getSourceData(), "settlecustomer",
                        "bd_customer",
                        "id,bizfunction",
                        new QFilter[]{
                                new QFilter((String)settleCustomerMap.get("importprop"), "=", settleCustomerMap
                                        .get(settleCustomerMap.get("importprop"))),customerOrgFilter});

                if (settleCustomer == null) {
                    e.setCancel(true);
                    e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("结算客户编码“%1$s”未分配给销售组织“%2$s”。", "SalContractImportPlugin_8", "scmc-conm-formplugin")
                            , settleCustomerMap.get(settleCustomerMap.get("importprop")),
                            org.get("number")));
                    e.setFireAfterImportData(false);
                    return;
                } else {
                    // 是否结算职能客户，不是不能导入
                    String bizFunction = settleCustomer.getString("bizfunction");
                    if (StringUtils.isEmpty(bizFunction) || !bizFunction.contains("2")) {
                        e.setCancel(true);
                        e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("结算客户“%s”没有结算职能，不允许导入。", "SalContractImportPlugin_9", "scmc-conm-formplugin")
                                , settleCustomerMap.get(settleCustomerMap.get("importprop"))));
                        e.setFireAfterImportData(false);
                        return;
                    }
                }
            } else {
                // 未填写时取订货客户的默认结算客户
                final DynamicObject settleCustomer = customer.getDynamicObject("invoicecustomerid");
                final Map<String, Object> newSettleCustomer = new HashMap<String, Object>();
                if (settleCustomer != null) {
                    newSettleCustomer.put("id", settleCustomer.getPkValue());
                    e.getSourceData().put("settlecustomer", newSettleCustomer);
                }
            }

            /** 付款客户 */
            final Map<?, ?> payingCustomerMap = format4ImportAndApi(e.getSourceData().get("payingcustomer"));
            // Paying customers go through the same lookup and function check, with "3" as the
            // required function.
            if (payingCustomerMap != null) {
                final DynamicObject payingCustomer = getBaseDataFromCache(e.getSourceData(), "payingcustomer",
                        "bd_customer",
                        "id,bizfunction",
                        new QFilter[]{
                                new QFilter((String)payingCustomerMap.get("importprop"), "=", payingCustomerMap
                                        .get(payingCustomerMap.get("importprop"))),customerOrgFilter});

                if (payingCustomer == null) {
                    e.setCancel(true);
                    e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("付款客户编码“%1$s”未分配给销售组织“%2$s”。", "SalContractImportPlugin_10", "scmc-conm-formplugin")
                            , payingCustomerMap.get(payingCustomerMap.get("importprop")),
                            org.get("number")));
                    e.setFireAfterImportData(false);
                    return;
                } else {
                    // 是否付款职能客户，不是不能导入
                    String bizFunction = payingCustomer.getString("bizfunction");
                    if (StringUtils.isEmpty(bizFunction) || !bizFunction.contains("3")) {
                        e.setCancel(true);
                        e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("付款客户“%s”没有付款职能。不允许导入。", "SalContractImportPlugin_11", "scmc-conm-formplugin")
                                , payingCustomerMap.get(payingCustomerMap.get("importprop"))));
                        e.setFireAfterImportData(false);
                        return;
                    }
                }
            } else {
                // 未填写时取订货客户的默认付款客户
                final DynamicObject payingCustomer = customer.getDynamicObject("paymentcustomerid");
                final Map<String, Object> newPayingCustomer = new HashMap<String, Object>();
                if (payingCustomer != null) {
                    newPayingCustomer.put("id", payingCustomer.getPkValue());
                    e.getSourceData().put("payingcustomer", newPayingCustomer);
                }
            }

        }
    }


    /**
     * 将导入或API传入的属性值转换为 Map
     *
     * @param sourceData 属性值
     */
    @Override
    public Map<Object, Object> format4ImportAndApi(final Object sourceData) {
        // This check must stay ahead of the Map check, because a fastjson JSONObject is itself a
        // Map. The JSON form is turned into a new Map, which then gets its "importprop" entry below.
        if (sourceData instanceof JSONObject) {
            // The JSON text is parsed into a plain Map, and the recursive call then runs the Map
            // branch on it.
            return format4ImportAndApi(SerializationUtils.fromJsonString(sourceData.toString(), (Class)Map.class));
        }
        if (sourceData instanceof Map) {
            final Map<String, String> propMap = (Map)sourceData;
            // The import property is picked in the order id, number, name. A map with both a
            // number and a name gets "number". A map with none of the three gets no "importprop",
            // and callers then read a null property.
            if (propMap.get("id") != null) {
                propMap.put("importprop", "id");
            } else if (propMap.get("number") != null) {
                propMap.put("importprop", "number");
            } else if (propMap.get("name") != null) {
                propMap.put("importprop", "name");
            }
            // The same map is returned with the added key, so the caller's source row entry also
            // keeps "importprop".
            return (Map<Object, Object>)sourceData;
        } else if (sourceData instanceof JSONArray) {
            // Array elements are copied into a list under "sourceData" with no "importprop".
            // Lookups in this class that read the import property therefore see null for array
            // values.
            List<Object> list = new ArrayList<>(((JSONArray) sourceData).size());
            final Map<Object, Object> propMap = new  HashMap<>(((JSONArray) sourceData).size());
            JSONArray ids=(JSONArray) sourceData;
            for(int i=0;i<ids.size();i++){
                Object item = ids.toArray()[i];
                list.add(item);
            }
            propMap.put("sourceData",list);
            return propMap;
        }else if(sourceData instanceof ArrayList){
            final Map<Object, Object> propMap = new  HashMap<>(((ArrayList) sourceData).size());
            propMap.put("sourceData",sourceData);
            return propMap;
        }
        // Strings, numbers, null and any other type give null, which the callers here treat as a
        // missing field.
        return null;
    }


    /**
     * Resolves one base data property of a source row through tempCache. The row's value is
     * formatted first so its import property is known. The key and filters are then built from
     * that property, and the result is loaded from cache. It returns null when the row is null,
     * when the property cannot be formatted, or when nothing matches.
     */
    private DynamicObject getBaseDataFromCache(Map<String, Object> sourceData, String propName, String propEntityName, String select, QFilter[] qFilters) {
        if(sourceData==null){
            return null;
        }
        Map<?, ?> propMap = format4ImportAndApi(sourceData.get(propName));
        String importProp=null;
        if (propMap != null) {
             importProp = (String)propMap.get("importprop");
            // The cache key holds the property name, its value and the filters passed in, for
            // example "customer_C001" followed by the filters, so a row of another organization
            // looks the value up again. A null result is stored but reads back as null, so the
            // lookup is repeated.
            String cacheKey=propName+"_"+propMap.get(importProp)+Arrays.toString(qFilters);
            DynamicObject value = (DynamicObject) tempCache.get(cacheKey);
            // A lookup runs only when nothing is cached, whether the value is given by id, number
            // or name.
            if (value == null) {
                if (select == null) {
                    // With no field list given, only the id is selected.
                    select = "id";
                }
                if(qFilters==null){
                    // Without caller filters, the only condition is equality on the chosen import
                    // property. If no import property was found, the condition is built on a null
                    // field name.
                    qFilters=new QFilter[]{new QFilter(importProp, "=", propMap.get(importProp))};
                }
                value = BusinessDataServiceHelper.loadSingleFromCache(propEntityName,select,qFilters);
                // Each loaded result is stored under its key, and the cached copy is returned on
                // later hits.
                tempCache.put(cacheKey, value);
            }
            return value;
        }
        return null;
    }

}
