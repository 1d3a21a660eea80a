package kd.sdk.scmc.conm.extpoint;

import kd.bos.dataentity.entity.DynamicObject;

/** 扩展点：合同预览 WebOffice 书签取值。 */
public interface IWebOfficePlugin {

    /**
     * 返回书签 mark 的内容：文本，或 String[][] 表格；null 表示不替换。bill 是单据的副本。
     */
    Object replaceMark(DynamicObject bill, String mark);
}
