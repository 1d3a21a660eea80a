/*
 * A sales contract bill plugin that keeps row field locks and the must-input flags of the total,
 * quantity and price fields in line with the bill data. lockFieldsByStatus disables fields on
 * billentry rows that already have joined delivery quantity, joined receivable amount or a
 * pmts_demand_list WBS source. It runs after data binding, on each grid bind, on each row click
 * and after a modifyrow click. excCtrlMustInput reads the contract type's excutecontrol value and
 * runs after binding, on grid bind, when the type changes and after submit, unsubmit, audit or
 * unaudit. On a deleterow click, when row cancel applies to this entity, it also zeroes the
 * quantity and amount fields of the selected rows.
 */
package kd.scmc.conm.formplugin.contract;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.QtyEdit;
import kd.scmc.conm.business.helper.XContractHelper;
import kd.scmc.conm.enums.ExcuteControlEnum;
import kd.scmc.conm.utils.CommonUtils;

/**
 * 销售合同单据插件
 */
public class XSalContractPlugin extends AbstractBillPlugIn implements EntryGridBindDataListener, RowClickEventListener {
	
	/**
	 * Item key that beforeItemClick matches for clicks on toolbars this plugin listens to.
	 */
	public static final String DELETEROW = "deleterow";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// The locks are applied before the early returns below, so they take effect even when no
		// contract type or business type is set.
		lockFieldsByStatus();
		
		List<String> fieldList = Arrays.asList("shipmentinvoice",
				"billingplantype",
				"iscontrolqty",
				"deliverratedown",
				"deliverrateup",
				"deliverqtydown",
				"deliverbaseqtydown",
				"deliverqtyup",
				"deliverbaseqtyup",
				"joindeliverqty",
				"joindeliverbaseqty",
				"deliqty",
				"basedeliqty",
				"invqty",
				"invbaseqty",
				"remainbackqty",
				"remainbasebackqty",
				"backqty",
				"basebackqty",
				"arjoinamount");
		
		DynamicObject contractType = (DynamicObject) this.getModel()
				.getValue("type");
		
		// This is called before the null check; with a null type it changes nothing.
		excCtrlMustInput(contractType);
		
		if (contractType == null)
			return;
		
		DynamicObject bizType = contractType.getDynamicObject("biztype");
		if (bizType == null)
			return;
		
		// 如果业务类型编码是250
		// 则强制显示相关字段
		if ("250".equals(bizType.getString("number"))) {
			// Fields are only ever shown here, never hidden, so for other business types their
			// visibility stays as the form defines it.
			this.getView().setVisible(Boolean.TRUE, fieldList.toArray(new String[0]));
		}
	}

	public void entryRowClick(RowClickEvent evt) {
		int row = evt.getRow();

		// A negative index has no entry behind it, and the get(row) below would fail on it.
		if (row < 0)
			return;

		// 获取触发事件的分录标识
		String entryKey = ((EntryGrid) evt.getSource()).getEntryKey();

		// Only billentry clicks get the single-row WBS lock; a click on any other grid goes
		// straight to the full relock.
		if ("billentry".equals(entryKey)) {
			DynamicObject entry = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("billentry").get(row);
			String wbsSrcEntity = entry.getString("bizwbssrcenitiy");

			if ("pmts_demand_list".equals(wbsSrcEntity)) {
				this.getView().setEnable(Boolean.FALSE, row, "wbs", "project");
			}
		}

		lockFieldsByStatus();
	}

	/**
	 * Walks every billentry row and only ever disables fields, never re-enables them. Example:
	 * joindeliverqty 5 with arjoinamount 0 locks only shipmentinvoice, while arjoinamount 0.01
	 * also locks billingplantype.
	 */
	private void lockFieldsByStatus() {
		DynamicObjectCollection entries = this.getModel().getEntryEntity("billentry");
		if (entries == null || entries.isEmpty())
			return;

		for (int i = 0; i < entries.size(); i++) {
			DynamicObject entry = entries.get(i);

			BigDecimal joinDeliverQty = entry.getBigDecimal("joindeliverqty");
			// A null or zero value leaves the field's current state as it is.
			if (joinDeliverQty != null && joinDeliverQty.compareTo(BigDecimal.ZERO) > 0)
				this.getView().setEnable(Boolean.FALSE, i, "shipmentinvoice");

			BigDecimal arJoinAmount = entry.getBigDecimal("arjoinamount");
			if (arJoinAmount != null && arJoinAmount.compareTo(BigDecimal.ZERO) > 0)
				this.getView().setEnable(Boolean.FALSE, i, "shipmentinvoice", "billingplantype");

			String wbsSrcEntity = entry.getString("bizwbssrcenitiy");
			if ("pmts_demand_list".equals(wbsSrcEntity)) {
				this.getView().setEnable(Boolean.FALSE, i, "wbs", "project");
			}
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Registering on this toolbar is what routes its clicks to beforeItemClick and itemClick.
		Toolbar tbmainentry = this.getView().getControl("tbmainentry");
		if (tbmainentry != null)
			tbmainentry.addItemClickListener(this);
		
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("billentry");
		if (entryGrid != null) {
			entryGrid.addDataBindListener(this);
			entryGrid.addRowClickListener(this);
		}
	}
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent e) {
		String itemKey = e.getItemKey();
		switch (itemKey) {
		case DELETEROW:
			// A click that an earlier handler already cancelled is left alone.
			if (e.isCancel())
				return;

			// 如果行取消，删除行只清值
			Boolean rowCancel = XContractHelper.isRowCancel(this.getModel().getDataEntityType().getName());

			// A null result from the helper is treated as no row cancel.
			if (rowCancel != null && rowCancel) {
				EntryGrid entryGrid = (EntryGrid) this.getView().getControl("billentry");
				int[] rows = entryGrid.getSelectRows();
				// With no row selected there is nothing to zero.
				if (rows == null || rows.length == 0)
					return;

				// All six quantity and amount fields of each selected row are set to zero; this
				// handler does not cancel the click.
				for (int index : rows) {
					// 数量相关 置一个零
					this.getModel().setValue("qty", BigDecimal.ZERO, index);
					this.getModel().setValue("baseqty", BigDecimal.ZERO, index);
					this.getModel().setValue("auxqty", BigDecimal.ZERO, index);
					// 金额相关 置一个零
					this.getModel().setValue("amount", BigDecimal.ZERO, index);
					this.getModel().setValue("taxamount", BigDecimal.ZERO, index);
					this.getModel().setValue("amountandtax", BigDecimal.ZERO, index);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		EntryGridBindDataListener.super.entryGridBindData(e);
		
		// The type is read from the model again on every grid bind, so the flags follow the type
		// currently saved in the model.
		excCtrlMustInput(this.getModel().getValue("type"));

		lockFieldsByStatus();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		// 根据合同类别的执行控制设置必录
		if ("false".equals(this.getPageCache().get("ppcvar")))
			return;

		if ("true".equals(this.getPageCache().get("stopChange")))
			return;

		ChangeData[] valueSet = e.getChangeSet();
		for (int i = 0; i < valueSet.length; i++) {
			// Entries that CommonUtils.isRealChanged rejects are skipped.
			if (!CommonUtils.isRealChanged(valueSet[i]))
				continue;

			Object newValue = valueSet[i].getNewValue();
			String propName = e.getProperty().getName();
			// The name is lowercased with the current user's locale before the switch, so it
			// matches the lowercase case label.
			propName = propName.toLowerCase(RequestContext.get().getLang().getLocale());
			switch (propName) {
			// 合同类别
			case "type":
				// The new contract type object is passed straight in; a cleared type gives null,
				// which leaves the flags unchanged.
				excCtrlMustInput(newValue);
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		String operateKey = args.getOperateKey();

		// The flags are reapplied after these four operations.
		if ("submit".equals(operateKey) || "unsubmit".equals(operateKey) || "audit".equals(operateKey)
				|| "unaudit".equals(operateKey)) {
			this.excCtrlMustInput(this.getModel().getValue("type"));
		}
	}

	/**
	 * 根据合同类别的执行控制处理控件必录属性
	 * 
	 * @param newValue
	 *            合同类别
	 * 
	 */
	private void excCtrlMustInput(Object newValue) {
		// Acts only when the helper reports row cancel for this entity and a type is given. Each
		// of the five listed control values makes total amount and quantity optional. Price
		// becomes required for AMOUNT_PRICE and AMOUNT_QTY_PRICE and optional for QTY, AMOUNT and
		// AMOUNT_QTY. Example: a type whose excutecontrol equals AMOUNT_PRICE's value makes price
		// required and the other two optional. Any other value leaves all three flags as they
		// were.
		if (this.getModel().getDataEntityType() == null)
			return;
		
		Boolean rowCancel = XContractHelper.isRowCancel(this.getModel().getDataEntityType().getName());
		if (newValue != null && rowCancel) {
			String contCtrl = ((DynamicObject) newValue).getString("excutecontrol");
			AmountEdit amountEdit = (AmountEdit) this.getControl("totalallamount");
			QtyEdit qtyEdit = (QtyEdit) this.getControl("qty");
			AmountEdit priceEdit = (AmountEdit) this.getControl("price");

			if (ExcuteControlEnum.QTY.getValue().equals(contCtrl)) {
				amountEdit.setMustInput(false);
				qtyEdit.setMustInput(false);
				priceEdit.setMustInput(false);
			}
			if (ExcuteControlEnum.AMOUNT.getValue().equals(contCtrl)) {
				amountEdit.setMustInput(false);
				qtyEdit.setMustInput(false);
				priceEdit.setMustInput(false);
			}
			if (ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contCtrl)) {
				amountEdit.setMustInput(false);
				qtyEdit.setMustInput(false);
				priceEdit.setMustInput(false);
			}
			if (ExcuteControlEnum.AMOUNT_PRICE.getValue().equals(contCtrl)) {
				amountEdit.setMustInput(false);
				qtyEdit.setMustInput(false);
				priceEdit.setMustInput(true);
			}
			if (ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contCtrl)) {
				amountEdit.setMustInput(false);
				qtyEdit.setMustInput(false);
				priceEdit.setMustInput(true);
			}
		}
	}
	
	@Override
	public void initialize() {
		super.initialize();
		
		// Only the grid bind listener is added here; the row click and toolbar listeners come from
		// registerListener.
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("billentry");
		if (entryGrid != null) {
			entryGrid.addDataBindListener(this);
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();

		// modifyrow is compared ignoring case, unlike the deleterow switch, and is followed by a
		// full relock.
		if ("modifyrow".equalsIgnoreCase(itemKey)) {
			lockFieldsByStatus();
		}
	}
}
