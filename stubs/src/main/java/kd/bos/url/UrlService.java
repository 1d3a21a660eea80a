// Stand-in of the host platform's url service: the site's context url and attachment download urls.
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("standin.contextUrl", "http://localhost/ierp");
    }

    /** The download url of a file service path (given url-encoded). */
    public static String getAttachmentFullUrl(String path) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }
}
