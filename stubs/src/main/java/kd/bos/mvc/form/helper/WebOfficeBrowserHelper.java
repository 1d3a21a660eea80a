// Stand-in of the host platform's WebOffice browser helper: the url of a form's WebOffice page.
package kd.bos.mvc.form.helper;

import java.util.Map;

import kd.bos.url.UrlService;

public class WebOfficeBrowserHelper {
    /** The page url with the form id and the parameters (given already encoded). */
    public static String buildUrl(WebOfficeBrowserParam param) {
        StringBuilder url = new StringBuilder(UrlService.getDomainContextUrl()).append("/weboffice.html?formId=").append(param.getFormId());
        for (Map.Entry<String, Object> p : param.getParams().entrySet()) {
            url.append('&').append(p.getKey()).append('=').append(p.getValue());
        }
        return url.toString();
    }
}
