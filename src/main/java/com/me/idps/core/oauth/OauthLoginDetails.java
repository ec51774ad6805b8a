/*
 * Value object for a resolved OAuth login. Its six identity fields are fixed at construction, and
 * loginUserName and logoutHint stay null until their setters are called.
 */
package com.me.idps.core.oauth;

import org.json.JSONObject;

/**
 * The directory user an OAuth login resolved to.
 */
public class OauthLoginDetails {

    private final String guid;
    private final Long domainId;
    private final String tenantId;
    private final Long customerId;
    private final String domainName;
    private final String userPrincipalName;
    /**
     * These are the only mutable fields and can be filled after construction through their
     * setters.
     */
    private String loginUserName;
    private String logoutHint;

    public OauthLoginDetails(String guid, Long domainId, String tenantId, Long customerId, String domainName, String userPrincipalName) {
        this.guid = guid;
        this.domainId = domainId;
        this.tenantId = tenantId;
        this.customerId = customerId;
        this.domainName = domainName;
        this.userPrincipalName = userPrincipalName;
    }

    public String getGuid() {
        return guid;
    }

    public Long getDomainId() {
        return domainId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    public String getLoginUserName() {
        return loginUserName;
    }

    public void setLoginUserName(String loginUserName) {
        this.loginUserName = loginUserName;
    }

    public String getLogoutHint() {
        return logoutHint;
    }

    public void setLogoutHint(String logoutHint) {
        this.logoutHint = logoutHint;
    }

    @Override
    public String toString() {
        // Builds a JSON text for logging; customerId has no getter and appears only here, while
        // logoutHint is left out.
        JSONObject jsonObject = new JSONObject();
        // String.valueOf turns a null field into the text "null", so every key is present in the
        // output.
        jsonObject.put("guid", String.valueOf(guid));
        jsonObject.put("domainId", String.valueOf(domainId));
        jsonObject.put("tenantId", String.valueOf(tenantId));
        jsonObject.put("customerId", String.valueOf(customerId));
        jsonObject.put("domainName", String.valueOf(domainName));
        jsonObject.put("userPrincipalName", String.valueOf(userPrincipalName));
        jsonObject.put("loginUserName", String.valueOf(loginUserName));
        return jsonObject.toString();
    }
}
