/*
 * Drives forms through Host to check two behaviours: the operator fields on a new purchase
 * contract, and the iframe address built by the review scheme form. Each test starts from the
 * small org, user, org-relation and account set loaded in seed, with user 5 as the current user
 * and acc1 as the account, so every expected id traces back to those rows.
 */
package kd.scmc.conm.other;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.IFrame;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/** Operator card (ApplyOperatorGrpPlugin) and review scheme (ReviewSchemePlugin). */
class OperatorAndReviewSchemeTest {
    @BeforeEach
    void seed() {
        // Clearing first keeps rows written by one test from reaching the next.
        Store.clear();
        Store.loadSeed("""
            {"bos_org": [{"id": 1, "number": "P1", "name": "Purchase org"}, {"id": 10, "number": "D10", "name": "Dept 10"},
                         {"id": 11, "number": "D11", "name": "Dept 11"}, {"id": 12, "number": "D12", "name": "Dept 12"}],
             "bos_user": [{"id": 5, "number": "u5", "name": "Buyer", "mainorg": 10}, {"id": 6, "number": "u6", "name": "Other", "mainorg": 12}],
             "bos_org_relation": [{"id": 1, "fromorg": 1, "fromviewtype": "15", "toorg": 11, "toviewtype": "01"}],
             "bos_account": [{"id": 1, "number": "acc1", "tenantid": "t1"}]}""");
        // Current user 5 has main org 10, which is why a fresh bill starts with bizuser 5 and dept
        // 10.
        RequestContext.get().setCurrUserId(5L);
        RequestContext.get().setAccountId("acc1");
    }

    /**
     * Returns the primary key of a base data value, or 0 when the field is empty, so assertions
     * can compare plain longs.
     */
    private static long pk(Object value) {
        return value == null ? 0L : (Long) ((DynamicObject) value).getPkValue();
    }

    @Test
    void newBillDefaultsOperatorAndFollowsOperatorChanges() {
        FormView view = Host.open("conm_purcontract");
        assertEquals(5L, pk(view.getModel().getValue("bizuser")));
        assertEquals(10L, pk(view.getModel().getValue("dept")));
        // User 6 has main org 12, so the department follows the operator, and clearing the
        // operator clears the department.
        view.getModel().setValue("bizuser", 6L);
        assertEquals(12L, pk(view.getModel().getValue("dept")));
        view.getModel().setValue("bizuser", null);
        assertNull(view.getModel().getValue("dept"));
    }

    @Test
    void departmentF7NeedsTheOrgAndListsItsDepartmentsAndTheOperators() {
        FormView view = Host.open("conm_purcontract");
        view.getModel().setValue("org", null);
        BasedataEdit dept = view.getControl("dept");
        // With no org the click opens nothing and only posts the prompt.
        dept.click();
        assertTrue(view.getShownForms().isEmpty());
        assertTrue(view.getMessages().contains("请选择申请组织。"));
        view.getModel().setValue("org", 1L);
        dept.click();
        ListShowParameter list = view.getLastShownForm();
        String filter = list.getListFilterParameter().getQFilters().toString();
        // 11 is org 1's related department from the relation row and 10 is the current operator's
        // main org, and the filter text lists them in that order.
        assertTrue(filter.contains("id in [11, 10]"), filter);
    }

    @Test
    void reviewSchemeOpensTheReviewPageWithATicket() {
        FormView view = Host.open("conm_reviewscheme");
        String src = ((IFrame) view.getControl("iframeap")).getSrc();
        // The src must carry a ticket of word characters, mode=iframe and the current account id
        // acc1.
        assertTrue(src.matches(".*\\?ticket=\\w+&mode=iframe.*&instanceAccountId=acc1"), src);
    }

    @Test
    void reviewSchemeShowsAnErrorWithoutAnAccount() {
        // No bos_account row has this id, so the page gets no src and its first notification is of
        // type error.
        RequestContext.get().setAccountId("missing");
        FormView view = Host.open("conm_reviewscheme");
        assertNull(((IFrame) view.getControl("iframeap")).getSrc());
        assertEquals("error", view.getNotifications().get(0)[0]);
    }
}
