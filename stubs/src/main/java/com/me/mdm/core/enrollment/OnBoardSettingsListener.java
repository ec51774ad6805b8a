// Stand-in for the host's MDM onboarding settings listener: logs the directory domain events it is given.
package com.me.mdm.core.enrollment;

import com.me.idps.core.crud.DMDomainListener;
import com.me.idps.core.model.DomainModel;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OnBoardSettingsListener implements DMDomainListener {

    private static final Logger LOGGER = Logger.getLogger(OnBoardSettingsListener.class.getName());

    @Override
    public void domainAdded(DomainModel domainModel) {
        LOGGER.log(Level.INFO, "onboarding: domain added {0}", domainModel);
    }

    @Override
    public void domainUpdated(DomainModel domainModel) {
        LOGGER.log(Level.INFO, "onboarding: domain updated {0}", domainModel);
    }
}
