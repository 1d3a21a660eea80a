/*
 * Abstract bill plugin; each subclass decides how one import or API source value becomes a
 * key-value map.
 */
package kd.scmc.conm.formplugin.tpl;

import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 合同单据导入插件基类：子类把导入或 API 传入的属性值转换为 Map。
 */
public abstract class BillTplImportPlugin extends AbstractBillPlugIn {

    public abstract Map<Object, Object> format4ImportAndApi(Object sourceData);
}
