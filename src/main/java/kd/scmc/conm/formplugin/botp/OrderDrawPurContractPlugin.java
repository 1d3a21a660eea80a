/*
 * Conversion plugin for purchase orders drawn from purchase contracts, with two jobs. During a
 * draw, afterBuildDrawFilter limits the selectable contracts to those valid for the order's
 * purchasing org and, when a supplier is set, to that supplier. After conversion, afterConvert
 * acts only on pm_purorderbill targets: it derives settlement, payment, requesting and receiving
 * orgs from each order's org through org relations and fills empty entry fields with them. A map
 * local to each afterConvert call caches the looked-up orgs by org id and role, so bills that
 * share an org reuse them.
 */
package kd.scmc.conm.formplugin.botp;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.conm.business.helper.BillBotpHelper;
import kd.scmc.conm.enums.ContractSuitScopeEnum;

/**
 * <h3>采购订单拉采购合同 </h3>
 */

public class OrderDrawPurContractPlugin extends AbstractConvertPlugIn {
    private static final Log log = LogFactory.getLog(OrderDrawPurContractPlugin.class);



    /**
     * 重载此方法, 填写单据的附加过滤条件, 过滤可以选择的采购合同
     * @param args 携带数据
     */
    @Override
    public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs args){
        super.afterBuildDrawFilter(args);
        DynamicObject order = args.getTargetDataEntity();
        // With no target order, the method returns without setting a plugin filter.
        if (order==null){
            return;
        }
        //采购组织为空时直接抛异常
        DynamicObject org = order.getDynamicObject("org");
        order.getDataEntityType().toString();
        QFilter filter;
        // A missing org stops the draw with a business error, because every branch of the filter
        // below compares against the org id.
        if (org==null){
            throw new KDBizException(ResManager.loadKDString("请填写采购组织。","OrderDrawPurContractPlugin_0","scmc-conm-formplugin",new Object[0]));
        }

        // A contract qualifies when it is scoped to the current org and owned by it, or scoped to
        // all orgs, or lists the org in suitentry; for example, org 100 matches a CURRENTORG
        // contract of org 100, any ALLORG contract, or a contract whose suitentry includes 100.
        QFilter filter_org = new QFilter("suitscope", QCP.equals,ContractSuitScopeEnum.CURRENTORG.getValue())
                .and("org.id", QCP.equals, org.getPkValue());
        QFilter suitScope = new QFilter("suitscope", QCP.equals, ContractSuitScopeEnum.ALLORG.getValue());
        QFilter filter_suitorg = new QFilter("suitentry.suitorg.id", QCP.equals, org.getPkValue());
        filter = filter_org.or(suitScope).or(filter_suitorg);
        DynamicObject supplier = order.getDynamicObject("supplier");
        if (supplier!=null){
            // A contract matches the supplier either as one of several second parties listed in
            // supplierentry or through its own supplier field.
            QFilter filter_mulsup = new QFilter("mulparty2nd",QCP.equals,Boolean.TRUE)
                    .and("supplierentry.ssupplier.id",QCP.equals,supplier.getPkValue())
                    .or("supplier",QCP.equals,supplier.getPkValue());
            filter.and(filter_mulsup);
        }
        args.setPlugFilter(filter);

    }
    /**
     * 重写此方法, 可以操作单据转换结果, 补充或修改
     */
    @Override
    public void afterConvert(AfterConvertEventArgs args) {
        super.afterConvert(args);
        BillEntityType tgtMainType = getTgtMainType();
        String name = tgtMainType.getName();
        ExtendedDataEntitySet tgt = args.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entities = tgt.FindByEntityKey(tgtMainType.toString());
        // Only purchase order targets are filled; for any other target type, afterConvert leaves
        // the converted data as it is.
        if ("pm_purorderbill".equals(name)) {
            // Keys join an org id and a role suffix, for example 100&settleorg4pur. For the
            // settlement, requesting and receiving orgs the key set is checked, so a stored null
            // counts as a cached miss and the lookup is not repeated.
            Map<String, DynamicObject> bizOrgCache = new HashMap<>();
            for (ExtendedDataEntity entity : entities) {
                DynamicObject bill = entity.getDataEntity();
                DynamicObject org = bill.getDynamicObject("org");
                // Bills without a main org are skipped, and their entry orgs stay untouched.
                if (org == null) {
                    log.info("主业务组织为空");
                    continue;
                }
                Long orgId= (Long)org.getPkValue();
                //结算组织
                DynamicObject settleOrg = null;
                //补充预录入字段逻辑----结算组织

                String settleOrgCacheKey = orgId + "&settleorg4pur";
                Set<String> bizSettleOrg4PurKeySet = bizOrgCache.keySet();
                if (bizSettleOrg4PurKeySet.contains(settleOrgCacheKey)) {
                    settleOrg = bizOrgCache.get(settleOrgCacheKey);
                } else {
                    // The settlement org is the related org found from the purchasing org with
                    // view types 02 and 10 in the toorg direction; a result of null or 0 means
                    // there is none.
                    Long settleOrgId = BillBotpHelper.getOrgRelationParam(orgId, "02", "10", "toorg");
                    if (settleOrgId == null || settleOrgId==0L) {
                        bizOrgCache.put(settleOrgCacheKey, null);
                    } else {

                        settleOrg = BusinessDataServiceHelper.loadSingleFromCache(settleOrgId, "bos_org");
                        bizOrgCache.put(settleOrgCacheKey, settleOrg);
                    }
                }
                //付款组织
                DynamicObject payOrg = null;
                // The payment org depends on the settlement org, so it stays null whenever no
                // settlement org was found.
                if(settleOrg != null){
                    Object settleOrgID = settleOrg.getPkValue();
                    if(settleOrgID != null){
                        String payOrgCacheKey = settleOrgID + "&payorg4pur";
                        // Here a hit means a non-null value, so only payment orgs that were
                        // actually found are reused from the cache.
                        DynamicObject payOrgObj = bizOrgCache.get(payOrgCacheKey);
                        if(payOrgObj != null){
                            payOrg = payOrgObj;
                        }else {
                            // The payment org is looked up from the settlement org id with view
                            // types 10 and 08; a result of null or 0 leaves payOrg null.
                            Long payOrgId = BillBotpHelper.getToOrg("10", "08", (Long) settleOrgID,true);
                            if (payOrgId == null || payOrgId ==0L) {
                                bizOrgCache.put(payOrgCacheKey, null);
                            } else {
                                payOrg = BusinessDataServiceHelper.loadSingleFromCache(payOrgId, "bos_org");
                                bizOrgCache.put(payOrgCacheKey, payOrg);
                            }
                        }
                    }
                }
                //补充预录入字段逻辑----申请组织
                //申请组织
                DynamicObject entryReqOrg = null;
                String reqOrgCacheKey = orgId + "&reqorg4pur";
                Set<String> bizReqOrg4PurKeySet = bizOrgCache.keySet();
                if (bizReqOrg4PurKeySet.contains(reqOrgCacheKey)) {
                    entryReqOrg = bizOrgCache.get(reqOrgCacheKey);
                } else {
                    // The requesting org is searched in the fromorg direction with a null from
                    // view type and to view type 02.
                    Long entryReqOrgId = BillBotpHelper.getOrgRelationParam(orgId, null, "02", "fromorg");
                    if (entryReqOrgId == null || entryReqOrgId==0L) {
                        bizOrgCache.put(reqOrgCacheKey, null);
                    } else {

                        entryReqOrg = BusinessDataServiceHelper.loadSingleFromCache(entryReqOrgId, "bos_org");
                        bizOrgCache.put(reqOrgCacheKey, entryReqOrg);
                    }
                }
                //补充预录入字段逻辑----收货组织
                //收货组织
                DynamicObject entryRecOrg = null;
                String recOrgCacheKey = orgId + "&recorg4pur";
                Set<String> bizRecOrg4PurKeySet = bizOrgCache.keySet();
                if (bizRecOrg4PurKeySet.contains(recOrgCacheKey)) {
                    entryRecOrg = bizOrgCache.get(recOrgCacheKey);
                } else {
                    // The receiving org uses view types 02 and 05 in the toorg direction, starting
                    // from the same purchasing org.
                    Long entryRecOrgId = BillBotpHelper.getOrgRelationParam(orgId, "02", "05", "toorg");
                    if (entryRecOrgId == null || entryRecOrgId==0L) {
                        bizOrgCache.put(recOrgCacheKey, null);
                    } else {

                        entryRecOrg = BusinessDataServiceHelper.loadSingleFromCache(entryRecOrgId, "bos_org");
                        bizOrgCache.put(recOrgCacheKey, entryRecOrg);
                    }
                }

                DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
                DynamicObject entry;
                // Each entry keeps any org it already has. Only null fields are filled, so a role
                // whose org was not found stays null.
                for (int i = 0; i < entries.size(); i++) {
                    entry = entries.get(i);
                    if (entry.get("entryreqorg") == null) {
                        entry.set("entryreqorg", entryReqOrg);
                    }
                    if (entry.get("entryrecorg") == null) {
                        entry.set("entryrecorg", entryRecOrg);
                    }
                    if (entry.get("entrysettleorg") == null) {
                        entry.set("entrysettleorg", settleOrg);
                    }
                    if (entry.get("entrypayorg") == null) {
                        entry.set("entrypayorg", payOrg);
                    }
                }
            }
        }
    }
}
