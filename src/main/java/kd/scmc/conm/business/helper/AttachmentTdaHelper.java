/*
 * Builds the attachment list used for text comparison and keeps it in the page cache.
 * addTdaAttachmentCache walks every attachment-entry row and each file in its attachmentfile
 * collection, turns each file into a ContractAttData, then wraps the list with the title in a
 * ContractAtt and stores it as JSON under the bill's key.
 */
package kd.scmc.conm.business.helper;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.scmc.conm.business.pojo.ContractAtt;
import kd.scmc.conm.business.pojo.ContractAttData;

/**
 * 文本比对（tda）用的单据附件缓存
 */
public class AttachmentTdaHelper {

    /**
     * 把附件分录各行的附件文件以 ContractAtt 的 JSON 放入页面缓存，键为单据主键；没有文件时移除该缓存。
     */
    public static void addTdaAttachmentCache(Object pkValue, DynamicObjectCollection attachmentEntry, IPageCache pageCache, String title) {
        List<ContractAttData> data = new ArrayList<>();
        for (DynamicObject row : attachmentEntry) {
            for (DynamicObject item : row.getDynamicObjectCollection("attachmentfile")) {
                DynamicObject file = item.getDynamicObject("fbasedataid");
                // Entries without a referenced file are skipped.
                if (file == null) {
                    continue;
                }
                DynamicObject creator = file.getDynamicObject("creator");
                // A file with no creator gets an empty creator name instead of failing.
                data.add(new ContractAttData(file.getString("uid"), creator == null ? "" : creator.getString("name"),
                        file.get("createtime"), file.getString("url"), file.getString("name"), file.getString("type"), file.getString("size")));
            }
        }
        String key = String.valueOf(pkValue);
        // Removing the key when nothing was found stops an earlier list for the same bill from
        // being read again.
        if (data.isEmpty()) {
            pageCache.removeBigObject(key);
            return;
        }
        ContractAtt contractAtt = new ContractAtt();
        contractAtt.setTitle(title);
        contractAtt.setData(data);
        pageCache.putBigObject(key, JSON.toJSONString(contractAtt));
    }
}
