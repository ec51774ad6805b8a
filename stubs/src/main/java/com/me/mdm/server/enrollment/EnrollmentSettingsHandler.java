// Stand-in for the host's enrollment settings: no deprovisioning setting is turned on on this host.
package com.me.mdm.server.enrollment;

public final class EnrollmentSettingsHandler {

    private static final EnrollmentSettingsHandler INSTANCE = new EnrollmentSettingsHandler();

    private EnrollmentSettingsHandler() {
    }

    public static EnrollmentSettingsHandler getInstance() {
        return INSTANCE;
    }

    public boolean deprovisionSettingsStatus(Long customerId, int settingType) {
        return Boolean.getBoolean("mdm.deprovision." + settingType);
    }
}
