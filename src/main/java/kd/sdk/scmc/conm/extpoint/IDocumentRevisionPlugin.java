package kd.sdk.scmc.conm.extpoint;

import kd.bos.dataentity.entity.DynamicObject;

/** 扩展点：再次打开合同文本时是否开启修订。 */
public interface IDocumentRevisionPlugin {

    /**
     * 再次打开已保存的合同文本时，返回 true 则开启修订模式。
     */
    boolean isSecondOpenDocumentRevision(DynamicObject bill);
}
