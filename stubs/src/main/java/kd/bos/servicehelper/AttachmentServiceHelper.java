// Stand-in of the host platform's attachment service: files in the file service, their records
// as bos_attachment rows in the store (fnumber is the uid, ffileid the file's path).
package kd.bos.servicehelper;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.attachment.FilePathService;
import kd.bos.standin.Store;
import kd.bos.util.FileNameUtils;

public class AttachmentServiceHelper {
    public static final String[] SPECIAL_CHARACTERS = {"/", "\\", ":", "*", "?", "\"", "<", ">", "|"};
    private static final AtomicLong UIDS = new AtomicLong();

    public static String generateUid() {
        return "rc-upload-" + System.currentTimeMillis() + "-" + UIDS.incrementAndGet();
    }

    /** Moves a temp file into the file service under the bill; returns its path. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId, String fileName,
            boolean encrypt, boolean createNewFileWhenExists) {
        RequestContext rc = RequestContext.get();
        String path = FileNameUtils.getAttachmentFileName(rc.getTenantId(), rc.getAccountId(), appId, formId, String.valueOf(pkId), fileName);
        FileItem item = new FileItem(fileName, path, CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl));
        item.setCreateNewFileWhenExists(createNewFileWhenExists);
        return FileServiceFactory.getAttachmentFileService().upload(item);
    }

    /** Records the files (maps of name, url, size and uid) on the bill's panel; a known uid is rebound. */
    public static void upload(String formId, Object pkId, String panel, List<Map<String, Object>> attachments) {
        for (Map<String, Object> att : attachments) {
            String uid = att.get("uid") == null ? generateUid() : att.get("uid").toString();
            DynamicObject row = record(formId, pkId, uid);
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
                row.set("fnumber", uid);
                row.set("finterid", String.valueOf(pkId));
                row.set("fbilltype", formId);
                row.set("fcreatetime", new Date());
                row.set("fcreatemen", RequestContext.get().getCurrUserId());
            }
            String name = String.valueOf(att.get("name"));
            row.set("fattachmentpanel", panel);
            row.set("fattachmentname", name);
            row.set("fextname", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
            row.set("ffileid", att.get("url"));
            row.set("fattachmentsize", att.get("size"));
            Store.save(row);
        }
    }

    /** Deletes the bill's attachment with the uid and its file. */
    public static void remove(String formId, Object pkId, Object uid) {
        DynamicObject row = record(formId, pkId, uid);
        if (row != null) {
            FileServiceFactory.getAttachmentFileService().delete(new FilePathService().getRealPath(row.getString("ffileid")));
            Store.delete("bos_attachment", row.getPkValue());
        }
    }

    private static DynamicObject record(String formId, Object pkId, Object uid) {
        return BusinessDataServiceHelper.loadSingle("bos_attachment", "id", new QFilter[]{new QFilter("fnumber", "=", uid),
                new QFilter("finterid", "=", String.valueOf(pkId)), new QFilter("fbilltype", "=", formId)});
    }

    public static long getFileSizeByPath(String path) {
        try (var in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
            return in.transferTo(java.io.OutputStream.nullOutputStream());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
