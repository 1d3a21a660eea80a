// Stand-in of the host platform's file path service: the file service path of an attachment url.
package kd.bos.service.attachment;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class FilePathService {
    /** The path in a download url (decoded until plain), or the given path decoded. */
    public String getRealPath(String url) {
        if (url == null || url.isEmpty()) {
            return url;
        }
        String path = url.contains("path=") ? url.substring(url.indexOf("path=") + 5) : url;
        while (path.contains("%")) {
            path = URLDecoder.decode(path, StandardCharsets.UTF_8);
        }
        return path;
    }
}
