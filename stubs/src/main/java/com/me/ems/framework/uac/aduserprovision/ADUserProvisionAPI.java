// Stand-in for the host's AD user provisioning service type: the sync settings (empty while the sync is off) and the security-group settings.
package com.me.ems.framework.uac.aduserprovision;

import com.me.ems.framework.uac.aduserprovision.model.ADUserSecGroupSettings;
import com.me.ems.framework.uac.aduserprovision.model.ADUserSyncSettings;

import java.util.List;
import java.util.Optional;

public interface ADUserProvisionAPI {

    Optional<ADUserSyncSettings> getAdUserSyncSettings() throws Exception;

    Optional<List<ADUserSecGroupSettings>> getAdUserSecGroupsSettings() throws Exception;
}
