/*
 * Handles the purchase change contract form. It keeps the required flags of totalallamount, qty
 * and price in line with the contract type's excutecontrol value. excCtrlMustInput applies those
 * flags after data binding, after entry-grid binding, when type changes, and after submit,
 * unsubmit, audit or unaudit. Before the deleterow toolbar item runs, selected rows on row-cancel
 * bill types have their quantity and amounts zeroed. Both the row handling and the flags depend on
 * XContractHelper.isRowCancel for the entity. Page-cache flags "ppcvar" and "stopChange" suspend
 * the property-change handling.
 */
package kd.scmc.conm.formplugin.contract;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scmc.conm.business.helper.XContractHelper;
import kd.scmc.conm.enums.DiscountTypeEnum;
import kd.scmc.conm.enums.ExcuteControlEnum;
import kd.scmc.conm.utils.CommonUtils;

/**
 * @Description 采购变更合同单插件
 */
public class XPurContractPlugin extends AbstractFormPlugin implements EntryGridBindDataListener {
    private static final String DELETEROW = "deleterow";
    private static final String BIZVALID = "bizvalid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering on tbmainentry lets beforeItemClick see the deleterow item.
        Toolbar toolbar = this.getView().getControl("tbmainentry");
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }
        EntryGrid entryGrid = this.getView().getControl("billentry");
        if (entryGrid != null) {
            // The grid bind listener makes entryGridBindData reapply the flags whenever billentry
            // is rebound.
            entryGrid.addDataBindListener(this);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        IDataModel model = this.getModel();
        DynamicObject bill = this.getModel().getDataEntity(true);
        // Returns early when there is no data entity or type, since the row-cancel check needs the
        // type name.
        if (bill == null || bill.getDynamicObjectType() == null) {
            return;
        }
        String itemKey = evt.getItemKey();
        if (DELETEROW.equals(itemKey)) {
        	// Row zeroing happens only for entity types that isRowCancel accepts. For other types
        	// deleterow proceeds untouched, and the event is never cancelled here.
        	Boolean rowCancel = XContractHelper.isRowCancel(bill.getDynamicObjectType().getName());
        	if(rowCancel) {
        		EntryGrid entryGrid = this.getView().getControl("billentry");
        		if (entryGrid == null) {
        			return;
        		}
        		int[] selectRows = entryGrid.getSelectRows();
        		// For each selected row, qty is always set to zero. When the header flag
        		// inputamount is set, the row's amount is also zeroed: amountandtax if the header
        		// is taxed, otherwise amount. Gift rows (ispresent) get discounttype reset to
        		// NULL. For example, with inputamount true, istax false and a gift row selected,
        		// that row ends with a NULL discount type, amount 0 and qty 0.
        		for (int row : selectRows) {
        			Boolean inputAmount = (Boolean) model.getValue("inputamount");
        			if (inputAmount) {
        				Boolean isPresent = (Boolean) model.getValue("ispresent",row);
        				if (isPresent) {
        					model.setValue("discounttype", DiscountTypeEnum.NULL.getValue(), row);
        				}
        				Boolean isTax = (Boolean) model.getValue("istax");
        				if (isTax) {
        					model.setValue("amountandtax", BigDecimal.ZERO, row);
        				} else {
        					model.setValue("amount", BigDecimal.ZERO, row);
        				}
        			}
        			model.setValue("qty", BigDecimal.ZERO, row);
        		}
        	}
        }
        
    }

   
    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        excCtrlMustInput(this.getModel().getValue("type"));
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e){
        EntryGridBindDataListener.super.entryGridBindData(e);
        excCtrlMustInput(this.getModel().getValue("type"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        // Property changes are skipped while "ppcvar" holds "false" or "stopChange" holds "true"
        // in the page cache.
        if("false".equals(this.getPageCache().get("ppcvar"))){return;}
        if("true".equals(this.getPageCache().get("stopChange"))){return;}
        ChangeData[] valueSet = e.getChangeSet();
        for (int i = 0; i < valueSet.length; i++) {
            if(CommonUtils.isRealChanged(valueSet[i])) {
                Object newValue = valueSet[i].getNewValue();
                valueSet[i].getRowIndex();
                String propName = e.getProperty().getName();

                // The property name is lowercased with the current user's locale before it is
                // matched.
                propName = propName.toLowerCase(RequestContext.get().getLang().getLocale());

                switch (propName) {
                    case "type":
                        // newValue is the newly chosen type, so the flags follow the type at once.
                        excCtrlMustInput(newValue);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("submit".equals(operateKey) ||
                "unsubmit".equals(operateKey) ||
                "audit".equals(operateKey) ||
                "unaudit".equals(operateKey)) {
            // 在修改状态时，执行联动
            excCtrlMustInput(this.getModel().getValue("type"));
        }
    }

    /**
     * Nothing happens when the entity type is missing, the type value is null, or the entity is
     * not row-cancel. Only AMOUNT_PRICE and AMOUNT_QTY_PRICE make price required. QTY, AMOUNT and
     * AMOUNT_QTY leave all three fields optional. In every matched case totalallamount and qty
     * become optional. Any other excutecontrol value leaves the current flags unchanged.
     */
    private void excCtrlMustInput(Object newValue){
        if (this.getModel().getDataEntityType() == null) {
            return;
        }
        Boolean rowCancel = XContractHelper.isRowCancel(this.getModel().getDataEntityType().getName());
        if(newValue != null && rowCancel) {
            // The cast assumes the type field holds a DynamicObject.
            String contCtrl = ((DynamicObject) newValue).getString("excutecontrol");

            // The controls are looked up by key and cast to their edit types.
            AmountEdit amountEdit = (AmountEdit) this.getControl("totalallamount");
            QtyEdit qtyEdit = (QtyEdit) this.getControl("qty");
            AmountEdit priceEdit = (AmountEdit) this.getControl("price");

            if(ExcuteControlEnum.QTY.getValue().equals(contCtrl)) {
                amountEdit.setMustInput(false);
                qtyEdit.setMustInput(false);
                priceEdit.setMustInput(false);
            }
            if(ExcuteControlEnum.AMOUNT.getValue().equals(contCtrl)) {
                amountEdit.setMustInput(false);
                qtyEdit.setMustInput(false);
                priceEdit.setMustInput(false);
            }
            if(ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contCtrl)) {
                amountEdit.setMustInput(false);
                qtyEdit.setMustInput(false);
                priceEdit.setMustInput(false);
            }
            if(ExcuteControlEnum.AMOUNT_PRICE.getValue().equals(contCtrl)) {
                amountEdit.setMustInput(false);
                qtyEdit.setMustInput(false);
                priceEdit.setMustInput(true);
            }
            if(ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contCtrl)) {
                amountEdit.setMustInput(false);
                qtyEdit.setMustInput(false);
                priceEdit.setMustInput(true);
            }
        }
    }

}
