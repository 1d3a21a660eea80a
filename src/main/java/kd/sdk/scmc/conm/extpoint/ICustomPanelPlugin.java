package kd.sdk.scmc.conm.extpoint;

import kd.bos.dataentity.entity.DynamicObject;

/** 扩展点：生成的合同附件放入哪个附件面板。 */
public interface ICustomPanelPlugin {

    /**
     * 返回附件面板标识，默认面板为 "signattachment"。
     */
    String getAttachmentPanel(DynamicObject contract);
}
