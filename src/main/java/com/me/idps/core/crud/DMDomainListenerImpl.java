/*
 * Writes an audit log entry for each domain add or update that DMDomainListener.announce passes
 * on, using the model's toString for the entry's content.
 */
package com.me.idps.core.crud;

import com.me.idps.core.IDPSlogger;
import com.me.idps.core.model.DomainModel;

import java.util.logging.Level;

/**
 * The core's domain listener: keeps the audit trail of domain changes.
 */
public class DMDomainListenerImpl implements DMDomainListener {

    @Override
    public void domainAdded(DomainModel domainModel) {
        IDPSlogger.AUDIT.log(Level.INFO, "DMDomainListenerImpl domain added : {0}", domainModel);
    }

    @Override
    public void domainUpdated(DomainModel domainModel) {
        IDPSlogger.AUDIT.log(Level.INFO, "DMDomainListenerImpl domain updated : {0}", domainModel);
    }
}
