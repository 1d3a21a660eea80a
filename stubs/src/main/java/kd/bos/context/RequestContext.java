// Stand-in of the host platform's request context: the signed-in user, account and language
// of the current request, and the request's own id. A caller sets them; Store.clear() restores
// the defaults.
package kd.bos.context;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class RequestContext {
    private static final AtomicLong REQUESTS = new AtomicLong();
    private static RequestContext current = new RequestContext();

    private long currUserId = 1L;
    private String userName = "user";
    private String accountId = "1";
    private String tenantId = "tenant";
    private String requestId = "request" + REQUESTS.incrementAndGet();
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return current;
    }

    public static void reset() {
        current = new RequestContext();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /** A new request of the same user starts: it gets an id of its own. */
    public void newRequest() {
        requestId = "request" + REQUESTS.incrementAndGet();
    }

    public Lang getLang() {
        return lang;
    }

    /** Stand-in of the host platform's languages. */
    public enum Lang {
        zh_CN(Locale.SIMPLIFIED_CHINESE), en_US(Locale.US);

        private final Locale locale;

        Lang(Locale locale) {
            this.locale = locale;
        }

        public Locale getLocale() {
            return locale;
        }
    }
}
