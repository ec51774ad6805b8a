// Stand-in for the host's signed-in user credential of the current request.
package com.adventnet.authentication;

public class Credential {

    private final Long loginId;
    private final Long userId;
    private final String domainName;
    private final Long customerId;

    public Credential(Long loginId, Long userId, String domainName, Long customerId) {
        this.loginId = loginId;
        this.userId = userId;
        this.domainName = domainName;
        this.customerId = customerId;
    }

    public Long getLoginId() {
        return loginId;
    }

    public Long getUserId() {
        return userId;
    }

    public String getDomainName() {
        return domainName;
    }

    public Long getCustomerId() {
        return customerId;
    }
}
