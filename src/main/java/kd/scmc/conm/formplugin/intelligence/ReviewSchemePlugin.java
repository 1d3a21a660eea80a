/*
 * Loads the contract review page into the form's iframeap control when new data is created.
 * buildReviewSchemeUrl asks the login service for an authorization code for the current account
 * and user, then adds it as the ticket along with fixed query parameters and the account id.
 * afterCreateNewData logs only the base address and sets the frame source. It turns any exception
 * into an error notification.
 */
package kd.scmc.conm.formplugin.intelligence;

import java.util.EventObject;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.impl.LoginAuthenticationServiceImpl;
import kd.bos.util.StringUtils;

public class ReviewSchemePlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(ReviewSchemePlugin.class);
    private static final String REVIEW_SCHEME_URL = "https://contract.example/aicontract/scheme";

    @Override
    public void afterCreateNewData(final EventObject evt) {
        try {
            String url = buildReviewSchemeUrl();
            // 日志中不输出带票据的完整地址
            log.info("打开合同审查页面，URL：" + REVIEW_SCHEME_URL);
            IFrame iframe = getView().getControl("iframeap");
            if (StringUtils.isNotEmpty(url)) {
                iframe.setSrc(url);
            }
        } catch (Exception e) {
            log.error("打开合同审查页面失败", e);
            getView().showErrorNotification(ResManager.loadKDString("打开页面失败。", "ReviewSchemePlugin_1", "scmc-conm-formplugin"));
        }
    }

    String buildReviewSchemeUrl() {
        RequestContext ctx = RequestContext.get();

        String accountId = ctx.getAccountId();
        Account account = AccountUtils.getAccountById(accountId);

        LoginAuthenticationServiceImpl loginAuthService = new LoginAuthenticationServiceImpl();
        // The first argument is passed as null and the user id as a string; only the "code" entry
        // of the returned map is used.
        Map<String, Object> authorizaCode = loginAuthService.generateAuthorizaCode(null, account, String.valueOf(ctx.getCurrUserId()));

        // A missing code gives an empty ticket value, and the account id is appended unchanged.
        return REVIEW_SCHEME_URL
                + "?ticket=" + Optional.ofNullable(authorizaCode.get("code")).orElseGet(() -> "")
                + "&mode=iframe"
                + "&grant_type=authorization_ticket"
                + "&iga_client_id=YOUR_CLIENT_ID"
                + "&source_platform=cosmic_erp"
                + "&instanceAccountId=" + accountId;
    }

}
