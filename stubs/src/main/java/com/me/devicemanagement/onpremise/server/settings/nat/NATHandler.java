// Stand-in for the on-premise host's NAT settings hub: holds the NAT settings, asks the listeners before a change and tells them after.
package com.me.devicemanagement.onpremise.server.settings.nat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NATHandler {

    private static final NATHandler INSTANCE = new NATHandler();
    private final List<NATListener> listeners = new CopyOnWriteArrayList<>();
    private volatile NATObject natSettings = new NATObject();

    private NATHandler() {
    }

    public static NATHandler getInstance() {
        return INSTANCE;
    }

    public void addNATListener(NATListener listener) {
        listeners.add(listener);
    }

    public NATObject getNATSettings() {
        return natSettings;
    }

    // The saved settings the host loads at its start; the listeners are not told.
    public void loadNATSettings(NATObject natObject) {
        natSettings = natObject;
    }

    // Applies a NAT change: refused (false) when a listener does not answer "update_safe", else saved and every listener is told.
    public boolean updateNAT(NATObject natObject) {
        for (NATListener listener : listeners) {
            if (!"update_safe".equals(listener.isNATUpdateSafe(natObject))) {
                return false;
            }
        }
        natSettings = natObject;
        for (NATListener listener : listeners) {
            listener.natModified(natObject);
        }
        return true;
    }
}
