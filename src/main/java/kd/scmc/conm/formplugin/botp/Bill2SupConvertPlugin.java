/*
 * Conversion plugin that copies the source bill's creator and creation time onto each converted
 * target bill and records the target's attachment row count. afterBuildQueryParemeter must first
 * add creator.id and createtime to the source query, because afterConvert reads both back through
 * the event's field properties.
 */
package kd.scmc.conm.formplugin.botp;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class Bill2SupConvertPlugin extends AbstractConvertPlugIn {
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		// Without these fields in the source query, getFldProperties in afterConvert would have no
		// entries for them.
		e.addSrcField("creator.id");
		e.addSrcField("createtime");
	}

	@Override
	@SdkDeprecated
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		ExtendedDataEntity[] entities = entitySet.FindByEntityKey(getTgtMainType().getName());
		// 回填值
		for (ExtendedDataEntity entity : entities) {
			//获取过滤的单据数据的数据集，此处取了第一个创建者、创建日期信息，若需按行过滤，则需要自己取值过滤
			List<DynamicObject> srcRows = (List<DynamicObject>) entity.getValue("ConvertSource");
			DynamicObject srcRow = srcRows.get(0);

			srcRow.getDataEntityType().getName();

			// 回填创建者
			Long creatorid = (Long) e.getFldProperties().get("creator.id").getValue(srcRow);
			// The creator id is stored as text through string concatenation, so a null id becomes
			// the text null.
			entity.setValue("creator_id", "" + creatorid);
			//回填创建日期
			Date createtime = (Date) e.getFldProperties().get("createtime").getValue(srcRow);
			entity.setValue("createtime", createtime);
			// 取附件数量
			DynamicObjectCollection attachentry = entity.getDataEntity().getDynamicObjectCollection("attachentry");
			// The count is the number of rows now in the target's attachentry collection, which is
			// zero when none were converted.
			entity.setValue("attachmentcount",attachentry.size());
		}
	}
}
