/*
 * Conversion plugin that fills defaults on sales return applications converted from sales
 * contracts. For each target bill, afterConvert sets an empty settletype from the customer or from
 * the default enabled settlement type. It then sets each entry's inspection org from the default
 * relation of that entry's inventory org, and fills empty line types with the business type's
 * default line type. Base data read by id goes through loadSingleFromCache, which keeps loaded
 * objects in the instance map cacheDymMap, so repeated ids are loaded only once while the plugin
 * lives.
 */
package kd.scmc.conm.formplugin.botp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 销售合同--->销售退货申请单
 */
public class SalConm2SalReturnApplyConvertPlugin extends AbstractConvertPlugIn {

    private static final String ENTRYINVORG = "entryinvorg";
    private static final String INSPECTORG = "inspectorg";
    private static final String BILL_ENTRY = "billentry";
    private static final String BOS_ORG = "bos_org";
    private static final String SETTLEMENT_TYPE_ID = "settlementtypeid";
    private static final String BD_SETTLEMENT_TYPE = "bd_settlementtype";

    /**
     * Keys join the entity number and the primary key, for example bd_linetype_123. A stored null
     * is loaded again on the next call, because get cannot tell it apart from a miss.
     */
    private Map<String, DynamicObject> cacheDymMap = new HashMap<>(10);

    @Override
    public void afterConvert(AfterConvertEventArgs args) {
        ExtendedDataEntitySet entitySet = args.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey(getTgtMainType().toString());

        // 回填值
        for (ExtendedDataEntity entity : entities) {
            DynamicObject bill = entity.getDataEntity();
            if (bill != null) {
                //结算方式默认取客户的结算方式，客户未设置时取默认结算方式
                setDefaultCustomerValue(bill, "customer");
                //行类型取业务类型默认行类型
                DynamicObjectCollection entries = bill.getDynamicObjectCollection(BILL_ENTRY);
                for (int i = 0; i < entries.size(); i++) {    //检验组织：根据库存组织取默认的检验组织
                    DynamicObject row = entries.get(i);
                    // Rows without an inventory org are left as they are. Rows with one always
                    // have inspectorg overwritten, and it is set to null when no relation is
                    // found.
                    if (row != null && row.getDynamicObject(ENTRYINVORG) != null) {
                        long stockOrgID = (Long) row.getDynamicObject(ENTRYINVORG).getPkValue();
                        // The lookup uses an empty from view type and to view type 06 in the toorg
                        // direction; a result of zero or less means there is no inspection org.
                        long inspectOrgID = getDefaultOrgRelation("", "06", stockOrgID, "toorg");
                        DynamicObject inspectOrgDO = null;
                        if (inspectOrgID > 0) {
                            inspectOrgDO = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(inspectOrgID), BOS_ORG);
                        }
                        row.set(INSPECTORG, inspectOrgDO);
                    }
                }
                // Line types are filled after the inspection-org loop, from the bill's business
                // type; a bill without a business type gets no line type.
                setLineTypeDefaultValue(entries, bill.getDynamicObject("biztype"));
            }
        }
    }

    /**
     * 结算方式为空时，按客户的结算方式设置默认值，客户未设置时取默认的结算方式
     */
    private void setDefaultCustomerValue(DynamicObject bill, String roleType) {
        if (bill == null) {
            return;
        }
        IDataEntityType dataEntityType = bill.getDataEntityType();
        boolean existSettletype = isExistField(dataEntityType, "settletype");
        boolean existCusSup = isExistField(dataEntityType, roleType);

        // Defaults apply only when the bill type defines both settletype and the role field named
        // by roleType, which is customer here.
        if (!existSettletype || !existCusSup) {
            return;
        }

        // 如果结算方式已经赋值，就不赋值
        if (bill.getDynamicObject("settletype") != null) {
            return;
        }
        DynamicObject role = bill.getDynamicObject(roleType);

        //获取默认且启用的结算方式
        QFilter isdefault = new QFilter("isdefault", QCP.equals, Boolean.TRUE);
        QFilter isenable = new QFilter("enable", QCP.equals, "1");
        QFilter filter = isdefault.and(isenable);
        // The default settlement type is the one flagged isdefault with enable equal to 1, read
        // from cache.
        DynamicObject defaultSettlementType = BusinessDataServiceHelper.loadSingleFromCache(BD_SETTLEMENT_TYPE, new QFilter[]{filter});

        DynamicObject settlementValue = null;
        if (role != null) {
            settlementValue = role.getDynamicObject(SETTLEMENT_TYPE_ID);
        }

        // The default is used when the customer is null or has no settlementtypeid; if no default
        // exists either, settletype is set to null.
        if (settlementValue == null) {
            settlementValue = defaultSettlementType;
        }
        bill.set("settletype", settlementValue);
    }

    private static long getDefaultOrgRelation(String fromOrgType, String toOrgType, Long orgId, String directViewType) {
        // Builds an OrgRelationParam from the given org and view types and returns the default
        // related org id reported by the org service.
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(orgId);
        param.setFromViewType(fromOrgType);
        param.setToViewType(toOrgType);
        param.setDirectViewType(directViewType);
        return OrgUnitServiceHelper.getDefaultOrgRelation(param);
    }

    //获取业务类型的默认行类型
    private Long getDefaultLineType(Long bizTypeId) {
        // Returns the first linetypeentry row flagged isdefault, but only if that line type is
        // enabled; otherwise it returns null. For example, entries 11 (not default) and 12
        // (default but disabled) give null, because getEnableBaseDataIds returns an empty list for
        // 12.
        if (isNull(bizTypeId)) {
            return null;
        }

        Long lineTypeId = null;
        DynamicObject bizType = loadSingleFromCache(bizTypeId, "bd_biztype");
        if (!isNull(bizType) && !isNull(bizType.getDynamicObjectCollection("linetypeentry"))) {
            Optional<DynamicObject> optionalLineType = bizType.getDynamicObjectCollection("linetypeentry").stream().filter(dym -> dym.getBoolean("isdefault")).findFirst();
            if (optionalLineType.isPresent()) {
                lineTypeId = optionalLineType.get().getLong("linetypeid.id");
                //调用此方法  过滤掉不启用的数据
                List<Long> linetype = getEnableBaseDataIds("bd_linetype", Collections.singletonList(lineTypeId));
                lineTypeId = linetype.size() > 0 ? linetype.get(0) : null;
            }
        }
        return lineTypeId;
    }

    // 为分录设置业务类型的默认行类型
    private void setLineTypeDefaultValue(DynamicObjectCollection entrycols, DynamicObject bizType) {
        // Nothing changes when the business type has no enabled default line type; otherwise only
        // entries whose linetype is null receive it.
        if (bizType == null) {
            return;
        }

        //获取行类型
        Long lineTypeID = getDefaultLineType((Long) bizType.getPkValue());
        if (lineTypeID == null) {
            return;
        }

        DynamicObject lineType = loadSingleFromCache(lineTypeID, "bd_linetype");
        if (lineType != null) {
            entrycols.forEach(entry -> {
                if (entry.get("linetype") == null) {
                    entry.set("linetype", lineType);
                }
            });
        }
    }

    /**
     * 从缓存中加载单据
     */
    private DynamicObject loadSingleFromCache(Object pkId, String entityNo) {
        // Returns null without loading when the id or entity number is null, or is an empty string
        // as judged by isNull.
        if (isNull(entityNo) || isNull(pkId)) {
            return null;
        }
        if (cacheDymMap == null) {
            cacheDymMap = new HashMap<>(8);
        }
        String key = entityNo.concat("_").concat(pkId.toString());
        DynamicObject dymObj = cacheDymMap.get(key);
        if (dymObj == null) {
            DynamicObject dym = BusinessDataServiceHelper.loadSingleFromCache(pkId, entityNo);
            cacheDymMap.put(key, dym);
            return dym;
        } else {
            return dymObj;
        }
    }

    /**
     * 判空
     */
    private boolean isNull(Object o) {
        // Treats null and empty strings, string buffers, collections, arrays and maps as missing;
        // any other object counts as present, including the number zero.
        if (o == null) {
            return true;
        }

        if (o instanceof String && ((String) o).length() == 0) {
            return true;
        }

        if (o instanceof StringBuffer && ((StringBuffer) o).length() == 0) {
            return true;
        }

        if (o instanceof List && ((List) o).isEmpty()) {
            return true;
        }

        if (o instanceof Collection && ((Collection) o).isEmpty()) {
            return true;
        }

        if (o instanceof Object[] && ((Object[]) o).length == 0) {
            return true;
        }
        if (o instanceof Map && ((Map) o).size() == 0) {
            return true;
        }

        return false;
    }

    /**
     * 获取主数据是启用状态的数据列表
     *
     * @param entityNo 实体对应号
     * @param pks      实体主键
     * @return 过滤后启用状态的主键
     */
    private List<Long> getEnableBaseDataIds(String entityNo, List<Long> pks) {
        // Returns those of pks whose record has enable equal to 1; an empty list means none are
        // enabled.
        QFilter enableFilter = new QFilter("enable", kd.bos.orm.query.QCP.equals, "1");
        QFilter pkFilter = new QFilter("id", kd.bos.orm.query.QCP.in, pks);
        List<Long> baseIDs = new ArrayList<>(16);
        Map<Object, DynamicObject> enableBaseDatas = BusinessDataServiceHelper.loadFromCache(entityNo, new QFilter[]{enableFilter, pkFilter});
        if (enableBaseDatas != null) {
            // The map keys are cast to Long, so the entity's primary keys must be long values.
            enableBaseDatas.keySet().forEach(id -> baseIDs.add((Long) id));
        }
        return baseIDs;
    }

    /**
     * 判断字段是否存在
     */
    private boolean isExistField(IDataEntityType entityType, String fieldName) {
        boolean isExist = false;

        // The cast requires the bill's type to be an EntityType; findProperty returning null means
        // the field does not exist.
        IDataEntityProperty dataEntityProperty = ((EntityType) entityType).findProperty(fieldName);
        if (dataEntityProperty != null) {
            isExist = true;
        }

        return isExist;
    }
}
