// Stand-in of the host platform's file name utilities: where a bill's attachment is stored.
package kd.bos.util;

public class FileNameUtils {
    public static String getAttachmentFileName(String tenantId, String accountId, String appId, String entityId, String pkId, String fileName) {
        return "/" + String.join("/", tenantId, accountId, appId, entityId, pkId, "attachments", fileName);
    }
}
