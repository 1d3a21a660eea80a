// Plain stand-in of the host platform's sign-in service: it makes a one-time code for a user
// of an account and signs no one in. Without an account it fails.
package kd.bos.login.service.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;

public class LoginAuthenticationServiceImpl {
    public Map<String, Object> generateAuthorizaCode(Object request, Account account, String userId) {
        if (account == null || userId == null) {
            throw new KDException("No account or user to sign in.");
        }
        Map<String, Object> result = new HashMap<>();
        result.put("code", UUID.randomUUID().toString().replace("-", ""));
        return result;
    }
}
