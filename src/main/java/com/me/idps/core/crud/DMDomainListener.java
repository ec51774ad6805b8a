package com.me.idps.core.crud;

import com.me.idps.core.IDPSlogger;
import com.me.idps.core.model.DomainModel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

/**
 * Told when a directory domain is added to or updated in DMDomain. The registrars hand their
 * listeners on through addListener.
 */
public interface DMDomainListener {

    List<DMDomainListener> LISTENERS = new CopyOnWriteArrayList<>();

    void domainAdded(DomainModel domainModel);

    void domainUpdated(DomainModel domainModel);

    /**
     * One listener per class, so a repeated registration does not announce twice.
     */
    static void addListener(DMDomainListener listener) {
        for (DMDomainListener added : LISTENERS) {
            if (added.getClass().equals(listener.getClass())) {
                return;
            }
        }
        LISTENERS.add(listener);
    }

    /**
     * A failing listener is logged and the others are still told.
     */
    static void announce(DomainModel domainModel, boolean isNew) {
        for (DMDomainListener listener : LISTENERS) {
            try {
                if (isNew) {
                    listener.domainAdded(domainModel);
                } else {
                    listener.domainUpdated(domainModel);
                }
            } catch (Exception e) {
                IDPSlogger.ERR.log(Level.SEVERE, null, e);
            }
        }
    }
}
