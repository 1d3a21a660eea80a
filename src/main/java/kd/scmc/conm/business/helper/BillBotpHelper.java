/*
 * Helps contracts generated by bill conversion start with the values a new form would give them.
 * The org lookups wrap the platform's org relation service. purContractDefValue and
 * salContractDefValue call contractDefValue with the partner and party fields for their side, and
 * the purchase variant sets the overpay flag only when an org was present.
 */
package kd.scmc.conm.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.conm.enums.EnableStatusEnum;
import kd.scmc.conm.enums.ExcuteControlEnum;

/**
 * 单据转换辅助：组织关系取值，转换生成的合同补充新建单据的默认值。
 */
public class BillBotpHelper {

    /**
     * The default org related to the org by the view types, at the "toorg" or "fromorg" end; 0
     * when there is none.
     */
    public static Long getOrgRelationParam(Long orgId, String fromViewType, String toViewType, String directViewType) {
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(orgId);
        param.setFromViewType(fromViewType);
        param.setToViewType(toViewType);
        param.setDirectViewType(directViewType);
        return OrgUnitServiceHelper.getDefaultOrgRelation(param);
    }

    /**
     * The first org of the to-view that the org relates to from the from-view, or null.
     */
    public static Long getToOrg(String fromViewType, String toViewType, Long orgId, boolean includeDisabled) {
        List<Long> orgs = OrgUnitServiceHelper.getAllToOrg(fromViewType, toViewType, orgId, includeDisabled);
        // A null or empty list gives null, otherwise the first org returned.
        return orgs == null || orgs.isEmpty() ? null : orgs.get(0);
    }

    /**
     * 采购合同默认值：同销售合同，甲方取签约主体，超合同支付由合同类型决定。
     */
    public static void purContractDefValue(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            if (contractDefValue(bill, "supplier", "party1st", "contactperson1st", "phone1st")) {
                DynamicObject type = bill.getDynamicObject("type");
                // Overpayment is allowed only when a contract type is set and its execution
                // control is not AMOUNT_QTY_PRICE; no type gives false.
                bill.set("isallowoverpay", type != null && !ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(type.getString("excutecontrol")));
            }
        }
    }

    /**
     * 销售合同默认值，乙方取签约主体。
     */
    public static void salContractDefValue(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            contractDefValue(bill, "customer", "party2nd", "contactperson2nd", "phone2nd");
        }
    }

    /**
     * Fills empty head fields as a new contract form does: operator and department; with an org
     * also first party org, contract party and its name, contact and phone, currencies and rate
     * table, settlement type from the partner or the enabled default. Returns false without org.
     */
    private static boolean contractDefValue(DynamicObject bill, String partner, String party, String contact, String phone) {
        // The operator is filled first so the department below can be derived from it.
        if (bill.get("bizuser") == null) {
            bill.set("bizuser", UserServiceHelper.getCurrentUserId());
        }
        // The bizuser check covers a current user id that comes back null.
        if (bill.get("dept") == null && bill.get("bizuser") != null) {
            bill.set("dept", UserServiceHelper.getUserMainOrgId(bill.getLong("bizuser")));
        }
        DynamicObject org = bill.getDynamicObject("org");
        if (org == null) {
            return false;
        }
        Long orgId = (Long) org.getPkValue();
        // Org defaults come before the contract party lookup; setOrgDefaults fills only empty
        // fields.
        BillImportHelper.setOrgDefaults(bill, org);
        if (bill.get("contparties") == null) {
            // Only a default, enabled contract party of the bill's org is taken; if there is none,
            // the field stays null.
            bill.set("contparties", BusinessDataServiceHelper.loadSingleFromCache("conm_contparties", new QFilter[]{
                    new QFilter("org", "=", orgId), new QFilter("isdefault", "=", Boolean.TRUE),
                    new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue())}));
        }
        DynamicObject contParties = bill.getDynamicObject("contparties");
        // When the party name is blank, the name, contact and phone are all taken from the
        // contract party, replacing a contact or phone already entered.
        if (contParties != null && StringUtils.isBlank(bill.getString(party))) {
            bill.set(party, contParties.getLocaleString("name"));
            bill.set(contact, contParties.getString("contacts"));
            bill.set(phone, contParties.getString("phone"));
        }
        if (bill.get("settletype") == null) {
            DynamicObject role = bill.getDynamicObject(partner);
            DynamicObject settleType = role == null ? null : role.getDynamicObject("settlementtypeid");
            // Falls back to the default enabled settlement type when the partner is missing or has
            // none; the result may still be null.
            if (settleType == null) {
                settleType = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", new QFilter[]{
                        new QFilter("isdefault", "=", Boolean.TRUE).and("enable", "=", EnableStatusEnum.ENABLE.getValue())});
            }
            bill.set("settletype", settleType);
        }
        return true;
    }
}
