// Stand-in for the host's setting of a security group whose users the AD user sync provisions: the group's domain.
package com.me.ems.framework.uac.aduserprovision.model;

public class ADUserSecGroupSettings {

    private final String domainName;

    public ADUserSecGroupSettings(String domainName) {
        this.domainName = domainName;
    }

    public String getDomainName() {
        return domainName;
    }
}
